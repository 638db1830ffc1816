/*
 * Shows the coin balance, a daily check-in strip and a list of reward tasks, all read from view
 * model flows, and turns taps into view model calls. Link tasks run through local state. Tapping
 * Go records the time, opens the address and starts runLinkTimer in this screen's coroutine scope,
 * which carries the task through the countdown and ready maps until the user claims it. Ad tasks
 * go through AdsManager and claim on reward. Each claim reports its outcome in a toast, and the
 * check-in result arrives as a view model message shown in a dialog.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.data.AdsManager
import com.example.data.RewardTaskModel
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel
import kotlinx.coroutines.launch

@Composable
fun RewardsScreen(
    navController: NavController,
    viewModel: SnapReelsViewModel
) {
    val context = LocalContext.current
    // Tied to this composable: leaving the screen cancels any link countdown launched from it.
    val scope = rememberCoroutineScope()

    val userProfileState by viewModel.userProfile.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    // The set of task ids already claimed. It takes priority over every local timer state when
    // choosing what each task row shows.
    val claimedTaskIds by viewModel.claimedTaskIds.collectAsState()
    // Null means no dialog. A non-null value opens the check-in dialog until clearCheckInMessage
    // resets it.
    val checkInMessage by viewModel.checkInMessage.collectAsState()

    // Link tasks: when each link was opened, the seconds still to wait, and the tasks whose wait
    // is over. runLinkTimer moves a task from the second map to the third.
    val clickTimestamps = remember { mutableStateMapOf<String, Long>() }
    // These maps are remembered, not saved, so running countdowns and ready flags are lost if the
    // screen leaves composition or the configuration changes.
    val activeLinkTimers = remember { mutableStateMapOf<String, Int>() }
    val readyToClaimTasks = remember { mutableStateMapOf<String, Boolean>() }

    // Used by both link and ad tasks. It asks the view model to claim the task's coins and shows a
    // success or failure toast from the callback, using the task's coin count in the success text.
    fun claim(task: RewardTaskModel) {
        viewModel.claimReward(task.id, task.coins) { ok ->
            val msg = if (ok) context.getString(R.string.claimed_coins_msg, task.coins) else context.getString(R.string.failed_claim_reward)
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
        }
    }

    // The check-in result is shown once; closing the dialog clears it in the view model.
    checkInMessage?.let { message ->
        AlertDialog(
            onDismissRequest = { viewModel.clearCheckInMessage() },
            confirmButton = {
                TextButton(onClick = { viewModel.clearCheckInMessage() }) {
                    Text(stringResource(R.string.awesome), color = CrimsonRed, fontWeight = FontWeight.Bold)
                }
            },
            title = { Text(stringResource(R.string.daily_check_in), fontWeight = FontWeight.Bold) },
            text = { Text(message, color = Color.LightGray, fontSize = 14.sp) },
            containerColor = DarkerSlate,
            titleContentColor = Color.White,
            textContentColor = Color.White
        )
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkerSlate)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The same screen is also the home screen's Rewards tab, where there is nothing
            // to go back to.
            if (navController.previousBackStackEntry != null) {
                IconButton(onClick = { navController.popBackStack() }) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
            }
            Column {
                Text(stringResource(R.string.coin_rewards_title), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                Text(stringResource(R.string.rewards_screen_subtitle), color = Color.Gray, fontSize = 13.sp)
            }
        }

        // Balance
        Surface(shape = RoundedCornerShape(12.dp), color = MetallicGold.copy(alpha = 0.12f), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp)) {
                Text(stringResource(R.string.coin_balance_title), color = Color.LightGray, fontSize = 13.sp)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Default.Star, contentDescription = null, tint = MetallicGold, modifier = Modifier.size(24.dp))
                    Spacer(modifier = Modifier.width(6.dp))
                    // Shows 0 until the profile has loaded.
                    Text("${userProfileState?.coinBalance ?: 0}", color = MetallicGold, fontSize = 28.sp, fontWeight = FontWeight.Black)
                }
            }
        }

        // Daily check-in: one cell per day of the settings' reward cycle, the streak's days marked.
        val streak = userProfileState?.checkInStreak ?: 0
        // Uses the same streak value for the header label and for marking the cells below.
        Surface(shape = RoundedCornerShape(12.dp), color = Color.Gray.copy(alpha = 0.1f), modifier = Modifier.fillMaxWidth()) {
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(R.string.daily_check_in), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                    Text(stringResource(R.string.streak_day, streak), color = MetallicGold, fontSize = 12.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // Cells are marked by index against the streak. Example: five rewards and a
                    // streak of 3 marks indices 0 to 2 (days 1 to 3), and leaves days 4 and 5
                    // unmarked. A streak at or above the list size marks every cell.
                    appSettings.dailyRewards.forEachIndexed { index, coins ->
                        val done = index < streak
                        Column(
                            modifier = Modifier
                                .weight(1f)
                                .background(if (done) CrimsonRed.copy(alpha = 0.25f) else Color.Gray.copy(alpha = 0.1f), RoundedCornerShape(6.dp))
                                .padding(vertical = 6.dp),
                            horizontalAlignment = Alignment.CenterHorizontally
                        ) {
                            // Labels are 1-based while the index is 0-based, so index 0 reads as
                            // day 1.
                            Text(stringResource(R.string.day_x, index + 1), color = Color.Gray, fontSize = 9.sp)
                            Text("+$coins", color = if (done) Color.White else MetallicGold, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                        }
                    }
                }
                // The server decides whether today's check-in is still open; a refusal comes
                // back as the message.
                Button(
                    onClick = { viewModel.checkInToday() },
                    colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed),
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text(stringResource(R.string.claim_bonus), fontWeight = FontWeight.Bold)
                }
            }
        }

        Text(stringResource(R.string.task_rewards), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)

        // Task rows come straight from the settings. Any type other than "link" is treated as an
        // ad task below.
        appSettings.rewardTasks.forEach { task ->
            val isLink = task.type == "link"
            Surface(shape = RoundedCornerShape(12.dp), color = Color.Gray.copy(alpha = 0.1f), modifier = Modifier.fillMaxWidth()) {
                Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(task.title, color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        // Only link tasks mention their timer, using the task's timerSeconds in
                        // the text.
                        Text(
                            if (isLink) stringResource(R.string.task_link_desc, task.timerSeconds) else stringResource(R.string.task_ad_desc),
                            color = Color.Gray,
                            fontSize = 11.sp
                        )
                        Text("+${task.coins}", color = MetallicGold, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                    // Non-null only while this task's countdown is running.
                    val remaining = activeLinkTimers[task.id]
                    // Order matters: claimed wins over a running timer, which wins over ready,
                    // which wins over the type's start button. Example: a ready link task that the
                    // view model has just marked claimed shows the check icon even though its
                    // ready flag is still set.
                    when {
                        task.id in claimedTaskIds ->
                            Icon(Icons.Default.CheckCircle, contentDescription = null, tint = Color(0xFF34C759), modifier = Modifier.size(28.dp))
                        // While counting down, the button is replaced by the seconds left, so Go
                        // cannot start a second timer for the same task.
                        remaining != null -> Text("${remaining}s", color = Color.LightGray, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                        readyToClaimTasks[task.id] == true -> TaskButton(stringResource(R.string.claim)) { claim(task) }
                        isLink -> TaskButton(stringResource(R.string.go)) {
                            // Opens the address, then counts down from the click; the task becomes
                            // claimable when the timer runs out.
                            clickTimestamps[task.id] = System.currentTimeMillis()
                            // The link opens before the timer starts, so the countdown runs while
                            // the user is in the other app.
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(task.url)))
                            // Launched in the screen scope, so the timer stops if the user
                            // navigates away before it finishes.
                            scope.launch {
                                runLinkTimer(clickTimestamps, task, task.timerSeconds, activeLinkTimers, readyToClaimTasks)
                            }
                        }
                        else -> TaskButton(stringResource(R.string.watch)) {
                            // The rewarded ad needs an Activity. If the context is not one, a
                            // toast is shown and no ad is loaded.
                            val activity = context as? Activity
                            if (activity == null) {
                                Toast.makeText(context, context.getString(R.string.could_not_open_ad), Toast.LENGTH_SHORT).show()
                            } else {
                                // The coins are claimed only from onRewarded. Any error message
                                // from the ad manager is shown as a toast.
                                AdsManager.loadAndShowRewarded(
                                    activity,
                                    appSettings,
                                    onRewarded = { claim(task) },
                                    onError = { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                                )
                            }
                        }
                    }
                }
            }
        }

        // The isNotEmpty check is needed because all() is true on an empty list. Without it, a
        // settings list with no tasks would show the completed message.
        if (appSettings.rewardTasks.isNotEmpty() && appSettings.rewardTasks.all { it.id in claimedTaskIds }) {
            Text(stringResource(R.string.all_tasks_completed), color = Color.Gray, fontSize = 13.sp, modifier = Modifier.padding(vertical = 8.dp))
        }

        // Leaves room at the end of the scroll so the last task isn't flush against the bottom.
        Spacer(modifier = Modifier.height(40.dp))
    }
}

/**
 * Small pill button shared by the Go, Watch and Claim states of each task row.
 */
@Composable
private fun TaskButton(label: String, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed),
        shape = RoundedCornerShape(20.dp),
        contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp)
    ) {
        Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

/*
 * Builds the account tab from several view-model flows plus a SharedPreferences file that holds
 * the chosen catalogue language. MyTab shows profile, wallet, VIP status and transactions, and
 * fetches transactions again whenever the profile uid changes. Choosing a language writes it to
 * the preferences before asking the view model to refresh. SettingRow is the shared clickable row
 * for settings and links. DeleteAccountDialog gates deletion behind a checkbox and locks itself
 * while the request runs. It reports any failure inside the dialog instead of closing.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccountCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CheckboxDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.example.R
import com.example.ui.theme.CardGrey
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel

// The "My" tab: profile, wallet, transactions, language, links and the account actions
@Composable
internal fun MyTab(navController: NavController, viewModel: SnapReelsViewModel) {
    // Needed for the preferences file; read during composition because composition locals are
    // unavailable inside click handlers.
    val context = LocalContext.current
    // Opens the rate, privacy and terms links from the settings rows.
    val uriHandler = LocalUriHandler.current
    val profile by viewModel.userProfile.collectAsState()
    val isVip by viewModel.isVipActive.collectAsState()
    val transactions by viewModel.transactions.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    // getAllDramas reads the catalogue language from here
    val prefs = remember { context.getSharedPreferences("snapreels_settings", Context.MODE_PRIVATE) }
    // Seeded from preferences with "en" as the default; the elvis also covers a stored null.
    // Holding it in state lets the row text and dialog highlight update at once after a choice,
    // without reading preferences again.
    var languageCode by remember { mutableStateOf(prefs.getString("language_code", "en") ?: "en") }
    var showLanguages by remember { mutableStateOf(false) }
    var showDelete by remember { mutableStateOf(false) }

    // Transactions need the profile's uid, so they are fetched once it is known
    LaunchedEffect(profile?.uid) { viewModel.fetchTransactions() }

    Column(
        modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(stringResource(R.string.my_account), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.AccountCircle, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(56.dp))
            Spacer(modifier = Modifier.width(12.dp))
            Column {
                // Empty strings stand in while the profile is null, so the layout keeps its shape
                // until data arrives.
                Text(profile?.username ?: "", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Text(profile?.email ?: "", color = Color.Gray, fontSize = 13.sp)
            }
        }
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(CardGrey).padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            Text(stringResource(R.string.coin_balance_title), color = Color.Gray, fontSize = 13.sp)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.Star, contentDescription = null, tint = MetallicGold, modifier = Modifier.size(20.dp))
                Spacer(modifier = Modifier.width(4.dp))
                // A null profile shows a balance of 0 instead of leaving the label empty.
                Text(
                    stringResource(R.string.coins_count_label, profile?.coinBalance ?: 0),
                    color = MetallicGold,
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Black
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(Icons.Default.WorkspacePremium, contentDescription = null, tint = if (isVip) MetallicGold else Color.Gray, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text(stringResource(if (isVip) R.string.vip_active else R.string.vip_not_active), color = Color.White, fontSize = 14.sp)
                // orEmpty turns a null expiry into an empty string, so the single blank check
                // below covers both cases.
                val expiry = profile?.vipExpiry.orEmpty()
                // The literal text "null" is skipped as well, so it is never shown as a date.
                if (isVip && expiry.isNotBlank() && expiry != "null") {
                    Spacer(modifier = Modifier.width(8.dp))
                    // take(10) shows at most the first ten characters; a longer value with a time
                    // part is cut, and a shorter value is shown whole.
                    Text(stringResource(R.string.expires_date, expiry.take(10)), color = Color.Gray, fontSize = 12.sp)
                }
            }
            // Opens the topup route registered in the NavHost, leaving the home screen on the back
            // stack.
            Button(
                onClick = { navController.navigate("topup") },
                colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed),
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(stringResource(R.string.topup_wallet), fontWeight = FontWeight.Bold)
            }
        }

        Text(stringResource(R.string.transaction_history), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // With no transactions the message appears and the forEach below draws nothing.
        if (transactions.isEmpty()) {
            Text(stringResource(R.string.no_transactions_logged), color = Color.Gray, fontSize = 13.sp)
        }
        transactions.forEach { tx ->
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    // A blank description falls back to the transaction type, so every row has a
                    // label.
                    Text(tx.description.ifBlank { tx.type }, color = Color.White, fontSize = 14.sp)
                    Text(tx.createdAt.take(10), color = Color.Gray, fontSize = 11.sp)
                }
                // Only positive amounts get an explicit plus, since negative numbers carry their
                // own minus. For example, 50 shows "+50" in gold, -20 shows "-20" in red, and 0
                // shows "0" in gold, because zero counts as non-negative for the colour.
                Text(
                    (if (tx.amount > 0) "+" else "") + tx.amount,
                    color = if (tx.amount >= 0) MetallicGold else CrimsonRed,
                    fontWeight = FontWeight.Bold
                )
            }
        }
        HorizontalDivider(color = Color.DarkGray)

        // The language row appears only when the settings list at least one language.
        if (appSettings.languages.isNotEmpty()) {
            // Shows the matching language's name, or the raw stored code when that code is not in
            // the served list.
            val current = appSettings.languages.find { it.languageCode == languageCode }?.name ?: languageCode
            SettingRow(stringResource(R.string.language), current) { showLanguages = true }
        }
        // Each label is paired with its URL and blank URLs are dropped, so a link row appears only
        // when settings supply that link. runCatching swallows any exception openUri throws, such
        // as when no app can open the URL.
        listOf(
            R.string.rate_us to appSettings.rateUsUrl,
            R.string.privacy_policy to appSettings.privacyPolicyUrl,
            R.string.terms_of_service to appSettings.termsOfServiceUrl
        ).filter { it.second.isNotBlank() }.forEach { (label, url) ->
            SettingRow(stringResource(label), "") { runCatching { uriHandler.openUri(url) } }
        }
        HorizontalDivider(color = Color.DarkGray)

        // No navigation happens here; the NavHost in MainActivityContent reacts to isLoggedIn and
        // returns to the login screen.
        OutlinedButton(onClick = { viewModel.logout() }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.sign_out), color = Color.White)
        }
        // Only opens the confirmation dialog; deletion itself needs the checkbox and a second
        // button.
        TextButton(onClick = { showDelete = true }, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.delete_account), color = CrimsonRed)
        }
    }

    // Drawn after the column, outside it, so the dialog overlays the whole tab instead of
    // scrolling with it.
    if (showLanguages) {
        // No confirm button: tapping a language applies it at once and closes the dialog.
        AlertDialog(
            onDismissRequest = { showLanguages = false },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showLanguages = false }) { Text(stringResource(R.string.cancel)) } },
            title = { Text(stringResource(R.string.language), fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    appSettings.languages.forEach { lang ->
                        Text(
                            lang.name,
                            color = if (lang.languageCode == languageCode) CrimsonRed else Color.White,
                            modifier = Modifier.fillMaxWidth().clickable {
                                // The order matters: the code is saved before refreshData, so the
                                // reload reads the new language. apply updates the in-memory
                                // preferences immediately and writes to disk in the background.
                                prefs.edit().putString("language_code", lang.languageCode).apply()
                                languageCode = lang.languageCode
                                showLanguages = false
                                viewModel.refreshData()
                            }.padding(vertical = 12.dp)
                        )
                    }
                }
            },
            containerColor = DarkerSlate
        )
    }

    // Dismissing resets showDelete, which removes the dialog and its remembered state, so
    // reopening starts unticked and with no error.
    if (showDelete) DeleteAccountDialog(viewModel) { showDelete = false }
}

/**
 * The whole row is the click target; an empty value, as the link rows pass, leaves only the label
 * visible.
 */
@Composable
private fun SettingRow(label: String, value: String, onClick: () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, color = Color.White, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Text(value, color = Color.Gray, fontSize = 14.sp)
    }
}

@Composable
private fun DeleteAccountDialog(viewModel: SnapReelsViewModel, onDismiss: () -> Unit) {
    var confirmed by remember { mutableStateOf(false) }
    var deleting by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Back presses and outside taps are ignored while deleting, so the dialog cannot close
    // mid-request.
    AlertDialog(
        onDismissRequest = { if (!deleting) onDismiss() },
        title = { Text(stringResource(R.string.delete_account_title), fontWeight = FontWeight.Bold, color = Color.White) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text(stringResource(R.string.delete_account_warning), color = Color.LightGray, fontSize = 14.sp)
                Text(stringResource(R.string.action_cannot_undone), color = CrimsonRed, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // toggleable makes the whole row, text included, flip the confirmation; it is
                // disabled during the request.
                Row(
                    modifier = Modifier.toggleable(value = confirmed, enabled = !deleting) { confirmed = it },
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // A null onCheckedChange makes the box display-only, so taps reach the row's
                    // toggleable and are not handled twice.
                    Checkbox(checked = confirmed, onCheckedChange = null, enabled = !deleting, colors = CheckboxDefaults.colors(checkedColor = CrimsonRed))
                    Spacer(modifier = Modifier.width(8.dp))
                    Text(stringResource(R.string.delete_account_checkbox), color = Color.White, fontSize = 13.sp)
                }
                // Shown only between the button press and the callback, which clears deleting.
                if (deleting) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        CircularProgressIndicator(color = CrimsonRed, modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(stringResource(R.string.deleting_account_progress), color = Color.Gray, fontSize = 13.sp)
                    }
                }
                // Holds the message from the last failed attempt; it is cleared when a new attempt
                // starts.
                error?.let { Text(it, color = CrimsonRed, fontSize = 13.sp) }
            }
        },
        confirmButton = {
            Button(
                onClick = {
                    deleting = true
                    error = null
                    // On success the view model signs out and the NavHost returns to login
                    viewModel.deleteAccount { success, message ->
                        deleting = false
                        // On failure the dialog stays open with the box still ticked, and clearing
                        // deleting re-enables the buttons, so the user can retry at once.
                        if (!success) error = message
                    }
                },
                enabled = confirmed && !deleting,
                colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed)
            ) {
                // The button is enabled only once the box is ticked and no request is running.
                Text(stringResource(R.string.delete_my_account_permanently))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !deleting) { Text(stringResource(R.string.cancel)) }
        },
        containerColor = DarkerSlate
    )
}

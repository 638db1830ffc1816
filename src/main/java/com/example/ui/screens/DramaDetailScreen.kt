/*
 * Renders the detail page for the drama currently selected in SnapReelsViewModel: a cover banner,
 * title, rating, year, category, tags, description and an episode list, with floating back and
 * favorite buttons on top. Six view model flows are collected as Compose state, so any change to
 * them recomposes the page. An episode counts as unlocked when VIP is active; otherwise its entry
 * in the unlock map decides, and with no entry it is unlocked only if it is not premium. Tapping
 * an unlocked episode selects it and navigates to "player". Tapping a locked one opens a
 * coin-unlock dialog that navigates the same way only after a successful unlock.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.BookmarkBorder
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.R
import com.example.data.Episode
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel

/**
 * Stateless apart from two remembered dialog fields; all data comes from the view model, and the
 * NavController is used only for the "player" and "login" routes and for popping back.
 */
@Composable
fun DramaDetailScreen(
    navController: NavController,
    viewModel: SnapReelsViewModel
) {
    // Captured during composition because LocalContext cannot be read inside the click and unlock
    // callbacks, which run outside composition; those callbacks use it only for Toasts and string
    // lookup.
    val context = LocalContext.current

    // Each collectAsState call subscribes while this composable is in composition, and every new
    // emission from any of the six flows triggers a recomposition of the whole screen.
    val dramaState by viewModel.selectedDrama.collectAsState()
    val episodesState by viewModel.episodes.collectAsState()
    val userProfileState by viewModel.userProfile.collectAsState()
    val isVip by viewModel.isVipActive.collectAsState()
    // Map from episode id to Boolean; an entry overrides the episode's own premium flag in the
    // unlock rule below.
    val unlockedStates by viewModel.unlockedStates.collectAsState()
    val favorites by viewModel.favoriteDramas.collectAsState()
    
    // Held with remember, so they survive recomposition but not a configuration change or leaving
    // the screen; the dialog is shown only while both are set.
    var episodeToUnlock by remember { mutableStateOf<Episode?>(null) }
    var showUnlockDialog by remember { mutableStateOf(false) }

    // dramaState is a delegated property, so Kotlin cannot smart-cast it after the null check;
    // hence the copy into a local with !!.
    if (dramaState != null) {
        val drama = dramaState!!
        // Matches by id against the favorites list, e.g. favorites holding dramaId 7 and drama.id
        // 7 gives true and a filled red bookmark.
        val isFav = favorites.any { it.dramaId == drama.id }
        val episodes = episodesState
        
        // Index of the first locked episode, or -1 when none is locked, which happens with VIP
        // active, with every episode unlocked, or with an empty list; it is read only to colour
        // the last episode number.
        val firstLockedIndex = episodes.indexOfFirst { episode ->
            val isUnlocked = if (isVip) true else (unlockedStates[episode.id] ?: !episode.isPremium)
            !isUnlocked
        }

        // The dialog lambdas use episodeToUnlock!!, which relies on this check having found it
        // non-null.
        if (showUnlockDialog && episodeToUnlock != null) {
            AlertDialog(
                onDismissRequest = { showUnlockDialog = false },
                confirmButton = {
                    val currentCoins = userProfileState?.coinBalance ?: 0
                    val canUnlock = currentCoins >= episodeToUnlock!!.coinCost
                    Button(
                        onClick = {
                            showUnlockDialog = false
                            if (canUnlock) {
                                // The dialog is already closed before this runs. The view model
                                // reports the result through the callback; on true the episode is
                                // selected and the player opened, on false only a failure Toast is
                                // shown.
                                viewModel.unlockPremiumEpisode(episodeToUnlock!!) { success ->
                                    if (success) {
                                        // Text comes from the captured context, since
                                        // stringResource cannot be called inside a callback.
                                        Toast.makeText(context, context.getString(R.string.episode_unlocked_msg), Toast.LENGTH_SHORT).show()
                                        // Selection is set before navigation, so the view model
                                        // holds the chosen episode when the route changes.
                                        viewModel.selectEpisode(episodeToUnlock!!)
                                        navController.navigate("player")
                                    } else {
                                        // Failure leaves selection and navigation untouched, so
                                        // the user stays on this list.
                                        Toast.makeText(context, context.getString(R.string.transaction_failed_msg), Toast.LENGTH_SHORT).show()
                                    }
                                }
                            } else {
                                // The affordability check is made when the button is composed: a
                                // null profile counts as 0 coins, so with 30 coins and a cost of
                                // 50, canUnlock is false, the button is grey and a click only
                                // shows this long Toast without calling the view model.
                                Toast.makeText(context, context.getString(R.string.insufficient_coins_toast), Toast.LENGTH_LONG).show()
                            }
                        },
                        colors = ButtonDefaults.buttonColors(containerColor = if (canUnlock) CrimsonRed else Color.Gray)
                    ) {
                        // The label switches with the same canUnlock flag that colours the button,
                        // so both always agree.
                        Text(
                            if (canUnlock) stringResource(R.string.unlock_now_coins, episodeToUnlock!!.coinCost) else stringResource(R.string.insufficient_balance)
                        )
                    }
                },
                dismissButton = {
                    TextButton(
                        onClick = { showUnlockDialog = false }
                    ) {
                        // Cancelling only hides the dialog; episodeToUnlock keeps its value until
                        // the next locked tap replaces it.
                        Text(stringResource(R.string.cancel))
                    }
                },
                title = {
                    Text(stringResource(R.string.unlock_title, episodeToUnlock!!.title), fontWeight = FontWeight.Bold, color = Color.White)
                },
                text = {
                    Column {
                        // Cost is passed as a format argument to the string resource, together
                        // with the title argument used in the dialog's header.
                        Text(stringResource(R.string.unlock_premium_desc, episodeToUnlock!!.coinCost), color = Color.LightGray, fontSize = 14.sp)
                        Spacer(modifier = Modifier.height(12.dp))
                        // Balance row: star icon plus the coin count, matching the star-and-number
                        // style used for prices in the list.
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.your_balance_label), color = Color.White, fontSize = 14.sp)
                            Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(16.dp), tint = MetallicGold)
                            Spacer(modifier = Modifier.width(3.dp))
                            // Shows 0 when the profile has not loaded, the same fallback used by
                            // the affordability check.
                            Text(
                                stringResource(R.string.coins_count_label, userProfileState?.coinBalance ?: 0),
                                color = MetallicGold,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                },
                containerColor = DarkerSlate,
                titleContentColor = Color.White,
                textContentColor = Color.White
            )
        }

        // Fullscreen content
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(DarkerSlate)
        ) {
            // One scrolling list holds the banner, the info block, one row per episode and a
            // bottom spacer. Only navigation bar padding is applied, so the cover draws under the
            // status bar; the overlay row pads for the status bar itself.
            LazyColumn(
                modifier = Modifier
                    .fillMaxSize()
                    .navigationBarsPadding(),
                content = {
                    item {
                        // Cover image with gradient
                        Box(
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(300.dp)
                        ) {
                            // Coil loads the cover into the 300 dp box, cropped to fill, at 65%
                            // opacity so the dark background shows through.
                            AsyncImage(
                                model = drama.coverUrl,
                                contentDescription = "Drama Backdrop",
                                modifier = Modifier.fillMaxSize(),
                                contentScale = ContentScale.Crop,
                                alpha = 0.65f
                            )
                            
                            // Fade out banner
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(
                                        brush = Brush.verticalGradient(
                                            colors = listOf(Color.Transparent, DarkerSlate),
                                            startY = 180f
                                        )
                                    )
                            )
                        }
                    }
                    
                    item {
                        // Title, metadata, tags, description and episode header share one padded
                        // column with 8 dp between children.
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp),
                            verticalArrangement = Arrangement.spacedBy(8.dp)
                        ) {
                            // Title
                            Text(
                                text = drama.title,
                                color = Color.White,
                                fontSize = 24.sp,
                                fontWeight = FontWeight.Black,
                                lineHeight = 30.sp
                            )
                            
                            // Ratings & details row
                            Row(
                                verticalAlignment = Alignment.CenterVertically,
                                horizontalArrangement = Arrangement.spacedBy(12.dp)
                            ) {
                                // 星評價星星 badge
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Decorative star before the numeric rating, tinted gold to
                                    // match the coin icons.
                                    Icon(
                                        imageVector = Icons.Default.Star,
                                        contentDescription = "Rating star",
                                        modifier = Modifier.size(16.dp),
                                        tint = MetallicGold
                                    )
                                    Spacer(modifier = Modifier.width(3.dp))
                                    // The rating is shown through toString with no rounding or
                                    // formatting.
                                    Text(
                                        text = drama.rating.toString(),
                                        color = Color.White,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                                
                                // 年度年份
                                Text("${drama.releaseYear}", color = Color.Gray, fontSize = 13.sp)
                                
                                // 題材標籤 badge
                                Surface(
                                    shape = RoundedCornerShape(4.dp),
                                    color = CrimsonRed.copy(alpha = 0.15f)
                                ) {
                                    // Category label on a 15% alpha red surface so the red text
                                    // stays readable.
                                    Text(
                                        text = drama.category,
                                        modifier = Modifier.padding(horizontal = 8.dp, vertical = 3.dp),
                                        color = CrimsonRed,
                                        fontSize = 11.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            
                            // Chips 標籤串
                            LazyRow(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.spacedBy(6.dp),
                                content = {
                                    items(drama.tags) { tag ->
                                        Box(
                                            modifier = Modifier
                                                .clip(RoundedCornerShape(16.dp))
                                                .background(Color.Gray.copy(alpha = 0.1f))
                                                .padding(horizontal = 8.dp, vertical = 3.dp)
                                        ) {
                                            // One chip per tag in a horizontally scrolling row; an
                                            // empty tag list leaves the row empty but still in the
                                            // layout.
                                            Text(text = tag, color = Color.Gray, fontSize = 11.sp)
                                        }
                                    }
                                }
                            )
                            
                            // Adds to the column's 8 dp spacing, giving 20 dp above the
                            // description.
                            Spacer(modifier = Modifier.height(4.dp))
                            
                            // Description text
                            Text(
                                text = drama.description,
                                color = Color.LightGray,
                                fontSize = 13.sp,
                                lineHeight = 19.sp,
                                maxLines = 6,
                                overflow = TextOverflow.Ellipsis
                            )
                            
                            // Together with the spacing gives a wider gap before the episode
                            // header, whose count comes from drama.totalEpisodes rather than from
                            // the size of the loaded episode list.
                            Spacer(modifier = Modifier.height(16.dp))
                            
                            // Header for episodes
                            Text(
                                stringResource(R.string.episodes_title_count, drama.totalEpisodes),
                                color = Color.White,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.Black,
                                modifier = Modifier.padding(bottom = 6.dp)
                            )
                        }
                    }
                    
                    // Episode list
                    items(episodes) { episode ->
                        val index = episodes.indexOf(episode)
                        // Same unlock rule as in firstLockedIndex, evaluated again per row; the
                        // index above, found by indexOf, is used only for the last-row colour
                        // check.
                        val isUnlocked = if (isVip) true else (unlockedStates[episode.id] ?: !episode.isPremium)
                        val isPremiumLock = !isUnlocked
                        
                        // clickable comes before padding in the modifier chain, so the padded area
                        // is also part of the touch target.
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable {
                                    // A locked tap only records the episode and opens the dialog;
                                    // no coins are spent and no navigation happens here.
                                    if (isPremiumLock) {
                                        episodeToUnlock = episode
                                        showUnlockDialog = true
                                    } else {
                                        // An unlocked tap selects first and then navigates, the
                                        // same order as the post-unlock path in the dialog.
                                        viewModel.selectEpisode(episode)
                                        navController.navigate("player")
                                    }
                                }
                                .padding(horizontal = 12.dp, vertical = 8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            // Index + Lock badge
                            Box(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(6.dp))
                                    .background(
                                        if (isPremiumLock) CrimsonRed.copy(alpha = 0.1f) else Color.Gray.copy(alpha = 0.1f)
                                    )
                                    .padding(6.dp),
                                contentAlignment = Alignment.Center
                            ) {
                                // The badge shows a gold lock for locked episodes and the episode
                                // number otherwise.
                                if (isPremiumLock) {
                                    Icon(
                                        Icons.Default.Lock,
                                        contentDescription = "Locked VIP episode",
                                        tint = MetallicGold,
                                        modifier = Modifier.size(18.dp)
                                    )
                                } else {
                                    // Red marks the last row only when nothing is locked: with ten
                                    // unlocked episodes, firstLockedIndex is -1 and index 9 is
                                    // red; if episode 4 were locked, the index would be 3 and
                                    // every number stays white.
                                    Text(
                                        text = episode.episodeNumber.toString(),
                                        color = if (firstLockedIndex == -1 && index == episodes.size - 1) CrimsonRed else Color.White,
                                        fontSize = 14.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                            
                            // Fixed gap so the badge stays visually separated from the title
                            // column.
                            Spacer(modifier = Modifier.width(12.dp))
                            
                            // Episode title & Metadata
                            Column(modifier = Modifier.weight(1f)) {
                                // The title column takes weight 1f, so it fills the space between
                                // the badge and the price or play icon.
                                Text(episode.title, color = Color.White, fontWeight = FontWeight.Bold, fontSize = 14.sp)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Duration text is produced by the Episode model's own
                                    // formatter.
                                    Text(episode.getFormattedDuration(), color = Color.Gray, fontSize = 11.sp)
                                    // The premium tag follows the computed lock state, not the
                                    // isPremium flag, so unlocked premium episodes show no tag.
                                    if (isPremiumLock) {
                                        Spacer(modifier = Modifier.width(6.dp))
                                        // Small gold surface at 15% alpha, sized by the tag text's
                                        // padding.
                                        Surface(
                                            shape = RoundedCornerShape(2.dp),
                                            color = MetallicGold.copy(alpha = 0.15f)
                                        ) {
                                            // Fixed English label with no string resource.
                                            Text(
                                                "VIP PREMIUM",
                                                modifier = Modifier.padding(horizontal = 4.dp, vertical = 1.dp),
                                                color = MetallicGold,
                                                fontSize = 9.sp,
                                                fontWeight = FontWeight.Black
                                            )
                                        }
                                    }
                                }
                            }
                            
                            // Cost pricing indicators
                            if (isPremiumLock) {
                                // Locked rows show the coin price on the right; unlocked rows show
                                // a play icon instead.
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    // Decorative star with no content description, like the
                                    // balance icon in the dialog.
                                    Icon(Icons.Default.Star, contentDescription = null, tint = MetallicGold, modifier = Modifier.size(12.dp))
                                    Spacer(modifier = Modifier.width(2.dp))
                                    // Price shown as the raw coinCost number, the same value the
                                    // dialog compares against the balance.
                                    Text(
                                        text = episode.coinCost.toString(),
                                        color = MetallicGold,
                                        fontSize = 13.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            } else {
                                // Grey play icon marks an episode that opens the player directly.
                                Icon(Icons.Default.PlayArrow, contentDescription = null, tint = Color.Gray, modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                    
                    item {
                        // Spacer after the last item so the final episode row can scroll clear of
                        // the bottom edge.
                        Spacer(modifier = Modifier.height(60.dp))
                    }
                }
            )

            // Floating Navigation overlay
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Popping the back stack returns to whatever screen pushed this one.
                IconButton(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier
                        .clip(RoundedCornerShape(30.dp))
                        .background(Color.Black.copy(alpha = 0.5f))
                        .testTag("back_button")
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }

                // requireLogin receives the login-navigation lambda and returns a Boolean; only
                // true lets the favorite toggle run, so a false result never changes the
                // favorites.
                IconButton(
                    onClick = {
                        viewModel.requireLogin { navController.navigate("login") }.let { logged ->
                            if (logged) {
                                viewModel.toggleFavorite(drama.id)
                            }
                        }
                    },
                    modifier = Modifier
                        .clip(RoundedCornerShape(30.dp))
                        .background(Color.Black.copy(alpha = 0.5f))
                        .testTag("toggle_favorite_button")
                ) {
                    // Icon and tint both follow isFav, which updates when the favorites flow emits
                    // after a toggle.
                    Icon(
                        imageVector = if (isFav) Icons.Filled.Bookmark else Icons.Filled.BookmarkBorder,
                        contentDescription = stringResource(R.string.mylist_favorite),
                        tint = if (isFav) CrimsonRed else Color.White
                    )
                }
            }
        }
    } else {
        // Loading spinner while no drama is selected
        Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // Shown whenever selectedDrama is null, so this branch also covers a drama that was
            // never selected.
            CircularProgressIndicator(color = CrimsonRed)
        }
    }
}

/*
 * Plays a drama's episodes in a vertical pager with one full-screen video per page, and shows a
 * dimmed cover with coin and ad unlock buttons on locked pages. Remembered screen-level states
 * (player, video view, speed, pause, control visibility and last interaction time) are shared
 * between the gesture layer and whichever page is current. Effects hide the system bars, open the
 * episode grid once on request, hide the controls after inactivity, and select the shown episode
 * once paging settles. unlockWithCoins handles the coin unlock with a guard against repeats and
 * scrolls back to the unlocked episode. Two small badges mark episode cards.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.R
import com.example.data.AdsManager
import com.example.data.Episode
import com.example.ui.theme.CardGrey
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Shows a spinner until a drama is selected and its episode list is non-empty, then builds the
 * pager starting on the current episode.
 */
@Composable
fun VideoPlayerScreen(navController: NavController, viewModel: SnapReelsViewModel) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val dramaState by viewModel.selectedDrama.collectAsState()
    // Kept as a State object rather than a delegate, so the unlock callback can read the list as
    // it stands when the server answers.
    val episodesState = viewModel.episodes.collectAsState()
    val episodes = episodesState.value
    val currentEpisode by viewModel.currentPlayingEpisode.collectAsState()
    val userProfile by viewModel.userProfile.collectAsState()
    // Passed as State to the card content and badges, so they read the current VIP flag when they
    // compose.
    val isVipActive = viewModel.isVipActive.collectAsState()
    val unlockedStates by viewModel.unlockedStates.collectAsState()
    val favorites by viewModel.favoriteDramas.collectAsState()
    val likedSeriesIds by viewModel.likedSeriesIds.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    val siteUrl by viewModel.siteUrl.collectAsState()
    val shouldAutoOpenEpisodes by viewModel.shouldAutoOpenEpisodes.collectAsState()

    // Player state shared by the gesture layer and the current page's video
    val gestureLabel = remember { mutableStateOf<String?>(null) }
    // Set only by the current page's prepared listener and cleared on every page change. A
    // non-null value therefore means the shown page's video is ready.
    val mediaPlayer = remember { mutableStateOf<MediaPlayer?>(null) }
    // Set by the current page's update block, so it points to the view that is actually on screen.
    val videoView = remember { mutableStateOf<VideoView?>(null) }
    // Applied to a player when it prepares, so a speed chosen earlier carries over to later
    // episodes.
    val playbackSpeed = remember { mutableFloatStateOf(1f) }
    // A new timestamp is a key change for the hide timer below, which restarts the 3 s count.
    val lastInteractionTime = remember { mutableLongStateOf(System.currentTimeMillis()) }
    val showPlayerControls = remember { mutableStateOf(true) }
    val isVideoPaused = remember { mutableStateOf(false) }
    val isUnlocking = remember { mutableStateOf(false) }
    val unlockMessage = remember { mutableStateOf<String?>(null) }
    var showEpisodesGrid by remember { mutableStateOf(false) }

    // Same rule as the detail screen: VIP opens everything, then unlocks, then free episodes.
    fun isUnlocked(episode: Episode) =
        if (isVipActive.value) true else (unlockedStates[episode.id] ?: !episode.isPremium)

    // Full screen while playing; ShowSystemBarsOnDispose brings the bars back on leaving.
    DisposableEffect(Unit) {
        // Outside an Activity the cast yields null, and the safe calls then skip every insets
        // change.
        val window = (context as? Activity)?.window
        val controller = window?.let { WindowCompat.getInsetsController(it, it.decorView) }
        // With the bars hidden, a swipe from the edge shows them only briefly.
        controller?.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        controller?.hide(WindowInsetsCompat.Type.systemBars())
        ShowSystemBarsOnDispose(controller)
    }

    // Opened from the shorts feed's episodes button: show the grid once.
    LaunchedEffect(shouldAutoOpenEpisodes) {
        if (shouldAutoOpenEpisodes) {
            showEpisodesGrid = true
            // Clearing the flag in the view model keeps later runs of this effect from opening the
            // grid again.
            viewModel.setAutoOpenEpisodes(false)
        }
    }

    // Controls hide after 3 s of playback without a touch; a tap brings them back.
    LaunchedEffect(showPlayerControls.value, lastInteractionTime.longValue, isVideoPaused.value, mediaPlayer.value) {
        // Any key change, such as a tap, a pause or a newly prepared player, cancels the pending
        // delay and starts it over. The 3 s therefore count from the latest change, and nothing
        // hides while paused or before a player exists.
        if (showPlayerControls.value && !isVideoPaused.value && mediaPlayer.value != null) {
            delay(3000)
            showPlayerControls.value = false
        }
    }

    val drama = dramaState
    // Nothing below runs until both exist, so the pager code can rely on there being at least one
    // episode.
    if (drama == null || episodes.isEmpty()) {
        Box(modifier = Modifier.fillMaxSize().background(Color.Black), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = CrimsonRed)
        }
        return
    }

    // indexOfFirst gives -1 when the playing episode is not in the list or nothing is playing, and
    // coerceAtLeast(0) turns that into page 0. Keyed on the drama id, so it is computed once per
    // drama.
    val startPage = remember(drama.id) { episodes.indexOfFirst { it.id == currentEpisode?.id }.coerceAtLeast(0) }
    // The page count lambda reads the list size each time, so pages follow the list as it grows or
    // shrinks.
    val pagerState = rememberPagerState(initialPage = startPage) { episodes.size }
    // getOrNull covers a current page past the end of a shorter list by falling back to the first
    // episode.
    val pageEpisode = episodes.getOrNull(pagerState.currentPage) ?: episodes.first()
    val pageUnlocked = isUnlocked(pageEpisode)

    // Paging selects the shown episode (recording history) once it is playable and the pager has
    // settled: a jump from the grid passes the pages between, which are not selected.
    LaunchedEffect(pageEpisode.id, pageUnlocked) {
        unlockMessage.value = null
        isVideoPaused.value = false
        // Dropping the old player stops the hide timer until the new page's video has prepared.
        mediaPlayer.value = null
        // Suspends until the pager stops scrolling. If the key changes first, this run is
        // cancelled, so pages passed during a jump are never selected.
        snapshotFlow { pagerState.isScrollInProgress }.first { !it }
        // Locked pages are never selected, and the episode that is already current is not selected
        // again.
        if (pageUnlocked && pageEpisode.id != currentEpisode?.id) viewModel.selectEpisode(pageEpisode)
    }

    // The episode argument is ignored: the grid closes and the pager scrolls to the tapped index.
    val onEpisodeClick: (Int, Episode) -> Unit = { index, _ ->
        showEpisodesGrid = false
        scope.launch { scrollToTargetPage(pagerState, index) }
    }

    if (showEpisodesGrid) {
        Dialog(onDismissRequest = { showEpisodesGrid = false }) {
            Surface(shape = RoundedCornerShape(16.dp), color = DarkerSlate) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            stringResource(R.string.episodes_title_count, episodes.size),
                            modifier = Modifier.weight(1f),
                            color = Color.White,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                        IconButton(onClick = { showEpisodesGrid = false }) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.close), tint = Color.White)
                        }
                    }
                    // Two fixed columns with a 420 dp height cap, so long episode lists scroll
                    // inside the dialog.
                    LazyVerticalGrid(
                        columns = GridCells.Fixed(2),
                        modifier = Modifier.heightIn(max = 420.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        // The card for the pager's current page gets a tinted red background, and
                        // all others use the card grey.
                        itemsIndexed(episodes) { index, episode ->
                            Column(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(8.dp))
                                    .background(if (index == pagerState.currentPage) CrimsonRed.copy(alpha = 0.2f) else CardGrey)
                                    .clickable(onClick = EpisodeGridClickAction(onEpisodeClick, index, episode))
                            ) {
                                EpisodeCardContent(isUnlocked(episode), episode, isVipActive)
                            }
                        }
                    }
                }
            }
        }
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Keying pages by episode id keeps each page's video view attached to its episode if the
        // list changes.
        VerticalPager(
            state = pagerState,
            modifier = Modifier.fillMaxSize().testTag("player_pager"),
            key = { episodes[it].id }
        ) { page ->
            val episode = episodes[page]
            // Neighbouring pages compose during a swipe too, so this flag decides which page plays
            // and shows overlays.
            val isCurrentPage = page == pagerState.currentPage
            Box(modifier = Modifier.fillMaxSize()) {
                if (isUnlocked(episode)) {
                    AndroidView(
                        factory = { ctx ->
                            FullScreenVideoView(ctx).apply {
                                setVideoURI(Uri.parse(episode.videoUrl))
                                // Only a page that is current when its video finishes preparing
                                // gives its player to the screen. Neighbours prepared early keep
                                // theirs to themselves.
                                setOnPreparedListener { mp ->
                                    if (pagerState.currentPage == page) {
                                        mediaPlayer.value = mp
                                        try {
                                            mp.playbackParams = PlaybackParams().setSpeed(playbackSpeed.floatValue)
                                        } catch (e: Exception) {
                                        }
                                    }
                                }
                                // An episode that ends moves on to the next one.
                                setOnCompletionListener {
                                    // The last page has no next page, so finishing the final
                                    // episode does nothing.
                                    if (page < pagerState.pageCount - 1) scope.launch { scrollToNextPage(pagerState, page + 1) }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxSize(),
                        onRelease = { it.stopPlayback() },
                        update = { view ->
                            if (isCurrentPage) {
                                // update reruns on recomposition. The page that becomes current
                                // records its view and starts playing unless the user paused, and
                                // the page it replaced pauses in its own update.
                                videoView.value = view
                                if (!isVideoPaused.value && !view.isPlaying) view.start()
                            } else if (view.isPlaying) {
                                view.pause()
                            }
                        }
                    )
                    // Tap shows controls or toggles pause; holding plays at 2X or rewinds.
                    Box(
                        modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                            // Each unlocked page has its own gesture layer, but all layers write
                            // the same screen-level states, which the current page then uses.
                            awaitEachGesture {
                                awaitEpisodePlayerGesture(
                                    scope, gestureLabel, mediaPlayer, videoView, playbackSpeed,
                                    lastInteractionTime, showPlayerControls, isVideoPaused
                                )
                            }
                        }
                    ) {
                        // The pause badge shows only on the current page, because the pause flag
                        // is shared across pages.
                        if (isCurrentPage && isVideoPaused.value) {
                            Box(
                                modifier = Modifier.align(Alignment.Center).size(80.dp).clip(CircleShape)
                                    .background(Color.Black.copy(alpha = 0.55f)),
                                contentAlignment = Alignment.Center
                            ) {
                                Icon(Icons.Default.PlayArrow, contentDescription = "Paused", modifier = Modifier.size(46.dp), tint = Color.White)
                            }
                        }
                        val label = gestureLabel.value
                        if (isCurrentPage && label != null) {
                            Surface(
                                modifier = Modifier.align(Alignment.TopCenter).padding(top = 80.dp),
                                shape = RoundedCornerShape(20.dp),
                                color = Color.Black.copy(alpha = 0.55f)
                            ) {
                                Text(label, modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp), color = Color.White, fontWeight = FontWeight.Black)
                            }
                        }
                    }
                } else {
                    // A locked page shows the drama cover at 35% opacity in place of the video,
                    // with no player created.
                    AsyncImage(
                        model = drama.coverUrl,
                        contentDescription = null,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Crop,
                        alpha = 0.35f
                    )
                    // The larger end padding keeps the lock text clear of the right side, where
                    // the action buttons sit.
                    Column(
                        modifier = Modifier.align(Alignment.Center).padding(start = 24.dp, end = 72.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        Icon(Icons.Default.Lock, contentDescription = null, tint = MetallicGold, modifier = Modifier.size(44.dp))
                        Text(stringResource(R.string.premium_lock_msg), color = Color.White, fontSize = 14.sp, textAlign = TextAlign.Center)
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Text(stringResource(R.string.your_balance_label), color = Color.White, fontSize = 13.sp)
                            Spacer(modifier = Modifier.width(4.dp))
                            Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(14.dp), tint = MetallicGold)
                            Text(
                                stringResource(R.string.coins_count_label, userProfile?.coinBalance ?: 0),
                                color = MetallicGold,
                                fontSize = 13.sp,
                                fontWeight = FontWeight.Bold
                            )
                        }
                        // A new action is built for each tap with this page's episode. Along with
                        // enabled, the isUnlocking guard inside unlockWithCoins stops a second
                        // request.
                        Button(
                            onClick = {
                                UnlockWithCoinsAction(
                                    viewModel, episode, isUnlocking, context, scope, unlockMessage, episodesState, pagerState
                                ).invoke()
                            },
                            enabled = !isUnlocking.value,
                            colors = ButtonDefaults.buttonColors(containerColor = CrimsonRed)
                        ) {
                            Text(stringResource(R.string.unlock_with_coins, episode.coinCost), fontWeight = FontWeight.Bold)
                        }
                        // The ad path needs an Activity and returns silently without one. It
                        // clears any earlier message before the ad loads.
                        OutlinedButton(
                            onClick = {
                                val activity = context as? Activity ?: return@OutlinedButton
                                unlockMessage.value = null
                                AdsManager.loadAndShowRewarded(
                                    activity,
                                    appSettings,
                                    onRewarded = {
                                        viewModel.unlockPremiumEpisode(episode, method = "ad") { success ->
                                            if (success) {
                                                Toast.makeText(context, context.getString(R.string.episode_unlocked_msg), Toast.LENGTH_SHORT).show()
                                            } else {
                                                // A rewarded ad whose unlock fails shows the generic
                                                // failure message, not the insufficient-coins one.
                                                unlockMessage.value = context.getString(R.string.unlock_failed_msg)
                                            }
                                        }
                                    },
                                    onError = { unlockMessage.value = context.getString(R.string.could_not_open_ad) }
                                )
                            },
                            enabled = !isUnlocking.value
                        ) {
                            Text(stringResource(R.string.watch_ad_to_unlock), color = MetallicGold, fontWeight = FontWeight.Bold)
                        }
                        unlockMessage.value?.let {
                            Text(it, color = CrimsonRed, fontSize = 13.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
                        }
                    }
                }

                // The per-page bottom gradient and titles appear and disappear together with the
                // screen's controls.
                if (showPlayerControls.value) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(0.3f)
                            .align(Alignment.BottomCenter)
                            .background(Brush.verticalGradient(listOf(Color.Transparent, Color.Black.copy(alpha = 0.85f))))
                    )
                    Column(
                        modifier = Modifier.align(Alignment.BottomStart).fillMaxWidth(0.72f).padding(start = 16.dp, bottom = 32.dp)
                    ) {
                        Text(drama.title, color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Black, maxLines = 2)
                        Text(episode.title, color = Color.LightGray, fontSize = 13.sp, fontWeight = FontWeight.Bold)
                    }
                }
            }
        }

        // The top bar and action column are drawn once over the pager, not per page, so they
        // always describe the current page.
        if (showPlayerControls.value) {
            // Top bar: back and the current episode number
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = { navController.popBackStack() },
                    modifier = Modifier.clip(CircleShape).background(Color.Black.copy(alpha = 0.5f))
                ) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = Color.White)
                }
                Spacer(modifier = Modifier.width(10.dp))
                // The number comes from pageEpisode, so it changes as soon as the pager's current
                // page changes, before selection.
                Text(
                    stringResource(R.string.episode_number_label, pageEpisode.episodeNumber),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Black,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
            }

            // Like, favourite, episodes and share, as on the shorts page
            val isLiked = likedSeriesIds.contains(drama.id)
            // Remembered per drama, so drama.likes is treated as the count at entry and delta
            // adjusts it locally. Example: 120 likes, not liked on entry and liked now shows 121;
            // liked on entry and unliked now shows 119.
            val wasInitiallyLiked = remember(drama.id) { likedSeriesIds.contains(drama.id) }
            val delta = when {
                isLiked && !wasInitiallyLiked -> 1
                !isLiked && wasInitiallyLiked -> -1
                else -> 0
            }
            // Saved means any favourite entry has this drama's id.
            val isSaved = favorites.any { it.dramaId == drama.id }
            Column(
                modifier = Modifier.align(Alignment.BottomEnd).padding(end = 14.dp, bottom = 36.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                ShortsActionButton(
                    icon = if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                    label = (drama.likes + delta).toString(),
                    tint = if (isLiked) CrimsonRed else Color.White,
                    onClick = {
                        if (viewModel.requireLogin { navController.navigate("login") }) {
                            // The toggle runs only when requireLogin returns true, and the lambda
                            // given to it navigates to the login route. A failed toggle shows a
                            // toast here.
                            viewModel.toggleLike(drama.id) { success ->
                                if (!success) {
                                    Toast.makeText(context, "Could not update like. Please try again.", Toast.LENGTH_SHORT).show()
                                }
                            }
                        }
                    }
                )
                ShortsActionButton(
                    icon = if (isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                    label = if (isSaved) stringResource(R.string.saved) else stringResource(R.string.save),
                    tint = if (isSaved) MetallicGold else Color.White,
                    onClick = {
                        if (viewModel.requireLogin { navController.navigate("login") }) {
                            // Saving follows the same login check as liking, and the bookmark icon
                            // follows the favourites list.
                            viewModel.toggleFavorite(drama.id)
                        }
                    }
                )
                ShortsActionButton(
                    icon = Icons.Default.GridView,
                    label = stringResource(R.string.episodes),
                    tint = MetallicGold,
                    onClick = { showEpisodesGrid = true }
                )
                // The share link is built from the site URL, the drama and the episode on the
                // current page.
                ShortsActionButton(
                    icon = Icons.Default.Share,
                    label = stringResource(R.string.share),
                    tint = Color.White,
                    onClick = { openAndroidShareChooser(context, drama.title, buildShareUrl(siteUrl, drama, pageEpisode)) }
                )
            }
        }
    }
}

/**
 * The locked page's coin unlock (UnlockWithCoinsAction): isUnlocking blocks
 * repeat taps while the server takes the coins; a refusal shows the insufficient-coins message.
 * If the user paged away meanwhile, the pager returns to the episode just unlocked.
 */
internal fun unlockWithCoins(
    viewModel: SnapReelsViewModel,
    episode: Episode,
    isUnlocking: MutableState<Boolean>,
    context: Context,
    scope: CoroutineScope,
    unlockMessage: MutableState<String?>,
    episodes: State<List<Episode>>,
    pagerState: PagerState
) {
    // The flag is set before the request and cleared first in the callback on both outcomes, so
    // exactly one request is pending at a time.
    if (isUnlocking.value) return
    isUnlocking.value = true
    unlockMessage.value = null
    viewModel.unlockPremiumEpisode(episode) { success ->
        isUnlocking.value = false
        if (success) {
            Toast.makeText(context, context.getString(R.string.episode_unlocked_msg), Toast.LENGTH_SHORT).show()
            // Looks the episode up in the list as it is when the server answers. indexOf uses
            // equality, so it gives -1, and no scroll, if no equal episode remains.
            val index = episodes.value.indexOf(episode)
            // Example: the user unlocked episode index 3 and swiped to 5 while waiting, so the
            // pager scrolls back to 3. If they are still on 3, nothing moves.
            if (index >= 0 && index != pagerState.currentPage) scope.launch { scrollToTargetPage(pagerState, index) }
        } else {
            // Every failed unlock shows the insufficient-coins message, whatever the cause.
            unlockMessage.value = context.getString(R.string.insufficient_coins_toast)
        }
    }
}

/** Coin cost on a locked episode card. */
@Composable
fun EpisodeLockedBadge(episode: Episode) {
    // A small gold star with the episode's coin cost, for cards of episodes that are still locked.
    Row(modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp), verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(10.dp), tint = MetallicGold)
        Spacer(modifier = Modifier.width(2.dp))
        Text(episode.coinCost.toString(), color = MetallicGold, fontSize = 10.sp, fontWeight = FontWeight.Black)
    }
}

/** On an unlocked premium episode card: VIP while the pass is active, else unlocked. */
@Composable
fun EpisodeVipBadge(isVipActive: State<Boolean>) {
    // Reads the VIP flag when the badge composes, so the label switches between VIP and unlocked
    // as the pass state changes.
    Text(
        text = stringResource(if (isVipActive.value) R.string.vip else R.string.unlocked),
        modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        color = Color.Green,
        fontSize = 10.sp,
        fontWeight = FontWeight.Black
    )
}

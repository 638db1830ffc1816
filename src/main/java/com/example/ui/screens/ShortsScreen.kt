/*
 * Shows a full-screen vertical feed of preloaded short clips, one per page. Each page plays its
 * episode video in a looping VideoView, with the drama's details and like, save, episodes and
 * share actions laid over it. ShortsScreen collects the view model's state flows, works out each
 * page's like count and saved flag, and passes plain values and callbacks down to ShortsPageItem,
 * which keeps only its own pause flag. Only the pager's current page is told to play; other pages
 * are paused when they recompose. Each change of the current page is sent to the watch history,
 * and the two player actions select the clip's episode before opening the "player" route.
 */
package com.example.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast
import android.widget.VideoView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.VerticalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.GridView
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.BookmarkBorder
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import com.example.R
import com.example.data.Drama
import com.example.data.Episode
import com.example.data.ShortItem
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel

/**
 * Reads all its data from the view model's flows, so any emission recomposes the feed. Likes,
 * saves and navigation go back through callbacks to the view model and the NavController.
 */
@Composable
fun ShortsScreen(navController: NavController, viewModel: SnapReelsViewModel) {
    val context = LocalContext.current
    val siteUrl by viewModel.siteUrl.collectAsState()
    val shortItems by viewModel.preloadedShorts.collectAsState()
    val isPreloading by viewModel.isPreloadingShorts.collectAsState()
    // The branch below also tests for an empty list, so the spinner shows whenever there are no
    // items, whether or not a preload is running.
    val isLoading = shortItems.isEmpty() && isPreloading
    val likedSeriesIds by viewModel.likedSeriesIds.collectAsState()
    val favorites by viewModel.favoriteDramas.collectAsState()

    // Likes already present when the feed was loaded, used to adjust the displayed like counts
    val initialLikedIds = remember(shortItems) {
        // The set is keyed on shortItems, so it is rebuilt only when a new feed arrives, not when
        // the user toggles a like. That lets later toggles be measured against it.
        likedSeriesIds.intersect(shortItems.map { it.drama.id }.toSet())
    }

    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // While the list is empty, no pager is built, so page indexing below never sees zero
        // items.
        if (isLoading || shortItems.isEmpty()) {
            // Loading state
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Column(
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.spacedBy(14.dp)
                ) {
                    CircularProgressIndicator(color = CrimsonRed)
                    Text(
                        text = stringResource(R.string.loading_shorts),
                        color = Color.Gray,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        } else {
            // The page count is read through a lambda, so the pager follows the list size if the
            // list changes while it is shown.
            val pagerState = rememberPagerState(pageCount = { shortItems.size })
            
            // Record the currently shown short in the watch history
            LaunchedEffect(pagerState.currentPage, shortItems) {
                // The effect is keyed on both the current page and the list, so it runs again when
                // either changes. The bounds check guards against a page index left over from a
                // longer list.
                if (shortItems.isNotEmpty()) {
                    val currentPage = pagerState.currentPage
                    if (currentPage >= 0 && currentPage < shortItems.size) {
                        val currentItem = shortItems[pagerState.currentPage]
                        viewModel.recordWatchHistory(currentItem.drama.id, currentItem.episode)
                    }
                }
            }
            
            VerticalPager(
                state = pagerState,
                modifier = Modifier.fillMaxSize()
            ) { page ->
                val item = shortItems[page]
                // Only one page at a time can match the current page, so only that page's video is
                // asked to play.
                val isCurrentPage = page == pagerState.currentPage
                
                val isLiked = likedSeriesIds.contains(item.drama.id)
                val wasInitiallyLiked = initialLikedIds.contains(item.drama.id)
                // Shifts the server count by the user's change since load. Example: a drama loaded
                // with 120 likes and not liked shows 121 after the user likes it. One that was
                // liked at load time and is then unliked shows 119. Liked at load and still liked
                // shows 120 unchanged.
                val delta = when {
                    isLiked && !wasInitiallyLiked -> 1
                    !isLiked && wasInitiallyLiked -> -1
                    else -> 0
                }
                val displayLikes = item.drama.likes + delta
                // A drama counts as saved if any favorite entry carries the same drama id.
                val isSaved = favorites.any { it.dramaId == item.drama.id }
                // Rebuilt on every composition of the page, using the current site URL from the
                // view model.
                val shareUrl = buildShareUrl(siteUrl, item.drama, item.episode)

                ShortsPageItem(
                    drama = item.drama,
                    episode = item.episode,
                    isPlaying = isCurrentPage,
                    isLiked = isLiked,
                    isSaved = isSaved,
                    displayLikes = displayLikes,
                    onLikeToggle = {
                        if (viewModel.requireLogin { navController.navigate("login") }) {
                            // The toggle runs only when requireLogin returns true; otherwise its
                            // lambda is handed the navigation to the login route. A failed update
                            // only shows a toast here, and the displayed state still comes from
                            // likedSeriesIds.
                            viewModel.toggleLike(item.drama.id) { success ->
                                if (!success) {
                                    Toast
                                        .makeText(
                                            context,
                                            "Could not update like. Please try again.",
                                            Toast.LENGTH_SHORT
                                        )
                                        .show()
                                }
                            }
                        }
                    },
                    onSaveToggle = {
                        if (viewModel.requireLogin { navController.navigate("login") }) {
                            // Gated on login the same way as the like toggle, but no result is
                            // reported back.
                            viewModel.toggleFavorite(item.drama.id)
                        }
                    },
                    onEpisodesClick = {
                        viewModel.playDramaDirect(item.drama) {
                            // The episode is selected and the episodes flag is set before
                            // navigating, so the player route opens with this clip's episode
                            // already chosen and its episode list requested.
                            viewModel.selectEpisode(item.episode)
                            viewModel.setAutoOpenEpisodes(true)
                            navController.navigate("player")
                        }
                    },
                    onShare = {
                        openAndroidShareChooser(context, item.drama.title, shareUrl)
                    },
                    onWatchFull = {
                        viewModel.playDramaDirect(item.drama) {
                            // Same path as the episodes action, but without asking the player to
                            // open its episode list.
                            viewModel.selectEpisode(item.episode)
                            navController.navigate("player")
                        }
                    }
                )
            }

            // Swipe hint overlay on the first page
            if (pagerState.currentPage == 0) {
                // Shown only while the first page is current; it disappears once the user swipes
                // away and comes back only on returning to page zero.
                Box(
                    modifier = Modifier.fillMaxWidth().align(Alignment.BottomCenter).padding(bottom = 100.dp),
                    contentAlignment = Alignment.Center
                ) {
                    Surface(
                        shape = RoundedCornerShape(20.dp),
                        color = Color.Black.copy(alpha = 0.45f)
                    ) {
                        Text(
                            text = stringResource(R.string.swipe_up_more),
                            modifier = Modifier.padding(horizontal = 14.dp, vertical = 6.dp),
                            color = Color.White,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            }
        }
    }
}

/**
 * Builds the link passed to the share chooser. A non-empty site URL is used as the base; otherwise
 * a fixed default host is used.
 */
internal fun buildShareUrl(siteUrl: String, drama: Drama, episode: Episode): String {
    val base = siteUrl.trimEnd(*charArrayOf())
    // Drama id stands in when the slug is empty, so the path segment is only empty if both are
    // empty.
    val slug = drama.slug.ifEmpty { drama.id }
    // An empty slug also sends the result to the default host branch.
    return if (base.isNotEmpty() && slug.isNotEmpty()) {
        "${base}/series/${slug}" + "" + episode.episodeNumber
    } else {
        "https://app.example/series/${slug}" + "" + episode.episodeNumber
    }
}

/**
 * Stateless apart from the pause flag: playback, like and save state all come in as parameters,
 * and every action is a callback to the caller.
 */
@Composable
fun ShortsPageItem(
    drama: Drama,
    episode: Episode,
    isPlaying: Boolean,
    isLiked: Boolean,
    isSaved: Boolean,
    displayLikes: Long,
    onLikeToggle: () -> Unit,
    onSaveToggle: () -> Unit,
    onEpisodesClick: () -> Unit,
    onShare: () -> Unit,
    onWatchFull: () -> Unit
) {
    // Remembered per page with no key, so a page keeps its paused state while it stays composed.
    var isVideoPaused by remember { mutableStateOf(false) }

    // Normalize the episode label to the form "Episode n: title"
    val cleanTitle = remember(episode.title, episode.episodeNumber) {
        // Examples for episode 3: "episode 3" becomes "Episode 3", "Episode 3: Reunion" is kept as
        // given, and "Reunion" becomes "Episode 3: Reunion".
        val prefix = "Episode ${episode.episodeNumber}"
        val titleWithColon = "$prefix:"
        val t = episode.title.trim()
        when {
            // Checks are case-insensitive, and the exact match is tested first so a bare prefix is
            // not given a trailing colon.
            t.equals(prefix, ignoreCase = true) -> prefix
            t.startsWith(titleWithColon, ignoreCase = true) -> t
            // Reached only when the title starts with the prefix but not with "prefix:".
            t.startsWith(prefix, ignoreCase = true) -> {
                val after = t.substring(prefix.length).trimStart(*charArrayOf())
                if (after.isEmpty()) prefix else "$prefix: $after"
            }
            else -> "$prefix: $t"
        }
    }
    
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once per page composition. Later changes to the URL or play state go
        // through the update block below.
        AndroidView(
            factory = { ctx ->
                VideoView(ctx).apply {
                    // The tag holds the URL currently loaded, so update can tell a new episode
                    // from a plain recomposition.
                    tag = episode.videoUrl
                    setVideoURI(Uri.parse(episode.videoUrl))
                    // Looping is set once the media is prepared, so a short replays without user
                    // action.
                    setOnPreparedListener { mp ->
                        mp.isLooping = true
                        if (isPlaying && !isVideoPaused) start()
                    }
                }
            },
            modifier = Modifier.fillMaxSize(),
            update = { videoView ->
                val url = episode.videoUrl
                if (videoView.tag != url) {
                    // On a URL change, the old stream is stopped before the new URI is set, and
                    // playback starts again only if this page is current.
                    videoView.tag = url
                    videoView.stopPlayback()
                    videoView.setVideoURI(Uri.parse(url))
                    if (isPlaying) {
                        videoView.start()
                    }
                } else {
                    // With the same URL, the view's real playing state is brought into line with
                    // the page and pause flags, so start and pause are called only when they would
                    // change something.
                    if (isPlaying && !isVideoPaused && !videoView.isPlaying) {
                        videoView.start()
                    } else if (isPlaying && isVideoPaused && videoView.isPlaying) {
                        // A page that is no longer current is paused here, whatever its own pause
                        // flag says.
                        videoView.pause()
                    } else if (!isPlaying && videoView.isPlaying) {
                        videoView.pause()
                    }
                }
            }
        )
        
        // Transparent tap layer
        Box(
            modifier = Modifier.fillMaxSize().pointerInput(Unit) {
                // A tap only flips the local flag; the resulting recomposition runs the
                // AndroidView update block, which pauses or resumes the video.
                detectTapGestures(
                    onTap = {
                        isVideoPaused = !isVideoPaused
                    }
                )
            }
        ) {
            // The play icon is purely visual; the whole layer stays tappable, so tapping anywhere
            // resumes playback.
            if (isVideoPaused) {
                Box(
                    modifier = Modifier.align(Alignment.Center).size(80.dp).clip(CircleShape)
                        .background(Color.Black.copy(alpha = 0.55f)),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(
                        imageVector = Icons.Default.PlayArrow,
                        contentDescription = "Paused",
                        modifier = Modifier.size(46.dp),
                        tint = Color.White
                    )
                }
            }
        }
        
        // Bottom shadow overlay gradient
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .fillMaxHeight(0.55f)
                .align(Alignment.BottomCenter)
                .background(
                    Brush.verticalGradient(
                        colors = listOf(Color.Transparent, Color.Black.copy(alpha = 0.88f))
                    )
                )
        )
        
        // Drama details at the bottom left
        Column(
            modifier = Modifier
                .align(Alignment.BottomStart)
                .fillMaxWidth(0.72f)
                .padding(start = 16.dp, bottom = 32.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
            horizontalAlignment = Alignment.Start
        ) {
            // Category badge
            Surface(
                modifier = Modifier.padding(bottom = 4.dp),
                shape = RoundedCornerShape(4.dp),
                color = CrimsonRed
            ) {
                Text(
                    text = drama.category.uppercase(),
                    modifier = Modifier.padding(horizontal = 7.dp, vertical = 3.dp),
                    color = Color.White,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Black
                )
            }
            
            // Title of Series
            Text(
                text = drama.title,
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Black,
                lineHeight = 22.sp,
                maxLines = 2
            )
            
            // Episode label
            Text(
                text = cleanTitle,
                color = Color.LightGray,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold
            )
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // Watch full series button
            Button(
                onClick = onWatchFull,
                modifier = Modifier.height(36.dp),
                shape = RoundedCornerShape(20.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Color.White,
                    contentColor = Color.Black
                ),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 6.dp)
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = null, modifier = Modifier.size(16.dp))
                Spacer(modifier = Modifier.width(4.dp))
                Text(
                    text = stringResource(R.string.watch_full_series),
                    fontSize = 11.sp,
                    fontWeight = FontWeight.Black
                )
            }
        }
        
        // Action Column containing 4 main items on far-right
        Column(
            modifier = Modifier
                .align(Alignment.BottomEnd)
                .padding(end = 14.dp, bottom = 36.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // The like icon, tint and count all follow isLiked and displayLikes from the caller,
            // so they change only once likedSeriesIds updates.
            ShortsActionButton(
                icon = if (isLiked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                label = formatLikes(displayLikes),
                tint = if (isLiked) CrimsonRed else Color.White,
                onClick = onLikeToggle
            )

            // Label, icon and tint switch together on isSaved.
            ShortsActionButton(
                icon = if (isSaved) Icons.Filled.Bookmark else Icons.Outlined.BookmarkBorder,
                label = if (isSaved) stringResource(R.string.saved) else stringResource(R.string.save),
                tint = if (isSaved) MetallicGold else Color.White,
                onClick = onSaveToggle
            )

            ShortsActionButton(
                icon = Icons.Default.GridView,
                label = stringResource(R.string.episodes),
                tint = MetallicGold,
                onClick = onEpisodesClick
            )

            ShortsActionButton(
                icon = Icons.Default.Share,
                label = stringResource(R.string.share),
                tint = Color.White,
                onClick = onShare
            )
        }
    }
}

/**
 * Counts below 1,000 are shown as plain digits, for example 999 as "999"; larger counts take the
 * two scaled branches.
 */
private fun formatLikes(count: Long): String {
    return when {
        // The million check comes first, so a count of 2,500,000 is scaled by a million rather
        // than by a thousand.
        count >= 1_000_000L -> String.format("", count / 1_000_000.0) + ""
        count >= 1_000L -> String.format("", count / 1_000.0) + ""
        else -> count.toString()
    }
}

/**
 * The whole column, icon and label, is the click target. The icon has no content description, so
 * the label text is the only readable name.
 */
@Composable
fun ShortsActionButton(
    icon: ImageVector,
    label: String,
    tint: Color,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier.clickable { onClick() },
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Surface(
            modifier = Modifier.size(50.dp),
            shape = CircleShape,
            color = Color.Black.copy(alpha = 0.5f)
        ) {
            Box(contentAlignment = Alignment.Center) {
                Icon(
                    imageVector = icon,
                    contentDescription = null,
                    modifier = Modifier.size(26.dp),
                    tint = tint
                )
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        Text(
            text = label,
            color = Color.White,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

/*
 * Lays out the logged-in home screen: a bottom bar switching between five tabs, the catalogue tab,
 * and the saved-list tab. The catalogue tab has search, category chips, a continue-watching row
 * and a three-column grid. Every tab reads the shared SnapReelsViewModel's flows and sends taps
 * back into it. Examples are selectDrama before navigating to detail, or resumeHistory with a
 * callback that navigates to the player. Favourites and history are joined against the loaded
 * dramas before display. DramaCard renders grid items and ListRow renders list items.
 */
package com.example.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Bookmark
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.SmartDisplay
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.navigation.NavController
import coil.compose.AsyncImage
import com.example.R
import com.example.data.AdsManager
import com.example.data.Drama
import com.example.ui.theme.CrimsonRed
import com.example.ui.theme.DarkerSlate
import com.example.ui.theme.MetallicGold
import com.example.viewmodel.SnapReelsViewModel

@Composable
fun HomeScreen(navController: NavController, viewModel: SnapReelsViewModel) {
    // Saveable, so the selected tab survives configuration changes and process recreation; 0 is
    // the catalogue tab.
    var tab by rememberSaveable { mutableIntStateOf(0) }
    // Keeps the profile subscribed on every tab: the view model's library calls read its uid
    viewModel.userProfile.collectAsState()
    // The order here must match the when below: list index 0 is Home, and the fifth entry, index
    // 4, falls to the else branch.
    val tabs = listOf(
        R.string.tab_home to Icons.Default.Home,
        R.string.tab_shorts to Icons.Default.SmartDisplay,
        R.string.tab_mylist to Icons.Default.Bookmark,
        R.string.tab_rewards to Icons.Default.Redeem,
        R.string.tab_my to Icons.Default.Person
    )
    Scaffold(
        containerColor = DarkerSlate,
        bottomBar = {
            NavigationBar(containerColor = Color.Black) {
                // Each pair is destructured into its label resource and icon, and the position
                // doubles as the tab number.
                tabs.forEachIndexed { index, (label, icon) ->
                    NavigationBarItem(
                        selected = tab == index,
                        onClick = { tab = index },
                        icon = { Icon(icon, contentDescription = null) },
                        label = { Text(stringResource(label), fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = CrimsonRed,
                            selectedTextColor = CrimsonRed,
                            indicatorColor = Color.Transparent,
                            unselectedIconColor = Color.Gray,
                            unselectedTextColor = Color.Gray
                        )
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Only the selected tab is in composition, so switching tabs drops the plain
            // remembered state of the tab being left, such as MyTab's dialog flags.
            when (tab) {
                0 -> HomeTab(navController, viewModel)
                1 -> ShortsScreen(navController, viewModel)
                2 -> MyListTab(navController, viewModel)
                // The same composable is also a NavHost route; here it is embedded as a tab with
                // the same controller and view model.
                3 -> RewardsScreen(navController, viewModel)
                else -> MyTab(navController, viewModel)
            }
        }
    }
}

// Chips that FilteredDramasFilter handles by name; the served categories follow them
private val fixedChips = listOf("All", "New", "Rankings", "Originals")

/**
 * The opt-in is required by PullToRefreshBox.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun HomeTab(navController: NavController, viewModel: SnapReelsViewModel) {
    // Needed to build the banner view, which is an Android View rather than a composable.
    val context = LocalContext.current
    // The full catalogue, used for the continue-watching row; the grid shows the filtered list
    // below.
    val dramas by viewModel.dramas.collectAsState()
    val filtered by viewModel.filteredDramas.collectAsState()
    val categories by viewModel.categories.collectAsState()
    val selectedCategory by viewModel.selectedCategory.collectAsState()
    val query by viewModel.searchQuery.collectAsState()
    val history by viewModel.watchHistory.collectAsState()
    // Drives both the refresh spinner and whether the empty message may appear.
    val isRefreshing by viewModel.isRefreshing.collectAsState()
    val appSettings by viewModel.appSettings.collectAsState()
    // Only history entries whose drama is in the catalogue can be resumed
    val resumable = history.mapNotNull { item -> dramas.find { it.id == item.seriesId }?.let { it to item } }
    // Rebuilt only when appSettings changes, so other recompositions reuse the same view instead
    // of creating a new banner each time.
    val banner = remember(appSettings) { AdsManager.getBannerView(context, appSettings) }

    Column(modifier = Modifier.fillMaxSize()) {
        // weight(1f) gives the refreshable grid all the height left after the banner, keeping the
        // banner visible at the bottom.
        PullToRefreshBox(
            isRefreshing = isRefreshing,
            onRefresh = { viewModel.refreshData() },
            modifier = Modifier.weight(1f)
        ) {
            // Three fixed columns, each taking a third of the width minus the 10dp gaps and 12dp
            // padding.
            LazyVerticalGrid(
                columns = GridCells.Fixed(3),
                modifier = Modifier.fillMaxSize().testTag("home_grid"),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                contentPadding = PaddingValues(12.dp)
            ) {
                // Spanning every column makes the header one full-width row that scrolls away with
                // the grid instead of staying pinned.
                item(span = { GridItemSpan(maxLineSpan) }) {
                    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                        Text(stringResource(R.string.app_name), color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Black)
                        // The field shows the view model's searchQuery, and each keystroke goes
                        // back through setSearchQuery, so the view model owns the text.
                        OutlinedTextField(
                            value = query,
                            onValueChange = { viewModel.setSearchQuery(it) },
                            modifier = Modifier.fillMaxWidth(),
                            singleLine = true,
                            placeholder = { Text(stringResource(R.string.search_placeholder), color = Color.Gray) },
                            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = Color.Gray) },
                            shape = RoundedCornerShape(24.dp),
                            colors = OutlinedTextFieldDefaults.colors(
                                focusedTextColor = Color.White,
                                unfocusedTextColor = Color.White,
                                focusedBorderColor = CrimsonRed,
                                unfocusedBorderColor = Color.DarkGray
                            )
                        )
                        LazyRow(modifier = Modifier.testTag("category_chips"), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // The fixed chips always come first in their own order. Served
                            // categories follow, with any repeat of a fixed name removed. For
                            // example, served categories New and Romance give All, New, Rankings,
                            // Originals, Romance.
                            items(fixedChips + categories.filterNot { it in fixedChips }) { cat ->
                                FilterChip(
                                    selected = cat == selectedCategory,
                                    onClick = { viewModel.selectCategory(cat) },
                                    label = { Text(cat) },
                                    colors = FilterChipDefaults.filterChipColors(
                                        labelColor = Color.LightGray,
                                        selectedContainerColor = CrimsonRed,
                                        selectedLabelColor = Color.White
                                    )
                                )
                            }
                        }
                        // Hidden when no history entry matches a loaded drama, leaving no empty
                        // heading.
                        if (resumable.isNotEmpty()) {
                            Text(stringResource(R.string.continue_watching), color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                            LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                // Navigation runs only when the view model invokes the callback
                                // passed to resumeHistory, not directly on tap.
                                items(resumable) { (drama, item) ->
                                    Column(
                                        modifier = Modifier
                                            .width(120.dp)
                                            .clickable { viewModel.resumeHistory(drama, item) { navController.navigate("player") } }
                                    ) {
                                        AsyncImage(
                                            model = drama.coverUrl,
                                            contentDescription = null,
                                            modifier = Modifier.fillMaxWidth().height(70.dp).clip(RoundedCornerShape(8.dp)),
                                            contentScale = ContentScale.Crop
                                        )
                                        Text(drama.title, color = Color.White, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                        Text(stringResource(R.string.episode_number_label, item.episodeInSeason), color = Color.Gray, fontSize = 11.sp)
                                    }
                                }
                            }
                        }
                    }
                }
                // Suppressed during a refresh, so the message does not flash while the list
                // reloads.
                if (filtered.isEmpty() && !isRefreshing) {
                    item(span = { GridItemSpan(maxLineSpan) }) {
                        Text(stringResource(R.string.no_items_found), color = Color.Gray, modifier = Modifier.padding(24.dp))
                    }
                }
                // Keys keep each cell tied to its drama when the filtered list changes; lazy lists
                // require keys to be unique, so ids must not repeat.
                items(filtered, key = { it.id }) { drama ->
                    DramaCard(
                        drama = drama,
                        onOpen = {
                            viewModel.selectDrama(drama)
                            navController.navigate("detail")
                        },
                        onPlay = { viewModel.playDramaDirect(drama) { navController.navigate("player") } }
                    )
                }
            }
        }
        // The banner view is returned before its ad loads; null when no banner unit is enabled
        if (banner != null) {
            // The factory hands the prepared banner to Compose, which shows it full width under
            // the grid.
            AndroidView(factory = { banner }, modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * Two tap targets: the card opens details, and the round play button, which takes its own taps,
 * starts playback without opening details.
 */
@Composable
private fun DramaCard(drama: Drama, onOpen: () -> Unit, onPlay: () -> Unit) {
    Column(modifier = Modifier.clickable(onClick = onOpen)) {
        // An aspect ratio of 0.7 makes the height width/0.7, so a 100dp-wide cell is about 143dp
        // tall. The dark grey shows until the cover loads, or stays if it never does.
        Box(modifier = Modifier.fillMaxWidth().aspectRatio(0.7f).clip(RoundedCornerShape(8.dp)).background(Color.DarkGray)) {
            AsyncImage(
                model = drama.coverUrl,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
            // Aligned to the bottom-right corner, on top of the cover.
            IconButton(
                onClick = onPlay,
                modifier = Modifier.align(Alignment.BottomEnd).padding(4.dp).size(30.dp).clip(CircleShape).background(CrimsonRed)
            ) {
                Icon(Icons.Default.PlayArrow, contentDescription = stringResource(R.string.play_first_episode), tint = Color.White)
            }
        }
        Spacer(modifier = Modifier.height(4.dp))
        // Titles wrap to at most two lines and end with an ellipsis, so grid rows keep similar
        // heights.
        Text(drama.title, color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(Icons.Default.Star, contentDescription = null, modifier = Modifier.size(12.dp), tint = MetallicGold)
            Spacer(modifier = Modifier.width(2.dp))
            // The rating is shown exactly as toString renders it, without rounding.
            Text(drama.rating.toString(), color = Color.Gray, fontSize = 11.sp)
        }
    }
}

/**
 * Favourites and watch history share one screen, with a two-tab switch between them.
 */
@Composable
private fun MyListTab(navController: NavController, viewModel: SnapReelsViewModel) {
    val dramas by viewModel.dramas.collectAsState()
    val favorites by viewModel.favoriteDramas.collectAsState()
    val history by viewModel.watchHistory.collectAsState()
    // Saveable, so the chosen section survives configuration changes; 0 is favourites and 1 is
    // history.
    var section by rememberSaveable { mutableIntStateOf(0) }
    // Favourites and history keep ids only; entries without a catalogue drama are not shown
    val favoriteDramas = favorites.mapNotNull { fav -> dramas.find { it.id == fav.dramaId } }
    val historyDramas = history.mapNotNull { item -> dramas.find { it.id == item.seriesId }?.let { it to item } }

    Column(modifier = Modifier.fillMaxSize()) {
        Text(
            stringResource(R.string.my_list),
            color = Color.White,
            fontSize = 22.sp,
            fontWeight = FontWeight.Black,
            modifier = Modifier.padding(16.dp)
        )
        // The label list index doubles as the section number used in the checks below.
        TabRow(selectedTabIndex = section, containerColor = DarkerSlate, contentColor = CrimsonRed) {
            listOf(R.string.mylist_favorite, R.string.mylist_history).forEachIndexed { index, label ->
                Tab(selected = section == index, onClick = { section = index }, text = { Text(stringResource(label)) })
            }
        }
        // Offered only in the history section when at least one entry has a matching drama.
        // History made up only of unmatched ids shows no button.
        if (section == 1 && historyDramas.isNotEmpty()) {
            TextButton(onClick = { viewModel.clearAllHistory() }, modifier = Modifier.align(Alignment.End)) {
                Text(stringResource(R.string.clear_history), color = CrimsonRed)
            }
        }
        // Uses the joined lists, so ids with no loaded drama count as absent and the message can
        // appear even when raw favourites or history are not empty.
        val empty = if (section == 0) favoriteDramas.isEmpty() else historyDramas.isEmpty()
        if (empty) {
            Text(stringResource(R.string.no_items_found), color = Color.Gray, modifier = Modifier.padding(24.dp))
        }
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            if (section == 0) {
                // Keyed by drama id, which lazy lists require to be unique.
                items(favoriteDramas, key = { it.id }) { drama ->
                    ListRow(drama, drama.category, onClick = {
                        viewModel.selectDrama(drama)
                        navController.navigate("detail")
                    })
                }
            } else {
                // Keyed on the drama id, so this relies on each series appearing at most once in
                // history.
                items(historyDramas, key = { it.first.id }) { (drama, item) ->
                    ListRow(
                        drama,
                        stringResource(R.string.episode_number_label, item.episodeInSeason),
                        onClick = { viewModel.resumeHistory(drama, item) { navController.navigate("player") } },
                        onRemove = { viewModel.removeHistoryItem(item.seriesId) }
                    )
                }
            }
        }
    }
}

/**
 * Passing no onRemove hides the close button; favourites pass none, while history rows pass one
 * that removes that series.
 */
@Composable
private fun ListRow(drama: Drama, subtitle: String, onClick: () -> Unit, onRemove: (() -> Unit)? = null) {
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // A fixed 56 by 78 dp cover gives every row the same height, whatever the title length.
        AsyncImage(
            model = drama.coverUrl,
            contentDescription = null,
            modifier = Modifier.size(width = 56.dp, height = 78.dp).clip(RoundedCornerShape(6.dp)).background(Color.DarkGray),
            contentScale = ContentScale.Crop
        )
        // weight(1f) lets the text fill the middle and pushes the optional close button to the
        // end.
        Column(modifier = Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(drama.title, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(subtitle, color = Color.Gray, fontSize = 12.sp)
        }
        if (onRemove != null) {
            IconButton(onClick = onRemove) {
                Icon(Icons.Default.Close, contentDescription = stringResource(R.string.clear), tint = Color.Gray)
            }
        }
    }
}

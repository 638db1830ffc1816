/*
 * Turns each emitted episode list into view-model state. It stores the episodes, asks the
 * repository whether each one is unlocked, then picks an episode to play and selects it. onReady
 * runs only when an episode was chosen, so an empty list never triggers it.
 */
package com.example.viewmodel

import com.example.data.Drama
import com.example.data.Episode
import kotlinx.coroutines.flow.FlowCollector

class PlayDramaCollector(
    private val viewModel: SnapReelsViewModel,
    private val onReady: () -> Unit,
    private val drama: Drama
) : FlowCollector<List<Episode>> {
    override suspend fun emit(value: List<Episode>) {
        viewModel._episodes.value = value
        // Keyed by episode id; if two episodes share an id, the later lookup wins.
        val initialUnlockedStates = mutableMapOf<String, Boolean>()
        value.forEach { ep ->
            initialUnlockedStates[ep.id] = viewModel.repository.isEpisodeUnlocked(ep)
        }
        viewModel._unlockedStates.value = initialUnlockedStates
        // Resume from the watch history entry if there is one, otherwise start at the first episode
        val history = viewModel.watchHistory.value.find { it.seriesId == drama.id }
        val targetEpisode = if (history != null) {
            // Matches the stored episode id first, then the episode number. For example, history
            // with episodeInSeason 3 picks episode number 3 if the id is gone, and otherwise falls
            // back to the first episode.
            value.find { it.id == history.episodeId } ?: value.find { it.episodeNumber == history.episodeInSeason } ?: value.firstOrNull()
        } else {
            value.firstOrNull()
        }
        if (targetEpisode != null) {
            viewModel.selectEpisode(targetEpisode)
            onReady()
        }
    }
}

/*
 * Collects the episode list used to resume playback from a watch-history entry. It publishes the
 * list and each episode's unlock state to the view model, then chooses the episode to resume.
 * onReady runs only after an episode is selected, so a list with no match leaves selection
 * unchanged and never signals readiness.
 */
package com.example.viewmodel

import com.example.data.Episode
import com.example.data.WatchHistoryItem
import kotlinx.coroutines.flow.FlowCollector

internal class ResumeHistoryCollector(
    private val viewModel: SnapReelsViewModel,
    private val onReady: () -> Unit,
    private val history: WatchHistoryItem,
) : FlowCollector<List<Episode>> {
    override suspend fun emit(value: List<Episode>) {
        viewModel._episodes.value = value
        val updatedUnlocks = mutableMapOf<String, Boolean>()
        for (ep in value) {
            // Each episode's unlock check is awaited in turn, so the map is published only after
            // every episode has been checked.
            updatedUnlocks[ep.id] = viewModel.repository.isEpisodeUnlocked(ep)
        }
        viewModel._unlockedStates.value = updatedUnlocks

        // Match by episode id first, then by the episode number within the season
        val startEp = value.firstOrNull { it.id == history.episodeId }
            ?: value.firstOrNull { it.episodeNumber == history.episodeInSeason }
        if (startEp != null) {
            viewModel.selectEpisode(startEp)
            onReady()
        }
    }
}

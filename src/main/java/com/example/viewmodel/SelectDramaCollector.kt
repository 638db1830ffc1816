/*
 * Collects the episode list for a newly chosen drama, publishing the list and then a fresh map
 * from each episode id to its unlock state.
 */
package com.example.viewmodel

import com.example.data.Episode
import kotlinx.coroutines.flow.FlowCollector

internal class SelectDramaCollector(
    private val viewModel: SnapReelsViewModel,
) : FlowCollector<List<Episode>> {
    override suspend fun emit(value: List<Episode>) {
        viewModel._episodes.value = value
        // The map is rebuilt from scratch, so earlier unlock flags are dropped; with duplicate
        // ids, the last episode's result wins.
        val updatedUnlocks = mutableMapOf<String, Boolean>()
        for (ep in value) {
            updatedUnlocks[ep.id] = viewModel.repository.isEpisodeUnlocked(ep)
        }
        viewModel._unlockedStates.value = updatedUnlocks
    }
}

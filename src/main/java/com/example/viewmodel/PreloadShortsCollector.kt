package com.example.viewmodel

import com.example.data.Drama
import com.example.data.Episode

import kotlinx.coroutines.flow.FlowCollector

internal class PreloadShortsCollector(
    private val items: MutableList<com.example.data.ShortItem>,
    private val drama: Drama
) : FlowCollector<List<Episode>> {
    override suspend fun emit(value: List<Episode>) {
        val episodes = value
        // Prefers episode 1, else the first listed; an empty list or blank video URL adds nothing.
        val firstEp = episodes.find { it.episodeNumber == 1 } ?: episodes.firstOrNull()
        if (firstEp != null && firstEp.videoUrl.isNotEmpty()) {
            synchronized(items) {
                items.add(com.example.data.ShortItem(drama, firstEp))
            }
        }
    }
}

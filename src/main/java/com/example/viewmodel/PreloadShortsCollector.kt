/*
 * Appends one episode per emitted list, paired with the drama, to a shared item list under a lock.
 */
package com.example.viewmodel

import com.example.data.Drama
import com.example.data.Episode
import com.example.data.ShortItem

import kotlinx.coroutines.flow.FlowCollector

internal class PreloadShortsCollector(
    private val items: MutableList<ShortItem>,
    private val drama: Drama
) : FlowCollector<List<Episode>> {
    override suspend fun emit(value: List<Episode>) {
        // Episode 1 wins, else the first entry; an empty list or an empty video URL adds nothing.
        val firstEp = value.find { it.episodeNumber == 1 } ?: value.firstOrNull()
        if (firstEp != null && firstEp.videoUrl.isNotEmpty()) {
            synchronized(items) {
                items.add(ShortItem(drama, firstEp))
            }
        }
    }
}

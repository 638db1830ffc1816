/*
 * Feeds each episode list a drama's flow emits through PreloadShortsCollector into items; any
 * exception silently ends collection.
 */
package com.example.viewmodel

import com.example.data.Drama
import com.example.data.ShortItem

internal suspend fun collectFirstEpisode(
    model: SnapReelsViewModel,
    drama: Drama,
    items: MutableList<ShortItem>
) {
    try {
        model.repository.getEpisodesForDrama(drama.id).collect(
            PreloadShortsCollector(items, drama)
        )
    } catch (e: Exception) {
        // ignore
    }
}

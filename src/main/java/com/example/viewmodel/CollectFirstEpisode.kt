package com.example.viewmodel

import com.example.data.Drama

internal suspend fun collectFirstEpisode(
    model: SnapReelsViewModel,
    drama: Drama,
    items: MutableList<com.example.data.ShortItem>
) {
    // A failure for one drama is swallowed, so its short is skipped.
    try {
        model.repository.getEpisodesForDrama(drama.id).collect(
            PreloadShortsCollector(items, drama)
        )
    } catch (e: Exception) {
        // ignore
    }
}

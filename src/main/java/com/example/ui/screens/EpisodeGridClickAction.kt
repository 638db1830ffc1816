/*
 * Binds an episode click callback to one grid index and episode as a no-argument action.
 */
package com.example.ui.screens

import com.example.data.Episode

internal class EpisodeGridClickAction(
    val onEpisodeClick: (Int, Episode) -> Unit,
    val index: Int,
    val episode: Episode
) : () -> Unit {
    override fun invoke() {
        // Passes the index and episode fixed at construction.
        onEpisodeClick(index, episode)
    }
}

/*
 * Records one watched episode; progress and watch time have defaults, the ids do not.
 */
package com.example.data

data class WatchHistoryItem(
    val seriesId: String,
    val episodeId: String,
    val episodeInSeason: Int,
    val progress: Int = 0,
    val watchedAt: String = ""
)

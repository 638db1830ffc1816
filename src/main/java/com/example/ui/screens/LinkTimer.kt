/*
 * Polls the task's click timestamp and publishes the whole seconds left to activeLinkTimers until
 * duration passes, then moves the task to readyToClaimTasks. Removing the timestamp ends the loop
 * without marking the task.
 */
package com.example.ui.screens

import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.example.data.RewardTaskModel
import kotlinx.coroutines.delay

// Updates the remaining seconds every 250 ms until the link duration has passed, then marks the task claimable.
internal suspend fun runLinkTimer(
    clickTimestamps: SnapshotStateMap<String, Long>,
    task: RewardTaskModel,
    duration: Int,
    activeLinkTimers: SnapshotStateMap<String, Int>,
    readyToClaimTasks: SnapshotStateMap<String, Boolean>
) {
    while (true) {
        val startAt = clickTimestamps[task.id] ?: break
        val elapsedMs = System.currentTimeMillis() - startAt
        // Integer division floors the seconds: with duration 30, 12,900 ms elapsed gives 12 s, so
        // 18 is shown.
        val elapsedSec = elapsedMs / 1000L
        val remaining = (duration - elapsedSec).toInt()
        if (remaining > 0) {
            activeLinkTimers[task.id] = remaining
            delay(250L)
        } else {
            activeLinkTimers.remove(task.id)
            readyToClaimTasks[task.id] = true
            break
        }
    }
}

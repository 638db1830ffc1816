package com.example.ui.screens

import android.media.MediaPlayer
import android.media.PlaybackParams
import android.widget.VideoView
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal suspend fun AwaitPointerEventScope.awaitEpisodePlayerGesture(
    gestureScope: CoroutineScope,
    gestureLabel: MutableState<String?>,
    mediaPlayer: MutableState<MediaPlayer?>,
    videoView: MutableState<VideoView?>,
    playbackSpeed: MutableFloatState,
    lastInteractionTime: MutableLongState,
    showPlayerControls: MutableState<Boolean>,
    isVideoPaused: MutableState<Boolean>
) {
    val down = awaitFirstDown()
    var longPressTriggered = false
    // Holding on the right half plays at double speed, holding on the left half rewinds.
    val holdJob = gestureScope.launch {
        delay(viewConfiguration.longPressTimeoutMillis)
        // Set before any speed change, so a release after the timeout always takes the restore
        // path, even if changing speed fails.
        longPressTriggered = true
        if (down.position.x >= size.width / 2f) {
            gestureLabel.value = "2X"
            try {
                mediaPlayer.value?.playbackParams = PlaybackParams().setSpeed(2f)
            } catch (e: Exception) {
            }
        } else {
            gestureLabel.value = "2X REWIND"
            while (isActive) {
                val currentVideoView = videoView.value
                if (currentVideoView != null) {
                    // Steps back 1000 ms every 500 ms, never below zero: 700 ms seeks to 0, 5000
                    // ms to 4000.
                    val rewindPositionMillis =
                        (currentVideoView.currentPosition - 1000).coerceAtLeast(0)
                    currentVideoView.seekTo(rewindPositionMillis)
                }
                delay(500)
            }
        }
    }

    val up = try {
        waitForUpOrCancellation()
    } catch (e: CancellationException) {
        // The gesture was cancelled (its page left): the hold ends with it, else it would rewind on.
        holdJob.cancel()
        gestureLabel.value = null
        throw e
    }
    // Cancelling before the timeout leaves the flag false, so the release counts as a tap.
    holdJob.cancel()
    if (longPressTriggered) {
        try {
            // Restores the chosen speed rather than 1x; speed-setting failures are ignored here
            // and above. A non-zero speed starts a paused player, so it is paused again.
            mediaPlayer.value?.playbackParams = PlaybackParams().setSpeed(playbackSpeed.floatValue)
            if (isVideoPaused.value) mediaPlayer.value?.pause()
        } catch (e: Exception) {
        }
        gestureLabel.value = null
    } else if (up != null) {
        lastInteractionTime.longValue = System.currentTimeMillis()
        // A tap first only reveals hidden controls; a tap with controls shown toggles pause.
        if (!showPlayerControls.value) {
            showPlayerControls.value = true
        } else {
            isVideoPaused.value = !isVideoPaused.value
            if (isVideoPaused.value) videoView.value?.pause()
            else videoView.value?.start()
        }
    }
}

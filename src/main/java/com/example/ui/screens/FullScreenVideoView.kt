/*
 * A VideoView that fills whatever space its parent offers instead of keeping the video's aspect
 * ratio.
 */
package com.example.ui.screens

import android.content.Context
import android.widget.VideoView

internal class FullScreenVideoView(context: Context) : VideoView(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Takes each size straight from its spec, with zero when unspecified, ignoring the video's
        // dimensions.
        val width = getDefaultSize(0, widthMeasureSpec)
        val height = getDefaultSize(0, heightMeasureSpec)
        setMeasuredDimension(width, height)
    }
}

/*
 * Builds a plain-text send intent, with the title as subject and the title plus URL as body, and
 * wraps it in a chooser.
 */
package com.example.ui.screens

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.example.R

/** Opens the Android native share sheet (Activity or any Context). */
fun openAndroidShareChooser(context: Context, title: String, shareUrl: String) {
    val sendIntent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_SUBJECT, title)
        putExtra(Intent.EXTRA_TEXT, "$title\n$shareUrl")
    }
    val chooser = Intent.createChooser(sendIntent, context.getString(R.string.share))
    // Android requires a new task when an activity is started from a non-Activity context; without
    // the flag the start throws.
    if (context !is Activity) {
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
    context.startActivity(chooser)
}

package com.example.data

import android.content.Context

object AppConfig {
    const val API_URL = "http://203.0.113.10/api/mobile/v1"
    const val API_KEY = "YOUR_API_KEY"

    fun init(context: Context) {
        // Nothing to initialize; the values above are constants.
    }
}

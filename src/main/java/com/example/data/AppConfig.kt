package com.example.data

import android.content.Context

object AppConfig {
    const val API_URL = "https://203.0.113.10/api/mobile/v1"
    const val API_KEY = "YOUR_API_KEY"

    var apiUrl = API_URL
        private set
    var apiKey = API_KEY
        private set

    fun init(context: Context) {
        // Runs and tests point the app at their own backend through these settings.
        val prefs = context.getSharedPreferences("app_config", Context.MODE_PRIVATE)
        apiUrl = prefs.getString("api_url", null) ?: API_URL
        apiKey = prefs.getString("api_key", null) ?: API_KEY
    }
}

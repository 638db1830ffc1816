package com.example.data

import okhttp3.Request
import org.json.JSONObject

suspend fun SnapReelsRepository.deleteAccount(uid: String, idToken: String): Pair<Boolean, String> {
    return try {
        // User endpoints live under /api/user instead of the mobile API path
        val baseUrl = "http://203.0.113.10/api/mobile/v1".replace("/api/mobile/v1", "/api/user")
        val request = Request.Builder()
            .url("${baseUrl}/${uid}")
            .delete()
            .header("X-API-Key", "YOUR_API_KEY")
            .header("Authorization", "Bearer $idToken")
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                val err = runCatching {
                    JSONObject(responseBody).optString("error", "Could not delete account.")
                }.getOrDefault("Could not delete account.")
                return Pair(false, err)
            }
        }
        db.clearAllTables()
        _currentEmail.value = ""
        _claimedTaskIds.value = emptySet()
        _unlockedEpisodeIds.value = emptySet()
        _watchHistory.value = emptyList()
        _likedSeriesIds.value = emptySet()
        Pair(true, "Account deleted permanently.")
    } catch (e: Exception) {
        e.printStackTrace()
        Pair(false, e.localizedMessage ?: "Could not delete account.")
    }
}

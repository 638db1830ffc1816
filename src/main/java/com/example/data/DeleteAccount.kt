/*
 * Sends a DELETE for the user, carrying both the API key and the ID token, and logs out locally
 * only after the server accepts it. Returns a success flag with a message to show.
 */
package com.example.data

import okhttp3.Request
import org.json.JSONObject

suspend fun SnapReelsRepository.deleteAccount(uid: String, idToken: String): Pair<Boolean, String> {
    return try {
        // User endpoints live under /api/user instead of the mobile API path
        val baseUrl = AppConfig.apiUrl.replace("/api/mobile/v1", "/api/user")
        val request = Request.Builder()
            .url("${baseUrl}/${uid}")
            .delete()
            .header("X-API-Key", AppConfig.apiKey)
            .header("Authorization", "Bearer $idToken")
            .build()

        client.newCall(request).execute().use { response ->
            val responseBody = response.body?.string() ?: ""
            if (!response.isSuccessful) {
                // Uses the server's error field when the body is JSON; an empty or non-JSON body
                // falls back to the default text.
                val err = runCatching {
                    JSONObject(responseBody).optString("error", "Could not delete account.")
                }.getOrDefault("Could not delete account.")
                // Returns from the whole function, so logout is skipped.
                return Pair(false, err)
            }
        }
        logout()
        Pair(true, "Account deleted permanently.")
    } catch (e: Exception) {
        e.printStackTrace()
        Pair(false, e.localizedMessage ?: "Could not delete account.")
    }
}

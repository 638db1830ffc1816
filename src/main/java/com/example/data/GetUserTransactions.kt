/*
 * Fetches up to limit coin transactions for a user and maps each JSON array element to a
 * CoinTransaction. Returns an empty list on a non-success status or on any exception, including
 * malformed JSON.
 */
package com.example.data

import okhttp3.Request
import org.json.JSONArray

suspend fun SnapReelsRepository.getUserTransactions(uid: String, limit: Int): List<CoinTransaction> {
    return try {
        // User endpoints live under /api/user instead of the mobile API path
        val baseUrl = AppConfig.apiUrl.replace("/api/mobile/v1", "/api/user")
        val request = Request.Builder()
            .url("${baseUrl}/${uid}/transactions?limit=$limit")
            .header("x-api-key", AppConfig.apiKey)
            .build()

        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return emptyList()
            val responseBody = response.body?.string() ?: ""
            val jsonArray = JSONArray(responseBody)
            val results = mutableListOf<CoinTransaction>()
            for (i in 0 until jsonArray.length()) {
                val obj = jsonArray.getJSONObject(i)
                // getString and getInt throw on a missing key, so one incomplete element turns the
                // whole result into an empty list through the catch.
                results.add(
                    CoinTransaction(
                        id = obj.getString("id"),
                        userId = obj.getString("userId"),
                        type = obj.getString("type"),
                        amount = obj.getInt("amount"),
                        description = obj.getString("description"),
                        createdAt = obj.getString("createdAt")
                    )
                )
            }
            results
        }
    } catch (e: Exception) {
        e.printStackTrace()
        emptyList()
    }
}

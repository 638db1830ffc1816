/*
 * Posts the caller-built JSON payload to the user's library endpoint with the API key header and
 * returns whether the status was a success. Exceptions are printed and reported as false.
 */
package com.example.data

import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject

suspend fun SnapReelsRepository.postLibraryAction(payload: JSONObject, uid: String): Boolean {
    return try {
        // User endpoints live under /api/user instead of the mobile API path
        val baseUrl = AppConfig.apiUrl.replace("/api/mobile/v1", "/api/user")
        // The payload is serialized as given, so the caller alone decides its shape.
        val body = RequestBody.create("application/json; charset=utf-8".toMediaTypeOrNull(), payload.toString())
        val request = Request.Builder()
            .url("${baseUrl}/${uid}/library")
            .post(body)
            .header("X-API-Key", AppConfig.apiKey)
            .build()

        client.newCall(request).execute().use { response ->
            response.isSuccessful
        }
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }
}

/*
 * Declares one Retrofit suspend call that POSTs a GeminiRequest as the body, sends the key as a
 * query parameter and returns a GeminiResponse.
 */
package com.example.data

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

interface GeminiApi {
    @POST("v1beta/models/gemini-3.5-flash:generateContent")
    suspend fun generateContent(
        @Query("key") apiKey: String,
        @Body request: GeminiRequest
    ): GeminiResponse
}

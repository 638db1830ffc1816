/*
 * Response candidate holding one required GeminiContent, read from the "content" JSON key.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiCandidate(@Json(name = "content") val content: GeminiContent)

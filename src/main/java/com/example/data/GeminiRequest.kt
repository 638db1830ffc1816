/*
 * Request body whose "contents" key holds the list of GeminiContent entries.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiRequest(@Json(name = "contents") val contents: List<GeminiContent>)

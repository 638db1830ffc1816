/*
 * Top-level reply whose "candidates" list may be null or missing.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiResponse(@Json(name = "candidates") val candidates: List<GeminiCandidate>?)

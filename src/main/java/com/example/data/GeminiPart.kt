package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

/**
 * text is required, so a part without it fails to parse.
 */
@JsonClass(generateAdapter = true)
data class GeminiPart(@Json(name = "text") val text: String)

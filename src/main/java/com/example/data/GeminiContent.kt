/*
 * Message content made of an ordered list of parts under the "parts" key.
 */
package com.example.data

import com.squareup.moshi.Json
import com.squareup.moshi.JsonClass

@JsonClass(generateAdapter = true)
data class GeminiContent(@Json(name = "parts") val parts: List<GeminiPart>)

/*
 * Parses and writes GeminiResponse, whose "candidates" field is nullable. Unlike the other
 * adapters here, it never throws for an absent or null field: candidates simply stays null, so
 * callers must handle a null list as well as an empty one. Each element goes through the
 * GeminiCandidate adapter resolved from Moshi. Any other top-level keys are skipped.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types

public class GeminiResponseJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiResponse>() {
  private val options: JsonReader.Options = JsonReader.Options.of("candidates")

  private val nullableListOfGeminiCandidateAdapter: JsonAdapter<List<GeminiCandidate>?> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      GeminiCandidate::class.java), emptySet(), "candidates")

  /**
   * 36 = 21 for "GeneratedJsonAdapter(" + 14 for "GeminiResponse" + 1 for ")".
   */
  public override fun toString(): String = buildString(36) { append("GeneratedJsonAdapter(").append("GeminiResponse").append(')') }

  public override fun fromJson(reader: JsonReader): GeminiResponse {
    var candidates: List<GeminiCandidate>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // No null check: {"candidates":null} and a body without the key both leave candidates
            // null, and [] gives an empty list.
            candidates = nullableListOfGeminiCandidateAdapter.fromJson(reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GeminiResponse(
        candidates = candidates
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiResponse?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("candidates")
    nullableListOfGeminiCandidateAdapter.toJson(writer, value_.candidates)
    writer.endObject()
  }
}

/*
 * Converts GeminiCandidate to and from JSON with Moshi's streaming reader and writer. Reading
 * walks the object's keys and passes the one known key to a GeminiContent adapter taken from the
 * shared Moshi instance. Every other key is skipped, and reading fails if content is null or
 * absent. Writing emits exactly one "content" field.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class GeminiCandidateJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiCandidate>() {
  private val options: JsonReader.Options = JsonReader.Options.of("content")

  private val geminiContentAdapter: JsonAdapter<GeminiContent> = moshi.adapter(GeminiContent::class.java,
      emptySet(), "content")

  /**
   * Capacity 37 is the exact output length: 21 for "GeneratedJsonAdapter(", 15 for the class name
   * and 1 for ")".
   */
  public override fun toString(): String = buildString(37) {
      append("GeneratedJsonAdapter(").append("GeminiCandidate").append(')') }

  public override fun fromJson(reader: JsonReader): GeminiCandidate {
    var content: GeminiContent? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // A repeated "content" key overwrites the earlier value, so the last one wins; an
            // explicit JSON null throws instead.
            content = geminiContentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("content",
              "content", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GeminiCandidate(
        content = content ?: throw Util.missingProperty("content", "content", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiCandidate?): Unit {
    // Callers must wrap this adapter with nullSafe() to write a null candidate.
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("content")
    geminiContentAdapter.toJson(writer, value_.content)
    writer.endObject()
  }
}

/*
 * Serializes GeminiRequest as {"contents":[...]} and parses the same shape back. The list adapter
 * is resolved from Moshi for List<GeminiContent>, so each entry is written or read through the
 * GeminiContent adapter, and its parts through the part adapter. Reading fails when "contents" is
 * missing or null but accepts an empty array. Keys other than "contents" are ignored.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class GeminiRequestJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiRequest>() {
  private val options: JsonReader.Options = JsonReader.Options.of("contents")

  private val listOfGeminiContentAdapter: JsonAdapter<List<GeminiContent>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      GeminiContent::class.java), emptySet(), "contents")

  /**
   * 35 = 21 for "GeneratedJsonAdapter(" + 13 for "GeminiRequest" + 1 for ")".
   */
  public override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("GeminiRequest").append(')') }

  public override fun fromJson(reader: JsonReader): GeminiRequest {
    var contents: List<GeminiContent>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // If "contents" appears twice, the later array replaces the earlier one entirely.
            contents = listOfGeminiContentAdapter.fromJson(reader) ?: throw Util.unexpectedNull("contents",
              "contents", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GeminiRequest(
        contents = contents ?: throw Util.missingProperty("contents", "contents", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiRequest?): Unit {
    // Writing null needs the adapter wrapped with nullSafe().
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("contents")
    listOfGeminiContentAdapter.toJson(writer, value_.contents)
    writer.endObject()
  }
}

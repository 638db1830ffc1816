/*
 * Reads and writes GeminiContent as a JSON object whose only field of interest is "parts". The
 * list adapter comes from the Moshi instance for List<GeminiPart>, so each element is converted by
 * whatever adapter Moshi resolves for GeminiPart, such as the generated one. Reading tolerates
 * extra keys but requires "parts" to be present and non-null. Writing always produces exactly one
 * "parts" field.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.internal.Util

public class GeminiContentJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiContent>() {
  private val options: JsonReader.Options = JsonReader.Options.of("parts")

  private val listOfGeminiPartAdapter: JsonAdapter<List<GeminiPart>> =
      moshi.adapter(Types.newParameterizedType(List::class.java,
      GeminiPart::class.java), emptySet(), "parts")

  /**
   * 35 = 21 chars of "GeneratedJsonAdapter(" + 13 of "GeminiContent" + 1 for ")".
   */
  public override fun toString(): String = buildString(35) { append("GeneratedJsonAdapter(").append("GeminiContent").append(')') }

  public override fun fromJson(reader: JsonReader): GeminiContent {
    var parts: List<GeminiPart>? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // An empty array is accepted and yields an empty list; only an explicit null is
            // rejected here.
            parts = listOfGeminiPartAdapter.fromJson(reader) ?: throw Util.unexpectedNull("parts",
              "parts", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    // An object such as {"role":"user"} with no "parts" ends up here with parts still null and
    // fails.
    return GeminiContent(
        parts = parts ?: throw Util.missingProperty("parts", "parts", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiContent?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("parts")
    listOfGeminiPartAdapter.toJson(writer, value_.parts)
    writer.endObject()
  }
}

/*
 * Maps GeminiPart to and from a JSON object carrying a single "text" string. The reader matches
 * keys against one option and skips all others, keeping the last "text" value seen. It rejects a
 * missing or null text. The writer emits only the "text" field, so any fields other than text are
 * dropped on a round trip.
 */
package com.example.data

import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.JsonReader
import com.squareup.moshi.JsonWriter
import com.squareup.moshi.Moshi
import com.squareup.moshi.internal.Util

public class GeminiPartJsonAdapter(
  moshi: Moshi,
) : JsonAdapter<GeminiPart>() {
  private val options: JsonReader.Options = JsonReader.Options.of("text")

  private val stringAdapter: JsonAdapter<String> = moshi.adapter(String::class.java, emptySet(),
      "text")

  /**
   * 32 = 21 for "GeneratedJsonAdapter(" + 10 for "GeminiPart" + 1 for ")".
   */
  public override fun toString(): String = buildString(32) { append("GeneratedJsonAdapter(").append("GeminiPart").append(')') }

  public override fun fromJson(reader: JsonReader): GeminiPart {
    var text: String? = null
    reader.beginObject()
    while (reader.hasNext()) {
      when (reader.selectName(options)) {
        0 -> {
            // selectName returns 0 only for "text"; a JSON null here throws rather than producing
            // a part without text.
            text = stringAdapter.fromJson(reader) ?: throw Util.unexpectedNull("text", "text", reader)
        }
        -1 -> {
          // Unknown name, skip it.
          reader.skipName()
          reader.skipValue()
        }
      }
    }
    reader.endObject()
    return GeminiPart(
        text = text ?: throw Util.missingProperty("text", "text", reader)
    )
  }

  public override fun toJson(writer: JsonWriter, value_: GeminiPart?): Unit {
    if (value_ == null) {
      throw NullPointerException("value_ was null! Wrap in .nullSafe() to write nullable values.")
    }
    writer.beginObject()
    writer.name("text")
    stringAdapter.toJson(writer, value_.text)
    writer.endObject()
  }
}

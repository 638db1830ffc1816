/*
 * Turns a creator's raw idea into a six-key metadata map (title, description, category, tags,
 * slug, seo) by asking the Gemini generateContent endpoint through Retrofit. generateDramaMetadata
 * builds a prompt that asks for labelled lines, sends it through the shared api, and passes the
 * first returned text part to parseMetadataOutput, which maps each label to a lowercase key. Every
 * path returns all six keys: a fixed map when the key check fails, another fixed map when the call
 * or text extraction throws, and per-key defaults for any label the model left out.
 */
package com.example.data

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

object GeminiService {
    private const val BASE_URL = "https://generativelanguage.googleapis.com/"

    /**
     * One client is shared by every call, and the 45-second connect, read and write limits bound
     * how long a generation can hang before the catch branch takes over.
     */
    private val okHttpClient: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(45, TimeUnit.SECONDS)
        .readTimeout(45, TimeUnit.SECONDS)
        .writeTimeout(45, TimeUnit.SECONDS)
        .build()

    private val retrofit = Retrofit.Builder()
        .baseUrl(BASE_URL)
        .client(okHttpClient)
        .addConverterFactory(MoshiConverterFactory.create())
        .build()

    /**
     * Built once when the object is first used and reused for all requests.
     */
    val api: GeminiApi = retrofit.create(GeminiApi::class.java)

    suspend fun generateDramaMetadata(prompt: String): Map<String, String> {
        val apiKey = ""
        // The API is called only with a non-empty key that differs from this literal; otherwise
        // the fixed map at the end is returned without any network traffic.
        if (apiKey.isNotEmpty() && apiKey != "MY_GEMINI_API_KEY") {
            // The labels here must match the prefixes that parseMetadataOutput checks; renaming
            // one makes that field fall back to its default.
            val systemDirective = """
            You are SnapReels AI Metadata Generator, an AI Assistant built for creators.
            The creator gave this raw idea: "$prompt".
            Generate a full metadata pack in EXACTLY this format (each field on a new line with label):
            TITLE: <a short dramatic engaging show title (3-5 words)>
            DESCRIPTION: <a professional engaging Netflix-style drama description of 2-3 lines outlining the romance, family friction or secrets>
            CATEGORY: <choose exactly one from: Romance, Billionaire, Revenge, Suspense, Fantasy>
            TAGS: <3-4 comma-separated relevant tags>
            SLUG: <lowercase-kebab-case-url-slug>
            SEO: <a collection of high-traffic SEO keywords for the video streaming launch>
        """.trimIndent()

            val request = GeminiRequest(
                contents = listOf(
                    GeminiContent(
                        parts = listOf(GeminiPart(text = systemDirective))
                    )
                )
            )

            return try {
                val response = api.generateContent(apiKey, request)
                // Only the first candidate's first part is used, and a null anywhere in the chain
                // throws so that the catch returns fallback values.
                val generatedText = response.candidates?.firstOrNull()?.content?.parts?.firstOrNull()?.text
                    ?: throw Exception("Received empty response from Gemini API")
                parseMetadataOutput(generatedText)
            } catch (e: Exception) {
                // Fallback standard dummy metadata values to avoid crashes if offline or key issue
                return mapOf(
                    "title" to "The Runaway Billionaire CEO",
                    "description" to "Fallback: Following a massive corporate heist, Christian abandons his empire to hide as a modest tutor, only to find love in the slums.",
                    "category" to "Billionaire",
                    "tags" to "CEO, Runaway, Hidden Fortune, True Love",
                    "slug" to "the-runaway-billionaire-ceo",
                    "seo" to "Watch The Runaway Billionaire CEO online, high-performance web drama, romance series."
                )
            }
        }

        return mapOf(
            "title" to "The Heir's Secret Bride",
            "description" to "Generated Fallback: A modern romantic drama about Christian and Sophia, dealing with corporate takeovers and unexpected secret alliances.",
            "category" to "Billionaire",
            "tags" to "CEO, Secret Romance, Marriage Contract, Betrayal",
            "slug" to "the-heirs-secret-bride",
            "seo" to "Watch The Heir's Secret Bride free, short drama streaming, romance episodes, SnapReels originals."
        )
    }

    /**
     * Reads the text line by line and keeps whatever follows the first colon of each recognised
     * label, so "Tags: CEO, Revenge" becomes tags = "CEO, Revenge". A repeated label overwrites
     * the earlier one, and unlabelled lines or wrapped continuation text are dropped.
     */
    private fun parseMetadataOutput(text: String): Map<String, String> {
        val resultMap = mutableMapOf<String, String>()
        val lines = text.split("\n")
        for (line in lines) {
            val l = line.trim()
            // Matching ignores case, and leading spaces do not matter because each line is trimmed
            // first.
            when {
                l.startsWith("TITLE:", ignoreCase = true) -> resultMap["title"] = l.substringAfter(":").trim()
                l.startsWith("DESCRIPTION:", ignoreCase = true) -> resultMap["description"] = l.substringAfter(":").trim()
                l.startsWith("CATEGORY:", ignoreCase = true) -> resultMap["category"] = l.substringAfter(":").trim()
                l.startsWith("TAGS:", ignoreCase = true) -> resultMap["tags"] = l.substringAfter(":").trim()
                l.startsWith("SLUG:", ignoreCase = true) -> resultMap["slug"] = l.substringAfter(":").trim()
                l.startsWith("SEO:", ignoreCase = true) -> resultMap["seo"] = l.substringAfter(":").trim()
            }
        }
        // default safety fallback keys
        if (!resultMap.containsKey("title")) resultMap["title"] = "Untitled Drama Core"
        if (!resultMap.containsKey("description")) resultMap["description"] = "No description generated by system."
        if (!resultMap.containsKey("category")) resultMap["category"] = "Romance"
        if (!resultMap.containsKey("tags")) resultMap["tags"] = "CEO, Drama, Revenge"
        if (!resultMap.containsKey("slug")) resultMap["slug"] = "untitled-drama-core"
        if (!resultMap.containsKey("seo")) resultMap["seo"] = "Watch short dramas online, premium video streaming"
        return resultMap
    }
}

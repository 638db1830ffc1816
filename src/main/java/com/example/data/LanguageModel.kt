/*
 * Holds a language's id, display name, language code and country code.
 */
package com.example.data

data class LanguageModel(
    val id: String,
    val name: String,
    val languageCode: String,
    val countryCode: String
)

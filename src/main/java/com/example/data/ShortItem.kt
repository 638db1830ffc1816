/*
 * Pairs a Drama with one Episode so both travel as one item.
 */
package com.example.data

data class ShortItem(
    val drama: Drama,
    val episode: Episode
)

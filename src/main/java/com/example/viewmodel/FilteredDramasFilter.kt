/*
 * Narrows a drama list first by a category key, then by a free-text query applied to that result.
 */
package com.example.viewmodel

import com.example.data.Drama

class FilteredDramasFilter {
    fun filterDramas(list: List<Drama>, cat: String, query: String): List<Drama> {
        var result = list
        // "All" keeps the order, "New" and "Rankings" only reorder, "Originals" keeps dramas with
        // a matching tag (ignoring case), and any other key must equal the category ignoring case.
        when (cat) {
            "All" -> {}
            "New" -> result = result.sortedByDescending { it.releaseYear }
            "Rankings" -> result = result.sortedByDescending { it.rating }
            "Originals" -> result = result.filter { d -> d.tags.any { it.contains("Original", true) || it.contains("Exclusive", true) } }
            else -> result = result.filter { it.category.equals(cat, ignoreCase = true) }
        }
        // A blank query leaves the list as is; otherwise the title or description must contain it.
        if (query.isNotBlank()) {
            result = result.filter { it.title.contains(query, ignoreCase = true) || it.description.contains(query, ignoreCase = true) }
        }
        return result
    }
}

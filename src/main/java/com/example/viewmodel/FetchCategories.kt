/*
 * Returns only the first homepage category list the repository flow emits.
 */
package com.example.viewmodel

import kotlinx.coroutines.flow.first

internal suspend fun fetchCategories(model: SnapReelsViewModel): List<String> {
    return model.repository.getHomepageCategories().first()
}

/*
 * Returns only the first drama list the repository flow emits.
 */
package com.example.viewmodel

import com.example.data.Drama

import kotlinx.coroutines.flow.first

internal suspend fun fetchDramas(model: SnapReelsViewModel): List<Drama> {
    return model.repository.getAllDramas().first()
}

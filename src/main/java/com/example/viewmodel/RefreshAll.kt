/*
 * Loads dramas, categories and settings concurrently, publishes them, starts the ad SDK with the
 * settings, then preloads shorts.
 */
package com.example.viewmodel

import com.example.data.AdsManager
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

internal suspend fun SnapReelsViewModel.refreshAll() = coroutineScope {
    val dramasDeferred = async { fetchDramas(this@refreshAll) }
    val categoriesDeferred = async { fetchCategories(this@refreshAll) }
    val settingsDeferred = async { fetchSettings(this@refreshAll) }

    // All three are awaited before any assignment, so one failed fetch cancels the others and
    // changes no state.
    val loadedDramas = dramasDeferred.await()
    val loadedCategories = categoriesDeferred.await()
    val loadedSettings = settingsDeferred.await()

    _dramas.value = loadedDramas
    _categories.value = loadedCategories
    _appSettings.value = loadedSettings
    AdsManager.initSdk(getApplication(), loadedSettings)

    preloadShorts(loadedDramas)
}

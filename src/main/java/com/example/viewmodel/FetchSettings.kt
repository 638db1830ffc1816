/*
 * Loads app settings with one suspending repository call, not a flow.
 */
package com.example.viewmodel

import com.example.data.AppSettings

internal suspend fun fetchSettings(model: SnapReelsViewModel): AppSettings {
    return model.repository.getAppSettings()
}

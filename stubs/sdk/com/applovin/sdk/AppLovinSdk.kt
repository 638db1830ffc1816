// Stand-in for the AppLovin MAX SDK: starts at once, no network.
package com.applovin.sdk

import android.content.Context

class AppLovinSdk private constructor() {
    fun initializeSdk(onSdkInitialized: () -> Unit) {
        onSdkInitialized()
    }

    companion object {
        fun getInstance(sdkKey: String, settings: AppLovinSdkSettings, context: Context): AppLovinSdk = AppLovinSdk()
    }
}

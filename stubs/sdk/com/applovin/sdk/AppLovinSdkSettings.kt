// Stand-in for the AppLovin MAX SDK settings; it holds none.
package com.applovin.sdk

import android.content.Context

class AppLovinSdkSettings(context: Context)

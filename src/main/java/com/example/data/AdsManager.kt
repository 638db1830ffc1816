/*
 * Loads and shows AdMob, AppLovin MAX and Facebook Audience Network ads, using the flags, IDs and
 * provider choice in AppSettings. getProviderForType picks the network for each request. It
 * returns either the fixed provider from the settings or, in "multi"/"rotation" mode, the next
 * usable network in round-robin order. Banners come back as views that have already started
 * loading. An interstitial is loaded by loadInterstitial, handed to the caller as an untyped Any,
 * and later passed to showInterstitial, which dispatches on its runtime class. Rewarded ads are
 * loaded and shown in a single call. The singleton holds the per-SDK init flags and the per-type
 * rotation counters for the whole process, with no synchronization.
 */
package com.example.data

import android.app.Activity
import android.content.Context
import android.view.View
import com.applovin.mediation.MaxAd
import com.applovin.mediation.MaxAdListener
import com.applovin.mediation.MaxAdViewAdListener
import com.applovin.mediation.MaxError
import com.applovin.mediation.MaxReward
import com.applovin.mediation.MaxRewardedAdListener
import com.applovin.mediation.ads.MaxAdView
import com.applovin.mediation.ads.MaxInterstitialAd
import com.applovin.mediation.ads.MaxRewardedAd
import com.applovin.sdk.AppLovinSdk
import com.applovin.sdk.AppLovinSdkSettings
import com.facebook.ads.Ad
import com.facebook.ads.AudienceNetworkAds
import com.facebook.ads.InterstitialAdListener
import com.facebook.ads.RewardedVideoAd
import com.facebook.ads.RewardedVideoAdListener
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback

/**
 * As a Kotlin object, its flags and rotation counters are shared by every caller in the process.
 */
object AdsManager {
    /**
     * These flags keep initSdk from initializing the same SDK twice. The AdMob and Facebook flags
     * are set as soon as their initialize call returns without throwing. The AppLovin flag is set
     * only in its completion callback.
     */
    private var isAdMobInitialized = false
    private var isAppLovinInitialized = false
    private var isFacebookInitialized = false

    /**
     * Each SDK is guarded by its own flag and its own runCatching, so one SDK failing does not
     * stop the others. An exception is swallowed and leaves that flag false, so a later call tries
     * again. Because the AppLovin flag waits for its callback, a second call before that callback
     * fires starts AppLovin initialization again.
     */
    fun initSdk(context: Context, appSettings: AppSettings) {
        // AdMob
        if (!isAdMobInitialized) {
            runCatching {
                MobileAds.initialize(context) { }
                isAdMobInitialized = true
            }
        }

        // AppLovin
        if (!isAppLovinInitialized) {
            // With a blank SDK key, AppLovin is skipped entirely and its flag stays false, so
            // every later initSdk call checks the key again.
            val key = appSettings.applovinSdkKey
            if (key.isNotBlank()) {
                runCatching {
                    val settings = AppLovinSdkSettings(context)
                    val sdk = AppLovinSdk.getInstance(key.trim(), settings, context)
                    sdk.initializeSdk {
                        isAppLovinInitialized = true
                    }
                }
            }
        }

        // Facebook
        if (!isFacebookInitialized) {
            runCatching {
                AudienceNetworkAds.initialize(context)
                isFacebookInitialized = true
            }
        }
    }

    /**
     * There is one round-robin position per ad type, so banner, interstitial and rewarded requests
     * rotate independently of each other.
     */
    private var bannerRotationIndex = 0
    private var interstitialRotationIndex = 0
    private var rewardedRotationIndex = 0

    /**
     * Chooses which network serves one request of the given type ("banner", "rewarded" or
     * "interstitial"). In rotation mode, each call advances that type's counter.
     */
    private fun getProviderForType(type: String, appSettings: AppSettings): String {
        val provider = appSettings.adsProvider
        // Any other setting value, including an unrecognized string, is returned unchanged.
        // Callers then test that network's enabled flag and ID themselves, or fall to their else
        // branch, where a banner becomes null and the other types report "Unknown provider".
        if (provider != "multi" && provider != "rotation") {
            return provider
        }

        // A network is a candidate only if its ad type is enabled and it has a non-blank ID.
        // Candidates are always listed in the order admob, applovin, facebook.
        val providersToTry = mutableListOf<String>()
        when (type) {
            "banner" -> {
                if (appSettings.admobBannerEnabled && appSettings.admobBannerId.isNotBlank()) providersToTry.add("admob")
                if (appSettings.applovinBannerEnabled && appSettings.applovinBannerId.isNotBlank()) providersToTry.add("applovin")
                if (appSettings.facebookBannerEnabled && appSettings.facebookBannerId.isNotBlank()) providersToTry.add("facebook")
            }
            "rewarded" -> {
                if (appSettings.admobRewardedEnabled && appSettings.admobRewardedId.isNotBlank()) providersToTry.add("admob")
                if (appSettings.applovinRewardedEnabled && appSettings.applovinRewardedId.isNotBlank()) providersToTry.add("applovin")
                if (appSettings.facebookRewardedEnabled && appSettings.facebookRewardedId.isNotBlank()) providersToTry.add("facebook")
            }
            "interstitial" -> {
                if (appSettings.admobInterstitialEnabled && appSettings.admobInterstitialId.isNotBlank()) providersToTry.add("admob")
                if (appSettings.applovinInterstitialEnabled && appSettings.applovinInterstitialId.isNotBlank()) providersToTry.add("applovin")
                if (appSettings.facebookInterstitialEnabled && appSettings.facebookInterstitialId.isNotBlank()) providersToTry.add("facebook")
            }
        }

        // When no network qualifies, "admob" is returned. The caller's own AdMob check then fails,
        // giving a null banner or a "disabled or missing ID" error.
        if (providersToTry.isEmpty()) return "admob" // Fallback if nothing is available

        return when (type) {
            "banner" -> {
                // The stored counter is reduced modulo the current list size because the list can
                // shrink between calls. Example with [admob, facebook]: a counter of 0 picks admob
                // and stores 1; the next call picks facebook and stores 0. If the counter is 2 and
                // the list now holds two entries, 2 % 2 = 0 picks admob.
                val index = bannerRotationIndex % providersToTry.size
                bannerRotationIndex = (index + 1) % providersToTry.size
                providersToTry[index]
            }
            "rewarded" -> {
                val index = rewardedRotationIndex % providersToTry.size
                rewardedRotationIndex = (index + 1) % providersToTry.size
                providersToTry[index]
            }
            "interstitial" -> {
                val index = interstitialRotationIndex % providersToTry.size
                interstitialRotationIndex = (index + 1) % providersToTry.size
                providersToTry[index]
            }
            else -> providersToTry[0]
        }
    }

    /**
     * Returns a banner view that has already begun loading; the caller must add it to a layout for
     * it to show. Returns null when the chosen network's banner is disabled or has a blank ID, or
     * when the provider string is unrecognized. No load outcome can arrive in that case.
     */
    fun getBannerView(
        context: Context,
        appSettings: AppSettings,
        onLoaded: () -> Unit = {},
        onError: (String) -> Unit = {}
    ): View? {
        val provider = getProviderForType("banner", appSettings)
        return when (provider) {
            "admob" -> {
                // This check is repeated here because in fixed-provider mode getProviderForType
                // returns the setting without checking flags or IDs.
                if (appSettings.admobBannerEnabled && appSettings.admobBannerId.isNotBlank()) {
                    val adView = AdView(context)
                    // AdSize.BANNER is the standard 320x50 size, which matches the 50dp-high
                    // Facebook banner below.
                    adView.setAdSize(AdSize.BANNER)
                    adView.adUnitId = appSettings.admobBannerId.trim()
                    adView.adListener = object : AdListener() {
                        override fun onAdLoaded() {
                            onLoaded()
                        }

                        override fun onAdFailedToLoad(error: LoadAdError) {
                            onError(error.message)
                        }
                    }
                    adView.loadAd(AdRequest.Builder().build())
                    adView
                } else null
            }
            "applovin" -> {
                if (appSettings.applovinBannerEnabled && appSettings.applovinBannerId.isNotBlank()) {
                    val adView = MaxAdView(appSettings.applovinBannerId.trim(), context)
                    // Only load success and load failure reach the caller; the other MAX events
                    // are ignored.
                    adView.setListener(object : MaxAdViewAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            onLoaded()
                        }

                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            onError(error.message)
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {}
                        override fun onAdClicked(ad: MaxAd) {}
                        override fun onAdExpanded(ad: MaxAd) {}
                        override fun onAdCollapsed(ad: MaxAd) {}
                        override fun onAdDisplayed(ad: MaxAd) {}
                        override fun onAdHidden(ad: MaxAd) {}
                    })
                    adView.loadAd()
                    adView
                } else null
            }
            "facebook" -> {
                if (appSettings.facebookBannerEnabled && appSettings.facebookBannerId.isNotBlank()) {
                    val adView = com.facebook.ads.AdView(
                        context,
                        appSettings.facebookBannerId.trim(),
                        com.facebook.ads.AdSize.BANNER_HEIGHT_50
                    )
                    // The Facebook listener is attached through the load config, so it covers only
                    // this load.
                    adView.loadAd(
                        adView.buildLoadAdConfig()
                            .withAdListener(object : com.facebook.ads.AdListener {
                                override fun onAdLoaded(ad: Ad?) {
                                    onLoaded()
                                }

                                override fun onError(ad: Ad?, error: com.facebook.ads.AdError) {
                                    onError(error.errorMessage)
                                }

                                override fun onAdClicked(ad: Ad?) {}

                                override fun onLoggingImpression(ad: Ad?) {}
                            }).build()
                    )
                    adView
                } else null
            }
            else -> null
        }
    }

    /**
     * The result arrives asynchronously through onLoaded as the network's own ad object (AdMob
     * InterstitialAd, MaxInterstitialAd or Facebook InterstitialAd). That object is meant for
     * showInterstitial. Every path that cannot start a load reports through onError instead.
     */
    fun loadInterstitial(
        context: Context,
        appSettings: AppSettings,
        onLoaded: (Any) -> Unit,
        onError: (String) -> Unit
    ) {
        val provider = getProviderForType("interstitial", appSettings)
        when (provider) {
            "admob" -> {
                if (appSettings.admobInterstitialEnabled && appSettings.admobInterstitialId.isNotBlank()) {
                    InterstitialAd.load(
                        context,
                        appSettings.admobInterstitialId.trim(),
                        AdRequest.Builder().build(),
                        object : InterstitialAdLoadCallback() {
                            override fun onAdLoaded(interstitialAd: InterstitialAd) {
                                onLoaded(interstitialAd)
                            }

                            override fun onAdFailedToLoad(error: LoadAdError) {
                                onError(error.message)
                            }
                        }
                    )
                } else {
                    onError("AdMob Interstitial is disabled or missing ID")
                }
            }
            "applovin" -> {
                if (appSettings.applovinInterstitialEnabled && appSettings.applovinInterstitialId.isNotBlank()) {
                    // MAX interstitials need an Activity. For any other Context, onError is called
                    // and the `return` inside the inline run exits loadInterstitial before a
                    // listener is set or a load starts.
                    val maxInterstitial = MaxInterstitialAd(appSettings.applovinInterstitialId.trim(), context as? Activity ?: run {
                        onError("Context is not an Activity")
                        return
                    })
                    // This load listener stays on the ad only until showInterstitial replaces it
                    // with its own listener before showing.
                    maxInterstitial.setListener(object : MaxAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            // The MaxInterstitialAd itself is passed on, not the MaxAd from the
                            // callback, because showInterstitial matches on MaxInterstitialAd.
                            onLoaded(maxInterstitial)
                        }

                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            onError(error.message)
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            onError(error.message)
                        }

                        override fun onAdClicked(ad: MaxAd) {}
                        override fun onAdDisplayed(ad: MaxAd) {}
                        override fun onAdHidden(ad: MaxAd) {}
                    })
                    maxInterstitial.loadAd()
                } else {
                    onError("AppLovin Interstitial is disabled or missing ID")
                }
            }
            "facebook" -> {
                if (appSettings.facebookInterstitialEnabled && appSettings.facebookInterstitialId.isNotBlank()) {
                    // The Facebook ad object is created before loading so the listener can hand
                    // that same instance to onLoaded.
                    val fbInterstitial = com.facebook.ads.InterstitialAd(context, appSettings.facebookInterstitialId.trim())
                    val loadListener = object : InterstitialAdListener {
                        override fun onAdLoaded(ad: Ad?) {
                            onLoaded(fbInterstitial)
                        }

                        override fun onError(ad: Ad?, error: com.facebook.ads.AdError) {
                            onError(error.errorMessage)
                        }

                        override fun onAdClicked(ad: Ad?) {}
                        override fun onLoggingImpression(ad: Ad?) {}
                        override fun onInterstitialDisplayed(ad: Ad?) {}
                        override fun onInterstitialDismissed(ad: Ad?) {}
                    }
                    fbInterstitial.loadAd(
                        fbInterstitial.buildLoadAdConfig()
                            .withAdListener(loadListener)
                            .build()
                    )
                } else {
                    onError("Facebook Interstitial is disabled or missing ID")
                }
            }
            else -> onError("Unknown provider: $provider")
        }
    }

    /**
     * Shows an ad produced by loadInterstitial and continues the caller's flow through
     * onDismissed. onDismissed is called after a normal close, and also in place of showing: on a
     * display failure, when the ad is not ready, for an unrecognized object, or when an exception
     * is thrown.
     */
    fun showInterstitial(activity: Activity, ad: Any, onDismissed: () -> Unit) {
        runCatching {
            when (ad) {
                is InterstitialAd -> {
                    // The AdMob callback is installed before show so that both a close and a
                    // failure to show reach onDismissed.
                    ad.fullScreenContentCallback = object : FullScreenContentCallback() {
                        override fun onAdDismissedFullScreenContent() {
                            onDismissed()
                        }

                        override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
                            onDismissed()
                        }
                    }
                    ad.show(activity)
                }
                is MaxInterstitialAd -> {
                    // This replaces the listener set in loadInterstitial, so from here on only
                    // this listener's events are delivered.
                    ad.setListener(object : MaxAdListener {
                        override fun onAdLoaded(ad: MaxAd) {}
                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            onDismissed()
                        }
                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            onDismissed()
                        }
                        override fun onAdClicked(ad: MaxAd) {}
                        override fun onAdDisplayed(ad: MaxAd) {}
                        override fun onAdHidden(ad: MaxAd) {
                            onDismissed()
                        }
                    })
                    // If a MAX ad has expired or is not yet loaded, the caller is released at once
                    // instead of waiting for an event.
                    if (ad.isReady) {
                        ad.showAd()
                    } else {
                        onDismissed()
                    }
                }
                is com.facebook.ads.InterstitialAd -> {
                    val dismissListener = object : InterstitialAdListener {
                        override fun onAdLoaded(ad: Ad?) {}
                        override fun onError(ad: Ad?, error: com.facebook.ads.AdError?) {
                            onDismissed()
                        }
                        override fun onAdClicked(ad: Ad?) {}
                        override fun onLoggingImpression(ad: Ad?) {}
                        override fun onInterstitialDisplayed(ad: Ad?) {}
                        override fun onInterstitialDismissed(ad: Ad?) {
                            onDismissed()
                        }
                    }
                    // If the Facebook ad is not loaded, onDismissed runs immediately without
                    // anything being shown.
                    if (ad.isAdLoaded) {
                        ad.show()
                    } else {
                        onDismissed()
                    }
                }
                else -> {
                    onDismissed()
                }
            }
        }.onFailure {
            it.printStackTrace()
            onDismissed()
        }
    }

    /**
     * Loads a rewarded ad for the chosen network and shows it as soon as it loads. onRewarded runs
     * when the network reports a reward, and onError runs for load or display failures. onStarted
     * runs synchronously before the network is chosen by branch, so it fires even when the request
     * fails at once for a disabled network or an unknown provider.
     */
    fun loadAndShowRewarded(
        activity: Activity,
        appSettings: AppSettings,
        onRewarded: () -> Unit,
        onError: (String) -> Unit,
        onStarted: () -> Unit = {}
    ) {
        val provider = getProviderForType("rewarded", appSettings)
        onStarted()
        when (provider) {
            "admob" -> {
                if (appSettings.admobRewardedEnabled && appSettings.admobRewardedId.isNotBlank()) {
                    RewardedAd.load(
                        activity,
                        appSettings.admobRewardedId.trim(),
                        AdRequest.Builder().build(),
                        object : RewardedAdLoadCallback() {
                            override fun onAdLoaded(rewardedAd: RewardedAd) {
                                // Only a failure to show is forwarded. If the user closes an AdMob
                                // ad without earning the reward, neither onRewarded nor onError is
                                // called.
                                rewardedAd.fullScreenContentCallback = object : FullScreenContentCallback() {
                                    override fun onAdFailedToShowFullScreenContent(error: com.google.android.gms.ads.AdError) {
                                        onError(error.message)
                                    }
                                }
                                // The lambda passed to show is the AdMob reward listener. It fires
                                // when the user earns the reward, not when the ad closes.
                                rewardedAd.show(activity) {
                                    onRewarded()
                                }
                            }

                            override fun onAdFailedToLoad(error: LoadAdError) {
                                onError(error.message)
                            }
                        }
                    )
                } else {
                    onError("AdMob Rewarded is disabled or missing ID")
                }
            }
            "applovin" -> {
                if (appSettings.applovinRewardedEnabled && appSettings.applovinRewardedId.isNotBlank()) {
                    // setListener replaces any listener already on the instance that getInstance
                    // returns, so only the latest request's callbacks fire for this ad unit.
                    val maxRewarded = MaxRewardedAd.getInstance(appSettings.applovinRewardedId.trim(), activity)
                    maxRewarded.setListener(object : MaxRewardedAdListener {
                        override fun onAdLoaded(ad: MaxAd) {
                            // The ad is shown straight from the load callback. The readiness check
                            // guards the case where a loaded ad cannot be shown yet.
                            if (maxRewarded.isReady) {
                                maxRewarded.showAd()
                            } else {
                                onError("AppLovin ad loaded but not ready")
                            }
                        }

                        override fun onAdLoadFailed(adUnitId: String, error: MaxError) {
                            onError(error.message)
                        }

                        override fun onAdDisplayFailed(ad: MaxAd, error: MaxError) {
                            onError(error.message)
                        }

                        override fun onAdClicked(ad: MaxAd) {}
                        override fun onAdDisplayed(ad: MaxAd) {}
                        override fun onAdHidden(ad: MaxAd) {
                            // hasRewarded belongs to this listener object. If the ad closes before
                            // onUserRewarded has set it, the close is reported as an error. If the
                            // reward came first, the close is silent.
                            if (!hasRewarded) {
                                onError("Ad closed without reward")
                            }
                        }

                        private var hasRewarded = false
                        override fun onUserRewarded(ad: MaxAd, reward: MaxReward) {
                            hasRewarded = true
                            onRewarded()
                        }
                    })
                    maxRewarded.loadAd()
                } else {
                    onError("AppLovin Rewarded is disabled or missing ID")
                }
            }
            "facebook" -> {
                if (appSettings.facebookRewardedEnabled && appSettings.facebookRewardedId.isNotBlank()) {
                    // The Facebook reward is granted in onRewardedVideoCompleted. Because
                    // onRewardedVideoClosed is empty, closing the video before completion calls
                    // neither onRewarded nor onError.
                    val rewardedAd = RewardedVideoAd(activity, appSettings.facebookRewardedId.trim())
                    val rewardedListener = object : RewardedVideoAdListener {
                        override fun onAdLoaded(ad: Ad?) {
                            if (rewardedAd.isAdLoaded) {
                                rewardedAd.show()
                            } else {
                                onError("Facebook ad loaded but not ready")
                            }
                        }

                        override fun onError(ad: Ad?, error: com.facebook.ads.AdError) {
                            onError(error.errorMessage)
                        }

                        override fun onAdClicked(ad: Ad?) {}
                        override fun onLoggingImpression(ad: Ad?) {}

                        override fun onRewardedVideoCompleted() {
                            onRewarded()
                        }

                        override fun onRewardedVideoClosed() {}
                    }
                    rewardedAd.loadAd(
                        rewardedAd.buildLoadAdConfig()
                            .withAdListener(rewardedListener)
                            .build()
                    )
                } else {
                    onError("Facebook Rewarded is disabled or missing ID")
                }
            }
            else -> onError("Unknown provider: $provider")
        }
    }
}

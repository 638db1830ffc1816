/*
 * Holds one immutable snapshot of app-wide configuration: sign-in options, payment providers, coin
 * packs, rewards, legal and update links, languages, and ad unit settings for several ad networks.
 * As a data class it compares by value, and a changed snapshot is made with copy rather than by
 * mutation.
 */
package com.example.data

/**
 * Every parameter has a default, so a bare AppSettings() is complete: only email and Google
 * sign-in are on, the URL and ad-ID strings are empty, the lists are empty, adsProvider is
 * "admob", versionCode is 1 and admobRewardedLimit is 5.
 */
data class AppSettings(
    val siteUrl: String = "",
    val emailLoginEnabled: Boolean = true,
    val googleLoginEnabled: Boolean = true,
    val facebookLoginEnabled: Boolean = false,
    val appleLoginEnabled: Boolean = false,
    val stripeEnabled: Boolean = false,
    val paypalEnabled: Boolean = false,
    val razorpayEnabled: Boolean = false,
    val coinPacks: List<CoinPackModel> = emptyList(),
    val rewardsEnabled: Boolean = false,
    val dailyRewards: List<Int> = emptyList(),
    val rewardTasks: List<RewardTaskModel> = emptyList(),
    val privacyPolicyUrl: String = "",
    val termsOfServiceUrl: String = "",
    val rateUsUrl: String = "",
    val updateUrl: String = "",
    val versionCode: Int = 1,
    val forceUpdateEnabled: Boolean = false,
    val languages: List<LanguageModel> = emptyList(),
    val adsProvider: String = "admob",
    val admobBannerId: String = "",
    val admobBannerEnabled: Boolean = false,
    val admobInterstitialId: String = "",
    val admobInterstitialEnabled: Boolean = false,
    val admobRewardedId: String = "",
    val admobRewardedEnabled: Boolean = false,
    val admobRewardedLimit: Int = 5,
    val googlePayEnabled: Boolean = false,
    val applovinSdkKey: String = "",
    val applovinBannerId: String = "",
    val applovinBannerEnabled: Boolean = false,
    val applovinInterstitialId: String = "",
    val applovinInterstitialEnabled: Boolean = false,
    val applovinRewardedId: String = "",
    val applovinRewardedEnabled: Boolean = false,
    val facebookBannerId: String = "",
    val facebookBannerEnabled: Boolean = false,
    val facebookInterstitialId: String = "",
    val facebookInterstitialEnabled: Boolean = false,
    val facebookRewardedId: String = "",
    val facebookRewardedEnabled: Boolean = false
)

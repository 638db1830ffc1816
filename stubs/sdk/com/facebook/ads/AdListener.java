// Stand-in for Facebook Audience Network's listeners. Java, because the app overrides onError
// with the error both nullable and not.
package com.facebook.ads;

public interface AdListener {
    void onError(Ad ad, AdError error);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

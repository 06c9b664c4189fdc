package com.facebook.ads;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.InterstitialAdListener):
 * the ad events plus those of a full-screen ad.
 */
public interface InterstitialAdListener extends AdListener {
    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);
}

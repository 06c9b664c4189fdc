package com.facebook.ads;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.AdListener): the events of
 * one ad, called on the main thread.
 */
public interface AdListener {
    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);

    void onLoggingImpression(Ad ad);
}

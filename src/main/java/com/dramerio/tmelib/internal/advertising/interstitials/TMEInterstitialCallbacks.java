package com.dramerio.tmelib.internal.advertising.interstitials;

/**
 * The owner of an interstitial hears here when one has closed, so that it can load the next ad.
 */
public interface TMEInterstitialCallbacks {
    /**
     * Called only after a show ends by a close, never after a failure.
     */
    void onInterstitialClosed(TMEInterstitial interstitial);
}

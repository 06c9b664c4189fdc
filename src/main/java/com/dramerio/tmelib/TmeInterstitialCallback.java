package com.dramerio.tmelib;

/**
 * Told on the main thread when an interstitial closed, or at once when none was shown.
 */
public interface TmeInterstitialCallback {
    /**
     * Called at most once for each show request.
     */
    void onClosed();
}

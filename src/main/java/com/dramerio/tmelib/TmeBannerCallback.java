package com.dramerio.tmelib;

/**
 * Told whether the banner went into its container.
 */
public class TmeBannerCallback {
    /**
     * Both do nothing by default; override only what is needed.
     */
    public void onReady() {
    }

    public void onError() {
    }
}

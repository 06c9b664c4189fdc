package com.dramerio.tmelib;

/**
 * Told whether the native ad went into its container.
 */
public class TmeNativeCallback {
    public void onReady() {
    }

    public void onError() {
    }
}

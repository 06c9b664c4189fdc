package com.dramerio.tmelib;

import android.view.ViewGroup;

/**
 * Where a banner goes: the ad location named in the settings and the container that shows it.
 */
public class TmeBannerConfig {
    String location;
    /**
     * Required: the ad replaces everything in it.
     */
    ViewGroup container;
    /**
     * A no-op callback by default; must not be set to null.
     */
    TmeBannerCallback callback = new TmeBannerCallback();

    public TmeBannerConfig setLocation(String location) {
        this.location = location;
        return this;
    }

    public TmeBannerConfig setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public TmeBannerConfig setCallback(TmeBannerCallback callback) {
        this.callback = callback;
        return this;
    }
}

package com.dramerio.tmelib;

import android.support.annotation.LayoutRes;
import android.view.ViewGroup;

/**
 * Where a native ad goes: the ad location named in the settings, the container that shows it and
 * the layouts it is bound into (content ads: a title, text and icon; install ads: with media).
 */
public class TmeNativeConfig {
    String location;
    ViewGroup container;
    @LayoutRes int contentLayout = R.layout.tme_native_admob_content;
    /**
     * A replacement must hold the tme_fb_native title, subtitle, call-to-action, icon and ad
     * choices container views; the media view is optional.
     */
    @LayoutRes int installLayout = R.layout.tme_native_admob_install;
    /**
     * A no-op callback by default; must not be set to null.
     */
    TmeNativeCallback callback = new TmeNativeCallback();

    public TmeNativeConfig setLocation(String location) {
        this.location = location;
        return this;
    }

    public TmeNativeConfig setContainer(ViewGroup container) {
        this.container = container;
        return this;
    }

    public TmeNativeConfig setAdmobContentLayout(@LayoutRes int layout) {
        contentLayout = layout;
        return this;
    }

    public TmeNativeConfig setAdmobInstallLayout(@LayoutRes int layout) {
        installLayout = layout;
        return this;
    }

    public TmeNativeConfig setCallback(TmeNativeCallback callback) {
        this.callback = callback;
        return this;
    }
}

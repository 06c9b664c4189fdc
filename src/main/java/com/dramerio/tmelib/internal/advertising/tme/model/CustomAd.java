package com.dramerio.tmelib.internal.advertising.tme.model;

import com.facebook.ads.NativeAd;

/**
 * A loaded native ad and whether its screen shows it through a media view or its cover image.
 */
public class CustomAd {
    private final NativeAd mNativeAd;
    private final boolean mShowMediaView;

    /**
     * Both values are fixed at construction; showing the same ad the other way needs a new
     * CustomAd.
     */
    public CustomAd(NativeAd nativeAd, boolean showMediaView) {
        mNativeAd = nativeAd;
        mShowMediaView = showMediaView;
    }

    public NativeAd getNativeAd() {
        return mNativeAd;
    }

    public boolean isShowMediaView() {
        return mShowMediaView;
    }
}

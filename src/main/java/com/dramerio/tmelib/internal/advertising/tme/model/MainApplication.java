package com.dramerio.tmelib.internal.advertising.tme.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the ads to show from the interstitial that loaded them to the screen it opens.
 */
public class MainApplication {
    /**
     * One instance, created when the class loads, so the interstitial and the screen it opens read
     * the same fields.
     */
    private static final MainApplication sInstance = new MainApplication();

    private CustomAd mCurrentAd;
    /**
     * Starts as an empty list, not null; setCustomAds stores whatever list it is given, null
     * included.
     */
    private List<CustomAd> mCustomAds = new ArrayList<>();

    public static MainApplication getInstance() {
        return sInstance;
    }

    public CustomAd getCurrentAd() {
        return mCurrentAd;
    }

    public void setCurrentAd(CustomAd currentAd) {
        mCurrentAd = currentAd;
    }

    public List<CustomAd> getCustomAds() {
        return mCustomAds;
    }

    public void setCustomAds(List<CustomAd> customAds) {
        mCustomAds = customAds;
    }
}

/*
 * Mutable description of one customize step: which fragment class to create, the container view id
 * it is placed into, the interstitial location shown on the way to it, its footer string and the
 * analytics event for reaching it.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.support.annotation.StringRes;

import com.pelderen.livewallpaper.analytics.Analytics;

public class PageInfo
{
    private Class<?> fragmentClass;
    /**
     * A view id; PagerFragment.setFragment treats R.id.items_container specially, placing such
     * pages inside the tagged preview fragment.
     */
    private int destination;
    private String interstitialLocation;
    /**
     * Also the key PagerFragment.onResume matches a stored page request against, so pages reached
     * that way need distinct footer texts.
     */
    @StringRes private int footerTextId;
    private Analytics.Event analyticsEvent;

    public PageInfo() {
    }

    public PageInfo(Class<?> fragmentClass, int destination, String interstitialLocation, @StringRes int footerTextId, Analytics.Event analyticsEvent) {
        this.fragmentClass = fragmentClass;
        this.destination = destination;
        this.interstitialLocation = interstitialLocation;
        this.footerTextId = footerTextId;
        this.analyticsEvent = analyticsEvent;
    }

    public Class<?> getFragmentClass() {
        return fragmentClass;
    }

    public int getDestination() {
        return destination;
    }

    public String getInterstitialLocation() {
        return interstitialLocation;
    }

    public int getFooterTextId() {
        return footerTextId;
    }

    public Analytics.Event getAnalyticsEvent() {
        return analyticsEvent;
    }

    public void setFragmentClass(Class<?> fragmentClass) {
        this.fragmentClass = fragmentClass;
    }

    public void setDestination(int destination) {
        this.destination = destination;
    }

    public void setInterstitialLocation(String interstitialLocation) {
        this.interstitialLocation = interstitialLocation;
    }

    public void setFooterTextId(int footerTextId) {
        this.footerTextId = footerTextId;
    }

    public void setAnalyticsEvent(Analytics.Event analyticsEvent) {
        this.analyticsEvent = analyticsEvent;
    }
}

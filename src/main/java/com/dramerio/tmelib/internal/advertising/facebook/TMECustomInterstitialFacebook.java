/*
 * Wraps a CustomFacebookInterstitialAd behind the shared TMEInterstitial lifecycle, so callers use
 * load, show and destroy like any other interstitial. The constructor sets up Facebook, builds the
 * ad with its display options and attaches one listener. That listener turns SDK events into the
 * base class's adLoaded, adFailed, adClosed and adClicked calls. The ad and listener belong to
 * this object until destroy releases them.
 */
package com.dramerio.tmelib.internal.advertising.facebook;

import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAdListener;
import com.dramerio.tmelib.TmeAdvertisingEventsListener;
import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeInterstitialCallback;
import com.dramerio.tmelib.internal.advertising.AdvertisingError;
import com.dramerio.tmelib.internal.advertising.interstitials.TMEInterstitial;
import com.dramerio.tmelib.internal.advertising.interstitials.TMEInterstitialCallbacks;
import com.dramerio.tmelib.internal.advertising.tme.model.CustomFacebookInterstitialAd;

public class TMECustomInterstitialFacebook extends TMEInterstitial  {
    private CustomFacebookInterstitialAd nativeAd;
    private boolean disableFullClick = false;
    private boolean isDismissButtonInCustomInterstitial = false;
    private boolean isCarouselInCustomInterstitial = false;

    /**
     * Dismissal, errors, loads and clicks go to the base class, and an error keeps the SDK's code
     * and message. Display and impression events are ignored.
     */
    private InterstitialAdListener facebookListener = new InterstitialAdListener() {

        @Override
        public void onInterstitialDisplayed(Ad ad) {

        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            adClosed();
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            adFailed(new AdvertisingError(adError.getErrorCode(), adError.getErrorMessage()));
        }

        @Override
        public void onAdLoaded(Ad ad) {
            adLoaded();
        }

        @Override
        public void onAdClicked(Ad ad) {
            adClicked();
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    public TMECustomInterstitialFacebook(String groupName, TMEInterstitialCallbacks owner, TmeAppCompatActivity delegate, String facebookId, TmeAdvertisingEventsListener advertisingEventsListener,
                                         boolean preloadImages, boolean showMediaView, int maxAdCount) {
        super("t-me", groupName, owner, delegate, advertisingEventsListener);
        Log.d(mName, preloadImages + " " + showMediaView + " " +  maxAdCount);
        FacebookUtils.setup();
        // The three display flags still hold their false initial values here, because field
        // initializers run before the constructor body, so the ad is always built with them off.
        nativeAd = new CustomFacebookInterstitialAd(delegate, facebookId, maxAdCount, disableFullClick, isDismissButtonInCustomInterstitial, isCarouselInCustomInterstitial);
        nativeAd.setPreloadImages(preloadImages);
        nativeAd.setShowMediaView(showMediaView);
        // The listener is attached last, after the image and media options are set.
        nativeAd.setAdListener(facebookListener);
    }

    @Override
    public void load() {
        // Only one attempt is made while the inherited retry count is below one. Each attempt
        // raises it and sets the state to loading before the SDK call.
        if (retries < 1) {
            retries++;
            mState = TMEInterstitial.States.loading;
            // An exception from loadAd fails the attempt, as an SDK error does.
            try {
                nativeAd.loadAd();
            } catch (Exception e) {
                adFailed(new AdvertisingError(0, e.toString()));
            }
        }
    }

    @Override
    public void handleAdFailedErrorCode(int errorCode) {

    }

    @Override
    public void show(String action, TmeInterstitialCallback callback) {
        // The base class records the action and callback before the ad is shown.
        super.show(action, callback);
        nativeAd.show();
    }

    @Override
    public void destroy() {
        // The listener is detached before the references are dropped, so late SDK events no longer
        // reach this object. After this, load, show and destroy would throw NullPointerException,
        // because nativeAd is null.
        super.destroy();
        nativeAd.destroy();
        nativeAd.setAdListener(null);
        facebookListener = null;
        nativeAd = null;
    }
}

/*
 * Drives an interstitial built from native ads. loadAd fetches one ad directly when the configured
 * count is 1, or a batch through a NativeAdsManager otherwise, and reports the result to the
 * delegated InterstitialAdListener. show puts the ads in the MainApplication singleton, marks
 * itself as showing and starts the single-ad, carousel or stack screen. When a screen sends the
 * finish broadcast, the receiver adds the stored seen count; once the batch is used up it discards
 * it and builds a new manager, otherwise it rotates the list so other ads come first. The loading
 * flag blocks a second request until a load callback clears it.
 */
package com.dramerio.tmelib.internal.advertising.tme.model;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.dramerio.tmelib.internal.advertising.tme.activity.CustomInterstitialActivity;
import com.dramerio.tmelib.internal.advertising.tme.activity.CustomInterstitialActivityCarousel;
import com.dramerio.tmelib.internal.advertising.tme.activity.CustomInterstitialActivityStack;
import com.dramerio.tmelib.internal.advertising.tme.activity.TmeAdsInterstitialActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomFacebookInterstitialAd implements NativeAdsManager.Listener {

    public static final int AD_POSITIONS_MULTIPLIER = 100;

    private Activity mDelegate = null;
    private InterstitialAdListener delegatedListener = null;
    private String mFacebookId;

    private NativeAdsManager manager;
    private List<CustomAd> customAds = new ArrayList<>();

    private NativeAd nativeAd;
    /**
     * Counts ads taken from the current batch in onAdsLoaded; once it reaches maxAdCount, loadAd
     * requests a new batch.
     */
    private int currentAdIndex = 0;
    /**
     * Running total of ads seen in the current batch, built from the counts the screens store in
     * shared preferences.
     */
    private int seenAds;
    private int maxAdCount = 3;
    private boolean loading = false;
    /**
     * Set just before a screen starts and cleared by the receiver, so each showing is counted
     * once.
     */
    private boolean showing = false;
    private boolean preloadImages = true;
    private boolean showMediaView = false;
    private boolean disableFullClick;
    private boolean isDismissButtonInCustomInterstitial;
    private boolean isCarouselInCustomInterstitial;
    private BroadcastReceiver finishReceiver;

    public CustomFacebookInterstitialAd(Activity delegate, String facebookId, int adCount, boolean disableFullClick, boolean isDismissButtonInCustomInterstitial,
                                        boolean isCarouselInCustomInterstitial)
    {
        this.disableFullClick = disableFullClick;
        this.isDismissButtonInCustomInterstitial = isDismissButtonInCustomInterstitial;
        this.isCarouselInCustomInterstitial = isCarouselInCustomInterstitial;

        mDelegate = delegate;
        mFacebookId = facebookId;
        // A count of zero or less falls back to 3 ads; a count of 1 skips the manager and loads
        // single ads.
        maxAdCount = adCount <= 0 ? 3 : adCount;

        if (maxAdCount > 1) {
            initManager();
        }

        // Tracks how many ads were seen in the interstitial; reloads a fresh batch once all were shown
        finishReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // Every ad screen's close reaches every ad; only the one that showed counts it.
                if (!showing) {
                    return;
                }
                showing = false;
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                // The stack screen stores its seen count; after a screen that stores none, the
                // previous value or the default 1 is read.
                int seenAdsDelta = preferences.getInt("seenAds", 1);
                seenAds = seenAds + seenAdsDelta;

                // With maxAdCount 3: seenAds 0 plus a delta of 1 gives 1, so the list rotates; a
                // later delta of 2 gives 3 and a new batch is set up.
                if (seenAds >= maxAdCount) {
                    // The manager is dropped first because initManager only builds one when the
                    // field is null.
                    manager = null;
                    customAds.clear();
                    initManager();

                    preferences.edit().putInt("seenAds", 0).apply();
                    seenAds = 0;
                } else {
                    // A positive distance moves the last elements to the front: rotating A, B, C
                    // by 1 gives C, A, B, so the next showing starts from a different order.
                    Collections.rotate(customAds, seenAdsDelta);
                }

                if(delegatedListener != null) {
                    // A close of the custom screen is reported as an interstitial dismissal with
                    // no ad object.
                    delegatedListener.onInterstitialDismissed(null);
                }
            }
        };

        if (mDelegate != null) {
            mDelegate.registerReceiver(finishReceiver, new IntentFilter("TmeAdsInterstitialActivityFinish"));
        }
    }

    private void initManager() {

        if (manager == null && mDelegate != null) {
            manager = new NativeAdsManager(mDelegate, mFacebookId, maxAdCount);
            manager.setListener(this);
        }

    }

    public void setPreloadImages(boolean preload) {

        preloadImages = preload;
        Log.d("Quill", "CustomFacebookInterstitialAd + setPreloadImages + " + preload);

        // Turning preloading off forces the media view on, and setShowMediaView then has no effect
        // until preloading is back on, so the order of these two calls matters.
        if (!preloadImages) {
            showMediaView = true;
        }
    }

    public void setShowMediaView(boolean enableMediaView) {
        if (preloadImages) {
            showMediaView = enableMediaView;
        }
    }

    public void setAdListener(InterstitialAdListener listener) {
        delegatedListener = listener;
    }

    public void loadAd() {

        // Further calls are ignored until notifyAdLoaded, onError or onAdError clears the flag.
        if (!loading) {
            loading = true;
            Log.d("Quill", "Required new ad");

            nativeAd = null;
            if (maxAdCount <= 1) {
                nativeAd = new NativeAd(mDelegate, mFacebookId);
                nativeAd.setAdListener(facebookListener);

                if (preloadImages) {
                    nativeAd.loadAd(NativeAd.MediaCacheFlag.ALL);
                } else {
                    nativeAd.loadAd();
                }

            } else {
                // While the loaded batch still has unused ads, the next one is handed out at once
                // without a new request.
                if (currentAdIndex < maxAdCount && manager.isLoaded()) {
                    onAdsLoaded();
                } else {
                    Log.d("Quill", "Loading another batch");
                    // Reset before the new batch so onAdsLoaded counts from its first ad.
                    currentAdIndex = 0;
                    if (preloadImages) {
                        manager.loadAds(NativeAd.MediaCacheFlag.ALL);
                    } else {
                        manager.loadAds();
                    }
                }
            }
        }

    }

    public void show() {
        final MainApplication application = MainApplication.getInstance();
        // The single-ad screen reads this current ad; the carousel and stack screens read the
        // custom ad list.
        application.setCurrentAd(new CustomAd(nativeAd, showMediaView));

        // The list is filled once per batch with maxAdCount ads and cleared by the receiver when
        // the batch is used up; between showings it keeps the order the receiver rotated.
        if (customAds.size() == 0 && maxAdCount > 1) {

            for (int i = 0; i < maxAdCount; i++) {
                customAds.add(new CustomAd(manager.nextNativeAd(), showMediaView));
            }
        }
        application.setCustomAds(customAds);

        Intent intent;

        // maxAdCount is at least 1 after the constructor, so this matches the single-ad path of
        // loadAd.
        if (maxAdCount == 1) {
            intent = new Intent(mDelegate, TmeAdsInterstitialActivity.class);
        } else {

            if (isCarouselInCustomInterstitial) {
                intent = new Intent(mDelegate, CustomInterstitialActivityCarousel.class);
            } else {
                intent = new Intent(mDelegate, CustomInterstitialActivityStack.class);
            }
        }

        intent.putExtra(CustomInterstitialActivity.FULL_CLICK_AD, disableFullClick);
        intent.putExtra(CustomInterstitialActivity.DISMISS_AD_BUTTON, isDismissButtonInCustomInterstitial);

        // Set before starting so the receiver counts the finish broadcast from this screen.
        showing = true;
        mDelegate.startActivity(intent);
    }

    protected void notifyAdLoaded() {

        loading = false;
        if(delegatedListener != null) {
            delegatedListener.onAdLoaded(null);
        }
    }

    private AdListener facebookListener = new AdListener() {
        @Override
        public void onError(Ad ad, AdError error) {
            if(delegatedListener != null) {
                delegatedListener.onError(ad, error);
            }

            loading = false;
        }

        @Override
        public void onAdLoaded(Ad ad) {
            Log.d("Quill", "facebookListener onAdLoaded");
            notifyAdLoaded();
        }

        @Override
        public void onAdClicked(Ad ad) {
            Log.d("Quill", "facebookListener onAdClicked");
            // Clearing the current ad makes the single-ad screen finish on its next resume.
            MainApplication.getInstance().setCurrentAd(null);
            if(delegatedListener != null) {
                delegatedListener.onAdClicked(ad);
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {

        }
    };

    public void destroy() {

        if (finishReceiver != null && mDelegate != null) {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered, such as on a second destroy call.
            try {
                mDelegate.unregisterReceiver(finishReceiver);
            } catch(IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (nativeAd != null) {
            nativeAd.destroy();
            nativeAd.setAdListener(null);
            facebookListener = null;
            nativeAd = null;
        }
    }

    @Override
    public void onAdsLoaded() {

        // Also called directly from loadAd when the batch is already loaded; each call takes the
        // next ad and advances currentAdIndex.
        if (manager != null && manager.isLoaded()) {

            currentAdIndex++;
            nativeAd = null;
            nativeAd = manager.nextNativeAd();
            nativeAd.setAdListener(facebookListener);

            notifyAdLoaded();
        }
    }

    @Override
    public void onAdError(AdError adError) {
        loading = false;
        if(delegatedListener != null) {
            delegatedListener.onError(null, adError);
        }
    }
}

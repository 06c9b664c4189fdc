/*
 * Base activity that loads the app's settings through TmeLib and turns the ad placements they list
 * into ads. Once settings arrive after onCreate, each interstitial location gets a TMEInterstitial
 * kept in mInterstitials, which is loaded at once and loaded again whenever it closes. The
 * activity's pause, resume and destroy are passed on to those interstitials. Banners and natives
 * are looked up per call and built as Facebook native ads inflated into the caller's container.
 * Each path checks mDestroyed and TmeLib.areAdsEnabledGlobally, so nothing new loads after destroy
 * or while ads are off.
 */
package com.dramerio.tmelib;

import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.LayoutRes;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramerio.tmelib.internal.advertising.facebook.TMECustomInterstitialFacebook;
import com.dramerio.tmelib.internal.advertising.interstitials.TMEInterstitial;
import com.dramerio.tmelib.internal.advertising.interstitials.TMEInterstitialCallbacks;
import com.dramerio.tmelib.internal.advertising.supersonic.TMEInterstitialSupersonic;
import com.dramerio.tmelib.internal.kinesis.KinesisFactory;
import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * Activity base of apps using the library: their settings, and the ads that the settings name
 * per location (interstitials, banners, natives), unless ads are off. Interstitials are loaded as
 * soon as the settings are there, and follow the activity's pause, resume and destroy.
 */
public class TmeAppCompatActivity extends AppCompatActivity implements TMEInterstitialCallbacks, TmeAdvertisingEventsListener {
    public static final String LOCATION_OPEN = "open";

    /**
     * Maps each ad location to its interstitial; several supersonic locations map to one shared
     * instance, so values may repeat.
     */
    private final Map<String, TMEInterstitial> mInterstitials = new HashMap<>();
    /**
     * Set first thing in onDestroy; settings and ad callbacks that arrive later check it and do
     * nothing.
     */
    private boolean mDestroyed = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings come back on the main thread, possibly after a network fetch, so interstitials
        // start loading only then.
        getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings settings) {
                loadInterstitials(settings);
            }
        });
    }

    public void getCustomSettings(TmeResultCallback<TmeCustomSettings> callback) {
        TmeLib.getCustomSettings(callback);
    }

    @Nullable
    public TmeCustomSettings getCustomSettings() {
        return TmeLib.getCustomSettings();
    }

    private void loadInterstitials(TmeCustomSettings settings) {
        // Returns while destroyed, once any interstitial exists, with no settings or no
        // interstitials section, or with ads off; so a later call can still load after an earlier
        // one found nothing.
        if (mDestroyed || !mInterstitials.isEmpty() || settings == null || settings.interstitials == null
                || !TmeLib.areAdsEnabledGlobally()) {
            return;
        }
        TMEInterstitialSupersonic supersonic = null;
        // Placements with an unknown network are skipped; e.g. {open: t-me, level: supersonic,
        // menu: admob} yields two entries, open and level.
        for (Map.Entry<String, TmeCustomSettings.Placement> entry : settings.interstitials.entrySet()) {
            String location = entry.getKey();
            TmeCustomSettings.Placement placement = entry.getValue();
            TMEInterstitial interstitial;
            if ("t-me".equals(placement.network)) {
                interstitial = new TMECustomInterstitialFacebook(location, this, this, placement.id, this,
                        placement.preloadImages, placement.showMediaView, placement.adCount);
            } else if ("supersonic".equals(placement.network)) {
                // the SDK has one listener: all its locations share one interstitial, shown by placement name
                if (supersonic == null) {
                    // Only the first supersonic placement creates the instance, with its id and
                    // the device's ANDROID_ID; ids of later supersonic placements are not passed
                    // on.
                    supersonic = new TMEInterstitialSupersonic("supersonic", this, this, placement.id,
                            Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID), this);
                }
                interstitial = supersonic;
            } else {
                continue;
            }
            // Each entry is loaded as it is added, so a shared supersonic instance gets load
            // called once per location naming it.
            mInterstitials.put(location, interstitial);
            interstitial.load();
        }
    }

    /**
     * Shows the interstitial of the location if it is ready; the callback (may be null) hears on
     * the main thread when it closed, or at once when none was shown.
     */
    public void showInterstitial(String location, TmeInterstitialCallback callback) {
        // Tries again with the cached settings in case onCreate's attempt found none or ads were
        // off then; it does nothing once the map holds anything.
        loadInterstitials(getCustomSettings());
        TMEInterstitial interstitial = mInterstitials.get(location);
        // When shown, TMEInterstitial keeps the callback and posts onClosed on close or on a
        // failure while showing; otherwise the caller hears synchronously, here.
        if (TmeLib.areAdsEnabledGlobally() && interstitial != null && interstitial.isReady()) {
            interstitial.show(location, callback);
        } else if (callback != null) {
            callback.onClosed();
        }
    }

    public void showOpenInterstitial(TmeInterstitialCallback callback) {
        showInterstitial(LOCATION_OPEN, callback);
    }

    @Override
    public void onInterstitialClosed(TMEInterstitial interstitial) {
        // Prepares the next ad right after one closes, so the location is ready again; not after
        // destroy or with ads turned off.
        if (!mDestroyed && TmeLib.areAdsEnabledGlobally()) {
            interstitial.load();
        }
    }

    @Override
    public void onAdvertisingEvent(String network, String location, String event) {
        // Each state change that TMEInterstitial reports is tagged under the tme-ad-events name,
        // with the network and location as parameters.
        KinesisFactory.tagEvent("tme-ad-events", event,
                new KinesisFactory.ParamValue("network", network),
                new KinesisFactory.ParamValue("location", location));
    }

    /**
     * Answers with the Facebook placement id of the native ads at the location, or null when ads
     * are off or none is named.
     */
    public void getFacebookNativeId(final String location, final TmeResultCallback<String> callback) {
        getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings settings) {
                // A null settings object, a missing natives section or location, or ads off all
                // answer null.
                callback.onResult(placementId(settings == null ? null : settings.natives, location));
            }
        });
    }

    public void loadBanner(final TmeBannerConfig config) {
        getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings settings) {
                String id = placementId(settings == null ? null : settings.banners, config.location);
                // Banners reuse the native path: a Facebook native ad bound into the library's
                // content layout.
                loadNativeAd(id, R.layout.tme_native_admob_content, config.container, new Runnable() {
                    @Override
                    public void run() {
                        config.callback.onReady();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        config.callback.onError();
                    }
                });
            }
        });
    }

    public void loadNative(final TmeNativeConfig config) {
        getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings settings) {
                String id = placementId(settings == null ? null : settings.natives, config.location);
                // Natives are bound into the config's install layout; a null id or a failed load
                // ends in config.callback.onError.
                loadNativeAd(id, config.installLayout, config.container, new Runnable() {
                    @Override
                    public void run() {
                        config.callback.onReady();
                    }
                }, new Runnable() {
                    @Override
                    public void run() {
                        config.callback.onError();
                    }
                });
            }
        });
    }

    private static String placementId(Map<String, TmeCustomSettings.Placement> placements, String location) {
        // The ads switch is checked here, at lookup, so a container requested while ads are off
        // gets onError instead of an ad.
        if (placements == null || !placements.containsKey(location) || !TmeLib.areAdsEnabledGlobally()) {
            return null;
        }
        return placements.get(location).id;
    }

    /**
     * Loads a Facebook native ad and binds it into the layout, put into the container.
     */
    private void loadNativeAd(String placementId, @LayoutRes final int layout, final ViewGroup container,
                              final Runnable onReady, final Runnable onError) {
        // This runs synchronously inside the settings callback, so onError reaches the caller on
        // the main thread.
        if (placementId == null || mDestroyed) {
            onError.run();
            return;
        }
        final NativeAd ad = new NativeAd(this, placementId);
        ad.setAdListener(new AdListener() {
            @Override
            public void onError(Ad a, AdError error) {
                onError.run();
            }

            @Override
            public void onAdLoaded(Ad a) {
                // An ad that finishes loading after destroy is dropped without calling either
                // runnable.
                if (mDestroyed) return;
                // Inflated against the container for its layout params but not attached, so the
                // old content can be cleared first.
                View view = getLayoutInflater().inflate(layout, container, false);
                ((TextView) view.findViewById(R.id.tme_fb_native_title)).setText(ad.getAdTitle());
                ((TextView) view.findViewById(R.id.tme_fb_native_subtitle)).setText(ad.getAdBody());
                ((Button) view.findViewById(R.id.tme_fb_native_call_to_action)).setText(ad.getAdCallToAction());
                NativeAd.downloadAndDisplayImage(ad.getAdIcon(), (ImageView) view.findViewById(R.id.tme_fb_native_icon));
                MediaView media = (MediaView) view.findViewById(R.id.tme_fb_native_media);
                // The media view is optional; a layout without it still gets title, body, icon and
                // call to action.
                if (media != null) {
                    media.setNativeAd(ad);
                }
                ((ViewGroup) view.findViewById(R.id.tme_fb_native_ad_choices_container))
                        .addView(new AdChoicesView(TmeAppCompatActivity.this, ad));
                ad.registerViewForInteraction(view);
                // Replaces whatever was there, so reloading the same container leaves one ad in
                // it.
                container.removeAllViews();
                container.addView(view);
                onReady.run();
            }

            @Override
            public void onAdClicked(Ad a) {
            }

            @Override
            public void onLoggingImpression(Ad a) {
            }
        });
        ad.loadAd();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The set removes repeated entries, so a supersonic instance shared by several locations
        // is paused once.
        for (TMEInterstitial interstitial : new HashSet<>(mInterstitials.values())) {
            interstitial.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (TMEInterstitial interstitial : new HashSet<>(mInterstitials.values())) {
            interstitial.resume();
        }
    }

    @Override
    protected void onDestroy() {
        // Flagged before destroying, so settings, close and native-load callbacks arriving
        // afterwards see the activity as gone.
        mDestroyed = true;
        for (TMEInterstitial interstitial : new HashSet<>(mInterstitials.values())) {
            interstitial.destroy();
        }
        mInterstitials.clear();
        super.onDestroy();
    }
}

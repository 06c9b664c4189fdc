package com.supersonic.mediationsdk.sdk;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.supersonic.mediationsdk.logger.SupersonicError;

/*
 * Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk.sdk.Supersonic): init
 * succeeds for a non-empty app key, a load makes the interstitial ready, a show opens the stand-in
 * ad and closes it at once. Each step answers the listener on the main thread.
 */
public class Supersonic {
    private static final int ERROR_INIT = 1;
    private static final int ERROR_NOT_INITIALIZED = 2;
    private static final int ERROR_NOT_READY = 3;

    private InterstitialListener mListener;
    private String mAppKey;
    private boolean mInitialized;
    private boolean mReady;

    Supersonic() {
    }

    public void setInterstitialListener(InterstitialListener listener) {
        mListener = listener;
    }

    /**
     * The activity and userId are ignored here, while the SDK uses them; the app key is only
     * checked for being non-empty.
     */
    public void initInterstitial(Activity activity, String appKey, String userId) {
        mAppKey = appKey;
        post(new Runnable() {
            @Override
            public void run() {
                mInitialized = !TextUtils.isEmpty(mAppKey);
                if (mListener == null) {
                    return;
                }
                if (mInitialized) {
                    mListener.onInterstitialInitSuccess();
                } else {
                    mListener.onInterstitialInitFailed(new SupersonicError(ERROR_INIT, "Init failed: empty app key"));
                }
            }
        });
    }

    public void loadInterstitial() {
        post(new Runnable() {
            @Override
            public void run() {
                mReady = mInitialized;
                if (mListener == null) {
                    return;
                }
                if (mReady) {
                    mListener.onInterstitialReady();
                } else {
                    mListener.onInterstitialLoadFailed(new SupersonicError(ERROR_NOT_INITIALIZED, "Load failed: not initialized"));
                }
            }
        });
    }

    public void showInterstitial(final String placementName) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean wasReady = mReady;
                mReady = false;
                if (mListener == null) {
                    return;
                }
                if (wasReady) {
                    mListener.onInterstitialOpen();
                    mListener.onInterstitialShowSuccess();
                    mListener.onInterstitialClose();
                } else {
                    mListener.onInterstitialShowFailed(new SupersonicError(ERROR_NOT_READY, "Show failed for " + placementName + ": no ad ready"));
                }
            }
        });
    }

    public boolean isInterstitialReady() {
        return mReady;
    }

    public void onPause(Activity activity) {
        // Nothing runs in the background here.
    }

    public void onResume(Activity activity) {
        // Nothing runs in the background here.
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}

package com.dramerio.tmelib.internal.advertising.interstitials;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dramerio.tmelib.TmeAdvertisingEventsListener;
import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeInterstitialCallback;
import com.dramerio.tmelib.internal.advertising.AdvertisingError;

/**
 * One interstitial of an ad network for one location. Subclasses load and show the network's ad
 * and report back through adLoaded, adFailed, adClicked and adClosed, which move the state:
 * idle -> loading -> ready -> showing -> idle, or failed. Reports that do not fit the state are
 * ignored.
 */
public abstract class TMEInterstitial {
    public enum States { idle, loading, ready, showing, failed, destroyed }

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());

    protected final String mNetwork;
    protected final String mName;
    protected int retries = 0;
    protected States mState = States.idle;
    protected TmeAppCompatActivity mDelegate;
    private TMEInterstitialCallbacks mOwner;
    private TmeAdvertisingEventsListener mListener;
    private TmeInterstitialCallback mCallback;

    public TMEInterstitial(String network, String groupName, TMEInterstitialCallbacks owner, TmeAppCompatActivity delegate,
                           TmeAdvertisingEventsListener advertisingEventsListener) {
        mNetwork = network;
        mName = groupName;
        mOwner = owner;
        mDelegate = delegate;
        mListener = advertisingEventsListener;
    }

    public abstract void load();

    /**
     * Lets a network react to its own error codes; called on every failed load.
     */
    public void handleAdFailedErrorCode(int errorCode) {
    }

    public boolean isReady() {
        return mState == States.ready;
    }

    /**
     * Subclasses call this first and then show their ad; the callback hears when it closes.
     */
    public void show(String action, TmeInterstitialCallback callback) {
        // State moves to showing before the subclass shows, so a close reported at once is
        // accepted.
        mCallback = callback;
        mState = States.showing;
        event("shown");
    }

    protected void adLoaded() {
        // A late load report while showing must not mark the shown ad as ready again.
        if (mState == States.destroyed || mState == States.showing) return;
        // retries goes back to zero on every successful load.
        retries = 0;
        mState = States.ready;
        event("loaded");
    }

    protected void adFailed(AdvertisingError error) {
        if (mState == States.destroyed) return;
        Log.d(mName, mNetwork + " failed " + error);
        // A failure while showing still ends the show, so the caller's callback hears onClosed;
        // the owner is not told and loads nothing.
        boolean wasShowing = mState == States.showing;
        mState = States.failed;
        handleAdFailedErrorCode(error.getCode());
        event("failed");
        if (wasShowing) {
            finishShow();
        }
    }

    protected void adClicked() {
        if (mState == States.showing) {
            event("clicked");
        }
    }

    protected void adClosed() {
        // Only a showing ad can close; a repeated close report is ignored.
        if (mState != States.showing) return;
        mState = States.idle;
        event("closed");
        finishShow();
        mOwner.onInterstitialClosed(this);
    }

    private void finishShow() {
        // Cleared before posting, so each callback runs at most once.
        final TmeInterstitialCallback callback = mCallback;
        mCallback = null;
        if (callback != null) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onClosed();
                }
            });
        }
    }

    private void event(String event) {
        if (mListener != null) {
            mListener.onAdvertisingEvent(mNetwork, mName, event);
        }
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        // After destroy every report is ignored and the pending callback is dropped.
        mState = States.destroyed;
        mCallback = null;
        mDelegate = null;
    }
}

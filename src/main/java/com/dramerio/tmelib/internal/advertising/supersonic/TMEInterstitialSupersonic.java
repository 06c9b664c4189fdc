/*
 * Adapts the Supersonic interstitial SDK to TMEInterstitial. The constructor gets an instance from
 * SupersonicFactory, registers one listener and starts initialization when an activity is
 * available. A load asked for before initialization finishes is not sent. It is marked pending and
 * replayed when the init-success callback arrives, or on a later resume. Lifecycle calls go to the
 * SDK with the delegate activity, and readiness needs both the base class and the SDK to agree.
 */
package com.dramerio.tmelib.internal.advertising.supersonic;

import android.util.Log;

import com.supersonic.mediationsdk.integration.IntegrationHelper;
import com.supersonic.mediationsdk.logger.SupersonicError;
import com.supersonic.mediationsdk.sdk.InterstitialListener;
import com.supersonic.mediationsdk.sdk.Supersonic;
import com.supersonic.mediationsdk.sdk.SupersonicFactory;
import com.dramerio.tmelib.TmeAdvertisingEventsListener;
import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeInterstitialCallback;
import com.dramerio.tmelib.internal.advertising.AdvertisingError;
import com.dramerio.tmelib.internal.advertising.interstitials.TMEInterstitial;
import com.dramerio.tmelib.internal.advertising.interstitials.TMEInterstitialCallbacks;

public class TMEInterstitialSupersonic extends TMEInterstitial {
    private Supersonic mSupersonicInstance;
    /**
     * Becomes true only in the init-success callback and is never reset.
     */
    private boolean initialized = false;
    /**
     * Marks a load that was asked for before initialization, or one still waiting after it.
     */
    private boolean shouldStartLoading = false;
    /**
     * Load, init and show failures all go to adFailed with the SDK's code and message. Open and
     * show-success events are ignored.
     */
    private InterstitialListener mInterstitialListener = new InterstitialListener() {
        /**
         * Invoked when Interstitial Ad initialized successfully
         */
        @Override
        public void onInterstitialInitSuccess() {
            // Init success replays a pending load request. Init failure fails it.
            initialized = true;
            if (shouldStartLoading) {
                // load now sees initialized as true, so it clears the pending mark and asks the
                // SDK for an ad if a delegate exists.
                load();
            }
        }

        /**
         * Invoked when Interstitial Ad failed to initialize
         */
        @Override
        public void onInterstitialInitFailed(SupersonicError supersonicError) {
            adFailed(new AdvertisingError(supersonicError.getErrorCode(),
                    supersonicError.getErrorMessage()));
        }

        /**
         * Invoked when Interstitial Ad is ready
         */
        @Override
        public void onInterstitialReady() {
            adLoaded();
        }

        /**
         * Invoked when Interstitial Ad failed to receive ad
         */
        @Override
        public void onInterstitialLoadFailed(SupersonicError supersonicError) {
            adFailed(new AdvertisingError(supersonicError.getErrorCode(),
                    supersonicError.getErrorMessage()));
        }

        /**
         * Invoked when Interstitial ad opened
         */
        @Override
        public void onInterstitialOpen() {

        }

        /**
         * Invoked when Interstitial ad closed
         */
        @Override
        public void onInterstitialClose() {
            adClosed();
        }

        /**
         * Invoked when Interstitial ad shows successfully
         */
        @Override
        public void onInterstitialShowSuccess() {

        }

        /**
         * Invoked when Interstitial Ad failed to show
         */
        @Override
        public void onInterstitialShowFailed(SupersonicError supersonicError) {
            adFailed(new AdvertisingError(supersonicError.getErrorCode(),
                    supersonicError.getErrorMessage()));
        }

        /**
         * Invoked when Interstitial ad clicked
         */
        @Override
        public void onInterstitialClick() {
            adClicked();
        }
    };

    public TMEInterstitialSupersonic(final String groupName, TMEInterstitialCallbacks owner, TmeAppCompatActivity delegate,
                                     String appKey, String userId, final TmeAdvertisingEventsListener advertisingEventsListener) {
        super("supersonic", groupName, owner, delegate, advertisingEventsListener);
        mSupersonicInstance = SupersonicFactory.getInstance();
        // The listener is registered before initInterstitial, so the init callbacks reach this
        // object.
        mSupersonicInstance.setInterstitialListener(mInterstitialListener);

        // With a null delegate no initialization starts, so initialized stays false and every load
        // only sets the pending mark.
        if (delegate != null) {
            mSupersonicInstance.initInterstitial(delegate, appKey, userId);

            // validates the integration
            IntegrationHelper.validateIntegration(delegate);
        }
    }

    @Override
    public void load() {
        // The two booleans are joined with no separator, for example "Start loading truefalse".
        Log.d("MARIUS", "Start loading " + (mDelegate != null) + initialized);
        // Before init, the load is marked pending. After init with a delegate, the mark is cleared
        // and the SDK loads. After init without a delegate, nothing happens and the mark is left
        // as it was.
        if (initialized) {
            if (mDelegate != null) {
                shouldStartLoading = false;
                mSupersonicInstance.loadInterstitial();
            }
        } else {
            shouldStartLoading = true;
        }
    }

    @Override
    public void show(String action, TmeInterstitialCallback callback) {
        super.show(action, callback);
        mSupersonicInstance.showInterstitial(action);
    }

    @Override
    public void pause() {
        super.pause();
        if (mSupersonicInstance != null && mDelegate != null) {
            mSupersonicInstance.onPause(mDelegate);
        }
    }

    @Override
    public boolean isReady() {
        // Both must hold, so an ad the SDK has not yet readied is reported as not ready.
        return super.isReady() && mSupersonicInstance.isInterstitialReady();
    }

    @Override
    public void resume() {
        super.resume();
        if (mSupersonicInstance != null && mDelegate != null) {
            mSupersonicInstance.onResume(mDelegate);
        }
        // A pending load is replayed here only once initialized. Before that, the init-success
        // callback replays it instead.
        if (shouldStartLoading) {
            if (initialized) {
                load();
            }
        }
    }

    @Override
    public void destroy() {
        // After this the SDK instance is null. pause and resume check for that, but load, show and
        // isReady use it unchecked.
        super.destroy();
        mSupersonicInstance.setInterstitialListener(null);
        mInterstitialListener = null;
        mSupersonicInstance = null;
    }
}

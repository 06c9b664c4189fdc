/*
 * Unlike the SDK, no request is made: the ads are built on the spot, each filled by its index in
 * the batch.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.NativeAdsManager): loads a
 * batch of native ads for one placement, answering on the main thread, and hands them out in turn.
 */
public class NativeAdsManager {

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError adError);
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Context mContext;
    private final String mPlacementId;
    private final int mAdCount;
    private final List<NativeAd> mAds = new ArrayList<>();
    private int mNext;
    private Listener mListener;

    public NativeAdsManager(Context context, String placementId, int adCount) {
        mContext = context;
        mPlacementId = placementId;
        mAdCount = adCount;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    public void loadAds(NativeAd.MediaCacheFlag flag) {
        // The images are local placeholders, so there is nothing to cache ahead.
        loadAds();
    }

    public void loadAds() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdError error = NativeAd.noFill(mPlacementId);
                if (error == null) {
                    mAds.clear();
                    mNext = 0;
                    for (int i = 0; i < mAdCount; i++) {
                        NativeAd ad = new NativeAd(mContext, mPlacementId);
                        ad.fill(i);
                        mAds.add(ad);
                    }
                }
                if (mListener != null) {
                    if (error == null) {
                        mListener.onAdsLoaded();
                    } else {
                        mListener.onAdError(error);
                    }
                }
            }
        });
    }

    public boolean isLoaded() {
        return !mAds.isEmpty();
    }

    public int getUniqueNativeAdCount() {
        return mAds.size();
    }

    public NativeAd nextNativeAd() {
        if (mAds.isEmpty()) {
            return null;
        }
        NativeAd ad = mAds.get(mNext % mAds.size());
        mNext++;
        return ad;
    }
}

/*
 * Unlike the SDK, this stub never uses the network or the context it is given, and a load fails
 * only when the placement id is empty.
 */
package com.facebook.ads;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.NativeAd): a native ad
 * whose load answers on the main thread. Its texts are made from the placement id and the ad's
 * index, its images are solid-colour placeholders (no network); an empty placement id gets a
 * no-fill error. Registered views report clicks to the ad's listener.
 */
public class NativeAd implements Ad {

    /**
     * Only ALL exists here, while the SDK's flag also has NONE and other values; loadAd ignores
     * the flag either way.
     */
    public enum MediaCacheFlag {
        ALL
    }

    /** A placeholder image: one colour at a size. */
    public static class Image {
        /**
         * The SDK's Image exposes its URL, width and height through getters; this one has no
         * getters and no URL, so only downloadAndDisplayImage can read it.
         */
        private final int mColor;
        private final int mWidth;
        private final int mHeight;

        Image(int color, int width, int height) {
            mColor = color;
            mWidth = width;
            mHeight = height;
        }
    }

    /**
     * The SDK's Rating also reports its scale; this one only has the value.
     */
    public static class Rating {
        private final double mValue;

        Rating(double value) {
            mValue = value;
        }

        public double getValue() {
            return mValue;
        }
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mPlacementId;
    private AdListener mAdListener;
    private final List<View> mRegisteredViews = new ArrayList<>();
    private boolean mImpressionLogged;

    private String mTitle;
    private String mSubtitle;
    private String mBody;
    private String mCallToAction;
    private Image mIcon;
    private Image mCoverImage;
    private Rating mRating;

    private final View.OnClickListener mClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (mAdListener != null) {
                mAdListener.onAdClicked(NativeAd.this);
            }
        }
    };

    public NativeAd(Context context, String placementId) {
        mPlacementId = placementId;
    }

    public void setAdListener(AdListener listener) {
        mAdListener = listener;
    }

    public void loadAd(MediaCacheFlag flag) {
        // The images are local placeholders, so there is nothing to cache ahead.
        loadAd();
    }

    public void loadAd() {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                AdError error = noFill(mPlacementId);
                if (error == null) {
                    fill(0);
                }
                if (mAdListener != null) {
                    if (error == null) {
                        mAdListener.onAdLoaded(NativeAd.this);
                    } else {
                        mAdListener.onError(NativeAd.this, error);
                    }
                }
            }
        });
    }

    static AdError noFill(String placementId) {
        return TextUtils.isEmpty(placementId)
                ? new AdError(AdError.NO_FILL_ERROR_CODE, "No fill: empty placement id") : null;
    }

    /** Fills this ad as the index-th ad of its placement. */
    void fill(int index) {
        int n = index + 1;
        mTitle = "Ad " + n + ": " + mPlacementId;
        mSubtitle = "Sponsored by " + mPlacementId;
        mBody = "Sample ad " + n + " served for placement " + mPlacementId;
        mCallToAction = "Open ad " + n;
        float hue = ((mPlacementId.hashCode() & 0x7fffffff) + index * 47) % 360;
        mIcon = new Image(Color.HSVToColor(new float[]{hue, 0.6f, 0.9f}), 128, 128);
        mCoverImage = new Image(Color.HSVToColor(new float[]{hue, 0.4f, 0.6f}), 1200, 627);
        mRating = new Rating(5.0 - (index % 4) * 0.5);
    }

    public String getAdTitle() {
        return mTitle;
    }

    public String getAdSubtitle() {
        return mSubtitle;
    }

    public String getAdBody() {
        return mBody;
    }

    public String getAdCallToAction() {
        return mCallToAction;
    }

    public Image getAdIcon() {
        return mIcon;
    }

    public Image getAdCoverImage() {
        return mCoverImage;
    }

    public Rating getAdStarRating() {
        return mRating;
    }

    public static void downloadAndDisplayImage(Image image, ImageView imageView) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(image.mColor);
        drawable.setSize(image.mWidth, image.mHeight);
        imageView.setImageDrawable(drawable);
    }

    /** Registers the view and every view inside it. */
    public void registerViewForInteraction(View view) {
        List<View> views = new ArrayList<>();
        addWithChildren(view, views);
        registerViewForInteraction(view, views);
    }

    private static void addWithChildren(View view, List<View> views) {
        views.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                addWithChildren(group.getChildAt(i), views);
            }
        }
    }

    public void registerViewForInteraction(View view, List<View> clickableViews) {
        unregisterView();
        for (View v : clickableViews) {
            v.setOnClickListener(mClickListener);
            mRegisteredViews.add(v);
        }
        // The ad counts as seen once it is shown in a view.
        if (!mImpressionLogged && mAdListener != null) {
            mImpressionLogged = true;
            mAdListener.onLoggingImpression(this);
        }
    }

    public void unregisterView() {
        for (View v : mRegisteredViews) {
            v.setOnClickListener(null);
        }
        mRegisteredViews.clear();
    }

    public void destroy() {
        mHandler.removeCallbacksAndMessages(null);
        unregisterView();
    }
}

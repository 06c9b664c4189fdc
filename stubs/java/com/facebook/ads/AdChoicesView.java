package com.facebook.ads;

import android.content.Context;
import android.widget.TextView;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.AdChoicesView): the small
 * mark that tells a native ad is an ad.
 */
public class AdChoicesView extends TextView {

    /**
     * Unlike the SDK's AdChoices icon, this is a plain label that ignores nativeAd and opens
     * nothing when tapped.
     */
    public AdChoicesView(Context context, NativeAd nativeAd) {
        super(context);
        setText("AdChoices");
        setTextSize(10);
    }
}

/*
 * Base for the custom interstitial screens. onCreate turns the window into a full-screen view with
 * no title, then inflates the layout the subclass supplies. The string constants name the intent
 * extras that subclasses read, and animateClickableItem gives clickable views a short fade as
 * feedback.
 */
package com.dramerio.tmelib.internal.advertising.tme.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.LinearInterpolator;

public abstract class CustomInterstitialActivity extends Activity {
    public static final String FULL_CLICK_AD = "com.jb.is_full_click_ad";
    public static final String DISMISS_AD_BUTTON = "com.jb.is_dismiss_ad_button";
    public static final String ALERT_DIALOG_CLICK_AD = "com.jb.alert_dialog_click_ad";

    @LayoutRes
    public abstract int getLayout();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws an error.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(getLayout());
    }

    protected void animateClickableItem(View view) {
        // Fades from full to half opacity over 500 ms at a steady rate. fillAfter is not set, so
        // the view returns to full opacity when the fade ends.
        final AlphaAnimation blinkAnimation = new AlphaAnimation(1.0f, 0.5f);
        blinkAnimation.setDuration(500);
        blinkAnimation.setInterpolator(new LinearInterpolator());
        view.startAnimation(blinkAnimation);
    }
}

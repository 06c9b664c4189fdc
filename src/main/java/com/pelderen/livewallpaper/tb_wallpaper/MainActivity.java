/*
 * Sets up crash reporting and the default font on create, and registers a receiver that applies
 * hue and effect broadcasts to the wallpaper's settings; onDestroy unregisters that receiver. The
 * crop screen opens only after an interstitial closes. The four loading callbacks each start and
 * show, or stop and hide, the same R.id.smiley_loading view.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import cn.refactor.smileyloadingview.lib.SmileyLoadingView;

import com.crashlytics.android.Crashlytics;
import com.dramerio.tmelib.TmeInterstitialCallback;
import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;

import io.fabric.sdk.android.Fabric;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class MainActivity extends BaseMainActivity
{

    /**
     * These are public and not final, so any code can change these offsets at run time.
     */
    public static int CROSS_PROMO_OFFSET_FOR_BACKGROUND_POPULAR = 4;
    public static int CROSS_PROMO_OFFSET_FOR_HUE_POPULAR = 1;
    public static int CROSS_PROMO_OFFSET_FOR_CLOCK_POPULAR = 2;
    public static int CROSS_PROMO_OFFSET_FOR_DASHBOARD_POPULAR = 2;
    public static int CROSS_PROMO_OFFSET_FOR_PARTICLE_POPULAR = 2;
    public static int CROSS_PROMO_OFFSET_FOR_INTERACTION_POPULAR = 3;

    public static int CROSS_PROMO_OFFSET_FOR_BACKGROUND = 0;
    public static int CROSS_PROMO_OFFSET_FOR_HUE = 5;

    private BroadcastReceiver mHueBroadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());

        // Set once here, so it applies to text inflated afterwards; R.attr.fontPath is the
        // attribute through which a view can name its own font.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Neris-Thin.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        // The receiver checks extras rather than the action, so either action may carry hue,
        // effect, or both.
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dramerio.intent_set_hue");
        filter.addAction("com.dramerio.intent_set_effect");
        mHueBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent.hasExtra("hue"))
                {
                    // hasExtra guards this, so the -1 default only comes back if the extra holds a
                    // value that is not an int.
                    int hue = intent.getIntExtra("hue", -1);
                    SharedPreferences sp = Utils.getSharedPrefs(context);
                    Utils.sendHueToNative(hue, sp, context);
                }
                if (intent.hasExtra("effect"))
                {
                    String effect = intent.getStringExtra("effect");
                    // A null or empty string changes nothing; any other string sets all four
                    // interactions, each either on or off.
                    if (!TextUtils.isEmpty(effect))
                    {
                        // Each letter maps by its position to
                        // CustomizeInteraction.Effect.getListed indexes 0 to 3. For example, "ws"
                        // turns indexes 0 and 2 on and indexes 1 and 3 off, and also sends water
                        // on to native.
                        char[] effectChar = {'w', 'r', 's', 'l'};
                        int idx = 0;
                        for (char c : effectChar)
                        {
                            // contains looks for the letter anywhere in the string, so order,
                            // repeats and other characters don't matter.
                            boolean isChecked = effect.contains(c + "");

                            // Only 'w' is also sent to native directly, on top of its interaction
                            // setting.
                            if (c == 'w')
                            {
                                LWPUtils.sendWaterToNative(isChecked);
                            }
                            LWPUtils.setInteraction(CustomizeInteraction.Effect.getListed(idx++), isChecked, getBaseContext());
                        }
                    }
                }
            }
        };
        // Registered in onCreate and unregistered in onDestroy, so it lives as long as this
        // activity instance.
        registerReceiver(mHueBroadcastReceiver, filter);

    }

    @Override
    protected void showCropImageFragment(final String imagePath, final boolean imageFromCamera) {
            // The crop fragment is added only from onClosed, so the crop screen appears once the
            // interstitial is closed.
            showInterstitial("open-crop", new TmeInterstitialCallback() {
                @Override
                public void onClosed() {
                    // Added on top of the container rather than replacing it, and placed on the
                    // back stack under FRAGMENT_TAG_CROP, so back removes it.
                    getSupportFragmentManager()
                            .beginTransaction()
                            .add(R.id.fragment_container, CropImageFragment.newInstance(imagePath, imageFromCamera), FRAGMENT_TAG_CROP)
                            .setCustomAnimations(R.anim.scale_in, R.anim.stay)
                            .addToBackStack(FRAGMENT_TAG_CROP)
                            .commit();
                }
            });
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        if (mHueBroadcastReceiver != null)
        {
            try
            {
                // IllegalArgumentException means the receiver was not registered; it is logged and
                // otherwise ignored.
                unregisterReceiver(mHueBroadcastReceiver);
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Looks the view up on every call and does nothing when castOrNull returns null.
     */
    public void onClockHandsLoading(boolean loading)
    {
        SmileyLoadingView smileyLoading = Utils.castOrNull(findViewById(R.id.smiley_loading), SmileyLoadingView.class);
        if (smileyLoading != null)
        {
            if (loading)
            {
                smileyLoading.start();
                smileyLoading.setVisibility(View.VISIBLE);
            }
            else
            {
                smileyLoading.stop();
                smileyLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same show and hide steps as onClockHandsLoading, on the same view.
     */
    public void onDashboardHandsLoading(boolean loading)
    {
        SmileyLoadingView smileyLoading = Utils.castOrNull(findViewById(R.id.smiley_loading), SmileyLoadingView.class);
        if (smileyLoading != null)
        {
            if (loading)
            {
                smileyLoading.start();
                smileyLoading.setVisibility(View.VISIBLE);
            }
            else
            {
                smileyLoading.stop();
                smileyLoading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same show and hide steps again, on the same R.id.smiley_loading view.
     */
    public void onAutoParticleLoading(boolean loading)
    {
        SmileyLoadingView smileyLoadingView = Utils.castOrNull(findViewById(R.id.smiley_loading), SmileyLoadingView.class);
        if (smileyLoadingView != null)
        {
            if (loading)
            {
                smileyLoadingView.start();
                smileyLoadingView.setVisibility(View.VISIBLE);
            }
            else
            {
                smileyLoadingView.stop();
                smileyLoadingView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Same show and hide steps, so the four loading callbacks all share one spinner.
     */
    public void onWallpaperLoading(boolean loading)
    {
        SmileyLoadingView smileyLoading = Utils.castOrNull(findViewById(R.id.smiley_loading), SmileyLoadingView.class);
        if (smileyLoading != null)
        {
            if(loading)
            {
                smileyLoading.start();
                smileyLoading.setVisibility(View.VISIBLE);
            }
            else
            {
                smileyLoading.stop();
                smileyLoading.setVisibility(View.GONE);
            }
        }
    }

}

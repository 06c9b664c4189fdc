package com.pelderen.livewallpaper.tb_wallpaper;

import android.app.Application;
import android.content.Context;

import com.pelderen.livewallpaper.CachedImages;
import com.tme.sdk.util.SDKUtil;

/**
 * Keeps the application context for code that has none, and hands it to SDKUtil and CachedImages.
 */
public class BaseApp extends Application {

    /**
     * Set in onCreate; getContext returns null before the application is created.
     */
    private static Context sContext;

    public static Context getContext() {
        return sContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The application context, which outlives every activity, is what both libraries are
        // given.
        sContext = getApplicationContext();
        SDKUtil.init(sContext);
        CachedImages.init(sContext);
    }
}

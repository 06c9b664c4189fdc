/*
 * Static helpers that open store pages and keep three boolean flags in the default shared
 * preferences. Each setter only ever writes true, and each getter returns false when the key is
 * missing, so these helpers have no way to clear a flag.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

public class UiUtils {

    /**
     * Builds a market: URI from the package name and passes it on.
     */
    public static void openStore(String packageForStore, Context context) {
        String url = "market://details?id=" + packageForStore;
        openStoreUrl(url, context);
    }

    public static void openStoreUrl(String url, Context context) {
        try {
            Intent openStore = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            openStore.setPackage("com.android.vending");
            context.startActivity(openStore);
        } catch (ActivityNotFoundException anfe) {
            Intent openUrl = new Intent(Intent.ACTION_VIEW, Uri.parse(url.replace("market://", "http://play.google.com/store/apps/")));
            context.startActivity(openUrl);
        }
    }

    public static void setApplyWallpaper(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        // apply writes to disk in the background, and the in-memory value is updated at once for
        // later reads.
        sp.edit().putBoolean("com.timmy.wallpaper_applied", true).apply();
    }

    public static boolean isWallpaperApplied(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("com.timmy.wallpaper_applied", false);
    }

    public static void setShowApplyWallpaperNotification(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("com.timmy.SHOW_APPLY_NOTIFICATION", true).apply();
    }

    public static boolean isShowApplyWallpaperNotification(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("com.timmy.SHOW_APPLY_NOTIFICATION", false);
    }
    /**
     * RateNotificationService calls this after it posts its notification.
     */
    public static void setShowRateNotification(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        sp.edit().putBoolean("com.timmy.SHOW_RATE_NOTIFICATION",true).apply();
    }

    public static boolean isRateNotification(Context context) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        return sp.getBoolean("com.timmy.SHOW_RATE_NOTIFICATION",false);
    }


}

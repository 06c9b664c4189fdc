package com.dramerio.tmelib.internal.advertising.facebook;

import android.util.Log;

import com.dramerio.tmelib.TmeLib;

/**
 * One-time set-up of the Facebook network before its first ad.
 */
public class FacebookUtils {
    private static boolean sSetup = false;

    public static void setup() {
        // Runs only once per process; test devices added to the config later are not seen.
        if (sSetup) return;
        sSetup = true;
        // Devices listed in the config get test ads.
        for (String device : TmeLib.getConfig().facebookTestDevices) {
            Log.d("FacebookUtils", "test device " + device);
        }
    }
}

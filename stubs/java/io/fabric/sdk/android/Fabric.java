package io.fabric.sdk.android;

import android.content.Context;

/*
 * Stand-in for Fabric (io.fabric.sdk.android.Fabric): the first start keeps the kits it is given;
 * nothing is sent anywhere.
 */
public class Fabric {
    private static Fabric sInstance;

    private final Kit[] mKits;

    private Fabric(Kit[] kits) {
        mKits = kits;
    }

    public static synchronized Fabric with(Context context, Kit... kits) {
        if (sInstance == null) {
            sInstance = new Fabric(kits);
        }
        return sInstance;
    }
}

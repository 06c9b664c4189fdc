package com.supersonic.mediationsdk.sdk;

/*
 * Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk.sdk.SupersonicFactory):
 * hands out the one Supersonic instance.
 */
public class SupersonicFactory {
    private static Supersonic sInstance;

    public static synchronized Supersonic getInstance() {
        if (sInstance == null) {
            sInstance = new Supersonic();
        }
        return sInstance;
    }
}

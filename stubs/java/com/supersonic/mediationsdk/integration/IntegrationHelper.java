package com.supersonic.mediationsdk.integration;

import android.app.Activity;
import android.util.Log;

/*
 * Stand-in for the Supersonic mediation SDK (com.supersonic.mediationsdk.integration.IntegrationHelper):
 * the integration check; this stand-in has no adapters to check and only logs.
 */
public class IntegrationHelper {

    public static void validateIntegration(Activity activity) {
        Log.i("IntegrationHelper", "Supersonic stand-in for " + activity.getPackageName() + ": no adapters to validate");
    }
}

/*
 * Receives referrer broadcasts and passes each one unchanged to TmeReferrerReceiver's handling,
 * adding no work of its own.
 */
package com.pelderen.livewallpaper.analytics;

import android.content.Context;
import android.content.Intent;

import com.dramerio.tmelib.TmeReferrerReceiver;

public class ReferralReceiver extends TmeReferrerReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);

    }
}

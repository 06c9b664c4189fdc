package com.dramerio.tmelib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dramerio.tmelib.internal.kinesis.KinesisFactory;

/**
 * Receives the install referrer from the store, keeps it and tags it as an event.
 */
public class TmeReferrerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        // A broadcast without a referrer extra is ignored and leaves any stored one.
        if (referrer == null) return;
        // Kept in the library's preferences file; a later referrer replaces the earlier one.
        context.getSharedPreferences(TmeLib.PREFS, Context.MODE_PRIVATE).edit().putString("install_referrer", referrer).apply();
        KinesisFactory.tagEvent("tme-user-events", "InstallReferrer", new KinesisFactory.ParamValue("referrer", referrer));
    }
}

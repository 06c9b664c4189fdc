/*
 * Reports the current hour, minute and second to a callback at construction, every 1000 ms through
 * a Handler loop, and on each system time or time zone change broadcast. teardown needs a context
 * that can unregister the receiver; it stops the loop and drops the callback so late ticks are
 * ignored.
 */
package com.pelderen.livewallpaper.widgets;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.format.Time;

import java.util.TimeZone;

public class TheTick {
    private Time mCalendar;
    private TheTickCallback mTheTickCallback;
    private RefreshTimer counter = new RefreshTimer(1000);

    public TheTick(Context aContext, TheTickCallback callback) {
        IntentFilter filter = new IntentFilter();
        mTheTickCallback = callback;

        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        aContext.registerReceiver(mIntentReceiver, filter, null, null);

        mCalendar = new Time();
        onTimeChanged();
        counter.start();
    }

    public void teardown(Context aContext) {
        counter.stop();
        aContext.unregisterReceiver(mIntentReceiver);
        mTheTickCallback = null;
    }

    private final BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                String tz = intent.getStringExtra("time-zone");
                // A zone change rebuilds the Time object with the new zone id, so later setToNow
                // calls fill its fields in that zone.
                mCalendar = new Time(TimeZone.getTimeZone(tz).getID());
            }
            onTimeChanged();
        }
    };

    private void onTimeChanged() {
        mCalendar.setToNow();
        int hour = mCalendar.hour;
        int minute = mCalendar.minute;
        int second = mCalendar.second;

        if (mTheTickCallback != null)
            mTheTickCallback.onTick(hour, minute, second);
    }


    class RefreshTimer {
        private int rTime;

        public RefreshTimer(int refreshTime) {
            this.rTime = refreshTime;
        }

        /**
         * Created with no Looper argument, so it posts to the looper of the thread that constructs
         * TheTick.
         */
        final Handler handler = new Handler();
        final Runnable poster = new Runnable() {
            @Override
            public void run() {
                // reschedule first, then tick
                handler.postDelayed(this, rTime);
                onTimeChanged();
            }
        };

        public void start() {
            handler.post(poster);
        }

        public void stop() {
            // Passing null removes every pending post, including the one poster re-queued for
            // itself.
            handler.removeCallbacksAndMessages(null);
        }
    }

}

/*
 * Records which adapter positions of a LinearLayoutManager stay on screen by polling the visible
 * range every 300 ms and calling onNewAdapterItemIsVisible once for each newly seen position. The
 * seen positions are kept as strings in the activity's private SharedPreferences, under keys
 * suffixed with getUniqueHash(), together with the time they were saved. Construction and onResume
 * start polling and reload that list, while onPause stops polling, writes the list back and calls
 * KinesisFactory.submitEvents(). The constructor already calls getUniqueHash(), before any
 * subclass field initializers have run, so implementations must not depend on those fields.
 */
package com.pelderen.livewallpaper.tb_wallpaper.base;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramerio.tmelib.internal.kinesis.KinesisFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public abstract class LinearLayoutManagerTracker {

    public static final String _TAG = "GridLayoutFragment";
    private Activity mActivity;
    /**
     * local storage variables
     */
    private static final String ITEMSLIST = "viewedItem";
    private static final String ITEMSTIME = "viewedTime";

    /**
     * monitor variables
     */
    protected LinearLayoutManager mLinearLayoutManager;
    /**
     * Positions already reported, stored as decimal strings; the contains check keeps each
     * position from being reported twice while the list lives.
     */
    private ArrayList<String> mViewedItems;
    private SharedPreferences mSharedPref;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so the Timer's
     * background ticks post their layout-manager reads back to that thread.
     */
    private Handler mTimerHandler = new Handler();
    /**
     * Visible range seen on the previous tick, starting at 0..0; each tick compares the current
     * range against it.
     */
    private int firstVisibleItem=0;
    private int lastVisibleItem=0;


    public LinearLayoutManagerTracker(Activity _activity, LinearLayoutManager _linearLayoutManager) {
        mActivity = _activity;
        mLinearLayoutManager = _linearLayoutManager;
        startTimer();
    }



    public void onResume() {
        startTimer();
    }

    public void onPause() {
        stopTimer();
    }

    /**
     * Does nothing except log when no timer is running, so repeated onPause calls are harmless.
     */
    private void stopTimer() {
        if(mTimer!=null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            // An empty list writes nothing, which leaves any earlier stored list and timestamp in
            // place.
            if (mViewedItems.size() > 0) {
                SharedPreferences.Editor editor = mSharedPref.edit();
                Gson gson = new Gson();
                editor.putString(ITEMSLIST+getUniqueHash(), gson.toJson(mViewedItems));
                // The timestamp is in seconds, to match the 300-second freshness check in
                // startTimer.
                editor.putLong(ITEMSTIME+getUniqueHash(), System.currentTimeMillis()/1000);
                editor.commit();
                // The list is reset so that the next start rebuilds it from preferences.
                mViewedItems = new ArrayList<>();
            }

            KinesisFactory.submitEvents();
        }

        Log.d(_TAG, "stop Timer "+ getUniqueHash());
    }

    private void startTimer() {

        // The mTimer null check stops a second start from creating a parallel timer.
        if ( mActivity != null && mTimer==null ) {

            mSharedPref = mActivity.getPreferences(Context.MODE_PRIVATE);

            // If disabling auto submit throws, the method returns before mTimer is set, so the
            // next onResume tries again.
            try {
                KinesisFactory.getInstance().disableAutoSubmit();
            }catch(Exception e){
                Log.d(_TAG,String.valueOf(e.getMessage()));
                return;
            }

            /**
             * load items from preferences
             */
            String viewedItemsJson = mSharedPref.getString(ITEMSLIST+getUniqueHash(), null);

            // A missing timestamp defaults to 0, which makes the age huge and forces a fresh list.
            Long viewedItemsTime = mSharedPref.getLong(ITEMSTIME+getUniqueHash(), 0);
            Long timeNow = System.currentTimeMillis()/1000;
            Long timeDiffInSeconds = (timeNow - viewedItemsTime);

            // A stored list is reused only if it is under 300 s old; saved at 1000 and read at
            // 1200 gives 200 and a reload, while read at 1400 gives 400 and an empty list.
            if(viewedItemsJson!=null && timeDiffInSeconds<300 ){
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>(){}.getType();
                mViewedItems = gson.fromJson(viewedItemsJson, type);
            }
            else{
                Log.d(_TAG, "No stored elements for "+ getUniqueHash());
                mViewedItems = new ArrayList<>();
            }

            Log.d(_TAG, "started Timer "+ getUniqueHash());

            // Create a new Timer
            mTimer = new Timer();

            // Initialize the TimerTask's job
            mTimerTask = new TimerTask() {

                public void run() {

                    mTimerHandler.post(new Runnable() {
                        public void run() {

                            if(mLinearLayoutManager!=null){
                                int firstVisible = mLinearLayoutManager.findFirstVisibleItemPosition();
                                int lastVisible = mLinearLayoutManager.findLastVisibleItemPosition();
                                int iStart = 0;
                                int iEnd = 0;

                                // Only the overlap with the previous tick's range is reported, so
                                // an item must be visible on two consecutive ticks. With previous
                                // 0..4 and current 3..8, the first branch gives 3..4. With no
                                // overlap, such as 10..14 after 0..4, both stay 0 and nothing is
                                // reported until the next tick.
                                if (firstVisible >= firstVisibleItem && firstVisible <= lastVisibleItem) {
                                    iStart = firstVisible;
                                    iEnd = lastVisibleItem;
                                } else if (lastVisible >= firstVisibleItem && lastVisible <= lastVisibleItem) {
                                    iStart = firstVisibleItem;
                                    iEnd = lastVisible;
                                }

                                // A range ending at 0 reports nothing, and a first position of -1
                                // fails the iStart check.
                                if (iStart >= 0 && iEnd > 0) {

                                    for (int i = iStart; i <= iEnd; i++) {
                                        if(!mViewedItems.contains(i+"") ){
                                            mViewedItems.add(i+"");
                                            onNewAdapterItemIsVisible(i);
                                        }
                                    }
                                }

                                // The current range becomes the baseline for the next tick.
                                firstVisibleItem = firstVisible;
                                lastVisibleItem = lastVisible;
                            }
                        }
                    });
                }
            };

            // Run the TimerTask after 50 ms, then every 300 ms
            mTimer.schedule(mTimerTask, 50, 300);

        }
    }


    /**
     * Implement this method in order to identify this activity
     * @return a unique String identifier
     */
    protected abstract String getUniqueHash();

    /**
     * Implement this method in order to report on the view the items viewed
     */
    protected abstract void onNewAdapterItemIsVisible(int _position);


}

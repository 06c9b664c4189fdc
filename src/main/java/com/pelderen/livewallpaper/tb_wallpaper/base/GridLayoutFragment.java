/*
 * Tracks which adapter positions of a subclass's list become visible while the page is both shown
 * and resumed, reporting each newly seen position once through onNewAdapterItemIsVisible. A Timer
 * fires every 300 ms and posts to the Handler created with the fragment, so the layout manager is
 * read on that Handler's thread; each tick compares the visible range with the previous one. Seen
 * positions are kept in viewedItems. They are saved to the activity's preferences on stop, under
 * keys suffixed with getUniqueHash, and restored on the next start if under 300 seconds old.
 * Kinesis auto-submit is turned off while tracking, and events are submitted when the timer stops.
 */
package com.pelderen.livewallpaper.tb_wallpaper.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.dramerio.tmelib.internal.kinesis.KinesisFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Base GridLayoutFragment used to help communicate with Kinesis.
 */
public abstract class GridLayoutFragment extends Fragment {
    public static final String _TAG = "GridLayoutFragment";

    /**
     * Subclasses must set this; until they do, each tick does nothing.
     */
    protected LinearLayoutManager gridLayoutManager;
    /**
     * Preference key prefixes; getUniqueHash is appended so each subclass keeps its own list and
     * save time.
     */
    private static final String ITEMSLIST = "viewedItem";
    private static final String ITEMSTIME = "viewedTime";

    //Timers
    private Timer mTimer;
    private Handler mTimerHandler = new Handler();
    private TimerTask mTimerTask;
    private SharedPreferences sharedPref;
    private ArrayList<String> viewedItems;

    /**
     * The range seen on the previous tick, starting at 0..0; it is the baseline for the overlap
     * test in the timer task.
     */
    private int firstVisibleItem = 0;
    private int lastVisibleItem = 0;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // startTimer is called from attach, resume and visible-hint changes, only while the page is
        // the one shown (a pager hints the others not visible), and the null check on mTimer keeps
        // it to a single timer.
        if (getUserVisibleHint()) {
            startTimer();
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // A pager may hint a page visible before it is attached; it starts on resume then.
        if (isVisibleToUser && isResumed()) {
            startTimer();
        } else {
            stopTimer();
        }
    }

    /**
     * Called when the fragment resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (getUserVisibleHint()) {
            startTimer();
        }
    }

    /**
     * Called when the fragment pauses.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Pausing always stops the timer, so the seen positions are saved before the page leaves
        // the screen.
        stopTimer();
    }

    /**
     * Stops the current timer
     */
    private void stopTimer() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
            // viewedItems is set only when startTimer got past the Kinesis check, but mTimer is
            // set only then too, so it is non-null here.
            if (viewedItems.size() > 0) {
                SharedPreferences.Editor editor = sharedPref.edit();
                Gson gson = new Gson();
                editor.putString(ITEMSLIST + getUniqueHash(), gson.toJson(viewedItems));
                // The save time is in seconds, which startTimer compares with a 300-second limit.
                editor.putLong(ITEMSTIME + getUniqueHash(), System.currentTimeMillis() / 1000);
                editor.commit();
                // The in-memory list is cleared after saving, so the next start reloads it from
                // preferences.
                viewedItems = new ArrayList<>();
            }
            // Submits even when no new positions were saved.
            KinesisFactory.submitEvents();
        }

        Log.d(_TAG, "stop Timer " + getUniqueHash());
    }

    /**
     * Must return the same value on every start for a saved list to be found again.
     */
    protected abstract String getUniqueHash();

    /**
     * Starts the current timer / assigns it if needed
     */
    private void startTimer() {
        if (mTimer == null) {
            // Needs an attached activity; every caller runs after attach.
            sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
            try {
                // If Kinesis is not available, this returns before any timer exists, so nothing is
                // tracked and stopTimer does nothing.
                KinesisFactory.getInstance().disableAutoSubmit();
            } catch (Exception e) {
                Log.d(_TAG, String.valueOf(e.getMessage()));
                return;
            }

            String serializedObject = sharedPref.getString(ITEMSLIST + getUniqueHash(), null);
            Long savedTime = sharedPref.getLong(ITEMSTIME + getUniqueHash(), 0);
            Long currentTime = System.currentTimeMillis() / 1000;

            // Example: saved at 1000 s, now 1250 s, so 250 < 300 and the list is restored; at 1300
            // s it is dropped.
            if (serializedObject == null || (currentTime - savedTime) >= 300) {
                Log.d(_TAG, "No stored elements for " + getUniqueHash());
                viewedItems = new ArrayList<>();
            } else {
                Gson gson = new Gson();
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                // Positions are stored as decimal strings.
                viewedItems = gson.fromJson(serializedObject, type);
            }

            Log.d(_TAG, "started Timer " + getUniqueHash());

            mTimer = new Timer();
            mTimerTask = new TimerTask() {
                @Override
                public void run() {
                    mTimerHandler.post(new Runnable() {
                        @Override
                        public void run() {

                            if (gridLayoutManager != null) {

                                int first = gridLayoutManager.findFirstVisibleItemPosition();
                                int last = gridLayoutManager.findLastVisibleItemPosition();

                                int final_first = 0;
                                int final_last = 0;
                                // A range is counted only where it overlaps the previous tick's
                                // range. With previous 0..4 and now 2..6, positions 2..4 are
                                // marked; if the new range does not overlap the previous one,
                                // nothing is marked now, and the new range is counted on the next
                                // tick if it holds. A position must therefore stay visible across
                                // two ticks.
                                if (first >= firstVisibleItem && first <= lastVisibleItem) {
                                    final_first = first;
                                    final_last = lastVisibleItem;
                                } else if (last >= firstVisibleItem && last <= lastVisibleItem) {
                                    final_first = firstVisibleItem;
                                    final_last = last;
                                }

                                // final_last must be above 0, so the starting 0..0 baseline marks
                                // nothing: a first tick of 0..5 gives 0..0 and is skipped, and the
                                // next tick at 0..5 marks 0..5.
                                if (final_first >= 0 && final_last > 0) {
                                    for (int i = final_first; i <= final_last; i++) {
                                        // The contains check keeps each position reported once per
                                        // list, including positions restored from preferences.
                                        if (!viewedItems.contains("" + i)) {
                                            viewedItems.add("" + i);
                                            onNewAdapterItemIsVisible(i);
                                        }
                                    }
                                }

                                firstVisibleItem = first;
                                lastVisibleItem = last;
                            }
                        }
                    });
                }
            };

            // The first check runs after 50 ms, then every 300 ms.
            mTimer.schedule(mTimerTask, 50, 300);
        }
    }

    /**
     * Called on the Handler's thread, at most once per position until the saved list expires.
     */
    protected abstract void onNewAdapterItemIsVisible(int position);
}

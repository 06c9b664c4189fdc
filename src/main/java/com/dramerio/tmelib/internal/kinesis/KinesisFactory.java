/*
 * Events go into one shared list, guarded by that list's own monitor, and a single daemon sender
 * thread drains it. Both the fixed-rate timer and submitEvents queue send on that thread, so two
 * batches are never posted at once. Tagging and submitting are static and work before initialize;
 * send leaves the records in place while no endpoint is set. getInstance is the only call that
 * demands initialize first, and disableAutoSubmit stops only the timer, not manual sends.
 */
package com.dramerio.tmelib.internal.kinesis;

import android.util.Log;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Records analytics events, each on a named stream, and sends the recorded batch as a JSON array
 * of {stream, event, params, time} to the analytics endpoint: on submitEvents, and by itself
 * every AUTO_SUBMIT_SECONDS until disableAutoSubmit. A batch that could not be sent is kept for
 * the next one. TmeLib.initialize gives it the endpoint; events tagged before are kept.
 */
public class KinesisFactory {
    private static final String TAG = "KinesisFactory";
    /**
     * Used as both the first delay and the period, so the first timed send comes 30 s after the
     * class is loaded.
     */
    private static final long AUTO_SUBMIT_SECONDS = 30;
    /**
     * Applied separately to connecting and to reading the answer, so one post can hold the sender
     * thread for up to about twice this.
     */
    public static final int TIMEOUT_MS = 10000;
    /**
     * Created when the class loads, which also starts the timer before any endpoint is known.
     */
    private static final KinesisFactory sInstance = new KinesisFactory();

    /**
     * Volatile so that an endpoint written by initialize on any thread is seen by the sender
     * thread and by getInstance.
     */
    private volatile String mEndpoint;
    private final List<Record> mRecords = new ArrayList<>();
    /**
     * One worker thread: a send queued while another one runs waits for it to finish.
     */
    private final ScheduledExecutorService mSender = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            // Daemon, so this otherwise idle thread does not keep the JVM alive.
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * Guarded by this instance's monitor, unlike mRecords, which uses its own.
     */
    private ScheduledFuture<?> mAutoSubmit;

    /**
     * A name and value pair for the varargs tagEvent.
     */
    public static class ParamValue {
        final String mName;
        final String mValue;

        public ParamValue(String name, String value) {
            mName = name;
            mValue = value;
        }
    }

    /**
     * Gson serializes these field names as they stand, which gives the stream, event, params and
     * time keys of each JSON object.
     */
    private static class Record {
        String stream;
        String event;
        Map<String, String> params;
        long time;
    }

    private KinesisFactory() {
        // With a fixed rate, a run that outlasts the period delays the next run rather than
        // overlapping it.
        mAutoSubmit = mSender.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                send();
            }
        }, AUTO_SUBMIT_SECONDS, AUTO_SUBMIT_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Can be called again to change the endpoint; each send reads the value current at that
     * moment.
     */
    public static void initialize(String endpoint) {
        sInstance.mEndpoint = endpoint;
    }

    /**
     * Throws when TmeLib has not set it up yet.
     */
    public static KinesisFactory getInstance() {
        // Checks only the endpoint; the static tagEvent and submitEvents calls do not pass through
        // here.
        if (sInstance.mEndpoint == null) {
            throw new IllegalStateException("KinesisFactory is not initialized");
        }
        return sInstance;
    }

    public synchronized void disableAutoSubmit() {
        if (mAutoSubmit != null) {
            // false lets a send that is already running finish.
            mAutoSubmit.cancel(false);
            mAutoSubmit = null;
        }
    }

    public static void tagEvent(String stream, String event, Map<String, String> params) {
        Record record = new Record();
        record.stream = stream;
        record.event = event;
        // Copied, so later changes to the caller's map do not reach the record.
        record.params = new HashMap<>(params);
        // Wall-clock time of tagging, not of sending.
        record.time = System.currentTimeMillis();
        synchronized (sInstance.mRecords) {
            sInstance.mRecords.add(record);
        }
    }

    public static void tagEvent(String stream, String event, ParamValue... params) {
        Map<String, String> map = new HashMap<>();
        // A repeated name keeps its last value: (a, 1) then (a, 2) records a=2.
        for (ParamValue param : params) {
            map.put(param.mName, param.mValue);
        }
        tagEvent(stream, event, map);
    }

    /**
     * Sends the events recorded so far, off the calling thread.
     */
    public static void submitEvents() {
        sInstance.mSender.execute(new Runnable() {
            @Override
            public void run() {
                sInstance.send();
            }
        });
    }

    private void send() {
        List<Record> batch;
        synchronized (mRecords) {
            // Without an endpoint the records stay queued, so events tagged before initialize go
            // out with the first batch after it.
            if (mRecords.isEmpty() || mEndpoint == null) return;
            // Copies and clears under the lock, so events tagged during the slow post start a new
            // list and are neither sent twice nor dropped.
            batch = new ArrayList<>(mRecords);
            mRecords.clear();
        }
        try {
            post(mEndpoint, new Gson().toJson(batch));
        } catch (IOException e) {
            Log.w(TAG, "events not sent, kept for the next batch", e);
            synchronized (mRecords) {
                // Index 0 puts the older batch ahead of events tagged meanwhile, so the list stays
                // in time order.
                mRecords.addAll(0, batch);
            }
        }
    }

    /**
     * POSTs a JSON body; throws unless the server answers 2xx.
     */
    public static void post(String url, String json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = connection.getOutputStream();
            // The bytes are encoded as UTF-8 to match the charset declared in the header.
            out.write(json.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Integer division by 100: 204 gives 2 and passes, while 301 gives 3 and 404 gives 4,
            // and both throw.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code);
            }
        } finally {
            // Runs on success and on failure alike.
            connection.disconnect();
        }
    }
}

/*
 * Static entry point that holds the app's Config, downloads its settings document once per
 * initialize and hands it to waiting callers. initialize resets all state and starts the fetch.
 * getCustomSettings either posts the cached result or queues the caller until the worker task of
 * fetchSettings posts its result back to the main thread, where sSettings, sFetching and sWaiting
 * change. Whether ads are on is a stored preference that a debug flag overrides.
 * areAdsEnabledGlobally, setAdsEnabledGlobally and tagHyperpushEvent read sConfig or sContext, so
 * they need initialize to have run first.
 */
package com.dramerio.tmelib;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dramerio.tmelib.internal.kinesis.KinesisFactory;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Entry point of the library: takes the app's config, fetches its settings document from the
 * settings server (address: string tme_server_url) and keeps whether ads are on.
 * Settings state is only touched on the main thread; the download runs on a worker.
 */
public class TmeLib {
    private static final String TAG = "TmeLib";
    static final String PREFS = "tmelib";
    private static final String KEY_ADS_ENABLED = "ads_enabled";

    /**
     * Callbacks and settings state live on the main thread; one worker thread runs downloads and
     * posts one at a time, in submission order.
     */
    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static final ExecutorService sWorker = Executors.newSingleThreadExecutor();

    private static Context sContext;
    private static Config sConfig;
    private static String sServer;
    private static TmeCustomSettings sSettings;
    /**
     * True while a download is in flight, so concurrent requests share one fetch instead of
     * starting another.
     */
    private static boolean sFetching = false;
    /**
     * Callers waiting for the in-flight fetch; only touched on the main thread.
     */
    private static final List<TmeResultCallback<TmeCustomSettings>> sWaiting = new ArrayList<>();

    public static void initialize(Context context, Config config) {
        // The application context is kept, so a passed activity is not held by this static.
        sContext = context.getApplicationContext();
        sConfig = config;
        sServer = sContext.getString(R.string.tme_server_url);
        // Reset so that a second initialize starts a fresh fetch; a result still coming for the
        // old config is dropped in fetchSettings.
        sSettings = null;
        sFetching = false;
        sWaiting.clear();
        KinesisFactory.initialize(sServer + "events");
        fetchSettings();
    }

    public static Config getConfig() {
        return sConfig;
    }

    public static boolean areAdsEnabledGlobally() {
        // The debug switch wins; otherwise the stored value, which stays on until
        // setAdsEnabledGlobally(false) is called.
        return sConfig.debugAlwaysLoadAds || prefs().getBoolean(KEY_ADS_ENABLED, true);
    }

    public static void setAdsEnabledGlobally(boolean enabled) {
        prefs().edit().putBoolean(KEY_ADS_ENABLED, enabled).apply();
    }

    static SharedPreferences prefs() {
        return sContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Tags this install with the given tag on the push service.
     */
    public static void tagHyperpushEvent(String tag) {
        // The body is built on the caller's thread from the current config; only the post runs on
        // the worker, and a failure is only logged.
        final Map<String, Object> body = new HashMap<>();
        body.put("tag", tag);
        body.put("theme_id", sConfig.themeId);
        body.put("export_id", sConfig.exportId);
        body.put("debug", sConfig.hyperpushUseDebugConfig);
        final String url = sServer + "push";
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    KinesisFactory.post(url, new Gson().toJson(body));
                } catch (IOException e) {
                    Log.w(TAG, "push tag not sent", e);
                }
            }
        });
    }

    static TmeCustomSettings getCustomSettings() {
        return sSettings;
    }

    /**
     * Answers on the main thread with the settings, fetching them first if they are not there
     * yet; null when they cannot be had.
     */
    static void getCustomSettings(final TmeResultCallback<TmeCustomSettings> callback) {
        // Even with settings cached the answer is posted, so the callback always runs later on the
        // main thread and never inside this call.
        if (sSettings != null) {
            final TmeCustomSettings settings = sSettings;
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(settings);
                }
            });
            return;
        }
        // A null result is stored as null, so after a failed fetch the next call here starts
        // another download.
        sWaiting.add(callback);
        fetchSettings();
    }

    private static void fetchSettings() {
        if (sFetching) return;
        sFetching = true;
        // The config is captured so the main-thread step can tell whether initialize ran again in
        // the meantime.
        final Config config = sConfig;
        final String url = settingsUrl(config);
        sWorker.execute(new Runnable() {
            @Override
            public void run() {
                TmeCustomSettings settings = null;
                try {
                    // Any failure, whether HTTP status, network or parsing, leaves settings null
                    // and callers get null; parsing into config.customSettingsClass fills an app's
                    // subclass fields too.
                    settings = new Gson().fromJson(get(url), config.customSettingsClass);
                } catch (Exception e) {
                    Log.w(TAG, "settings not fetched from " + url, e);
                }
                final TmeCustomSettings result = settings;
                sMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // a fetch for a config replaced since (initialize again) is dropped
                        if (config != sConfig) return;
                        // Cleared before the callbacks run, so one that asks again starts a new
                        // fetch when this one gave null.
                        sFetching = false;
                        sSettings = result;
                        // Copied and cleared first: a callback that calls getCustomSettings again
                        // after a null result adds to the now empty sWaiting and is kept for the
                        // next fetch, instead of changing the list mid-loop.
                        List<TmeResultCallback<TmeCustomSettings>> waiting = new ArrayList<>(sWaiting);
                        sWaiting.clear();
                        for (TmeResultCallback<TmeCustomSettings> callback : waiting) {
                            callback.onResult(result);
                        }
                    }
                });
            }
        });
    }

    private static String settingsUrl(Config config) {
        // For example exportId 12 and themeId 3 give
        // ...settings?export_id=12&theme_id=3&store=..., with values encoded by Uri.Builder.
        Uri.Builder uri = Uri.parse(sServer + "settings").buildUpon()
                .appendQueryParameter("export_id", Integer.toString(config.exportId))
                .appendQueryParameter("theme_id", Integer.toString(config.themeId))
                .appendQueryParameter("store", config.store)
                .appendQueryParameter("platform", config.platform)
                .appendQueryParameter("project", config.projectIdentifier)
                .appendQueryParameter("build_version", Integer.toString(config.buildVersion));
        // Extra parameters follow in insertion order, as the LinkedHashMap keeps it; putting a key
        // twice keeps only the last value.
        for (Map.Entry<String, String> parameter : config.additionalParameters.entrySet()) {
            uri.appendQueryParameter(parameter.getKey(), parameter.getValue());
        }
        return uri.build().toString();
    }

    private static String get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(KinesisFactory.TIMEOUT_MS);
        connection.setReadTimeout(KinesisFactory.TIMEOUT_MS);
        try {
            // Any status but 200 fails; e.g. 204 throws IOException "HTTP 204".
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // read returns -1 at end of stream, which ends the loop; the whole body is buffered
            // and decoded as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            // Disconnect runs on both the success and the error path.
            connection.disconnect();
        }
    }

    /**
     * What the app tells the library: its settings class, its identifiers (sent with the
     * settings request, with the additional parameters), debug switches and test devices.
     */
    public static class Config {
        /**
         * Gson instantiates this class for the settings, so an app's subclass gets its own fields
         * filled.
         */
        Class<? extends TmeCustomSettings> customSettingsClass = TmeCustomSettings.class;
        int exportId;
        int themeId;
        String store;
        String platform;
        String projectIdentifier;
        int buildVersion;
        final Map<String, String> additionalParameters = new LinkedHashMap<>();
        boolean hyperpushUseDebugConfig;
        boolean debugAlwaysLoadAds;
        final List<String> adMobTestDevices = new ArrayList<>();
        /**
         * Public, unlike the other fields; FacebookUtils, in another package, reads it directly.
         */
        public final List<String> facebookTestDevices = new ArrayList<>();
    }

    public static class ConfigBuilder {
        private final Config mConfig = new Config();

        public ConfigBuilder setCustomSettingsClass(Class<? extends TmeCustomSettings> customSettingsClass) {
            mConfig.customSettingsClass = customSettingsClass;
            return this;
        }

        public ConfigBuilder setExportId(int exportId) {
            mConfig.exportId = exportId;
            return this;
        }

        public ConfigBuilder setThemeId(int themeId) {
            mConfig.themeId = themeId;
            return this;
        }

        public ConfigBuilder setStore(String store) {
            mConfig.store = store;
            return this;
        }

        public ConfigBuilder setPlatform(String platform) {
            mConfig.platform = platform;
            return this;
        }

        public ConfigBuilder putAdditionalSettingsRequestParameter(String key, String value) {
            mConfig.additionalParameters.put(key, value);
            return this;
        }

        public ConfigBuilder setProjectIdentifier(String projectIdentifier) {
            mConfig.projectIdentifier = projectIdentifier;
            return this;
        }

        public ConfigBuilder setHyperpushUseDebugConfig(boolean useDebugConfig) {
            mConfig.hyperpushUseDebugConfig = useDebugConfig;
            return this;
        }

        public ConfigBuilder setDebugAlwaysLoadAds(boolean alwaysLoadAds) {
            mConfig.debugAlwaysLoadAds = alwaysLoadAds;
            return this;
        }

        public ConfigBuilder setBuildVersion(int buildVersion) {
            mConfig.buildVersion = buildVersion;
            return this;
        }

        public ConfigBuilder addAdMobTestDevice(String device) {
            mConfig.adMobTestDevices.add(device);
            return this;
        }

        public ConfigBuilder addFacebookTestDevice(String device) {
            mConfig.facebookTestDevices.add(device);
            return this;
        }

        /**
         * Returns the builder's one Config itself, not a copy; setters called after build still
         * change it, and a second build returns the same object.
         */
        public Config build() {
            return mConfig;
        }
    }
}

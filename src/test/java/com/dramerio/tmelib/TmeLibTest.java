package com.dramerio.tmelib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.dramerio.tmelib.internal.advertising.tme.activity.CustomInterstitialActivityStack;
import com.dramerio.tmelib.internal.advertising.tme.activity.TmeAdsInterstitialActivity;
import com.dramerio.tmelib.internal.kinesis.KinesisFactory;
import com.google.gson.annotations.SerializedName;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import server.SettingsServer;

@RunWith(RobolectricTestRunner.class)
public class TmeLibTest {
    public static class Settings extends TmeCustomSettings {
        @SerializedName("launcher_name")
        String launcherName;
    }

    public static class TestActivity extends TmeAppCompatActivity {
        final List<String> loaded = new ArrayList<>();

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(R.style.Theme_AppCompat);
            super.onCreate(savedInstanceState);
        }

        @Override
        public void onAdvertisingEvent(String network, String location, String event) {
            super.onAdvertisingEvent(network, location, event);
            if (event.equals("loaded")) loaded.add(location);
        }
    }

    private SettingsServer mServer;
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final int[] mClosed = {0};
    private final TmeInterstitialCallback mCallback = new TmeInterstitialCallback() {
        @Override
        public void onClosed() {
            mClosed[0]++;
        }
    };

    @Before
    public void setUp() throws Exception {
        mServer = new SettingsServer(Uri.parse(mContext.getString(R.string.tme_server_url)).getPort());
        initialize();
        TmeLib.setAdsEnabledGlobally(true);
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    private void initialize() {
        TmeLib.initialize(mContext, new TmeLib.ConfigBuilder()
                .setCustomSettingsClass(Settings.class)
                .setExportId(14466)
                .setThemeId(5173)
                .setStore("googleplay")
                .setPlatform("timmy")
                .putAdditionalSettingsRequestParameter("tpl", "lwpst")
                .setProjectIdentifier("supertemplate")
                .setBuildVersion(78)
                .build());
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) return;
        }
        throw new AssertionError("timed out");
    }

    @Test
    public void settingsRequestCarriesConfigAndIsParsedIntoCustomClass() throws Exception {
        final TmeCustomSettings[] result = {null};
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        activity.getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings settings) {
                result[0] = settings;
            }
        });
        waitFor(() -> result[0] != null);

        List<String> requests = mServer.records("settings");
        assertEquals("{\"export_id\":\"14466\",\"theme_id\":\"5173\",\"store\":\"googleplay\",\"platform\":\"timmy\","
                + "\"project\":\"supertemplate\",\"build_version\":\"78\",\"tpl\":\"lwpst\"}", requests.get(requests.size() - 1));
        assertEquals("Launcher 5173", ((Settings) result[0]).launcherName);
        assertEquals("t-me", result[0].interstitials.get("open").network);
        assertTrue(activity.getCustomSettings() == result[0]);
    }

    private void showAndClose(String location, Class<? extends Activity> screen) throws Exception {
        final TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        waitFor(() -> activity.loaded.contains(location));

        activity.showInterstitial(location, mCallback);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        ActivityController<?> controller = Robolectric.buildActivity(screen, started).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, mClosed[0]);

        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, mClosed[0]);
    }

    @Test
    public void interstitialWithOneAdOpensSingleScreenAndReportsClose() throws Exception {
        showAndClose("open", TmeAdsInterstitialActivity.class);
    }

    @Test
    public void interstitialWithMoreAdsOpensStackScreenAndReportsClose() throws Exception {
        showAndClose("open-store", CustomInterstitialActivityStack.class);
    }

    @Test
    public void withAdsOffOrNoPlacementClosedFiresAtOnce() throws Exception {
        final TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        waitFor(() -> activity.loaded.contains("open"));

        activity.showInterstitial("no-such-location", mCallback);
        assertEquals(1, mClosed[0]);

        TmeLib.setAdsEnabledGlobally(false);
        initialize();
        assertFalse(TmeLib.areAdsEnabledGlobally());
        activity.showOpenInterstitial(mCallback);
        assertEquals(2, mClosed[0]);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void recordedEventsReachServerOnSubmit() throws Exception {
        KinesisFactory.tagEvent("tme-user-events", "OpenApp", new KinesisFactory.ParamValue("Source", "test"));
        KinesisFactory.submitEvents();
        waitFor(() -> mServer.records("events").toString().contains("\"event\":\"OpenApp\""));

        assertTrue(mServer.records("events").toString().contains("\"params\":{\"Source\":\"test\"}"));
    }
}

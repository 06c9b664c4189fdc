/*
 * Covers the app's reminders and broadcasts: the rate and apply notifications and their taps, the
 * cross-promo push, hue and effect intents from other apps, the lost-connection dialog, the clock
 * tick and leaving with or without the wallpaper applied. Reminder services are started from the
 * shadow's queue of started services by runWaitedTask, which runs their inner timer task at once
 * instead of waiting. tap() sends a notification's content intent. Renderer state is shared across
 * tests, so a test that changes it puts the old values back.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.pelderen.livewallpaper.ConnectionFailedDialog;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.RendererState;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.items.BaseDisplayItemsAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.store.StoreFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.util.TimerTask;

public class NotificationsTest extends AppTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The system notification manager; its shadow counts and lists the posted notifications.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Application.NOTIFICATION_SERVICE);

    @Test
    public void rateReminderIsPostedOnceAndItsTapOpensTheStore() throws Exception {
        launch(launcherIntent());
        mActivity.startRateService();
        runWaitedTask(RateNotificationService.class, "rateTask");
        assertEquals(1, shadowOf(notifications).size());
        // A second start asks for no service, so the reminder is posted once.
        mActivity.startRateService();
        assertNull(shadowOf(app).getNextStartedService());

        tap(shadowOf(notifications).getAllNotifications().get(0));
        // The tap logs ClickNotification on the "Analytics" tag and opens the store page for this
        // package.
        assertTrue(ShadowLog.getLogsForTag("Analytics").stream().anyMatch(l -> l.msg.equals("ClickNotification(Name=Rate; )")));
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("details?id=" + app.getPackageName()));
    }

    @Test
    public void applyReminderIsPostedWhenTheUserStaysAwayAndItsTapOpensTheApp() throws Exception {
        launch(launcherIntent());
        // back before the wait is over: no reminder
        mController.pause();
        mController.resume();
        runWaitedTask(ApplyNotificationService.class, "applyTask");
        assertEquals(0, shadowOf(notifications).size());

        mController.pause();
        runWaitedTask(ApplyNotificationService.class, "applyTask");
        assertEquals(1, shadowOf(notifications).size());
        // Coming back and leaving again does not start the reminder service anew.
        mController.resume();
        mController.pause();
        assertNull(shadowOf(app).getNextStartedService());

        tap(shadowOf(notifications).getAllNotifications().get(0));
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        mController.resume();
    }

    @Test
    public void hyperPushOpensThePopularStoreAfterLoading() throws Exception {
        // The push broadcast starts MainActivity; the store opens only after loading and the open
        // interstitial are done.
        app.sendBroadcast(new Intent(HyperPushReceiver.ACTION_CROSS_PROMO));
        waitFor(() -> true);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());

        launch(open);
        idleFor(StartPageFragment.SECONDS_LOADING_TIME * 1000 + 100);
        // The store is not shown before the open interstitial is closed.
        assertNull(fragment(BaseMainActivity.FRAGMENT_TAG_STORE));
        closeInterstitials();
        waitFor(() -> fragment(BaseMainActivity.FRAGMENT_TAG_STORE) != null);
        assertEquals(StoreFragment.STORE_TYPE_CROSS_PROMO,
                fragment(BaseMainActivity.FRAGMENT_TAG_STORE).getArguments().getInt(StoreFragment.ARG_STORE_TYPE));
    }

    @Test
    public void otherAppsSetTheHueAndTheEffects() throws Exception {
        launch(launcherIntent());
        SharedPreferences sp = Utils.getSharedPrefs(app);
        // The renderer's hue and water state are saved here and sent back to the native side in
        // finally.
        int hue = RendererState.hue();
        boolean water = RendererState.water();
        try {
            app.sendBroadcast(new Intent("com.dramerio.intent_set_hue").putExtra("hue", 120));
            // The effect "ws" turns water and touch on and autodrop and hpotter off in the
            // preferences.
            app.sendBroadcast(new Intent("com.dramerio.intent_set_effect").putExtra("effect", "ws"));
            waitFor(() -> true);
            assertEquals("120", sp.getString(app.getString(R.string.key_hue), null));
            assertEquals(120, RendererState.hue());
            assertTrue(sp.getBoolean(app.getString(R.string.key_water), false));
            assertFalse(sp.getBoolean(app.getString(R.string.key_autodrop), true));
            assertTrue(sp.getBoolean(app.getString(R.string.key_touch), false));
            assertFalse(sp.getBoolean(app.getString(R.string.key_hpotter), true));
            assertTrue(RendererState.water());
        } finally {
            Native.sendHue(hue);
            Native.sendWaterToggle(water);
        }
    }

    @Test
    public void connectionLostShowsTheDialogAndItsReturnReloadsTheLists() throws Exception {
        PagerFragment pager = openPager();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // With every network disconnected, pausing and resuming the activity makes it show the
        // connection dialog.
        setConnected(cm, false);
        mController.pause();
        mController.resume();
        ConnectionFailedDialog dialog = (ConnectionFailedDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());

        Spanned text = (Spanned) ((TextView) dialog.findViewById(R.id.text)).getText();
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        // Two links: the first opens Wi-Fi settings, the second the data-usage settings screen.
        assertEquals(2, links.length);
        links[0].onClick(null);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(mActivity).getNextStartedActivity().getAction());
        links[1].onClick(null);
        assertEquals("com.android.settings.Settings$DataUsageSummaryActivity",
                shadowOf(mActivity).getNextStartedActivity().getComponent().getClassName());
        // a device without that settings screen: the tap does nothing
        shadowOf(app).checkActivities(true);
        links[1].onClick(null);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // the background list, emptied while offline, is filled again when the connection is back
        RecyclerView list = (RecyclerView) pager.getChildFragmentManager().findFragmentById(R.id.items_container).getView();
        waitFor(() -> true);
        int items = list.getAdapter().getItemCount();
        ((BaseDisplayItemsAdapter) list.getAdapter()).removeAllItems();
        setConnected(cm, true);
        // The broadcast with a mobile network connected closes the dialog and refills the list to
        // its earlier count.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !dialog.isShowing());
        assertEquals(items, list.getAdapter().getItemCount());

        setConnected(cm, false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(dialog::isShowing);
    }

    @Test
    public void theTickRunsAndBackSkipsLoadingThenAsksToApplyBeforeLeaving() throws Exception {
        launch(launcherIntent());
        int second = RendererState.second();
        idleFor(1000);
        // One second of clock moves the tick by one, wrapping at 60: from 59 it goes to 0.
        assertEquals((second + 1) % 60, RendererState.second());

        // back while loading skips the loading screen
        mActivity.onBackPressed();
        closeInterstitials();
        waitFor(() -> top() != null && !(top() instanceof StartPageFragment));
        if (top() instanceof DesignerFragment) mActivity.onContinueWithAds();
        waitFor(() -> top() instanceof PagerFragment);

        // Back on the pager with the wallpaper not applied asks first and does not finish.
        mActivity.onBackPressed();
        AlertDialog notApplied = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(notApplied.isShowing());
        assertFalse(mActivity.isFinishing());
        // The positive button opens the live wallpaper chooser; the negative one, on the next
        // back, finishes.
        notApplied.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, shadowOf(mActivity).getNextStartedActivity().getAction());
        mActivity.onBackPressed();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(() -> true);
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void withTheWallpaperAppliedBackLeavesAndNoApplyReminderStarts() throws Exception {
        openPager();
        // With the wallpaper marked applied, back finishes at once and pausing starts no apply
        // reminder.
        UiUtils.setApplyWallpaper(app);
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
        mController.pause();
        assertNull(shadowOf(app).getNextStartedService());
        mController.resume();
    }

    /** Starts the service the activity asked for and runs its timer task, as its timer does once the wait is over. */
    private void runWaitedTask(Class<? extends Service> type, String task) throws Exception {
        // The intent must be for the given service, or the test fails.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(type.getName(), started.getComponent().getClassName());
        Service service = Robolectric.buildService(type, started).create().startCommand(0, 1).get();
        // The task is a non-static inner class whose name is the service's name, "$" and the task,
        // so its constructor takes the service instance.
        Constructor<?> c = Class.forName(type.getName() + "$" + task).getDeclaredConstructor(type);
        c.setAccessible(true);
        ((TimerTask) c.newInstance(service)).run();
        waitFor(() -> true);
    }

    private void tap(Notification notification) throws Exception {
        // Sends the content intent as a tap would, then runs the looper so what it starts is
        // queued.
        notification.contentIntent.send();
        waitFor(() -> true);
    }

    private static void setConnected(ConnectivityManager cm, boolean connected) {
        for (NetworkInfo info : cm.getAllNetworkInfo()) {
            // Only mobile networks are set connected, and only when connected is true; otherwise
            // every network is set disconnected.
            shadowOf(info).setConnectionStatus(connected && info.getType() == ConnectivityManager.TYPE_MOBILE);
        }
    }
}

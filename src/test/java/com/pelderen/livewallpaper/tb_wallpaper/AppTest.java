package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.concurrent.Callable;

import server.SettingsServer;

/**
 * Runs the app as a user starts it: the settings server stand-in is up before the application
 * starts, MainActivity is launched through its launcher intent, and the screens that open over it
 * (interstitials) are driven as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * Shared by a class's tests: started once before the first test and stopped after the last.
     */
    protected static SettingsServer sServer;
    protected ActivityController<MainActivity> mController;
    protected MainActivity mActivity;

    @BeforeClass
    public static void startServer() throws Exception {
        // The server is up before any test starts an activity, since launch waits for the settings
        // it serves.
        sServer = new SettingsServer(SettingsServer.DEFAULT_PORT);
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop();
    }

    /** Leaves the app, so its renderer slot and its event subscriptions go with it. */
    @After
    public void leave() {
        // The isDestroyed check lets a test call leave() itself and then have it run again as
        // @After with no second destroy.
        if (mController != null && !mActivity.isDestroyed()) mController.pause().stop().destroy();
    }

    protected MainActivity launch(Intent intent) throws Exception {
        mController = Robolectric.buildActivity(MainActivity.class, intent).setup();
        mActivity = mController.get();
        // A launch counts as done only once the settings have come back from the server.
        waitFor(() -> mActivity.getCustomSettings() != null);
        return mActivity;
    }

    protected Intent launcherIntent() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** Runs the main looper, letting the worker threads (network, ads) answer, until done. */
    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // At most 500 rounds of a 10 ms sleep, about 5 s of real time. idle() runs posted work
        // without moving the clock; the sleep lets worker threads answer.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) return;
            Thread.sleep(10);
        }
        // One last check, so a timeout fails with a message.
        assertTrue("timed out", done.call());
    }

    protected static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** From here on frames come only as the clock is moved (the particle previews turn for ever). */
    protected static void framesOnlyWithTheClock() {
        // While paused, a frame comes only when the clock moves, one per 16 ms, so an idle pass
        // ends instead of drawing forever.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
    }

    /** Like waitFor, moving the main looper's clock on in frames too (work posted with a delay). */
    protected static void settle(Callable<Boolean> done) throws Exception {
        waitFor(() -> {
            // Each round moves the clock 20 ms, more than one 16 ms frame, so delayed work and a
            // frame both come due.
            idleFor(20);
            return done.call();
        });
    }

    /** Shows and closes each interstitial screen the activity opened; returns how many. */
    protected int closeInterstitials() throws Exception {
        int closed = 0;
        Intent next;
        // Each intent is taken off the queue, so the loop ends once every started screen has been
        // handled.
        while ((next = shadowOf(mActivity).getNextStartedActivity()) != null) {
            Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            // Other screens are dropped from the queue without being counted.
            if (!screen.getPackage().getName().startsWith("com.dramerio.tmelib")) continue;
            Robolectric.buildActivity(screen, next).setup().pause().stop().destroy();
            closed++;
            waitFor(() -> true);
        }
        return closed;
    }

    /** Launches the app and waits out the loading screen and the open interstitial. */
    protected Fragment passLoading() throws Exception {
        launch(launcherIntent());
        idleFor(StartPageFragment.SECONDS_LOADING_TIME * 1000 + 100);
        closeInterstitials();
        waitFor(() -> top() != null && !(top() instanceof StartPageFragment));
        return top();
    }

    /** Launches the app and goes on with ads to the customise pager. */
    protected PagerFragment openPager() throws Exception {
        // The ad choice only comes up on some launches; otherwise loading leads straight to the
        // pager.
        if (passLoading() instanceof DesignerFragment) {
            mActivity.onContinueWithAds();
            waitFor(() -> top() instanceof PagerFragment);
        }
        return (PagerFragment) top();
    }

    protected Fragment top() {
        // Fragments committed but not yet run would otherwise not be found.
        mActivity.getSupportFragmentManager().executePendingTransactions();
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** The customise page shown: inside the preview, or in the pager's own container. */
    protected Fragment page() {
        FragmentManager pages = top().getChildFragmentManager();
        pages.executePendingTransactions();
        Fragment page = pages.findFragmentById(R.id.fragment_customize_container);
        // While the preview is up, the customise page sits in the items container inside it.
        return page instanceof PreviewFragment ? pages.findFragmentById(R.id.items_container) : page;
    }

    protected Fragment fragment(String tag) {
        return mActivity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    protected static final String PAGER = BaseMainActivity.FRAGMENT_TAG_PAGER;
}

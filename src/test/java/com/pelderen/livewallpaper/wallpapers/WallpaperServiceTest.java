/*
 * Robolectric tests of the live wallpaper service. One test applies the wallpaper from the app's
 * pager and checks that the app then sees it as applied. The rest start an engine through
 * startEngine and drive it from the test: they run frames through its renderer with a GL proxy
 * that does nothing, send touches, visibility and offsets, and read per-engine counters from
 * RendererState. Preference keys such as the last time the user engaged and the per-feature set
 * times decide which on-screen notice the engine draws, so each test writes them before starting
 * the engine.
 */
package com.pelderen.livewallpaper.wallpapers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.PixelFormat;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.RendererState;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.AppTest;
import com.pelderen.livewallpaper.tb_wallpaper.CustomizeAutoParticle;
import com.pelderen.livewallpaper.tb_wallpaper.CustomizeInteraction;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.OtherApps;
import com.pelderen.livewallpaper.tb_wallpaper.PagerFragment;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.UiUtils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import sun.misc.Unsafe;

public class WallpaperServiceTest extends AppTest {
    /** A GL that takes every call and does nothing, as the renderer stand-in draws nothing. */
    private static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] { GL10.class }, (proxy, method, args) -> null);

    private final Application mApp = RuntimeEnvironment.getApplication();

    @Test
    public void applyOnTheTouchPageSetsOurWallpaperAndTheAppSeesIt() throws Exception {
        PagerFragment pager = openPager();
        PackageInfo launcher = new PackageInfo();
        // A package is installed under the launcher's package name, so the package manager can
        // resolve the launcher during the flow below.
        launcher.packageName = Utils.getLauncherPackage();
        shadowOf(mApp.getPackageManager()).installPackage(launcher);
        pager.selectPage(CustomizeInteraction.class);
        waitFor(() -> true);

        // Next on the touch page asks the system to preview this app's wallpaper service
        pager.getChildFragmentManager().findFragmentByTag("FRAGMENT_TAG_PREVIEW").getView()
                .findViewById(R.id.next_btn).performClick();
        // Gives the click's delayed work 300 ms to run before the started activity is read.
        idleFor(300);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName ours = new ComponentName(mApp, WallpaperService.class);
        assertEquals(ours, chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        // Nothing has been set yet, so the app must not treat the wallpaper as applied.
        assertFalse(UiUtils.isWallpaperApplied(mApp));

        // the user sets it and comes back: the pager goes on to the last page, which marks it applied
        shadowOf(mApp).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.getInstance(mApp).setWallpaperComponent(ours);
        // Pausing and resuming stands in for returning from the chooser, which is when the app
        // checks whether its wallpaper is now the one set.
        mController.pause().resume();
        closeInterstitials();
        waitFor(() -> pager.getChildFragmentManager().findFragmentById(R.id.fragment_customize_container) instanceof OtherApps);
        assertTrue(LWPUtils.isLWPApplied(mApp, mApp.getPackageName()));
        assertTrue(UiUtils.isWallpaperApplied(mApp));
    }

    @Test
    public void engineRendersThroughItsRendererAndPassesInputToNative() throws Exception {
        WallpaperService.WallpaperEngine engine = startEngine();
        int id = engine.mRenderer.getEngineId();

        // registered: a setting the app sends to all engines reaches this one
        for (boolean on : new boolean[] { true, false }) {
            Utils.getSharedPrefs(mApp).edit().putBoolean(mApp.getString(R.string.key_hpotter), on).commit();
            Utils.sendHPotterToNative(Utils.getSharedPrefs(mApp), mApp);
            assertEquals(on ? 1 : 0, RendererState.engineValue(id, "hpotter"), 0);
        }

        // a frame: update, the native passes calling back, then the last pass
        List<String> calls = new ArrayList<>();
        // The systems are replaced with one that only records its callbacks, so a single
        // onDrawFrame exposes the order of the passes.
        engine.mSystems = new GLSystem[] { new GLSystem(id, engine.mGlobalVarPool, mApp) {
            @Override public void update(GL10 gl, float dt) { calls.add("update"); }
            @Override public void onAfterBkgDraw(GL10 gl) { calls.add("bkg"); }
            @Override public void onBeforeWaterDraw(GL10 gl) { calls.add("beforeWater"); }
            @Override public void onAfterWaterDraw(GL10 gl) { calls.add("afterWater"); }
            @Override public void onAfterDraw(GL10 gl) { calls.add("after"); }
        } };
        engine.mRenderer.onDrawFrame(GL);
        assertEquals(Arrays.asList("update", "bkg", "beforeWater", "afterWater", "after"), calls);

        // The touch counter is read first and compared to that baseline, because the test cares
        // only about the one touch it sends.
        float touches = RendererState.engineValue(id, "touches");
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 300, 400));
        // The count is polled because the touch is not counted by the time onTouchEvent returns.
        waitFor(() -> RendererState.engineValue(id, "touches") == touches + 1);

        engine.onVisibilityChanged(false);
        assertEquals(0, RendererState.engineValue(id, "visible"), 0);
        // The arguments are x offset 0.75, y offset 0, x step 0.25, y step 0 and x pixels -810,
        // which is 0.75 of the 1080-pixel width.
        engine.onOffsetsChanged(0.75f, 0, 0.25f, 0, -810, 0);
        assertEquals(0.75f, RendererState.engineValue(id, "offset"), 0);

        engine.onDestroy();
        // After onDestroy no engine id is found for this engine, which shows it has been
        // unregistered.
        assertEquals(-1, Utils.getEngineIdByReferrer(engine));
    }

    @Test
    public void firstTimeNoticeIsDrawnUntilCustomisedAndATapOpensTheApp() throws Exception {
        // Engagement is marked as just now, and no customisation time is stored yet, so the
        // first-time notice applies.
        engaged(System.currentTimeMillis());
        WallpaperService.WallpaperEngine engine = startEngine();
        int id = engine.mRenderer.getEngineId();

        float quads = RendererState.engineValue(id, "quads");
        // Three frames 30 ms apart add three quads, one for the notice on each frame.
        frames(engine, 3, 30);
        assertEquals(quads + 3, RendererState.engineValue(id, "quads"), 0);

        // A tap at (100, 60) starts MainActivity.
        engine.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 100, 60));
        assertEquals(MainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());

        // customised in the app: back on the home screen the notice is gone
        Utils.getSharedPrefs(mApp).edit().putLong(mApp.getString(R.string.key_color_set_time), 1L).commit();
        // Becoming visible again makes the engine check the preferences, and the notice flag is
        // then cleared.
        engine.onVisibilityChanged(true);
        waitFor(() -> !engine.mFirstTimeCustomizeShown);
        frames(engine, 2, 30);
        // Two more frames add no quads, because the notice is no longer drawn.
        assertEquals(quads + 3, RendererState.engineValue(id, "quads"), 0);
    }

    @Test
    public void firstTimeNoticeShowsAndMovesAtFramesShorterThanASixtieth() throws Exception {
        engaged(System.currentTimeMillis());
        WallpaperService.WallpaperEngine engine = startEngine();
        float quads = RendererState.engineValue(engine.mRenderer.getEngineId(), "quads");
        for (int i = 0; i < 3; i++) {
            // Each frame is 0.01 s, less than 1/60 s. Three update and onAfterDraw pairs still add
            // two quads, so the notice is drawn and moved even at such short steps.
            engine.update(GL, 0.01f);
            engine.onAfterDraw(GL);
        }
        assertEquals(quads + 2, RendererState.engineValue(engine.mRenderer.getEngineId(), "quads"), 0);
    }

    @Test
    public void reEngageNoticeADayLaterOffersWhatIsNotDoneAndATapOpensItsPage() throws Exception {
        SharedPreferences.Editor done = Utils.getSharedPrefs(mApp).edit();
        // Marks six features as done, so the notice offers only what is left, which the tap below
        // shows to be the particles page.
        for (int key : new int[] { R.string.key_background_set_time, R.string.key_color_set_time,
                R.string.key_water_set_time, R.string.key_rain_set_time, R.string.key_stars_set_time,
                R.string.key_hpotter_set_time }) {
            done.putLong(mApp.getString(key), 1L);
        }
        done.commit();
        // Just over a day ago: 86,400,000 ms for the day plus 60,000 ms for one minute.
        final long dayAgo = System.currentTimeMillis() - 86400000L - 60000L;
        engaged(dayAgo);
        WallpaperService.WallpaperEngine engine = startEngine();
        int id = engine.mRenderer.getEngineId();

        // its layout plays to the end (8 s), drawing its notice and hand each frame, and is not
        // shown again the same day
        float quads = RendererState.engineValue(id, "quads");
        // Frames 250 ms apart for about 9 s outlast the 8 s layout. Only 31 of the 36 frames add
        // two quads each, 62 in total, so the notice is not drawn again after it ends.
        frames(engine, 36, 250);
        assertEquals(quads + 2 * 31, RendererState.engineValue(id, "quads"), 0);

        // a day later it is back; a tap on it opens the app at the particles page
        engaged(dayAgo);
        frames(engine, 5, 250);
        // The release at (540, 768) falls on the notice, at half the 1080-pixel width and the
        // bubble's y.
        engine.onTouchEvent(touch(MotionEvent.ACTION_UP, 540, 768));
        // The tap stores the shape step's text id as the page to select, which decides where the
        // app opens.
        assertEquals(R.string.txt_step_shape, Utils.getSharedPrefs(mApp).getInt(mApp.getString(R.string.key_select_page_txt_id), -1));
        assertEquals(MainActivity.class.getName(),
                shadowOf(mApp).getNextStartedActivity().getComponent().getClassName());
        passLoading();
        // frames only as the clock moves from here: the particle previews on that page turn for ever
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        mActivity.onContinueWithAds();
        waitFor(() -> top() instanceof PagerFragment && top().getChildFragmentManager()
                .findFragmentById(R.id.items_container) instanceof CustomizeAutoParticle);
    }

    /**
     * Creates the service and an engine as the system does (the engine attached before onCreate,
     * its surface created and shown), then gives its renderer the surface as the GL thread would.
     */
    private WallpaperService.WallpaperEngine startEngine() throws Exception {
        WallpaperService service = Robolectric.setupService(WallpaperService.class);
        WallpaperService.WallpaperEngine engine = (WallpaperService.WallpaperEngine) service.onCreateEngine();
        // Unsafe.allocateInstance builds the hidden wrapper class without running any constructor,
        // so all its fields keep default values. It is stored in the engine's mIWallpaperEngine
        // field before onCreate.
        Field unsafe = Unsafe.class.getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        ReflectionHelpers.setField(engine, "mIWallpaperEngine", ((Unsafe) unsafe.get(null)).allocateInstance(
                Class.forName("android.service.wallpaper.WallpaperService$IWallpaperEngineWrapper")));
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        // The size matches the one given to the renderer below, so both see a 1080 by 1920
        // surface.
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, 1080, 1920);
        engine.onVisibilityChanged(true);
        // The EGL config is passed as null because the GL proxy ignores every call.
        engine.mRenderer.onSurfaceCreated(GL, null);
        engine.mRenderer.onSurfaceChanged(GL, 1080, 1920);
        return engine;
    }

    /**
     * Sleeps before each frame, so the renderer's own clock sees real time pass: 36 frames at 250
     * ms is about 9 s.
     */
    private static void frames(WallpaperService.WallpaperEngine engine, int count, long millis) throws Exception {
        for (int i = 0; i < count; i++) {
            Thread.sleep(millis);
            engine.mRenderer.onDrawFrame(GL);
        }
    }

    private void engaged(long time) {
        // Stores the time as the user's last engagement, which the engine reads to decide whether
        // a notice is due.
        Utils.getSharedPrefs(mApp).edit().putLong(mApp.getString(R.string.key_last_time_user_engaged), time).commit();
    }

    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now, with meta state 0.
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }
}

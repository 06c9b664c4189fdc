/*
 * Drives the customise pager inside MainActivity under Robolectric the way a user would: it
 * presses the footer's Next and Prev buttons, clicks list cards by their label, and checks the
 * footer text, the current page class, kept preferences, saved files and what RendererState and
 * Native report. Each footer press must leave the page unchanged until exactly one interstitial
 * has been closed, and only then is the next page awaited. The current page is reached through
 * page() and top(), the footer through nav(), and a card through holder(). holder() only finds
 * cards whose view holders are laid out, so click() and checked() fail with a NullPointerException
 * on a card that is not on screen. Each test calls pager() first.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.RendererState;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.items.ItemHolder;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.wallpapers.WallpaperService;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

/**
 * The customise pager and its pages, run from MainActivity as a user runs them.
 */
public class PagerTest extends AppTest {

    /**
     * With the launcher not installed there are six pages. Prev is hidden on the first page and
     * Next on the last. The back key steps back one page behind an interstitial. A page requested
     * through the shared preferences opens once and is then forgotten.
     */
    @Test
    public void nextPrevAndBackWalkThePagesEachAfterItsInterstitial() throws Exception {
        pager();
        assertTrue(page() instanceof CustomizeWallpaper);
        assertEquals("Step 1: choose a background", footer());
        assertEquals(View.INVISIBLE, nav().getView().findViewById(R.id.prev_btn).getVisibility());

        // the launcher the settings name is not installed: six pages
        next(CustomizeHue.class);
        assertEquals("Step 2: choose a colour", footer());
        next(CustomizeAutoParticle.class);
        next(CustomizeInteraction.class);
        next(DownloadLauncher.class);
        assertEquals("Step 5: get the launcher", footer());
        next(OtherApps.class);
        assertEquals("Step 6: more themes", footer());
        assertEquals(View.INVISIBLE, nav().getView().findViewById(R.id.next_btn).getVisibility());

        // Prev goes through the same one-interstitial gate as Next. The back key then steps back
        // once more, also after a single interstitial.
        move(R.id.prev_btn, DownloadLauncher.class);
        mActivity.onBackPressed();
        assertEquals(1, closeInterstitials());
        settle(() -> page() instanceof CustomizeInteraction);
        assertEquals("Step 4: choose the touch effects", footer());

        // a page asked as the in-wallpaper notification asks it opens once, on resume
        SharedPreferences sp = Utils.getSharedPrefs(mActivity);
        // The preference holds a string resource id that names a page, not a page index.
        // txt_step_hue selects the hue page, which is step 2.
        String key = mActivity.getString(R.string.key_select_page_txt_id);
        sp.edit().putInt(key, R.string.txt_step_hue).apply();
        mController.pause().resume();
        settle(() -> page() instanceof CustomizeHue);
        assertEquals("Step 2: choose a colour", footer());
        // Once the page has opened, the request is reset to -1, so it is used only once.
        assertEquals(-1, sp.getInt(key, 0));
        // Because the request was consumed, a second resume leaves the pager on the particles page
        // instead of jumping back to the hue page.
        next(CustomizeAutoParticle.class);
        mController.pause().resume();
        settle(() -> true);
        assertTrue(page() instanceof CustomizeAutoParticle);
    }

    @Test
    public void storeBackgroundIsDownloadedKeptAndGivesTheColours() throws Exception {
        pager();
        settle(() -> holder("Background 2") != null);
        click("Background 2");
        // The loading view stays visible from the click until the downloaded background is set as
        // the current one.
        assertEquals(View.VISIBLE, loading().getVisibility());
        settle(() -> Utils.getCurrentBackgroundObject() != null);
        assertEquals(View.GONE, loading().getVisibility());
        // The store background is 1024 wide. The built-in one, restored further down, is 64 wide,
        // so the width shows which texture reached the renderer.
        assertEquals(1024, RendererState.backgroundWidth());
        settle(() -> checked("Background 2"));
        assertTrue(!checked(getString(R.string.default_name)));
        // kept for the next start: its name and its picture with its data
        assertEquals("Background 2", Utils.getSelectedBackground(mActivity));
        // wallpaper.data keeps the texture and the Background it came from together, so the choice
        // survives a restart.
        Pair<Texture, Background> kept = Utils.loadTexture(mActivity, "wallpaper.data", Background.class);
        assertNotNull(kept.first);
        assertEquals("Background 2", kept.second.name);

        next(CustomizeHue.class);
        // With a store background chosen, the hue page lists that background's colours and has no
        // "Original" card.
        settle(() -> holder("Hue 4") != null);
        assertNull(holder("Original"));

        move(R.id.prev_btn, CustomizeWallpaper.class);
        settle(() -> holder(getString(R.string.default_name)) != null);
        // The built-in background clears the current object and is kept as the name "0".
        click(getString(R.string.default_name));
        assertNull(Utils.getCurrentBackgroundObject());
        assertEquals("0", Utils.getSelectedBackground(mActivity));
        assertEquals(64, RendererState.backgroundWidth());

        // The Popular card opens the store only after an interstitial, and the back key closes the
        // store again.
        click(getString(R.string.popular_name));
        openedStore();
    }

    @Test
    public void colourClickIsSentAndKeptAndTheCheckMarkFollows() throws Exception {
        pager();
        next(CustomizeHue.class);
        settle(() -> holder("Cool") != null);
        assertTrue(checked("Original"));

        click("Cool");
        SharedPreferences sp = Utils.getSharedPrefs(mActivity);
        // "Cool" reaches the renderer as hue 2 and "Original" as hue 1. The preference keeps the
        // same number as a string, together with a set time above zero.
        assertEquals(2, RendererState.hue());
        assertEquals("2", sp.getString(getString(R.string.key_hue), null));
        assertTrue(sp.getLong(getString(R.string.key_color_set_time), 0) > 0);
        assertTrue(checked("Cool") && !checked("Original"));
        click("Original");
        assertEquals(1, RendererState.hue());
        assertTrue(checked("Original") && !checked("Cool"));

        click(getString(R.string.popular_name));
        openedStore();
        // The store opened from the hue page lists themes, and clicking one opens the promoted
        // fragment.
        settle(() -> holder("Theme 5174") != null);
        click("Theme 5174");
        settle(() -> fragment(BaseMainActivity.FRAGMENT_TAG_PROMOTED) != null);
    }

    @Test
    public void storeParticleSetIsDownloadedHandedToTheRendererAndKept() throws Exception {
        toParticles();
        click("Particles 1");
        assertEquals(View.VISIBLE, loading().getVisibility());
        // The auto particle system goes from its single built-in image to the two images of the
        // downloaded set.
        settle(() -> Native.getParticleImagesCount("AutoStarsParticleSystem") == 2);
        assertEquals(View.GONE, loading().getVisibility());
        assertEquals("Particles 1", Utils.getSharedPrefs(mActivity).getString(getString(R.string.key_auto_particle), null));
        // The set's images are kept on disk, for example as particles.data1.
        assertTrue(new File(mActivity.getFilesDir(), "particles.data1").exists());
        assertTrue(checked("Particles 1"));

        restoreDefaultParticles();
        // After the built-in set is restored, the same key holds the int 0 instead of the set's
        // name.
        assertEquals(0, Utils.getSharedPrefs(mActivity).getInt(getString(R.string.key_auto_particle), -1));
    }

    @Test
    public void failedParticleDownloadLeavesTheCurrentSetAndALaterClickWorks() throws Exception {
        toParticles();
        // Reaches into the store data for the second set ("Particles 2") and renames its second
        // image to a name ending in -missing.png, so that image's download fails.
        List<String> images = mActivity.getCustomSettings().storeData.particleList.get(1).imageList;
        String image = images.get(1);
        images.set(1, image.replace(".png", "-missing.png"));
        click("Particles 2");
        // The wait is on the loading view hiding, because the image count never changes on
        // failure.
        settle(() -> loading().getVisibility() == View.GONE);
        // The built-in single image stays in use and no current particle object is recorded.
        assertEquals(1, Native.getParticleImagesCount("AutoStarsParticleSystem"));
        assertNull(Utils.getCurrentAutoParticleObject());

        // With the real name put back, the same card downloads normally, so a failure leaves
        // nothing stuck.
        images.set(1, image);
        click("Particles 2");
        settle(() -> Native.getParticleImagesCount("AutoStarsParticleSystem") == 2);
        restoreDefaultParticles();
    }

    @Test
    public void touchEffectsAreKeptAndNextAppliesTheWallpaperWhenTheLauncherIsInstalled() throws Exception {
        pager();
        // Installing a package under the launcher's package name makes the pager treat the
        // launcher as present. The launcher page is then left out, and Next on the touch page
        // applies the wallpaper.
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = Utils.getLauncherPackage();
        shadowOf(mActivity.getPackageManager()).installPackage(launcher);
        next(CustomizeHue.class);
        next(CustomizeAutoParticle.class);
        next(CustomizeInteraction.class);
        settle(() -> holder("Lighting") != null);
        // By default Water, Rain and Stars are on and Lighting is off.
        assertTrue(checked("Water") && checked("Rain") && checked("Stars") && !checked("Lighting"));

        // each toggle is kept and reaches the renderer through the preference listener
        SharedPreferences sp = Utils.getSharedPrefs(mActivity);
        click("Water");
        click("Lighting");
        // Lighting is kept under key_hpotter, while Water is cleared under key_water.
        assertTrue(!sp.getBoolean(getString(R.string.key_water), true) && sp.getBoolean(getString(R.string.key_hpotter), false));
        assertTrue(!checked("Water") && checked("Lighting"));
        assertTrue(!RendererState.water());
        click("Water");
        assertTrue(RendererState.water() && checked("Water"));
        click(getString(R.string.popular_name));
        openedStore();

        // not applied: Next opens the system chooser on this app's wallpaper and stays
        press(R.id.next_btn);
        Intent chooser = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, chooser.getAction());
        ComponentName service = chooser.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(WallpaperService.class.getName(), service.getClassName());
        assertTrue(page() instanceof CustomizeInteraction);

        // back from the chooser with it applied: on to the last page, the launcher page left out
        applyWallpaper();
        mController.pause().resume();
        assertEquals(1, closeInterstitials());
        settle(() -> page() instanceof OtherApps);
        assertEquals("Step 5: more themes", footer());
        assertEquals(View.INVISIBLE, nav().getView().findViewById(R.id.next_btn).getVisibility());
    }

    /**
     * The button's label arrives asynchronously, so the test waits for it before clicking. The
     * click views the launcherUrl from the custom settings.
     */
    @Test
    public void launcherPageButtonOpensTheLaunchersInstallPage() throws Exception {
        pager();
        next(CustomizeHue.class);
        next(CustomizeAutoParticle.class);
        next(CustomizeInteraction.class);
        next(DownloadLauncher.class);
        final Button button = (Button) page().getView().findViewById(R.id.apply_button);
        settle(() -> button.getText().toString().equals("Get Launcher 5173"));
        button.performClick();
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(mActivity.getCustomSettings().launcherUrl, store.getDataString());
    }

    @Test
    public void otherAppsListThePromotedThemesAndGreetTheAppliedWallpaperOnce() throws Exception {
        pager();
        next(CustomizeHue.class);
        next(CustomizeAutoParticle.class);
        next(CustomizeInteraction.class);
        next(DownloadLauncher.class);
        // The wallpaper is applied before moving to the last page, so that page greets it.
        applyWallpaper();
        // Counts the pushes the server has already recorded, so only the greeting's push is
        // checked.
        int pushes = sServer.records("push").size();
        next(OtherApps.class);

        // The greeting shows a dialog, starts RateNotificationService and sends one push that
        // contains "apply_theme".
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(RateNotificationService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        settle(() -> sServer.records("push").size() == pushes + 1);
        assertTrue(sServer.records("push").get(pushes).contains("apply_theme"));

        final RecyclerView list = (RecyclerView) page().getView().findViewById(R.id.recycler);
        // The list holds 8 items, and the wait also needs the first holder to be laid out before
        // it is read.
        settle(() -> list.getAdapter().getItemCount() == 8 && list.findViewHolderForAdapterPosition(0) != null);
        NativeViewHolder first = (NativeViewHolder) list.findViewHolderForAdapterPosition(0);
        assertEquals("Theme 5174", first.adTitle.getText().toString());

        // greeted once: not again when the activity comes back
        int dialogs = ShadowDialog.getShownDialogs().size();
        mController.pause().resume();
        settle(() -> true);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        assertEquals(pushes + 1, sServer.records("push").size());

        // The first row's call to action opens the promoted fragment.
        first.adCallToAction.performClick();
        settle(() -> fragment(BaseMainActivity.FRAGMENT_TAG_PROMOTED) != null);
    }

    @Test
    public void pageAskedByClassWithTheLauncherInstalledOpensThatPage() throws Exception {
        pager();
        PagerFragment pager = (PagerFragment) top();
        pager.setIsExternalAppInstalled(true);
        pager.selectPage(OtherApps.class);
        settle(() -> page() instanceof OtherApps);
        assertEquals("Step 5: more themes", footer());
    }

    @Test
    public void pageHintedVisibleBeforeAttachTracksOnlyWhileVisible() throws Exception {
        pager();
        CustomizeHue hidden = new CustomizeHue();
        hidden.setUserVisibleHint(true);
        hidden.setUserVisibleHint(false);
        mActivity.getSupportFragmentManager().beginTransaction().add(hidden, "hidden").commitNow();
        assertNull(ReflectionHelpers.getField(hidden, "mTimer"));
        hidden.setUserVisibleHint(true);
        assertNotNull(ReflectionHelpers.getField(hidden, "mTimer"));
    }

    /** Opens the pager; from then on frames come only as the clock moves (the particle previews turn for ever). */
    private void pager() throws Exception {
        openPager();
        framesOnlyWithTheClock();
    }

    private String getString(int id) {
        return mActivity.getString(id);
    }

    /** The fragment holding the footer and the Next and Prev buttons. */
    private NavigablePageFragment nav() {
        page();
        // The footer fragment is the top fragment's child in fragment_customize_container.
        return (NavigablePageFragment) top().getChildFragmentManager().findFragmentById(R.id.fragment_customize_container);
    }

    private String footer() {
        return ((TextView) nav().getView().findViewById(R.id.title)).getText().toString();
    }

    private View loading() {
        return mActivity.findViewById(R.id.smiley_loading);
    }

    /** Presses a footer button and lets its 200 ms flip run. */
    private void press(int button) {
        // 16 idle steps of 16 ms give 256 ms, just past the 200 ms flip.
        nav().getView().findViewById(button).performClick();
        for (int i = 0; i < 16; i++) idleFor(16);
    }

    /** Presses a footer button: the page stays until the page's interstitial has closed. */
    private void move(int button, final Class<?> expected) throws Exception {
        // Right after the press the same page instance is still shown: the move waits for the
        // interstitial.
        Fragment before = page();
        press(button);
        assertSame(before, page());
        // Exactly one interstitial must be open; once it is closed, the expected page class is
        // awaited.
        assertEquals(1, closeInterstitials());
        settle(() -> expected.isInstance(page()));
    }

    private void next(Class<?> expected) throws Exception {
        move(R.id.next_btn, expected);
    }

    private void toParticles() throws Exception {
        pager();
        next(CustomizeHue.class);
        next(CustomizeAutoParticle.class);
        // The wait for the second set's card ensures the store sets are listed. The auto system
        // starts with its single built-in image.
        settle(() -> holder("Particles 2") != null);
        assertEquals(1, Native.getParticleImagesCount("AutoStarsParticleSystem"));
    }

    /** Back to the built-in particle images, as the renderer stand-in keeps them for every test. */
    private void restoreDefaultParticles() throws Exception {
        // Both particle systems return to one image each, so later tests start from the built-in
        // sets.
        click(getString(R.string.default_name));
        assertEquals(1, Native.getParticleImagesCount("StarsParticleSystem"));
        assertEquals(1, Native.getParticleImagesCount("AutoStarsParticleSystem"));
    }

    /** The card of the page's list with this name, once laid out. */
    private ItemHolder holder(String name) {
        // The page's root view is itself the RecyclerView.
        RecyclerView list = (RecyclerView) page().getView();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Positions that are not laid out give null and are skipped, so cards off screen are
            // never found.
            ItemHolder h = (ItemHolder) list.findViewHolderForAdapterPosition(i);
            if (h != null && name.equals(h.text.getText().toString())) return h;
        }
        return null;
    }

    private void click(String name) throws Exception {
        // Assumes the card is laid out; a missing card makes holder() return null.
        holder(name).view.performClick();
        settle(() -> true);
    }

    private boolean checked(String name) {
        // A card counts as checked when its check mark is VISIBLE; INVISIBLE and GONE both count
        // as unchecked.
        return holder(name).checked.getVisibility() == View.VISIBLE;
    }

    /** The store opened after its interstitial; the back key closes it again. */
    private void openedStore() throws Exception {
        // One interstitial is expected before the store. The count after leaving the store is not
        // asserted.
        assertEquals(1, closeInterstitials());
        settle(() -> fragment(BaseMainActivity.FRAGMENT_TAG_STORE) != null);
        mActivity.onBackPressed();
        settle(() -> fragment(BaseMainActivity.FRAGMENT_TAG_STORE) == null);
        closeInterstitials();
    }

    /** The system sets this app's live wallpaper, as the chooser does. */
    private void applyWallpaper() throws Exception {
        // Sets the live wallpaper to this app's service as the system chooser would. The
        // permission is granted first and the method is called by reflection.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.SET_WALLPAPER_COMPONENT");
        WallpaperManager.class.getMethod("setWallpaperComponent", ComponentName.class)
                .invoke(WallpaperManager.getInstance(mActivity), new ComponentName(mActivity, WallpaperService.class));
    }
}

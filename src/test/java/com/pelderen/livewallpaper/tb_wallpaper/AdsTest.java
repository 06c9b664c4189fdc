/*
 * Drives the launched app through its ad flows: interstitials at the open, customise-page, store
 * and crop placements, the loading banner, a run with ads off, the ad-removal purchase, tagged
 * events and which ad a tap on the stack or carousel counts for. Each test moves the main looper
 * with the inherited launch, waitFor, idleFor and settle helpers, and reads the activities
 * MainActivity started from its shadow's queue. screen() takes one started intent, checks its
 * class and builds that screen so assertShowsAd can read its views. Events are checked in the
 * settings server's "events" records after leave() destroys the activity. Each started
 * interstitial must be taken from the queue before the next check, or a later screen() or
 * closeInterstitials() call would see the wrong intent.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.dramerio.tmelib.TmeLib;
import com.dramerio.tmelib.internal.advertising.tme.activity.CustomInterstitialActivityCarousel;
import com.dramerio.tmelib.internal.advertising.tme.activity.CustomInterstitialActivityStack;
import com.dramerio.tmelib.internal.advertising.tme.activity.TmeAdsInterstitialActivity;
import com.dramerio.tmelib.internal.advertising.tme.model.CustomAd;
import com.dramerio.tmelib.internal.advertising.tme.model.MainApplication;
import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AdsTest extends AppTest {
    /**
     * The Robolectric application, used to send broadcasts, run onCreate again and reach the
     * package manager and preferences.
     */
    private final Application mApp = RuntimeEnvironment.getApplication();

    /** Shows the interstitial screen the activity opened; fails if it opened another one. */
    private ActivityController<? extends Activity> screen(Class<? extends Activity> expected) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // screen can be taken only once; a second call sees the one after it, or null.
        Intent next = shadowOf(mActivity).getNextStartedActivity();
        assertNotNull("no interstitial opened", next);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        // setup() runs create, start and resume, so the ad views are laid out before they are
        // read.
        return Robolectric.buildActivity(expected, next).setup();
    }

    /**
     * The view under the id must be a TextView, or the cast throws.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The screen shows an ad of the placement: title, text, icon and call to action; gives the title. */
    private static String assertShowsAd(Activity screen, String placement) {
        View root = screen.getWindow().getDecorView();
        String title = text(root, R.id.title);
        // The pattern allows one digit, so "Ad 1: 5173_open" matches but an ad number of 10 or
        // more fails; the title is returned so a caller can compare which ad a later show picked.
        assertTrue(title, title.matches("Ad \\d: " + placement));
        assertTrue(text(root, R.id.subtitle).endsWith("served for placement " + placement));
        assertTrue(text(root, R.id.button).startsWith("Open ad "));
        assertNotNull(((ImageView) root.findViewById(R.id.adicon)).getDrawable());
        return title;
    }

    /**
     * The screen is closed as Android would close it, then the looper runs once so MainActivity
     * gets the close and goes on with its held change.
     */
    private static void close(ActivityController<? extends Activity> screen) throws Exception {
        screen.pause().stop().destroy();
        waitFor(() -> true);
    }

    /** The list row at the position, laid out. */
    private static RecyclerView.ViewHolder row(RecyclerView list, int position) throws Exception {
        // RecyclerView only binds rows it lays out, so the row is scrolled to first; settle moves
        // the clock in 20 ms steps because the layout pass is posted.
        list.scrollToPosition(position);
        settle(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Polls until every given fragment occurs somewhere in the recorded events' text; on time-out
     * the assertion is raised again with that text as its message, so a failure shows what was
     * recorded.
     */
    private void waitForEvents(String... events) throws Exception {
        try {
            waitFor(() -> {
                String recorded = sServer.records("events").toString();
                for (String event : events) {
                    if (!recorded.contains(event)) return false;
                }
                return true;
            });
        } catch (AssertionError e) {
            throw new AssertionError(sServer.records("events").toString());
        }
    }

    @Test
    public void interstitialsShowTheAdsAndHoldTheScreenChangeUntilClosed() throws Exception {
        launch(launcherIntent());
        // Moves the clock 100 ms past the loading screen's timer so it has ended.
        idleFor(StartPageFragment.SECONDS_LOADING_TIME * 1000 + 100);

        // one ad at "open": its own screen; the page after the loading screen waits for it
        ActivityController<? extends Activity> single = screen(TmeAdsInterstitialActivity.class);
        assertShowsAd(single.get(), "5173_open");
        // Tapping the ad leaves its screen open, and the page behind must not change yet.
        single.get().findViewById(R.id.button).performClick();
        waitFor(() -> true);
        assertTrue(top() instanceof StartPageFragment);
        close(single);
        // Only after the ad screen is destroyed does the held change to the designer happen.
        waitFor(() -> top() instanceof DesignerFragment);

        // three ads at "customize-page-1" (back to the first page): the stack screen
        mActivity.onContinueWithAds();
        waitFor(() -> top() instanceof PagerFragment);
        PagerFragment pager = (PagerFragment) top();
        // Going forward shows one interstitial, taken and closed here so it does not come back
        // from screen() below.
        pager.selectNextPage();
        assertEquals(1, closeInterstitials());
        pager.selectPrevPage();
        ActivityController<? extends Activity> stack = screen(CustomInterstitialActivityStack.class);
        String first = assertShowsAd(stack.get(), "5173_customize-page-1");
        waitFor(() -> true);
        // While the stack screen is open, the pager stays on the page it is leaving.
        assertTrue(page() instanceof CustomizeHue);
        close(stack);
        waitFor(() -> page() instanceof CustomizeWallpaper);

        // the Popular store's own ads in between, then the next show there starts with an unseen ad
        mActivity.showCrossPromoBrowser(0, "test", "test");
        stack = screen(CustomInterstitialActivityStack.class);
        assertShowsAd(stack.get(), "5173_open-store");
        close(stack);
        waitFor(() -> fragment(BaseMainActivity.FRAGMENT_TAG_STORE) != null);
        // Back from the store and a page forward each open one interstitial, closed so that the
        // next screen() gets the customise-page-1 stack.
        mActivity.onBackPressed();
        assertEquals(1, closeInterstitials());
        pager.selectNextPage();
        assertEquals(1, closeInterstitials());
        pager.selectPrevPage();
        stack = screen(CustomInterstitialActivityStack.class);
        // The first title differs from the one shown at the first visit, so the stack did not
        // start again at the same ad.
        assertNotEquals(first, assertShowsAd(stack.get(), "5173_customize-page-1"));
        close(stack);

        // supersonic at "back-crop": its stand-in opens and closes the ad, no screen of ours
        final boolean[] closed = {false};
        // No activity of the app starts for this placement; the callback flag is set once the ad
        // has been opened and closed.
        mActivity.showInterstitial(BaseMainActivity.LOCATION_CLOSE_CROP, () -> closed[0] = true);
        waitFor(() -> closed[0]);
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // a location the settings name no placement for: the callback at once
        final boolean[] none = {false};
        // With no placement configured, the callback runs before showInterstitial returns, so no
        // wait is needed.
        mActivity.showInterstitial("no-placement", () -> none[0] = true);
        assertTrue(none[0]);

        leave(); // the page's list tracker stops and submits what was tagged
        // Each fragment is matched as written, field order included.
        waitForEvents("\"event\":\"clicked\",\"params\":{\"location\":\"open\",\"network\":\"t-me\"}",
                "\"event\":\"closed\",\"params\":{\"location\":\"supersonic\",\"network\":\"supersonic\"}");
    }

    @Test
    public void withAdsOffNoAdShowsAndScreensChangeAtOnce() throws Exception {
        // The flag is set before onCreate runs again, so the app starts with ads off from the
        // first screen.
        TmeLib.setAdsEnabledGlobally(false);
        mApp.onCreate(); // the app starts again
        framesOnlyWithTheClock();
        launch(launcherIntent());
        // The banner container of the loading screen stays hidden.
        assertEquals(View.INVISIBLE, top().getView().findViewById(R.id.banner_container).getVisibility());

        // no open ad and no ad choice: the pager after the loading time
        idleFor(StartPageFragment.SECONDS_LOADING_TIME * 1000 + 100);
        assertTrue(top() instanceof PagerFragment);
        ((PagerFragment) top()).selectNextPage();
        settle(() -> page() instanceof CustomizeHue);
        // No interstitial was started on the way to CustomizeHue, so the page changed without one.
        assertNull(shadowOf(mActivity).getNextStartedActivity());
    }

    @Test
    public void loadingBannerFillsItsContainerAndStaysAtLeastTwoSeconds() throws Exception {
        // The choreographer is paused so frames come only when the clock moves; idleFor below then
        // controls time exactly.
        framesOnlyWithTheClock();
        launch(launcherIntent());
        StartPageFragment start = (StartPageFragment) top();
        ViewGroup banner = (ViewGroup) start.getView().findViewById(R.id.banner_container);
        settle(() -> banner.getChildCount() > 0);
        // The banner shows the first ad of the "5173_Loader" placement in the container's native
        // title view.
        assertEquals("Ad 1: 5173_Loader", text(banner, R.id.tme_fb_native_title));

        // a banner ready with a second of loading left keeps the loading screen two seconds more
        idleFor(4000);
        start.onBannerReady();
        idleFor(1500);
        assertNull(shadowOf(mActivity).peekNextStartedActivity());
        idleFor(600);
        assertEquals(TmeAdsInterstitialActivity.class.getName(),
                shadowOf(mActivity).peekNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void continueWithoutAdsAsksBillingForAdRemoveWhichAnswersUnpaid() throws Exception {
        // Play's billing service, answering: nothing owned, and no purchase made
        final List<String> asked = new ArrayList<>();
        // getPurchases answers with empty lists, so nothing is owned, and getBuyIntent records
        // each SKU asked for.
        IInAppBillingService.Stub billing = new IInAppBillingService.Stub() {
            public int isBillingSupported(int v, String pkg, String type) { return 0; }
            public Bundle getSkuDetails(int v, String pkg, String type, Bundle skus) { return null; }
            public Bundle getBuyIntent(int v, String pkg, String sku, String type, String payload) {
                asked.add(sku);
                Bundle answer = new Bundle();
                answer.putInt("RESPONSE_CODE", 1); // the user did not pay
                return answer;
            }
            public Bundle getPurchases(int v, String pkg, String type, String token) {
                Bundle answer = new Bundle();
                answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return answer;
            }
            public int consumePurchase(int v, String pkg, String token) { return 0; }
            public int stub(int v, String pkg, String type) { return 0; }
            public Bundle getBuyIntentToReplaceSkus(int v, String pkg, List<String> old, String sku, String type, String payload) { return null; }
            public Bundle getBuyIntentExtraParams(int v, String pkg, String sku, String type, String payload, Bundle extra) { return null; }
            public Bundle getPurchaseHistory(int v, String pkg, String type, String token, Bundle extra) { return null; }
            public int isBillingSupportedExtraParams(int v, String pkg, String type, Bundle extra) { return 0; }
        };
        // The intent is registered with a service and an intent filter, so the app's bindService
        // reaches the billing object above.
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ComponentName service = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");
        shadowOf(mApp.getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(mApp.getPackageManager()).addIntentFilterForService(service, new IntentFilter(bind.getAction()));
        shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(bind, service, billing);

        assertTrue(passLoading() instanceof DesignerFragment);
        top().getView().findViewById(R.id.designer_without_ads).performClick();
        waitFor(() -> true);
        // Exactly one buy request, for "ad_remove".
        assertEquals(Arrays.asList("ad_remove"), asked);
        // An unpaid answer leaves ads on and the designer in place.
        assertTrue(TmeLib.areAdsEnabledGlobally());
        assertTrue(top() instanceof DesignerFragment);

        // Choosing ads afterwards still leads on to the pager.
        top().getView().findViewById(R.id.designer_with_ads).performClick();
        waitFor(() -> top() instanceof PagerFragment);
    }

    @Test
    public void taggedEventsAreSubmittedToTheServer() throws Exception {
        PagerFragment pager = openPager();
        pager.selectNextPage();
        // The interstitial of the page change is closed before the page is read.
        closeInterstitials();
        waitFor(() -> page() instanceof CustomizeHue);
        CustomizeHue hue = (CustomizeHue) page();
        waitFor(() -> hue.getAdapter().getItemCount() > 0);
        // Tapping the first hue row tags the ClickHue event.
        row(hue.mItems, 0).itemView.performClick();

        // a notification click, and the install referrer the store sends once installed
        mApp.sendBroadcast(new Intent(mApp, NotificationClickReceiver.class)
                .putExtra(NotificationClickReceiver.EXTRA_NOTIFICATION_NAME, "rate")
                .putExtra(NotificationClickReceiver.EXTRA_PENDING_INTENT,
                        PendingIntent.getActivity(mApp, 0, launcherIntent(), PendingIntent.FLAG_IMMUTABLE)));
        // The referrer extra is stored under "install_referrer" in the "tmelib" preferences,
        // checked just below.
        mApp.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=test"));
        waitFor(() -> true);
        assertEquals("utm_source=test", mApp.getSharedPreferences("tmelib", 0).getString("install_referrer", null));

        leave(); // the page's list tracker stops and submits what was tagged
        waitForEvents("\"event\":\"OpenApp\"", "\"event\":\"ReachedStep2\"", "\"event\":\"ClickHue\"",
                "\"event\":\"ClickNotification\",\"params\":{\"Name\":\"rate\"}",
                "\"event\":\"InstallReferrer\"");
    }

    @Test
    public void otherAppsShowsThemeCardsAndSubmitsTheirViewsWhenPaused() throws Exception {
        PagerFragment pager = openPager();
        framesOnlyWithTheClock(); // the particle previews turn for ever
        // Five page flips, each opening one interstitial that is closed before the page class is
        // checked; the last lands on OtherApps.
        for (Class<?> next : Arrays.asList(CustomizeHue.class, CustomizeAutoParticle.class, CustomizeInteraction.class,
                DownloadLauncher.class, OtherApps.class)) {
            pager.selectNextPage();
            assertEquals(1, closeInterstitials());
            settle(() -> next.isInstance(page()));
        }
        RecyclerView list = (RecyclerView) page().getView().findViewById(R.id.recycler);
        NativeViewHolder row = (NativeViewHolder) row(list, 0);
        // The first row shows its placeholder and the title "Theme 5174".
        assertEquals(View.VISIBLE, row.placeHolder.getVisibility());
        assertEquals("Theme 5174", row.adTitle.getText().toString());

        // the connection coming back reloads the list
        EventBus.getDefault().post(new NetConnectEvent());
        assertEquals("Theme 5174", ((NativeViewHolder) row(list, 0)).adTitle.getText().toString());
        assertEquals(8, list.getAdapter().getItemCount());

        // the rows on screen are tagged as store views once seen, and submitted when the app is left
        Thread.sleep(1000);
        waitFor(() -> true);
        leave();
        waitForEvents("\"event\":\"ViewStoreItem\"", "\"Source\":\"OtherApps\"");
    }

    @Test
    public void aTapOnTheStackOrCarouselCountsForTheAdWhoseTextsItShows() throws Exception {
        final List<String> clicked = new ArrayList<>();
        List<CustomAd> ads = new ArrayList<>();
        // Three native ads for placements "a", "b" and "c"; each listener adds the clicked ad's
        // title to clicked.
        for (String placement : Arrays.asList("a", "b", "c")) {
            NativeAd ad = new NativeAd(mApp, placement);
            ad.setAdListener(new AdListener() {
                public void onError(Ad ad, AdError error) { }
                public void onAdLoaded(Ad ad) { }
                public void onAdClicked(Ad ad) { clicked.add(((NativeAd) ad).getAdTitle()); }
                public void onLoggingImpression(Ad ad) { }
            });
            ad.loadAd();
            // Each ad is wrapped with the false flag and the list is set on the library's
            // application singleton before either screen is built.
            ads.add(new CustomAd(ad, false));
        }
        waitFor(() -> true);
        MainApplication.getInstance().setCustomAds(ads);
        // Both the stack and the carousel screens are started directly with the same three ads.
        for (Class<? extends Activity> kind : Arrays.asList(CustomInterstitialActivityStack.class, CustomInterstitialActivityCarousel.class)) {
            ActivityController<? extends Activity> screen = Robolectric.buildActivity(kind, new Intent(mApp, kind)).setup();
            waitFor(() -> true); // the pages are laid out
            screen.get().findViewById(R.id.button).performClick();
            // The button tap must count for exactly one ad, the one whose title the screen shows;
            // clicked is cleared before the next kind.
            assertEquals(Arrays.asList(text(screen.get().getWindow().getDecorView(), R.id.title)), clicked);
            clicked.clear();
            close(screen);
        }
    }
}

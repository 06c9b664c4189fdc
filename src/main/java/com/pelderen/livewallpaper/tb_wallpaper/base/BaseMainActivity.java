/*
 * Hosts the main screen of the live wallpaper app and routes the user through a start page, an
 * optional designer page, and a pager, with store, gallery, crop and promoted pages pushed over
 * them on the fragment back stack. Each pushed page first waits for an interstitial from the ad
 * library to close. When a store or crop page is popped, onBackStackChanged shows a closing
 * interstitial, so the fields tracking back stack depth and top tag must stay in step with every
 * transaction. In-app billing can turn ads off globally, which changes the route
 * dismissLoadingScreen takes. A connectivity receiver, a time tick feeding Native, and camera and
 * gallery permission flows are wired into the lifecycle callbacks.
 */
package com.pelderen.livewallpaper.tb_wallpaper.base;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.TransactionDetails;
import com.facebook.ads.NativeAdsManager;
import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeInterstitialCallback;
import com.dramerio.tmelib.TmeLib;
import com.dramerio.tmelib.TmeResultCallback;
import com.pelderen.livewallpaper.ConnectionFailedDialog;
import com.pelderen.livewallpaper.ConnectivityChangeReceiver;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.ApplyNotificationService;
import com.pelderen.livewallpaper.tb_wallpaper.CropImageFragment;
import com.pelderen.livewallpaper.tb_wallpaper.DesignerFragment;
import com.pelderen.livewallpaper.tb_wallpaper.Dialogs;
import com.pelderen.livewallpaper.tb_wallpaper.GenericFileProvider;
import com.pelderen.livewallpaper.tb_wallpaper.PagerFragment;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedFragment;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedThemesResponse;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.RateNotificationService;
import com.pelderen.livewallpaper.tb_wallpaper.StartPageFragment;
import com.pelderen.livewallpaper.tb_wallpaper.UiUtils;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;
import com.pelderen.livewallpaper.tb_wallpaper.store.StoreFragment;
import com.pelderen.livewallpaper.widgets.TheTick;
import com.pelderen.livewallpaper.widgets.TheTickCallback;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Fragment routing, billing callbacks and the listener callbacks from the start, designer and
 * apply screens all run through this one activity. They share the back stack tracking fields and
 * the nullable billing processor.
 */
public class BaseMainActivity extends TmeAppCompatActivity implements FragmentManager.OnBackStackChangedListener,
        BillingProcessor.IBillingHandler,
        StartPageFragment.Listener,
        DesignerFragment.Listener,
        ApplyApp.Listener {

    /**
     * Tags used both as fragment tags and as back stack entry names, so onBackStackChanged can
     * read the top page's tag from BackStackEntry.getName().
     */
    public static final String FRAGMENT_TAG_STORE = "StoreFragment";
    public static final String FRAGMENT_TAG_PROMOTED = "PromotedFragment";
    public static final String FRAGMENT_TAG_START = "StartFragment";
    public static final String FRAGMENT_TAG_DESIGNER = "DesignerFragment";
    public static final String FRAGMENT_TAG_PAGER = "PagerFragment";

    protected static final int RESULT_MORE_CLOSED = 1337;
    public static final String HYPER_PUSH_OPEN_CROSS_PROMO = "openCrossPromo";
    protected static final String CAMERA_JPEG_FILE_PREFIX = "TME_";
    protected static final String CAMERA_JPEG_FILE_SUFFIX = ".jpg";
    protected static final int REQUEST_CODE_TAKE_CAMERA_PHOTO = 0xBEEF;

    protected static final String FRAGMENT_TAG_CROP = "CropFragment";
    /**
     * Location strings name ad placements; the store and crop open and close values below are
     * passed to showInterstitial in this class.
     */
    public static final String LOCATION_BANNER_MAIN = "main";
    public static final String LOCATION_BANNER_LOADER = "Loader";
    public static final String LOCATION_NATIVE_MAIN = "main";
    public static final String LOCATION_NATIVE_RECYCLER = "WpList";
    public static final String LOCATION_CLOSE_STORE = "back-store";
    public static final String LOCATION_OPEN_STORE = "open-store";
    public static final String LOCATION_OPEN_CROP = "open-crop";
    public static final String LOCATION_CLOSE_CROP = "back-crop";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_1 = "customize-page-1";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_2 = "customize-page-2";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_3 = "customize-page-3";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_4 = "customize-page-4";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_5 = "customize-page-5";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_6 = "customize-page-6";
    public static final String LOCATION_INTERSTITIAL_CUSTOMIZE_PAGE_7 = "customize-page-7";


    /**
     * Main-looper handler, so native ad manager results always reach callers on the UI thread and
     * after the calling method has returned.
     */
    private static final Handler sHandler = new Handler(Looper.getMainLooper());
    /**
     * Bundle keys that carry the back stack count and top tag across recreation, so a pop after a
     * restore is still recognised.
     */
    private static final String STATE_CURRENT_BACK_STACK_FRAGMENT_COUNT = "current-back-stack-fragment-count";
    private static final String STATE_TOP_BACK_STACK_FRAGMENT_TAG = "top-back-stack-fragment-tag";
    private TheTick mTheTick;
    /**
     * Stays null when ads are globally off or the billing service is unavailable, so every use of
     * it is null-checked.
     */
    private BillingProcessor bp;
    private SharedPreferences preferences;

    /**
     * Pushes each tick's hour, minute and second to the native renderer so the wallpaper shows the
     * current time.
     */
    private TheTickCallback mTheTickCallback = new TheTickCallback() {
        @Override
        public void onTick(int hour, int minute, int second) {
            Native.setCurrentTime(hour, minute, second);
        }
    };

    private CustomSettings customSettings;
    protected ConnectionFailedDialog mConnectionFailedDialog;
    protected ConnectivityChangeReceiver mConnectivityChangeReceiver;
    /**
     * Caches one NativeAdsManager per location string, so repeated requests for a location reuse
     * the same manager.
     */
    private Map<String, NativeAdsManager> mFacebookNativeManagers = new HashMap<>();
    /**
     * True until dismissLoadingScreen runs for the first time; it makes the dismissal run once and
     * sends back presses to the start page flow.
     */
    private boolean isLoadingResources = true;
    /**
     * Set in onPause and cleared in onResume; it is read by onResumeFragments.
     */
    private boolean isPaused = false;
    /**
     * Last known back stack entry count; onBackStackChanged compares it with the new count to tell
     * a pop from a push.
     */
    protected int mCurrentBackStackFragmentCount = 0;
    protected String mTopBackStackFragmentTag = null;
    /**
     * Target file of the pending camera capture; onActivityResult reads it, and it is reset to
     * null when preparing the capture fails.
     */
    protected File mCameraCurrentPhotoFile;
    /**
     * Time the start page was shown; onContinueFromStartPage subtracts it to measure how long the
     * user stayed there.
     */
    private long mShowStartFragmentTime = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setup calligraphy
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/Neris-Thin.ttf")
                .setFontAttrId(R.attr.fontPath)
                .build()
        );

        setContentView(R.layout.activity_new_main);

        // Restores the tracking fields before the back stack listener is attached, so the first
        // change after recreation compares against the saved values.
        if (savedInstanceState != null) {
            mCurrentBackStackFragmentCount =
                    savedInstanceState.getInt(BaseMainActivity.STATE_CURRENT_BACK_STACK_FRAGMENT_COUNT);
            mTopBackStackFragmentTag =
                    savedInstanceState.getString(BaseMainActivity.STATE_TOP_BACK_STACK_FRAGMENT_TAG);
        }

        Analytics.tagEvent(Analytics.Event.OPEN_APP);

        long timeInMillis = System.currentTimeMillis();

        SharedPreferences prefs = Utils.getSharedPrefs(getApplicationContext());
        // Stores the current time under the last-engaged key every time the activity is created.
        prefs.edit()
                .putLong(getApplicationContext().getString(R.string.key_last_time_user_engaged), timeInMillis)
                .apply();

        // Particle scale falls back to 1 when no value has been saved yet.
        final float defaultParticleScale = 1;
        final float scale = Utils.getSharedPrefs(getApplicationContext())
                .getFloat(getApplicationContext().getString(R.string.key_particle_scale_id),
                        defaultParticleScale);
        Native.setParticleScale(scale);

        mTheTick = new TheTick(getApplicationContext(), mTheTickCallback);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Billing is set up only while ads are on and the billing service exists; owned purchases
        // are then loaded, which can lead to onPurchaseHistoryRestored turning ads off.
        if (TmeLib.areAdsEnabledGlobally() && BillingProcessor.isIabServiceAvailable(this)) {
            bp = new BillingProcessor(this, "YOUR_GOOGLE_PLAY_LICENSE_KEY", this);
            bp.loadOwnedPurchasesFromGoogle();
        }


        // Custom settings come back through a callback, so customSettings may still be null when
        // dismissLoadingScreen reads it; that method checks for null and then falls back to the
        // pager.
        getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings tmeCustomSettings) {
                customSettings = (CustomSettings) tmeCustomSettings;
                if (customSettings != null && customSettings.launcherPackage != null) {
                    Utils.setLauncherPackage(customSettings.launcherPackage);
                }
            }
        });

        getSupportFragmentManager().addOnBackStackChangedListener(this);

        // The start time is taken just before the start page is shown, so the measured duration
        // covers the whole time that page is visible.
        mShowStartFragmentTime = System.currentTimeMillis();

        showFragment(FRAGMENT_TAG_START);

        mConnectionFailedDialog = new ConnectionFailedDialog(this);
        mConnectivityChangeReceiver = new ConnectivityChangeReceiver(this);
    }

    /**
     * Opens the cross-promo store at position 0 when the launching intent carries a true
     * openCrossPromo extra; with no extras, or with the flag missing or false, it does nothing.
     */
    protected void hyperPushOpenCrossPromo() {
        final Intent intent = getIntent();

        if (intent != null && intent.getExtras() != null) {
            final boolean openCrossPromo =
                    intent.getExtras().getBoolean(HYPER_PUSH_OPEN_CROSS_PROMO, false);

            if (openCrossPromo) {
                showCrossPromoBrowser(0,
                        getString(R.string.source_hyper_push),
                        getString(R.string.source_hyper_push_popular));
            }
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context so the font set up in onCreate is applied to inflated views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Shows a closing interstitial when the stack shrinks and the page that was on top was the
     * store or crop page. Example: stack Pager, Store (count 2, top Store); back gives count 1,
     * and since 2 > 1 and the old top is Store, LOCATION_CLOSE_STORE is shown and the top becomes
     * Pager. A pop to an empty stack shows nothing, because the check sits inside the non-empty
     * branch.
     */
    @Override
    public void onBackStackChanged() {
        final FragmentManager fm = getSupportFragmentManager();
        final int newBackStackFragmentCount = fm.getBackStackEntryCount();
        String newTopFragmentTag = null;

        if (newBackStackFragmentCount != 0) {
            final FragmentManager.BackStackEntry entry =
                    fm.getBackStackEntryAt(newBackStackFragmentCount - 1);

            newTopFragmentTag = entry.getName();

            if (mCurrentBackStackFragmentCount > newBackStackFragmentCount) {
                if (FRAGMENT_TAG_STORE.equals(mTopBackStackFragmentTag)) {
                    showInterstitial(LOCATION_CLOSE_STORE, null);
                } else if (FRAGMENT_TAG_CROP.equals(mTopBackStackFragmentTag)) {
                    showInterstitial(LOCATION_CLOSE_CROP, null);
                }
            }
        }

        // Both fields are updated on every change, pushes included, so the next pop compares
        // against the current top.
        mCurrentBackStackFragmentCount = newBackStackFragmentCount;
        mTopBackStackFragmentTag = newTopFragmentTag;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(STATE_CURRENT_BACK_STACK_FRAGMENT_COUNT, mCurrentBackStackFragmentCount);
        outState.putString(STATE_TOP_BACK_STACK_FRAGMENT_TAG, mTopBackStackFragmentTag);
    }

    /**
     * The camera result is turned into a content URI through the same provider authority used in
     * onCameraCapture and handed to the crop page. Every result then still goes through the
     * billing handler check below.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_TAKE_CAMERA_PHOTO
                && resultCode == Activity.RESULT_OK) {

            // If the photo file could not be prepared, there is nothing to crop.
            if (mCameraCurrentPhotoFile == null) return;

            final Uri photoURI = GenericFileProvider.getUriForFile(this,
                    getPackageName() + ".name.provider",
                    mCameraCurrentPhotoFile);

            showCropImageFragment(photoURI.toString(), true);
        }

        if (requestCode == RESULT_MORE_CLOSED) {
            showInterstitial(LOCATION_CLOSE_STORE, null);
        }

        // Request code 101 with an OK result goes straight to the superclass without asking the
        // billing processor. Other results go to the superclass only when there is no billing
        // processor or it does not handle the result.
        if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            super.onActivityResult(requestCode, resultCode, data);
        } else if (bp == null || !bp.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (bp != null) bp.release();
        // Stops the time tick started in onCreate, so Native gets no more time updates once the
        // activity is gone.
        mTheTick.teardown(getApplicationContext());
    }

    /**
     * Returns a cached manager for the location if there is one; otherwise it looks up the
     * placement id, creates a manager requesting three ads and caches it. Either way the callback
     * is posted to the main handler rather than called directly.
     */
    public void getFacebookNativeManager(String location, final TmeResultCallback<NativeAdsManager> callback) {
        if (mFacebookNativeManagers.containsKey(location)) {
            final NativeAdsManager manager = mFacebookNativeManagers.get(location);
            sHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(manager);
                }
            });
        } else {
            getFacebookNativeId(location, new TmeResultCallback<String>() {
                @Override
                public void onResult(final String placementId) {
                    final NativeAdsManager manager = new NativeAdsManager(BaseMainActivity.this, placementId, 3);
                    mFacebookNativeManagers.put(location, manager);
                    sHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onResult(manager);
                        }
                    });
                }
            });
        }
    }

    @Override
    @Nullable
    public CustomSettings getCustomSettings() {
        // Narrows the superclass result to this app's settings type; it may be null when the
        // settings have not loaded.
        return (CustomSettings) super.getCustomSettings();
    }

    /**
     * Start and designer pages replace the container without a back stack entry. The pager first
     * empties the back stack and then is added as its only entry, so afterwards the count is 1 and
     * the top tag is the pager. An unknown tag returns without committing the transaction.
     */
    private void showFragment(String tag) {

        final FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.setCustomAnimations(R.anim.scale_in, R.anim.stay);

        switch (tag) {
            case FRAGMENT_TAG_START:
                transaction.replace(R.id.fragment_container, new StartPageFragment(), FRAGMENT_TAG_START);
                break;
            case FRAGMENT_TAG_DESIGNER:
                transaction.replace(R.id.fragment_container, new DesignerFragment(), FRAGMENT_TAG_DESIGNER);
                break;
            case FRAGMENT_TAG_PAGER:
                clearFragmentBackStack();
                transaction.replace(R.id.fragment_container, new PagerFragment(), FRAGMENT_TAG_PAGER);
                transaction.addToBackStack(FRAGMENT_TAG_PAGER);
                break;
            default:
                return;
        }

        transaction.commit();
    }

    /**
     * Pops by the id of the oldest entry with the inclusive flag, which removes every entry. The
     * pending pops are executed right away, so the replace in showFragment runs against an empty
     * stack.
     */
    private void clearFragmentBackStack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            final FragmentManager.BackStackEntry oldestBackStackEntry =
                    getSupportFragmentManager().getBackStackEntryAt(0);
            getSupportFragmentManager().popBackStack(oldestBackStackEntry.getId(),
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    /**
     * After a purchase, ads are switched off and the pager is shown after a 100 ms delay on a
     * handler bound to the calling thread.
     */
    @Override
    public void onProductPurchased(String productId, TransactionDetails transactionDetails) {
        setAdFree();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showFragment(FRAGMENT_TAG_PAGER);
            }
        }, 100);
    }

    @Override
    public void onPurchaseHistoryRestored() {
        // Ads are turned off only when the restored purchases include the ad_remove product.
        if (bp != null && bp.isPurchased("ad_remove")) {
            TmeLib.setAdsEnabledGlobally(false);
        }
    }

    @Override
    public void onBillingError(int errorCode, Throwable error) {

    }

    @Override
    public void onBillingInitialized() {

    }

    private void setAdFree() {
        TmeLib.setAdsEnabledGlobally(false);
    }

    public void onOtherAppsThemeClicked(PromotedThemesResponse theme, int itemPosition) {

        goToPromotedItem(theme, getString(R.string.source_others_apps), itemPosition);
    }

    @Override
    public void goToPromotedItem(final PromotedThemesResponse promotedThemesResponse, final String from, final int position) {

        Analytics.tagEvent(Analytics.Event.VIEW_PROMOTED_THEME,
                new Analytics.ParamValue(Analytics.Param.THEME_ID, "" + promotedThemesResponse.theme_id),
                new Analytics.ParamValue(Analytics.Param.POSITION, "" + position),
                new Analytics.ParamValue(Analytics.Param.SOURCE, from),
                new Analytics.ParamValue(Analytics.Param.PREVIEW, promotedThemesResponse.preview_image));
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.scale_in, R.anim.stay)
                .add(R.id.fragment_container, PromotedFragment.newInstance(promotedThemesResponse, from, position), FRAGMENT_TAG_PROMOTED)
                .addToBackStack(FRAGMENT_TAG_PROMOTED)
                .commit();
    }

    @Override
    public void onContinueFromStartPage() {

        // Duration is rounded to whole seconds; for example 2600 ms becomes 2.6 and then 3.
        final long durationMs = System.currentTimeMillis() - mShowStartFragmentTime;
        final long durationS = Math.round(durationMs / 1e3f);

        Analytics.tagEvent(Analytics.Event.LOADING_DIALOG_DISMISSED_SECONDS,
                new Analytics.ParamValue(Analytics.Param.DURATION, Long.toString(durationS)));

        // The loading screen is dismissed, and the push flag checked, only once the opening
        // interstitial reports it has closed.
        showOpenInterstitial(new TmeInterstitialCallback() {
            @Override
            public void onClosed() {
                dismissLoadingScreen();
                hyperPushOpenCrossPromo();
            }
        });
    }

    /**
     * Runs its body at most once. With ads off it goes to the pager; with ads on it goes to the
     * designer only when settings have loaded and ask for it, and otherwise to the pager.
     */
    public void dismissLoadingScreen() {
        if (isLoadingResources) {
            isLoadingResources = false;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!TmeLib.areAdsEnabledGlobally()) {
                        BaseMainActivity.this.showFragment(BaseMainActivity.FRAGMENT_TAG_PAGER);
                    } else {
                        if (BaseMainActivity.this.customSettings != null && customSettings.showDesignerFragment) {
                            showFragment(FRAGMENT_TAG_DESIGNER);
                        } else {
                            showFragment(FRAGMENT_TAG_PAGER);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onContinueWithAds() {
        showFragment(FRAGMENT_TAG_PAGER);
    }

    /**
     * Starts the ad_remove purchase; success comes back through onProductPurchased. Nothing
     * happens when billing was not set up.
     */
    @Override
    public void onContinueWithoutAds() {
        if (bp != null) {
            bp.purchase(this, "ad_remove");
        }
    }

    @Override
    public void onBackPressed() {
        // While still loading, back acts like continuing from the start page instead of leaving.
        if (isLoadingResources) {
            onContinueFromStartPage();
        } else {

            // When the pager is on top, it gets the first chance to handle back; a false result
            // stops here.
            if (FRAGMENT_TAG_PAGER.equals(mTopBackStackFragmentTag)) {
                final PagerFragment pagerFragment =
                        (PagerFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG_PAGER);

                if (!pagerFragment.customOnBackPressed()) {
                    return;
                }
            }

            // With at most one entry left, back either finishes the activity, when UiUtils reports
            // the wallpaper as applied, or shows the not-applied dialog instead of popping.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                if (UiUtils.isWallpaperApplied(this)) {
                    finish();
                } else {
                    Dialogs.showNotAppliedDialog(this);
                }
            } else {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Marks the app as left and records the apply service start time through
        // startApplyService. The receiver registered in onResume is removed here, so the two calls
        // stay paired.
        preferences.edit().putBoolean("com.timmy.IS_BACK_IN_APP", false).apply();
        startApplyService();
        // Unregister the receiver.
        unregisterReceiver(mConnectivityChangeReceiver);
        isPaused = true;
    }

    // Returning from a pause while still on the loading screen skips straight past it
    @Override
    protected void onResumeFragments() {
        super.onResumeFragments();
        if (isPaused && isLoadingResources)
            dismissLoadingScreen();
    }

    @Override
    protected void onResume() {
        super.onResume();


        isPaused = false;

        // Marks the app as active again; onPause writes false to the same key.
        preferences.edit().putBoolean("com.timmy.IS_BACK_IN_APP", true).apply();
        // Register the receiver.
        IntentFilter intentFilter = new IntentFilter();
        // Listens for general connectivity changes and for Wi-Fi network and Wi-Fi state changes.
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
        registerReceiver(mConnectivityChangeReceiver, intentFilter);

        // Check for network connectivity.
        if (Utils.isOffline(this)) {
            showConnectionFailedDialog();
        } else {
            hideConnectionFailedDialogAndPostEvent();
        }
    }

    /**
     * Logs the source, waits for the open-store interstitial to close, then pushes the cross-promo
     * store at the given position. Popping it later triggers the close-store interstitial.
     */
    public void showCrossPromoBrowser(final int pos,
                                      final String fromSource,
                                      final String storeSource) {
        Analytics.tagEvent(Analytics.Event.VIEW_POPULAR,
                new Analytics.ParamValue(Analytics.Param.SOURCE, fromSource));

        showInterstitial(LOCATION_OPEN_STORE, new TmeInterstitialCallback() {
            @Override
            public void onClosed() {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.scale_in, R.anim.stay)
                        .add(R.id.fragment_container, StoreFragment.newCrossPromoInstance(pos, storeSource), FRAGMENT_TAG_STORE)
                        .addToBackStack(FRAGMENT_TAG_STORE)
                        .commit();
            }
        });

    }

    /**
     * Without storage permission, it records GALLERY as the request source and asks for
     * permission; onRequestPermissionsResult calls this method again once the permission is
     * granted.
     */
    public void onShowGallery() {
        if (!Utils.isExternalStorageRealTimePermissionsGranted(this)) {
            mESPRequestSource = ESPRequestSource.GALLERY;
            Utils.askExternalStorageRealTimePermissions(this);
        } else {
            Analytics.tagEvent(Analytics.Event.CHOOSE_GALLERY);
            showGalleryBrowser();
        }
    }

    protected void showGalleryBrowser() {
        showInterstitial(LOCATION_OPEN_STORE, new TmeInterstitialCallback() {
            @Override
            public void onClosed() {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.scale_in, R.anim.stay)
                        .add(R.id.fragment_container,
                                StoreFragment.newGalleryInstance(), FRAGMENT_TAG_STORE)
                        .addToBackStack(FRAGMENT_TAG_STORE)
                        .commit();
            }
        });
    }

    /**
     * Uses the same permission retry as the gallery path. Once permission is held, it creates the
     * target file, shares it through the file provider and starts the camera for a result.
     */
    public void onCameraCapture() {
        if (!Utils.isExternalStorageRealTimePermissionsGranted(this)) {
            mESPRequestSource = ESPRequestSource.CAMERA;
            Utils.askExternalStorageRealTimePermissions(this);
        } else {
            Analytics.tagEvent(Analytics.Event.CHOOSE_CAMERA);
            final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            try {
                final File f = getCameraImageFile();
                if (f != null) {
                    mCameraCurrentPhotoFile = f;
                    final Uri photoURI = GenericFileProvider.getUriForFile(this,
                            getPackageName() + ".name.provider",
                            mCameraCurrentPhotoFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                    startActivityForResult(takePictureIntent, REQUEST_CODE_TAKE_CAMERA_PHOTO);
                }
            } catch (Exception e) {
                // Any failure, for example from temp file creation, clears the pending file, so a
                // later camera result is ignored.
                e.printStackTrace();
                mCameraCurrentPhotoFile = null;
            }
        }
    }

    protected File getAlbumStorageDir(final String albumName) {
        // Uses the public Pictures directory on FROYO and later, and a dcim folder on the external
        // storage root on older versions.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO
                ? new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), albumName)
                : new File(Environment.getExternalStorageDirectory()
                + "/dcim/" + albumName);
    }

    protected File getCameraAlbumDir() {

        File storageDir = null;
        final String albumName = "TME_LWP";

        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            storageDir = getAlbumStorageDir(albumName);

            if (storageDir != null) {
                // mkdirs returns false when the directory already exists, so existence is checked
                // before giving up. Null is returned only when the directory truly could not be
                // created.
                if (!storageDir.mkdirs()) {
                    if (!storageDir.exists()) {
                        storageDir = null;
                    }
                }
            }
        } else {
            Log.v(getString(R.string.app_name),
                    "External storage is not mounted READ/WRITE.");
        }

        return storageDir;
    }

    protected File getCameraImageFile() throws IOException {
        // Create an image file name
        final String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        final String imageFileName = CAMERA_JPEG_FILE_PREFIX + timeStamp + "_";
        final File dir = getCameraAlbumDir();

        // Returns null when no album directory is available; onCameraCapture then skips starting
        // the camera.
        return dir == null ? null : File.createTempFile(imageFileName, CAMERA_JPEG_FILE_SUFFIX, dir);
    }

    public void onShowCropImage(String path) {
        showCropImageFragment(path, false);
    }

    /**
     * The crop page is pushed only after the open-crop interstitial closes; popping it later
     * triggers the close-crop interstitial.
     */
    protected void showCropImageFragment(final String imagePath, final boolean imageFromCamera) {
        showInterstitial(LOCATION_OPEN_CROP, new TmeInterstitialCallback() {
            @Override
            public void onClosed() {
                getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(R.anim.scale_in, R.anim.stay)
                        .add(R.id.fragment_container,
                                CropImageFragment.newInstance(imagePath, imageFromCamera),
                                FRAGMENT_TAG_CROP)
                        .addToBackStack(FRAGMENT_TAG_CROP)
                        .commit();
            }
        });
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {

            // external storage permission request
            case Utils.REAL_TIME_PERMISSION_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                boolean hasSucceeded = grantResults.length > 0;

                for (int grantResult : grantResults) {
                    if (grantResult != PackageManager.PERMISSION_GRANTED) {
                        hasSucceeded = false;
                        break;
                    }
                }

                // Nothing happens if no gallery or camera request is pending.
                if (mESPRequestSource != null) {

                    if (hasSucceeded) {
                        // On success, the original action is retried; it now passes its permission
                        // check and proceeds.
                        switch (mESPRequestSource) {
                            case GALLERY:
                                onShowGallery();
                                break;
                            case CAMERA:
                                onCameraCapture();
                                break;
                        }
                    } else {

                        // On denial, a dialog explains the permission with a message and grey icon
                        // chosen by source. Grant Permission asks again, and Continue just closes
                        // the dialog.
                        String message = "";
                        int pictureResource = R.drawable.ic_gallery;

                        switch (mESPRequestSource) {
                            case GALLERY:
                                message = getString(R.string.permission_message_for_gallery);
                                pictureResource = R.drawable.ic_gallery_gray;
                                break;
                            case CAMERA:
                                message = getString(R.string.permission_message_for_camera);
                                pictureResource = R.drawable.ic_camera_gray;
                                break;
                        }

                        final AlertDialog.Builder questionDialog = new AlertDialog.Builder(this);
                        questionDialog.setMessage(message);
                        questionDialog.setTitle(getString(R.string.app_name));
                        questionDialog.setIcon(pictureResource);
                        questionDialog.setPositiveButton("Grant Permission", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Utils.askExternalStorageRealTimePermissions(BaseMainActivity.this);
                            }
                        });
                        questionDialog.setNegativeButton("Continue", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Do nothing
                            }
                        });
                        questionDialog.setCancelable(true);
                        questionDialog.show();
                    }
                }

                break;
            }
        }
    }

    /**
     * Records the current time each time it is called, then starts the apply notification service
     * only when UiUtils reports the wallpaper as not applied and the apply notification flag as
     * not set.
     */
    public void startApplyService() {
        preferences.edit().putLong("com.timmy.START_APPLY_SERVICE_ELAPSED_TIME", System.currentTimeMillis()).apply();
        if (!UiUtils.isWallpaperApplied(this) && !UiUtils.isShowApplyWallpaperNotification(this)) {
            startService(new Intent(this, ApplyNotificationService.class));
        }
    }

    public void startRateService() {
        // Starts the rate notification service only when UiUtils.isRateNotification returns false.
        if (!UiUtils.isRateNotification(this)) {
            startService(new Intent(this, RateNotificationService.class));
        }
    }

    public void showConnectionFailedDialog() {
        // Showing is guarded, so repeated offline checks do not show the dialog twice.
        if (!mConnectionFailedDialog.isShowing()) {
            mConnectionFailedDialog.show();
        }
    }

    public void hideConnectionFailedDialogAndPostEvent() {
        // The NetConnectEvent is posted only when a visible failure dialog is dismissed, so
        // subscribers hear only of a return from offline and not of every online resume.
        if (mConnectionFailedDialog.isShowing()) {
            mConnectionFailedDialog.dismiss();
            EventBus.getDefault().post(new NetConnectEvent());
        }
    }

    /**
     * Remembers whether a storage permission request came from the gallery or the camera flow, so
     * the permission result can retry the right action.
     */
    enum ESPRequestSource {
        GALLERY,
        CAMERA
    }

    protected ESPRequestSource mESPRequestSource;
}

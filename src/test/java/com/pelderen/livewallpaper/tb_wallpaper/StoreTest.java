/*
 * Opens the customise pager on its background page and drives the screens its cards lead to. These
 * are the Popular store grid with its native ad rows, the promoted theme screen, the gallery with
 * its storage permission, the camera capture through a FileProvider uri, and the crop that sets a
 * background. Cards are picked by a predicate over DisplayItem, scrolled into view and clicked,
 * and grid rows are read the same way. Device images are added to Robolectric's media store, and
 * their PNG bytes, twice the screen's size, are served by uri. Analytics events are read back from
 * the server's recorded batches, and the background is reset after each test.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dramerio.tmelib.TmeLib;
import com.dramerio.tmelib.internal.advertising.tme.activity.TmeAdsInterstitialActivity;
import com.dramerio.tmelib.internal.kinesis.KinesisFactory;
import com.facebook.ads.NativeAdsManager;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.pelderen.livewallpaper.RendererState;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.items.DisplayItem;
import com.pelderen.livewallpaper.tb_wallpaper.items.ItemHolder;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.store.MoreAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.store.StoreFragment;
import com.pelderen.livewallpapers.structs.Texture;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaStore;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * The Popular store, the promoted theme, the gallery and camera pickers and the crop, run from the
 * background page of the customise pager.
 */
public class StoreTest extends AppTest {
    /**
     * Both storage permissions are granted together wherever a test needs the gallery or the
     * camera.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * The params of one "shown" event, with keys in sorted order as events() returns them
     * ("location" sorts before "network"), so the string can be compared whole.
     */
    private static final String SUPERSONIC = "{\"location\":\"supersonic\",\"network\":\"supersonic\"}";
    private final Application mApp = RuntimeEnvironment.getApplication();

    @After
    public void builtInBackground() {
        // Sets the built-in background (index 0, no object), so a background applied by one test
        // does not carry over to the next.
        Utils.saveBackground(mApp, 0, null);
    }

    @Test
    public void popularStoreListsThePromotedThemesWithNativeRows() throws Exception {
        click(backgroundPage(), item -> item.getSubType() == DisplayItem.SubType.POPULAR);
        assertEquals(1, closeInterstitials());
        RecyclerView grid = storeGrid();

        // offset 4 of the background page: 8 themes shifted by 4 * (8 / 6), a native row after 4 cards
        assertEquals(9, grid.getAdapter().getItemCount());
        assertEquals("Theme 5178", text(grid, 0, R.id.card_text));
        assertEquals("Theme 5181", text(grid, 3, R.id.card_text));
        assertEquals("Ad 1: 5173_WpList", text(grid, 4, R.id.tme_fb_native_title));

        // A card opens the promoted screen. Two back presses return to the pager, and leaving
        // starts one interstitial.
        item(grid, 0).findViewById(R.id.card_image).performClick();
        waitFor(() -> top() instanceof PromotedFragment);
        mActivity.onBackPressed();
        mActivity.onBackPressed();
        waitFor(() -> top() instanceof PagerFragment);
        assertEquals(TmeAdsInterstitialActivity.class.getName(),
                shadowOf(mActivity).peekNextStartedActivity().getComponent().getClassName());
        assertEquals(1, closeInterstitials());
    }

    @Test
    public void popularStoreWithoutAdsShowsThemeCardsInTheNativeRows() throws Exception {
        CustomizeWallpaper page = backgroundPage();
        // Ads are disabled only after the page is open. The store then shows no interstitial, and
        // the native row shows a theme card as its placeholder.
        TmeLib.setAdsEnabledGlobally(false);
        click(page, item -> item.getSubType() == DisplayItem.SubType.POPULAR);
        assertEquals(0, closeInterstitials());
        RecyclerView grid = storeGrid();

        View row = item(grid, 4);
        assertEquals(View.VISIBLE, row.findViewById(R.id.placeholder).getVisibility());
        assertEquals("Theme 5174", text(grid, 4, R.id.tme_fb_native_title));
        row.findViewById(R.id.placeholder).performClick();
        waitFor(() -> top() instanceof PromotedFragment);
        assertEquals("Theme 5174", ((TextView) top().getView().findViewById(R.id.download_theme_text)).getText());
    }

    @Test
    public void nativeRowShowsTheWholeAdAgainAfterAnAdError() throws Exception {
        click(backgroundPage(), item -> item.getSubType() == DisplayItem.SubType.POPULAR);
        closeInterstitials();
        RecyclerView grid = storeGrid();
        // Without the item animator, a rebound row shows its new state at once.
        grid.setItemAnimator(null);
        MoreAdapter adapter = (MoreAdapter) grid.getAdapter();
        // The one-element array lets the callback hand the manager back to the test.
        NativeAdsManager[] ads = new NativeAdsManager[1];
        mActivity.getFacebookNativeManager("WpList", manager -> ads[0] = manager);
        waitFor(() -> ads[0] != null);

        // the row shows a theme card on the error, then the ad once the ads are loaded again
        adapter.onNativesLoadingError();
        assertEquals(View.VISIBLE, item(grid, 4).findViewById(R.id.placeholder).getVisibility());
        adapter.onNativesLoadingFinished(ads[0]);
        View row = item(grid, 4);
        ViewGroup choices = (ViewGroup) row.findViewById(R.id.tme_fb_native_ad_choices_container);
        // The ad choices container has one child and the subtitle and media are visible again, so
        // the placeholder state of the error is fully undone.
        assertEquals(View.VISIBLE, choices.getVisibility());
        assertEquals(1, choices.getChildCount());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tme_fb_native_subtitle).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.tme_fb_native_media).getVisibility());
    }

    @Test
    public void storeWithoutConnectionSaysSoAndCloses() throws Exception {
        CustomizeWallpaper page = backgroundPage();
        ConnectivityManager connectivity = (ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both mobile and Wi-Fi report disconnected.
        for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                    type, 0, true, NetworkInfo.State.DISCONNECTED));
        }
        click(page, item -> item.getSubType() == DisplayItem.SubType.POPULAR);
        // The interstitial count is not asserted here. The store closes back to the pager with the
        // unable-to-access toast.
        closeInterstitials();
        waitFor(() -> top() instanceof PagerFragment);
        assertEquals(mApp.getString(R.string.toast_unable_to_access_store), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void promotedThemeShowsItsScreenshotsAndDownloadOpensItsStorePage() throws Exception {
        click(backgroundPage(), item -> item.getType() == DisplayItem.Type.CROSS_PROMO);
        waitFor(() -> top() instanceof PromotedFragment);
        View view = top().getView();
        assertEquals("Theme 5174", ((TextView) view.findViewById(R.id.download_theme_text)).getText());
        ViewGroup deck = (ViewGroup) view.findViewById(R.id.swipe_deck);
        // The deck holds three screenshot cards, and the wait lasts until each image view has a
        // drawable.
        assertEquals(3, deck.getChildCount());
        settle(() -> {
            for (int i = 0; i < deck.getChildCount(); i++) {
                if (((ImageView) deck.getChildAt(i).findViewById(R.id.iv_top_themes)).getDrawable() == null) return false;
            }
            return true;
        });

        // the Play app, the event tagged with the page's source and the item's place there
        view.findViewById(R.id.download_theme_btn).performClick();
        Intent store = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The first intent targets the Play Store app and carries the theme's details page.
        assertEquals("com.android.vending", store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=org.example.theme5174", store.getDataString());
        // The event records the page's source and the item's position, with keys sorted as
        // events() returns them.
        waitFor(() -> events("DownloadPromotedTheme").contains("{\"From\":\"CustomizeBackground\",\"pos\":\"8\",\"themeId\":\"5174\"}"));

        // without it, the web page
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(mApp.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(mApp.getPackageManager()).addIntentFilterForActivity(browser, web);
        // With activity checking on, an intent that resolves to no activity fails to start. The
        // Play app is not installed, so the fallback plain https intent goes to the registered
        // browser, and it has no package.
        shadowOf(mApp).checkActivities(true);
        view.findViewById(R.id.download_theme_btn).performClick();
        store = shadowOf(mActivity).getNextStartedActivity();
        assertNull(store.getPackage());
        assertEquals("https://play.google.com/store/apps/details?id=org.example.theme5174", store.getDataString());
    }

    @Test
    public void galleryAsksForStorageThenListsTheDeviceImagesAndOpensTheCrop() throws Exception {
        Uri beach = addImage("beach.png", 0x3366cc);
        addImage("forest.png", 0x33aa55);
        Bitmap thumbnail = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888);
        // Every thumbnail query returns this one bitmap, so the card can be compared to it by
        // identity.
        ShadowMediaStore.setStubBitmapForThumbnails(thumbnail);
        click(backgroundPage(), item -> "gallery".equals(item.getData()));

        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        // The gallery asks for storage with request code 3, and the request shows as a started
        // activity with the system action.
        assertEquals(3, request.requestCode);
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", shadowOf(mActivity).getNextStartedActivity().getAction());
        // Denying both permissions shows the explanation dialog and opens no store.
        mActivity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(mApp.getString(R.string.permission_message_for_gallery),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.dismiss();
        assertNull(fragment(BaseMainActivity.FRAGMENT_TAG_STORE));

        shadowOf(mApp).grantPermissions(STORAGE);
        // Once granted, one interstitial precedes the store, which lists the two device images
        // with beach.png first.
        mActivity.onRequestPermissionsResult(3, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertEquals(1, closeInterstitials());
        RecyclerView grid = storeGrid();
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals("beach.png", text(grid, 0, R.id.card_text));
        ImageView card = (ImageView) item(grid, 0).findViewById(R.id.card_image);
        waitFor(() -> card.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) card.getDrawable()).getBitmap() == thumbnail);

        card.performClick();
        CropImageFragment crop = openedCrop();
        // The crop is handed the image's uri. Its bitmap is the screen's width while the source is
        // twice that, so the image is scaled down on load.
        assertEquals(beach.toString(), crop.mImagePath);
        assertEquals(Utils.getDeviceSize(mApp).x, crop.mBitmap.getWidth());
    }

    @Test
    public void cameraPhotoIsTakenIntoThePicturesAlbumAndOpensTheCrop() throws Exception {
        shadowOf(mApp).grantPermissions(STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        picturesUnderTheExternalStorage();
        click(backgroundPage(), item -> "camera".equals(item.getData()));

        Intent capture = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output uri uses the app's FileProvider authority, the package name followed by
        // ".name.provider".
        assertEquals(mApp.getPackageName() + ".name.provider", photo.getAuthority());
        // An empty file is created in the TME_LWP album under Pictures before the capture starts,
        // and the uri maps back to that file.
        File[] album = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "TME_LWP").listFiles();
        assertEquals(1, album.length);
        assertEquals(photo, FileProvider.getUriForFile(mApp, photo.getAuthority(), album[0]));

        // the camera app writes the photo and answers
        byte[] png = png(0xcc6633);
        Files.write(album[0].toPath(), png);
        // The bytes are also served for the uri, because the crop reads the photo through the
        // content resolver.
        served(photo, png);
        shadowOf(mActivity).receiveResult(capture, Activity.RESULT_OK, new Intent());
        CropImageFragment crop = openedCrop();
        assertEquals(photo.toString(), crop.mImagePath);
        assertEquals(Utils.getDeviceSize(mApp).x, crop.mBitmap.getWidth());
    }

    @Test
    public void appliedCropBecomesTheBackgroundAndCancelChangesNothing() throws Exception {
        shadowOf(mApp).grantPermissions(STORAGE);
        Uri beach = addImage("beach.png", 0x3366cc);
        CustomizeWallpaper page = backgroundPage();
        // The item count before any crop, so the cached background can be counted after it.
        int items = page.getAdapter().getItemCount();
        File kept = new File(mApp.getFilesDir(), "wallpaper.data");

        // cancelled: back to the gallery store, nothing kept
        openedCropFromGallery(page).getView().findViewById(R.id.crop_cancel).performClick();
        waitFor(() -> top() instanceof StoreFragment);
        assertNull(Utils.getCurrentBackgroundObject());
        assertFalse(kept.exists());
        mActivity.onBackPressed();
        waitFor(() -> top() instanceof PagerFragment);
        closeInterstitials();

        // applied: the crop and the store close, the back-crop interstitial (Supersonic) shows
        int shown = Collections.frequency(events("shown"), SUPERSONIC);
        openedCropFromGallery(page).getView().findViewById(R.id.crop_apply).performClick();
        waitFor(() -> top() instanceof PagerFragment);
        waitFor(() -> Collections.frequency(events("shown"), SUPERSONIC) == shown + 1);

        // the picture has the screen's proportions: all of it is taken, at the screen's size
        Point screen = Utils.getDeviceSize(mApp);
        assertEquals(screen.x, RendererState.backgroundWidth());
        assertEquals(screen.y, RendererState.backgroundHeight());
        Background background = Utils.getCurrentBackgroundObject();
        assertEquals(mApp.getString(R.string.crop_background_name), background.name);
        assertEquals(beach.toString(), background.url);
        Pair<Texture, Background> saved = Utils.loadTexture(mApp, "wallpaper.data", Background.class);
        assertEquals(beach.toString(), saved.second.url);
        assertEquals(screen.x, saved.first.w);
        assertEquals(screen.y, saved.first.h);
        // Four bytes per pixel: for example, a 480 by 800 screen gives 1,536,000 bytes.
        assertEquals(screen.x * screen.y * 4, saved.first.data.length);

        // the background page lists it after the built-in one, checked
        assertEquals(items + 1, page.getAdapter().getItemCount());
        // The cropped background sits at index 1, right after the built-in one at index 0, and
        // only it is checked.
        assertEquals(DisplayItem.Type.CACHED, page.getAdapter().getItem(1).getType());
        page.mItems.scrollToPosition(0);
        idleFor(100);
        assertEquals(View.VISIBLE, ((ItemHolder) page.mItems.findViewHolderForAdapterPosition(1)).checked.getVisibility());
        assertEquals(View.INVISIBLE, ((ItemHolder) page.mItems.findViewHolderForAdapterPosition(0)).checked.getVisibility());
    }

    private CustomizeWallpaper backgroundPage() throws Exception {
        // Opens the pager, closes any interstitials and waits for the background page. More than
        // five items shows that its list has loaded.
        PagerFragment pager = openPager();
        closeInterstitials();
        waitFor(() -> pager.getChildFragmentManager().findFragmentById(R.id.items_container) instanceof CustomizeWallpaper);
        CustomizeWallpaper page = (CustomizeWallpaper) pager.getChildFragmentManager().findFragmentById(R.id.items_container);
        waitFor(() -> page.getAdapter().getItemCount() > 5);
        idleFor(100);
        return page;
    }

    /**
     * Scrolls to the first matching item and lets the layout run so its holder exists before the
     * click. Throws if nothing matches.
     */
    private void click(CustomizeWallpaper page, Predicate<DisplayItem> which) {
        for (int i = 0; i < page.getAdapter().getItemCount(); i++) {
            if (which.test(page.getAdapter().getItem(i))) {
                page.mItems.scrollToPosition(i);
                idleFor(100);
                page.mItems.findViewHolderForAdapterPosition(i).itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no such item");
    }

    private RecyclerView storeGrid() throws Exception {
        waitFor(() -> top() instanceof StoreFragment);
        idleFor(100);
        return (RecyclerView) top().getView().findViewById(R.id.recycler_view_more);
    }

    private CropImageFragment openedCrop() throws Exception {
        // One interstitial must precede the crop screen.
        assertEquals(1, closeInterstitials());
        waitFor(() -> top() instanceof CropImageFragment);
        idleFor(100);
        return (CropImageFragment) top();
    }

    private CropImageFragment openedCropFromGallery(CustomizeWallpaper page) throws Exception {
        click(page, item -> "gallery".equals(item.getData()));
        assertEquals(1, closeInterstitials());
        // Always picks the first image of the gallery store, which is beach.png when it is the
        // first image added.
        item(storeGrid(), 0).findViewById(R.id.card_image).performClick();
        return openedCrop();
    }

    private static View item(RecyclerView grid, int position) {
        // Scrolling and idling lay out the row, so its holder is not null.
        grid.scrollToPosition(position);
        idleFor(100);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(RecyclerView grid, int position, int id) {
        return ((TextView) item(grid, position).findViewById(id)).getText().toString();
    }

    /**
     * The parameters (keys sorted) of each event of the name the server has received, once what
     * was tagged so far is sent.
     */
    private static List<String> events(String name) throws Exception {
        // Sends the tagged events and sleeps 100 ms so the server has recorded the batch before it
        // is read.
        KinesisFactory.submitEvents();
        Thread.sleep(100);
        List<String> events = new ArrayList<>();
        for (String batch : sServer.records("events")) {
            for (JsonElement event : new JsonParser().parse(batch).getAsJsonArray()) {
                if (event.getAsJsonObject().get("event").getAsString().equals(name)) {
                    // Copying the params into a TreeMap sorts the keys, so the JSON string is
                    // stable and can be compared exactly.
                    events.add(new Gson().toJson(new TreeMap<>(new Gson().fromJson(event.getAsJsonObject().get("params"), Map.class))));
                }
            }
        }
        return events;
    }

    /**
     * An image of the device, twice the screen's size: its row is inserted into Robolectric's
     * media store through the content resolver, its content is served for its uri.
     */
    private Uri addImage(String name, int rgb) throws IOException {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, name);
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
        // Inserting through the content resolver creates the media store row and gives the uri the
        // gallery will list.
        Uri uri = mApp.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        served(uri, png(rgb));
        return uri;
    }

    /**
     * Serves the content for the uri as its provider would; Robolectric closes a provider's file
     * descriptors only when the JVM opens java.io to it (--add-opens), which the build does not.
     */
    private void served(Uri uri, byte[] content) {
        shadowOf(mApp.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(content));
    }

    private byte[] png(int rgb) throws IOException {
        Point screen = Utils.getDeviceSize(mApp);
        // The image is twice the screen in each direction and filled with one colour.
        BufferedImage image = new BufferedImage(2 * screen.x, 2 * screen.y, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * Robolectric keeps the public directories apart from the external storage root, which the
     * file provider reads its paths under (once, then kept): as on a device, the public
     * directories go under this test's root and the provider reads its paths afresh.
     */
    private static void picturesUnderTheExternalStorage() throws Exception {
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // FileProvider's private static sCache is cleared by reflection, so the provider reads its
        // paths again under the new public directory.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }
}

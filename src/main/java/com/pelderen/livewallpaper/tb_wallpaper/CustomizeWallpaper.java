/*
 * Builds its item list on each NetConnectEvent, once at start and again after a crop. It fills the
 * fixed items at once and adds the store and cross-promo items when the activity's custom settings
 * arrive. Selection is a single hash kept in shared preferences and in mSelectedItemHash, which
 * every bind compares to mark the checked item. Built-in and cached pictures apply at once, while
 * a store pick downloads through a CallbackStateLoader whose listener is this fragment, one
 * download at a time.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeResultCallback;
import com.pelderen.livewallpaper.CachedImages;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.events.CropFinishedEvent;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;
import com.pelderen.livewallpaper.tb_wallpaper.items.BaseDisplayItemsAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.items.DisplayItem;
import com.pelderen.livewallpaper.tb_wallpaper.items.ItemHolder;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;
import com.pelderen.livewallpapers.structs.Texture;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Background page: the built-in background, the current picture when it is a cropped one, the
 * store backgrounds (downloaded when picked), gallery and camera, Popular and cross-promo items.
 */
public class CustomizeWallpaper extends CustomizeFragment implements CallbackStateLoader.OnStateChangeListener {
    /**
     * Shared-preferences key under which the selected item's hash survives restarts.
     */
    protected static String SELECTED_ITEM_HASH_KEY = "WallpaperSelectedItemHash";
    /**
     * The hash of the built-in background item.
     */
    protected static int SELECTED_ITEM_DEFAULT_HASH = 0;

    /**
     * Data of the gallery and camera action items.
     */
    protected static final String ACTION_GALLERY = "gallery";
    /**
     * Data value that marks the camera action item.
     */
    protected static final String ACTION_CAMERA = "camera";

    /**
     * Read again in onResume and written by setSelection.
     */
    protected int mSelectedItemHash = SELECTED_ITEM_DEFAULT_HASH;

    /**
     * Null until onActivityCreated; clicks on action items are ignored before then.
     */
    private MainActivity mMainActivity;

    /**
     * Non-null only while a store background downloads; store clicks meanwhile are ignored.
     */
    CallbackStateLoader mBackgroundLoader = null;
    /**
     * The background being downloaded, read when the loader reports success.
     */
    Background mLoadingBackground;

    @Override
    protected BaseDisplayItemsAdapter newAdapter() {
        return new WallpaperDisplayItemsAdapter();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
        // The first fill happens directly, before registering for later events.
        onNetConnectEvent(new NetConnectEvent());
        // Registered here and unregistered in onDestroyView, so events reach the fragment only
        // while it has a view.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        if (mBackgroundLoader != null) {
            // Cancelling reports CANCELLED to onLoaderStateChanged, which clears the loader and
            // ends the loading state in the activity.
            mBackgroundLoader.cancel(getContext());
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (mMainActivity != null) {
            // Also ends the loading indicator if the fragment goes away during a download.
            mMainActivity.onWallpaperLoading(false);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // Picks up the selection saved earlier, so the check marks are right after coming back.
        mSelectedItemHash = sp.getInt(SELECTED_ITEM_HASH_KEY, SELECTED_ITEM_DEFAULT_HASH);
    }

    @Subscribe
    public void onNetConnectEvent(NetConnectEvent event) {
        // Every fill starts from an empty list, so repeated events do not duplicate items.
        getAdapter().removeAllItems();
        getAdapter().addItem(new DisplayItem().setEmbedded(getString(R.string.default_name), DisplayItem.SubType.BACKGROUND, R.drawable.bg_1_bg_1024, false, null));

        // A cropped picture is in no list, so the current one gets its own item.
        Background current = Utils.getCurrentBackgroundObject();
        // Store previews are web URLs, while a cropped background keeps the picture's content URI,
        // so a preview without http marks the crop.
        if (current != null && !current.preview.contains("http")) {
            getAdapter().addItem(new DisplayItem().setCached(current.name, current.preview, false, current));
        }

        getAdapter().addItem(new DisplayItem().setAction(getString(R.string.gallery_name), DisplayItem.SubType.BACKGROUND, R.drawable.wallpaper_gallery, false, ACTION_GALLERY));
        getAdapter().addItem(new DisplayItem().setAction(getString(R.string.camera_name), DisplayItem.SubType.BACKGROUND, R.drawable.wallpaper_camera, false, ACTION_CAMERA));
        getAdapter().addItem(new DisplayItem().setAction(getString(R.string.popular_name), DisplayItem.SubType.POPULAR, R.mipmap.popular, false, null));

        // Store backgrounds go before the gallery item, cross-promo items after Popular.
        final int storeIndex = getAdapter().getItemCount() - 3;
        TmeAppCompatActivity activity = Utils.castOrNull(getActivity(), TmeAppCompatActivity.class);
        // Each fill takes a new number; an answer that belongs to an older fill, or arrives after
        // the fragment was detached, is dropped.
        final int fill = ++mFillCount;
        activity.getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings tmeCustomSettings) {
                CustomSettings data = Utils.castOrNull(tmeCustomSettings, CustomSettings.class);
                if (fill != mFillCount || data == null || getContext() == null) return;

                if (data.storeData != null && data.storeData.bgList != null) {
                    for (int i = 0; i < data.storeData.bgList.size(); i++) {
                        Background background = data.storeData.bgList.get(i);
                        // Inserted at a fixed index, before the gallery item.
                        getAdapter().addItem(storeIndex + i, new DisplayItem().setStore(background.name, background.preview, false, background));
                    }
                }

                List<PromotedThemesResponse> promotedThemes = data.promotedThemes;
                if (promotedThemes != null) {
                    for (int i = 0; i < promotedThemes.size(); i++) {
                        // Same rotation of the starting point as on the hue page.
                        int index = (MainActivity.CROSS_PROMO_OFFSET_FOR_BACKGROUND * (promotedThemes.size() / 6) + i) % promotedThemes.size();
                        PromotedThemesResponse theme = promotedThemes.get(index);
                        // Appended, so cross-promo items follow Popular.
                        getAdapter().addItem(new DisplayItem()
                                .setCrossPromo(theme.theme_name, theme.preview_image, false, theme));
                    }
                }
            }
        });
    }

    /**
     * A finished crop is the new background: it is selected and listed.
     */
    @Subscribe
    public void onCropFinishedEvent(CropFinishedEvent event) {
        // Reads the background that the crop just saved as current.
        Background current = Utils.getCurrentBackgroundObject();
        setAnalyticsAndMetaData(current.name);
        // Every crop is saved under the same name, so this hash also matches the cached item that
        // the refill below lists.
        setSelection(current.name.hashCode());
        // Refills the list so that the new crop's item appears.
        onNetConnectEvent(new NetConnectEvent());
    }

    /**
     * Sends the picture to native, keeps it with its background data and sends its hues.
     */
    protected void applyBackground(Background background, BitmapDrawable drawable) {
        Context context = getContext();
        Texture tx = Utils.changeBackground(context, drawable);
        Utils.saveBackground(context, background, tx);
        // Built-in hues are restored only on the default path; a chosen background sends its own.
        LWPUtils.sendHueDataToNative(background);
    }

    /**
     * Back to the built-in background and the built-in hues.
     */
    protected void restoreDefaultBackground() {
        Context context = getContext();
        Utils.changeBackground(context, (BitmapDrawable) ContextCompat.getDrawable(context, R.drawable.bg_1_bg_1024));
        Utils.saveBackground(context, 0, null);
        // Reloads the built-in hue data from config and hands it to native.
        Native.addHueChangerData(ConfigUtils.loadHueChangerData(context));
    }

    @Override
    public void onLoaderStateChanged(CallbackStateLoader.LoaderState oldState, CallbackStateLoader.LoaderState currentState) {
        if (currentState == CallbackStateLoader.LoaderState.SUCCESS) {
            // Success applies the downloaded picture and only then moves the selection; a failed
            // download changes neither.
            applyBackground(mLoadingBackground, mBackgroundLoader.getDrawable(getContext()));
            setSelection(mLoadingBackground.name.hashCode());
        } else if (currentState != CallbackStateLoader.LoaderState.FAILED
                && currentState != CallbackStateLoader.LoaderState.CANCELLED) {
            // Other states, such as LOADING, keep the loader, so further store clicks stay
            // ignored.
            return;
        }
        // Done either way; the next store click may load.
        mBackgroundLoader = null;
        if (mMainActivity != null) {
            mMainActivity.onWallpaperLoading(false);
        }
    }

    /**
     * Keeps the selected item's hash; the check marks follow on the next bind.
     */
    protected void setSelection(int itemHash) {
        mSelectedItemHash = itemHash;
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // commit writes synchronously on the main thread before rebinding.
        sp.edit().putInt(SELECTED_ITEM_HASH_KEY, mSelectedItemHash).commit();
        // Rebinds all items, because both the old and the new check mark change.
        getAdapter().notifyDataSetChanged();
    }

    protected void setAnalyticsAndMetaData(String name) {
        Analytics.tagEvent(Analytics.Event.CLICK_BACKGROUND,
                new Analytics.ParamValue(Analytics.Param.NAME, name));

        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // Stored as epoch milliseconds.
        long nowInMs = System.currentTimeMillis();
        // Saves the time the background was last set.
        sp.edit().putLong(getContext().getString(R.string.key_background_set_time), nowInMs).apply();
    }

    public class WallpaperDisplayItemsAdapter extends BaseDisplayItemsAdapter {

        /**
         * 0 (the default) for the built-in background, the name's hash for a background, -1 for
         * items that cannot be selected.
         */
        protected int getItemHash(DisplayItem item) {
            // -1 stands for no hash; ACTION and CROSS_PROMO items keep it.
            int itemHash = -1;
            if (item.getType() == DisplayItem.Type.EMBEDDED) {
                itemHash = SELECTED_ITEM_DEFAULT_HASH;
            } else if (item.getType() == DisplayItem.Type.STORE || item.getType() == DisplayItem.Type.CACHED) {
                // Keyed by name: two backgrounds with the same name share a hash and are checked
                // together.
                itemHash = ((Background) item.getData()).name.hashCode();
            }
            return itemHash;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
            super.onBindViewHolder(holder, position, payloads);

            final ItemHolder h = (ItemHolder) holder;
            final DisplayItem item = getItem(position);
            final int itemHash = getItemHash(item);

            // INVISIBLE, not GONE, so the item layout stays the same whether or not it is checked.
            h.checked.setVisibility(mSelectedItemHash == itemHash ? View.VISIBLE : View.INVISIBLE);

            if (item.getType() == DisplayItem.Type.ACTION) {
                // scale type logo
                h.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // Only Popular among the action items shows the ad icon.
                h.showAdIcon(item.getSubType() == DisplayItem.SubType.POPULAR);
            } else {
                // scale type thumbnails
                h.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                h.showAdIcon(false);
            }

            h.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    h.viewClickAnimation.start();

                    switch (item.getType()) {
                        case ACTION:
                            // Action clicks do nothing until the activity has been captured.
                            if (mMainActivity == null) break;
                            if (item.getSubType() == DisplayItem.SubType.POPULAR) {
                                mMainActivity.showCrossPromoBrowser(MainActivity.CROSS_PROMO_OFFSET_FOR_BACKGROUND_POPULAR,
                                        getString(R.string.source_customize_background),
                                        getString(R.string.source_customize_background_popular));
                            } else if (ACTION_GALLERY.equals(item.getData())) {
                                mMainActivity.onShowGallery();
                            } else if (ACTION_CAMERA.equals(item.getData())) {
                                mMainActivity.onCameraCapture();
                            }
                            break;
                        case EMBEDDED:
                            // The built-in background needs no download, so it applies and is
                            // selected at once.
                            restoreDefaultBackground();
                            setAnalyticsAndMetaData(item.getName());
                            setSelection(itemHash);
                            break;
                        case CACHED: {
                            // The cropped picture kept in the image cache.
                            Background background = (Background) item.getData();
                            // Loads the crop from the image cache under its url key, where
                            // CropImageFragment saved it.
                            applyBackground(background, new BitmapDrawable(getResources(),
                                    CachedImages.getBitmapFromFile(CachedImages.getFile(background.url))));
                            setAnalyticsAndMetaData(background.name);
                            setSelection(itemHash);
                        }
                        break;
                        case STORE:
                            // Clicks are ignored while a download runs; analytics are tagged on
                            // the click, but the selection changes only on success.
                            if (mBackgroundLoader == null) {
                                mLoadingBackground = (Background) item.getData();
                                mBackgroundLoader = new CallbackStateLoader(CustomizeWallpaper.this);
                                if (mMainActivity != null) {
                                    mMainActivity.onWallpaperLoading(true);
                                }
                                // Picasso keeps targets weakly, so the mBackgroundLoader field is
                                // what keeps this loader alive while it downloads.
                                Picasso.with(getContext())
                                        .load(mLoadingBackground.url)
                                        .into(mBackgroundLoader);
                                setAnalyticsAndMetaData(mLoadingBackground.name);
                            }
                            break;
                        case CROSS_PROMO: {
                            PromotedThemesResponse theme = (PromotedThemesResponse) item.getData();
                            // The item's list position is passed along with the theme.
                            mMainActivity.goToPromotedItem(theme, getString(R.string.source_customize_background), position);
                        }
                        break;
                        default:
                            break;
                    }
                }
            });
        }
    }
}

/*
 * Builds the hue picker grid for the wallpaper: one item per hue preset, then a "popular" action,
 * then cross-promo themes that arrive asynchronously. In onCreate the hue data comes from bundled
 * config and string resources, unless a current background object exists; in that case it is built
 * from the background's hue list and pushed to native code. The grid is rebuilt once in
 * onActivityCreated and again on every NetConnectEvent, and a fill counter drops cross-promo
 * results from older rebuilds. The chosen item's index is kept in shared preferences under the
 * hash key. onResume reads it, each click writes it, and the adapter uses it to show the check
 * mark.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeResultCallback;
import com.tme.sdk.util.SDKUtil;
import com.pelderen.livewallpaper.ConfigUtils;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;
import com.pelderen.livewallpaper.tb_wallpaper.items.BaseDisplayItemsAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.items.DisplayItem;
import com.pelderen.livewallpaper.tb_wallpaper.items.ItemHolder;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;
import com.pelderen.livewallpapers.structs.HueChangerData;
import com.pelderen.livewallpapers.structs.Tuple;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CustomizeHue extends CustomizeFragment {
    protected HueChangerData mHueChangerData = null;
    /**
     * Parallel to mPreviewList by index; a null mPreviewList means the hues are embedded drawables
     * rather than store or cached previews.
     */
    protected String[] mNameList = null;
    protected String[] mPreviewList = null;

    /**
     * The stored value is the hue's list index, which is the item's data. With the default of 1,
     * the second hue shows as checked until the user picks one.
     */
    protected static String SELECTED_ITEM_HASH_KEY = "HueSelectedItemHash";
    protected static int SELECTED_ITEM_DEFAULT_HASH = 1;
    protected MainActivity mMainActivity;

    protected int mSelectedItemHash = SELECTED_ITEM_DEFAULT_HASH;
    /**
     * Holder currently showing the check mark, remembered so the next selection can hide it
     * without rebinding the list.
     */
    protected ItemHolder mSelectedItemHolder;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Background background = Utils.getCurrentBackgroundObject();
        // With no current background, the bundled hue data and names are used and preview URLs
        // stay null.
        if (background == null) {
            mHueChangerData = ConfigUtils.loadHueChangerData(getContext());
            mNameList = getContext().getResources().getStringArray(R.array.list_hue_entries);
            mPreviewList = null;
        } else {
            mHueChangerData = new HueChangerData();
            // Only colour tuples are filled, one HSV tuple per background hue; the speeds array is
            // left empty.
            mHueChangerData.speeds = new float[0];
            int nSize = background.hueList.size();
            mHueChangerData.color_values = new Tuple[nSize];
            mNameList = new String[nSize];
            mPreviewList = new String[nSize];

            for (int i = 0; i < nSize; i++) {
                Background.Hue hue = background.hueList.get(i);
                mHueChangerData.color_values[i] = new Tuple(hue.h, hue.s, hue.v);
                mNameList[i] = hue.name;
                mPreviewList[i] = hue.preview;
            }

            Context context = getContext();
            // The new palette is registered with native code first, so that resending the saved
            // hue from preferences applies it to the new palette.
            Native.addHueChangerData(mHueChangerData);
            SharedPreferences sp = Utils.getSharedPrefs(context);
            Utils.sendHueToNative(sp, context);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
        // The list is filled directly once, before subscribing, so it shows content even if no
        // connectivity event ever arrives.
        onNetConnectEvent(new NetConnectEvent());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the register call in onActivityCreated, so events stop once the view is
        // gone.
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onNetConnectEvent(NetConnectEvent event) {
        // Cleared first so that repeated connectivity events rebuild the grid instead of appending
        // duplicates.
        getAdapter().removeAllItems();

        if (mPreviewList != null) {
            int size = mNameList.length;
            for (int i = 0; i < size; ++i) {
                String name = mNameList[i];
                String previewUrl = mPreviewList[i];
                // Entries with a null name or preview are skipped, but the survivors keep i as
                // their data, so a click still maps to the right hue index.
                if (name != null && previewUrl != null) {
                    // A preview containing "http" is treated as a remote store image; anything
                    // else is treated as a locally cached path.
                    if (previewUrl.contains("http")) {
                        getAdapter().addItem(new DisplayItem().setStore(name, previewUrl, false, i));
                    } else {
                        getAdapter().addItem(new DisplayItem().setCached(name, previewUrl, false, i));
                    }
                }
            }
        } else {
            int size = mNameList.length;
            // Embedded previews are looked up by drawable name built from the index, e.g. index 2
            // uses the resource named "hue2".
            for (int i = 0; i < size; ++i) {
                String name = mNameList[i];
                // Add embedded item
                getAdapter().addItem(new DisplayItem().setEmbedded(name, DisplayItem.SubType.HUE, SDKUtil.getDrawableResId(getContext(), "hue" + i), false, i));
            }
        }

        // Add popular
        getAdapter().addItem(new DisplayItem().setAction(getString(R.string.popular_name), DisplayItem.SubType.POPULAR, R.mipmap.popular, false, null));

        // Add cross-promo items
        TmeAppCompatActivity activity = Utils.castOrNull(getActivity(), TmeAppCompatActivity.class);
        // Each rebuild takes a new number, and the callback adds items only if no later rebuild
        // has started. For example, two quick events give fills 3 and 4, and the result captured
        // with 3 is ignored.
        final int fill = ++mFillCount;
        activity.getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings tmeCustomSettings) {
                CustomSettings data = Utils.castOrNull(tmeCustomSettings, CustomSettings.class);
                // Also requires a context, so a callback that lands after the fragment has
                // detached adds nothing.
                if (fill == mFillCount && data != null &&
                        data.storeData != null && data.storeData.bgList != null && getContext() != null) {
                    List<PromotedThemesResponse> promotedThemes = data.promotedThemes;
                    if (promotedThemes != null) {
                        for (int i = 0; i < promotedThemes.size(); i++) {
                            // This rotates the starting theme while still visiting every theme
                            // once. With 12 themes, size/6 is 2, so the list starts at (2 × offset
                            // + i) mod 12. With fewer than 6 themes the start is index 0.
                            int index = (MainActivity.CROSS_PROMO_OFFSET_FOR_HUE * (promotedThemes.size() / 6) + i) % promotedThemes.size();
                            PromotedThemesResponse theme = promotedThemes.get(index);
                            getAdapter().addItem(new DisplayItem()
                                    .setCrossPromo(theme.theme_name, theme.preview_image, false, theme));
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // The selection is reread on every resume, so a choice saved elsewhere shows here.
        mSelectedItemHash = sp.getInt(SELECTED_ITEM_HASH_KEY, SELECTED_ITEM_DEFAULT_HASH);
        // Dropped because the old holder may have been recycled; onBindViewHolder sets it again
        // for the matching item.
        mSelectedItemHolder = null;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Tags a hue click with the given name (the hue index as text) and stores the current time
     * under the colour-set key.
     */
    protected void setAnalyticsAndMetaData(String name) {
        // tag event to analytics
        Analytics.tagEvent(Analytics.Event.CLICK_HUE,
                new Analytics.ParamValue(Analytics.Param.NAME, name));
        // set last modification
        long nowInMs = System.currentTimeMillis();
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        sp.edit().putLong(getContext().getString(R.string.key_color_set_time), nowInMs).apply();
    }

    @Override
    protected BaseDisplayItemsAdapter newAdapter() {
        return new HueDisplayItemsAdapter();
    }

    public class HueDisplayItemsAdapter extends BaseDisplayItemsAdapter {
        /**
         * Moves the check mark from the previous holder to this one and persists the index with a
         * synchronous commit.
         */
        protected void setSelection(ItemHolder holder, int itemHash) {
            if (mSelectedItemHolder != null) {
                mSelectedItemHolder.checked.setVisibility(View.INVISIBLE);
            }
            holder.checked.setVisibility(View.VISIBLE);
            mSelectedItemHolder = holder;
            mSelectedItemHash = itemHash;

            // write hash value
            Context context = holder.view.getContext();
            SharedPreferences sp = Utils.getSharedPrefs(context);
            sp.edit().putInt(SELECTED_ITEM_HASH_KEY, mSelectedItemHash).commit();
        }

        protected int getItemHash(DisplayItem item) {
            // Action and cross-promo items get -1, so they never match a stored hue index.
            int itemHash = -1;
            if (item.getType() == DisplayItem.Type.EMBEDDED ||
                    item.getType() == DisplayItem.Type.STORE ||
                    item.getType() == DisplayItem.Type.CACHED) {
                itemHash = (Integer) item.getData();
            }
            return itemHash;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
            super.onBindViewHolder(holder, position, payloads);

            final ItemHolder h = (ItemHolder) holder;
            final DisplayItem item = getItem(position);
            final int itemHash = getItemHash(item);

            // Views are recycled, so visibility is set in both branches; otherwise a reused view
            // could keep a stale check mark.
            if (mSelectedItemHash == itemHash) {
                h.checked.setVisibility(View.VISIBLE);
                mSelectedItemHolder = h;
            } else {
                h.checked.setVisibility(View.INVISIBLE);
            }

            // The "popular" item shows a logo, so it is centred unscaled and gets the ad badge;
            // every other item is a cropped thumbnail.
            if (item.getType() == DisplayItem.Type.ACTION && item.getSubType() == DisplayItem.SubType.POPULAR) {
                // scale type logo
                h.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                h.showAdIcon(true);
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
                        case ACTION: {
                            switch (item.getSubType()) {
                                case POPULAR:
                                    if (mMainActivity != null){
                                        mMainActivity.showCrossPromoBrowser(MainActivity.CROSS_PROMO_OFFSET_FOR_HUE_POPULAR,
                                                getString(R.string.source_customize_hue),
                                                getString(R.string.source_customize_hue_popular));
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                        case EMBEDDED:
                        case STORE:
                        case CACHED: {
                            // For these types the data is the hue index, which also equals
                            // itemHash. The hue is sent to native code, the click is logged, and
                            // then the check mark moves.
                            Integer index = (Integer) item.getData();
                            Context context = CustomizeHue.this.getContext();
                            SharedPreferences sp = Utils.getSharedPrefs(context);
                            Utils.sendHueToNative(index, sp, context);
                            CustomizeHue.this.setAnalyticsAndMetaData(index.toString());
                            setSelection(h, itemHash);
                        }
                        break;
                        case CROSS_PROMO: {
                            // Opens the promoted theme, passing this screen as the source and the
                            // adapter position of the tapped item.
                            MainActivity activity = (MainActivity)getActivity();
                            PromotedThemesResponse theme = (PromotedThemesResponse) item.getData();
                            activity.goToPromotedItem(theme, getContext().getString(R.string.source_customize_hue), position);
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

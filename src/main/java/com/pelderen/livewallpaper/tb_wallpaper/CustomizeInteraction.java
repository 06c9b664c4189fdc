/*
 * Lists toggleable wallpaper effects plus a "popular" action, and keeps native effect settings in
 * step with shared preferences. A click on an effect flips its check mark and saves the new state
 * through LWPUtils.setInteraction. Any preference change resends all five effect settings to
 * native code, and each bind derives the check marks from preferences. onResume installs the
 * preview fragment's next action, and onPause removes it. That action moves the pager to the next
 * page when this wallpaper is already applied; otherwise it starts applying the wallpaper and sets
 * a flag, so the next resume advances the pager if the apply succeeded.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseMainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.base.BasePagerFragment;
import com.pelderen.livewallpaper.tb_wallpaper.items.BaseDisplayItemsAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.items.DisplayItem;
import com.pelderen.livewallpaper.tb_wallpaper.items.ItemHolder;

import java.util.List;

public class CustomizeInteraction extends CustomizeFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each effect carries its item subtype, display name, preview drawable and a listed flag. Only
     * listed effects appear in the grid and are counted by getListed.
     */
    public enum Effect {
        WATER(DisplayItem.SubType.WATER, "Water", R.drawable.preview_static_water, true),
        RAIN(DisplayItem.SubType.RAIN, "Rain", R.drawable.preview_static_rain, true),
        STARS(DisplayItem.SubType.STARS, "Stars", R.drawable.preview_static_stars, true),
        HPOTTER(DisplayItem.SubType.HPOTTER, "Lighting", R.drawable.preview_static_hpotter, true);

        protected DisplayItem.SubType mSubType;
        protected String mName;
        protected int mResId;
        protected boolean mListed;

        Effect(DisplayItem.SubType subType, String name, int resId, boolean listed) {
            mSubType = subType;
            mName = name;
            mResId = resId;
            mListed = listed;
        }

        public String getName() {
            return mName;
        }

        public DisplayItem.SubType getSubType() {
            return mSubType;
        }

        public int getResId() {
            return mResId;
        }

        public boolean isListed() {
            return mListed;
        }

        /**
         * Returns the effect at position index among listed effects only, or null when index is
         * past the last one. For example, if RAIN were unlisted, getListed(1) would return STARS.
         */
        public static Effect getListed(int index) {
            int count = 0;
            for (Effect effect : values()) {
                if (effect.isListed()) {
                    if (count == index) {
                        return effect;
                    }
                    ++count;
                }
            }
            return null;
        }
    }

    protected MainActivity mMainActivity;
    /**
     * Set when the next action starts applying the wallpaper; read and cleared on the next
     * onResume.
     */
    protected boolean mApplyLWPRequested;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // Kept registered from onCreate to onDestroy, so changes made while the view is gone still
        // reach native code.
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        sp.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, container, savedInstanceState);

        // Add effect items
        for (Effect effect : Effect.values()) {
            if (effect.isListed()) {
                getAdapter().addItem(new DisplayItem().setAction(
                        effect.getName(), effect.getSubType(), effect.getResId(), false, effect));
            }
        }

        // Add popular
        getAdapter().addItem(new DisplayItem().setAction(getString(R.string.popular_name), DisplayItem.SubType.POPULAR, R.mipmap.popular, false, null));

        return layout;
    }

    @Override
    public void onResume() {
        boolean isLauncherInstalled = LWPUtils.isPackageInstalled(getContext(), Utils.getLauncherPackage());
        final BasePreviewFragment previewFragment = (BasePreviewFragment) getFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_PREVIEW");
        final BasePagerFragment pagerFragment = (BasePagerFragment) getActivity()
                .getSupportFragmentManager().findFragmentByTag(BaseMainActivity.FRAGMENT_TAG_PAGER);
        // The next action is installed only when the launcher package is installed and the preview
        // fragment exists; otherwise any action set earlier stays as it was.
        if (isLauncherInstalled && previewFragment != null) {
            previewFragment.setNextAction(new NavigablePageFragment.Action() {
                @Override
                public void execute() {
                    // If the wallpaper is already applied, the action just advances the pager.
                    // Otherwise it starts applying it and defers advancing until the user returns.
                    if (LWPUtils.isLWPApplied(getContext(), getContext().getPackageName())) {
                        if (pagerFragment != null) {
                            pagerFragment.selectNextPage();
                        }
                    } else {
                        LWPUtils.applyLWP(getActivity());
                        mApplyLWPRequested = true;
                    }
                }
            });
        }

        // Advances only on the resume right after an apply request, and only if the wallpaper is
        // now applied. The flag is cleared either way, so a later resume does not advance again.
        if (mApplyLWPRequested && LWPUtils.isLWPApplied(getContext(), getContext().getPackageName()) && pagerFragment != null) {
            pagerFragment.selectNextPage();
        }
        mApplyLWPRequested = false;
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        BasePreviewFragment previewFragment = (BasePreviewFragment) getFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_PREVIEW");
        if (previewFragment != null) {
            // Cleared on pause so the preview fragment does not run this fragment's action while
            // it is paused.
            previewFragment.setNextAction(null);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        // The changed key is ignored; every change resends water, autodrop, autodrop count, touch
        // and lighting settings.
        Context context = getContext();
        Utils.sendToggleWaterToNative(sp, context);
        Utils.sendToggleAutodropToNative(sp, context);
        Utils.sendAutodropNrToNative(sp, context);
        Utils.sendTouchToggleToNative(sp, context);
        Utils.sendHPotterToNative(sp, context);
    }

    @Override
    protected BaseDisplayItemsAdapter newAdapter() {
        return new EffectDisplayItemsAdapter();
    }

    public class EffectDisplayItemsAdapter extends BaseDisplayItemsAdapter {
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position, List payloads) {
            super.onBindViewHolder(holder, position, payloads);

            Context context = CustomizeInteraction.this.getContext();
            SharedPreferences sp = Utils.getSharedPrefs(context);
            final ItemHolder h = (ItemHolder) holder;
            final DisplayItem item = getItem(position);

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
                                        mMainActivity.showCrossPromoBrowser(MainActivity.CROSS_PROMO_OFFSET_FOR_INTERACTION_POPULAR,
                                                getString(R.string.source_customize_interaction),
                                                getString(R.string.source_customize_interaction_popular));
                                    }
                                    break;
                                default: {
                                    Effect effect = (Effect) item.getData();
                                    // The new state is the opposite of what the check mark
                                    // currently shows, e.g. a visible mark means the effect is
                                    // being turned off.
                                    boolean isChecked = h.checked.getVisibility() != View.VISIBLE;
                                    // Saves the toggle and returns the name used for the analytics
                                    // event below.
                                    String analyticsName = LWPUtils.setInteraction(effect, isChecked, CustomizeInteraction.this.getContext());
                                    h.checked.setVisibility(isChecked ? View.VISIBLE : View.INVISIBLE);
                                    Analytics.tagEvent(Analytics.Event.CLICK_INTERACTION,
                                            new Analytics.ParamValue(Analytics.Param.NAME, analyticsName));
                                } break;
                            }
                        } break;
                        default:
                            break;
                    }
                }
            });

            // The check state comes from preferences on each bind rather than from past clicks, so
            // recycled views show the saved state; non-action items never show a mark.
            if (DisplayItem.Type.ACTION == item.getType())
                switch(item.getSubType()){
                    case WATER:
                        h.checked.setVisibility(Utils.isWaterEnabled(sp, context) ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case RAIN:
                        h.checked.setVisibility(Utils.isAutodropEnabled(sp, context) ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case STARS:
                        h.checked.setVisibility(Utils.isTouchEnabled(sp, context) ? View.VISIBLE : View.INVISIBLE);
                        break;
                    case HPOTTER:
                        h.checked.setVisibility(Utils.isHPotterEnabled(sp, context) ? View.VISIBLE : View.INVISIBLE);
                        break;
                    default:
                        h.checked.setVisibility(View.INVISIBLE);
                        break;
                }
                else{

                    h.checked.setVisibility(View.INVISIBLE);

                }

        }
    }
}

/*
 * Shows a grid of promoted themes, where each cell is either a Facebook native ad, a loading
 * animation or the theme's own preview that hands clicks to the activity. The adapter builds one
 * item per promoted theme from the remote custom settings, fetched when it is created and again on
 * every NetConnectEvent from EventBus. Three fragment-level flags (started, finished, error) hold
 * the ad loading state; each transition method sets them, refresh copies them into every item, and
 * onBindViewHolder picks the cell look from the item. The fragment also runs the apply-success
 * flow when it resumes with this app's live wallpaper active.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeLib;
import com.dramerio.tmelib.TmeResultCallback;
import com.pelderen.livewallpaper.LWPUtils;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.base.LinearLayoutManagerTracker;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class OtherApps extends NavigablePageFragment implements NativeAdsManager.Listener
{
    private MainActivity mActivity;

    private NativesRecyclerAdapter mAdapter;
    private RecyclerView mRecycler;
    private LinearLayoutManager mRecyclerLM;

    private LinearLayoutManagerTracker mRecyclerLMTracker;
    private NativeAdsManager mNativesManager;

    /**
     * Exactly one of the three loading flags is true after any transition method below runs;
     * onActivityCreated moves to the error state before any ad is requested, so promoted-theme
     * placeholders are what the list shows first.
     */
    private boolean mStartedLoading = true;
    private boolean mFinishedLoading = false;
    private boolean mLoadingError = false;

    /**
     * Set in onPause and cleared at the end of onResume, so the applied-wallpaper check only runs
     * on a resume that no earlier pause of this instance preceded.
     */
    private boolean mPaused;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View result = inflater.inflate(R.layout.fragment_other_apps, container, false);
        mRecycler = (RecyclerView) result.findViewById(R.id.recycler);

        // Two columns on tablets, one otherwise; a GridLayoutManager is still a
        // LinearLayoutManager, which the visibility tracker needs.
        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet_device);
        int spanCount = isTablet? 2 : 1;
        mRecyclerLM = new GridLayoutManager(inflater.getContext(), spanCount, GridLayoutManager.VERTICAL, false);
        mRecycler.setLayoutManager(mRecyclerLM);

        initViews(result, false, false);

        return result;
    }

    @Override
    public void refresh(String value)
    {
        super.refresh(value);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        // Must be assigned before the adapter is created, since the adapter's constructor calls
        // mActivity.getCustomSettings at once.
        mActivity = (MainActivity)getActivity();

        // mAdapter is still null here, so only the flags change; the adapter's own refresh later
        // copies error=true and loading=false into each new item.
        onLoadingError();
        mAdapter = new NativesRecyclerAdapter();
        mRecycler.setAdapter(mAdapter);

        mRecyclerLMTracker = new LinearLayoutManagerTracker(getActivity(), mRecyclerLM) {
            @Override
            protected String getUniqueHash() {
                return getClass().getSimpleName();
            }

            @Override
            protected void onNewAdapterItemIsVisible(int pos)
            {
                // Reports each newly visible cell to analytics; a position the item list no longer
                // covers throws and is ignored.
                try
                {
                    NativeRecyclerItem item = mAdapter.getItems().get(pos);
                    Analytics.trackStoreView(OtherApps.this.getClass().getSimpleName(), item.placeholder, pos);
                }
                catch (Exception e)
                {
                    //ignore
                }
            }
        };

        // Registered per view; onDestroyView unregisters this same adapter, so the next
        // onActivityCreated can register its new one without the old adapter still receiving
        // events.
        EventBus.getDefault().register(mAdapter);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();

        EventBus.getDefault().unregister(mAdapter);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mRecyclerLMTracker.onResume();

        // Runs when this app's live wallpaper is the applied one: it records the apply, starts the
        // rate service, tags the apply event and shows the success dialog.
        if (!mPaused && LWPUtils.isLWPApplied(getContext(), getContext().getPackageName()))
        {
            MainActivity mainActivity = (MainActivity)getActivity();
            UiUtils.setApplyWallpaper(getContext());
            mainActivity.startRateService();
            TmeLib.tagHyperpushEvent("apply_theme");
            Dialogs.showApplySuccessfully(getContext());
        }
        mPaused = false;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mRecyclerLMTracker.onPause();
        mPaused = true;
    }

    /**
     * The NativeAdsManager.Listener callbacks map straight onto the finished and error states.
     */
    @Override
    public void onAdsLoaded()
    {
        onFinishedLoading();
    }

    @Override
    public void onAdError(AdError error)
    {
        onLoadingError();
    }

    private void onStartedLoading()
    {
        mLoadingError = false;
        mStartedLoading = true;
        mFinishedLoading = false;
        if (null != mAdapter)
        {
            mAdapter.refresh();
        }
    }

    private void onFinishedLoading()
    {
        mLoadingError = false;
        mStartedLoading = false;
        mFinishedLoading = true;
        if (null != mAdapter)
        {
            mAdapter.refresh();
        }
    }

    private void onLoadingError()
    {
        mLoadingError = true;
        mStartedLoading = false;
        mFinishedLoading = false;
        if (null != mAdapter)
        {
            mAdapter.refresh();
        }
    }

    /**
     * One grid cell: the promoted theme it stands for, plus the ad and state flags that refresh
     * copies in; a non-null ad wins over both flags when binding.
     */
    private static class NativeRecyclerItem
    {
        public PromotedThemesResponse placeholder;
        public NativeAd nativeAd = null;
        public boolean loading = true;
        public boolean error = false;

        public NativeRecyclerItem(PromotedThemesResponse placeholder)
        {
            this.placeholder = placeholder;
        }
    }

    public class NativesRecyclerAdapter extends RecyclerView.Adapter<NativeViewHolder>
    {
        private final List<NativeRecyclerItem> mItems = new ArrayList<>();
        private View.OnClickListener goToItemListener;

        /**
         * Loads the promoted themes right away by running the same path a network reconnect
         * triggers.
         */
        public NativesRecyclerAdapter() {
            onNetConnectEvent(new NetConnectEvent());
        }

        public List<NativeRecyclerItem> getItems()
        {
            return mItems;
        }

        @Subscribe
        public void onNetConnectEvent(NetConnectEvent event)
        {
            mActivity.getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
                @Override
                public void onResult(TmeCustomSettings tmeCustomSettings) {

                    // Anything other than this app's CustomSettings, a missing theme list or a
                    // detached fragment leaves the current items untouched.
                    CustomSettings customSettings = Utils.castOrNull(tmeCustomSettings, CustomSettings.class);

                    if (customSettings != null && customSettings.promotedThemes != null && getContext() != null) {
                        // The list is rebuilt rather than merged, so repeated reconnect events
                        // don't duplicate themes; refresh then applies the current loading flags
                        // to the fresh items.
                        mItems.clear();
                        for (int i = 0; i < customSettings.promotedThemes.size(); i++) {
                            PromotedThemesResponse loadedTheme = customSettings.promotedThemes.get(i);
                            mItems.add(new NativeRecyclerItem(loadedTheme));
                        }
                        refresh();
                        notifyDataSetChanged();
                    }

                }
            });
        }

        public void refresh()
        {
            // Every item is reset to the fragment flags and loses its ad; only in the finished
            // state, and only while the manager reports at least one unique ad, does each item in
            // turn take nextNativeAd().
            for (NativeRecyclerItem item : mItems)
            {
                item.error = mLoadingError;
                item.loading = mStartedLoading;
                item.nativeAd = null;

                if (mFinishedLoading)
                {
                    if (mNativesManager.getUniqueNativeAdCount() > 0)
                    {
                        item.nativeAd = mNativesManager.nextNativeAd();
                    }
                }
            }
            notifyDataSetChanged();
        }

        @Override
        public NativeViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            return new NativeViewHolder(inflater.inflate(R.layout.view_facebook_native, parent, false));
        }

        @Override
        public void onBindViewHolder(final NativeViewHolder holder, int position)
        {
            final NativeRecyclerItem item = mItems.get(position);
            // Holders are recycled, so every part is hidden and the animation stopped before one
            // of three looks is chosen: ad first, then loading, then the placeholder on error; an
            // error item without a theme stays blank.
            holder.adRoot.setVisibility(View.GONE);
            holder.smileyLoading.setVisibility(View.GONE);
            holder.smileyLoading.stop();
            holder.placeHolder.setVisibility(View.GONE);

            if (item.nativeAd != null)
            {
                NativeAd ad = item.nativeAd;
                holder.adRoot.setVisibility(View.VISIBLE);

                holder.showAdViews();
                holder.adChoicesContainer.addView(new AdChoicesView(holder.itemView.getContext(), ad));
                holder.adMedia.setNativeAd(ad);
                holder.adCallToAction.setText(ad.getAdCallToAction());
                holder.adTitle.setText(ad.getAdTitle());
                holder.adSubtitle.setText(ad.getAdSubtitle());
                NativeAd.downloadAndDisplayImage(ad.getAdIcon(), holder.adIcon);
                ad.registerViewForInteraction(holder.itemView, Arrays.asList(holder.adMedia, holder.adCallToAction));
            } else if (item.loading)
            {
                holder.smileyLoading.start();
                holder.smileyLoading.setVisibility(View.VISIBLE);
            }
            else if (item.error && item.placeholder != null) {
                // Reuses the ad layout for the theme: ad-only parts are hidden or kept as
                // invisible space, and both the preview and the call-to-action button open the
                // theme.
                holder.placeHolder.setVisibility(View.VISIBLE);
                holder.adRoot.setVisibility(View.VISIBLE);
                holder.adChoicesContainer.setVisibility(View.INVISIBLE);
                holder.adSubtitle.setVisibility(View.GONE);
                holder.adMedia.setVisibility(View.INVISIBLE);

                // The field is overwritten on every bind, but each listener captures its own item
                // and holder; getAdapterPosition gives the position at click time, not at bind
                // time.
                goToItemListener = new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        mActivity.onOtherAppsThemeClicked(item.placeholder, holder.getAdapterPosition());
                    }
                };
                holder.adCallToAction.setOnClickListener(goToItemListener);
                holder.adCallToAction.setText(R.string.promoted_item_call_to_action);
                holder.placeHolder.setOnClickListener(goToItemListener);

                // load placeholder images
                Picasso.with(holder.itemView.getContext())
                        .load(item.placeholder.preview_image)
                        .placeholder(Utils.getPlaceHolderRes())
                        .into(holder.placeHolder);
                Picasso.with(holder.itemView.getContext())
                        .load(item.placeholder.theme_icon)
                        .placeholder(Utils.getPlaceHolderRes())
                        .into(holder.adIcon);
                holder.adTitle.setText(item.placeholder.theme_name);
            }
        }

        @Override
        public int getItemCount()
        {
            return mItems.size();
        }
    }
}

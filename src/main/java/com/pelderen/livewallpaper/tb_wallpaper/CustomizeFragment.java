/*
 * Base for the customize tabs. onCreateView inflates a RecyclerView grid and gets its adapter from
 * the newAdapter hook, which subclasses override to supply their own item behaviour. Subclasses
 * fill the adapter through getAdapter and share mFillCount to tell a current fill from a stale
 * one. Items that scroll into view are reported to store analytics.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.OrientationHelper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.base.GridLayoutFragment;
import com.pelderen.livewallpaper.tb_wallpaper.items.BaseDisplayItemsAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.items.DisplayItem;

public abstract class CustomizeFragment extends GridLayoutFragment {
    protected BaseDisplayItemsAdapter mDisplayItemsAdapter;
    protected RecyclerView mItems;
    // Counts the list fills; a settings answer adds its items only to the latest fill.
    protected int mFillCount;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The column count is read here, so getContext must already be available when the view is
        // created.
        gridLayoutManager = new CustomGridLayoutManager(getContext(), getItemsNumColumns(), OrientationHelper.VERTICAL, false);

        mItems = (RecyclerView) inflater.inflate(R.layout.fragment_thumbnail, container, false);
        mDisplayItemsAdapter = newAdapter();
        mItems.setAdapter(mDisplayItemsAdapter);
        mItems.setLayoutManager(gridLayoutManager);
        return mItems;
    }

    protected BaseDisplayItemsAdapter newAdapter() {
        return new BaseDisplayItemsAdapter();
    }

    protected BaseDisplayItemsAdapter getAdapter() {
        return mDisplayItemsAdapter;
    }

    protected int getItemsNumColumns() {
        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet_device);
        // Tablets get three columns and other devices two.
        return isTablet ? 3 : 2;
    }

    @Override
    protected String getUniqueHash() {
        // Each subclass has its own class name, so each tab gets a distinct hash.
        return getClass().getName();
    }

    @Override
    protected void onNewAdapterItemIsVisible(int position) {
        // An item whose data is of another type throws a ClassCastException; that, like any other
        // exception here, is swallowed, and the view goes untracked.
        try {
            DisplayItem displayItem = getAdapter().getItem(position);
            PromotedThemesResponse data = (PromotedThemesResponse) displayItem.getData();
            Analytics.trackStoreView(getClass().getSimpleName(), data, position);
        }
        catch(Exception e) {
        }
    }
}

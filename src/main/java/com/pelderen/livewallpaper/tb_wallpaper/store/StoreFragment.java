/*
 * Shows a grid filled either with images from the device's media store or with promoted themes
 * from remote custom settings, with full-width native items placed after every two rows. A factory
 * method sets the store type in the arguments. onCreate reads it, onCreateView builds the grid and
 * an empty adapter, and onActivityCreated runs a first load and then subscribes so that each
 * NetConnectEvent reloads. A load asks the activity for custom settings asynchronously, builds the
 * item list for the adapter, and then asks for a native ads manager whose listener reports loading
 * state back to the adapter. Clicks open a promoted theme, start cropping a gallery image, or pop
 * the fragment. A store with nothing to show displays a toast and pops the back stack.
 */
package com.pelderen.livewallpaper.tb_wallpaper.store;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdsManager;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeResultCallback;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.CustomGridLayoutManager;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedThemesResponse;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.base.GridLayoutFragment;
import com.pelderen.livewallpaper.tb_wallpaper.events.CropFinishedEvent;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class StoreFragment extends GridLayoutFragment {

    public static final int STORE_TYPE_GALLERY = 0;

    public static final int STORE_TYPE_CROSS_PROMO = 1;

    public static final String ARG_STORE_TYPE = "StoreType";
    protected MoreAdapter mAdapter;
    protected int mStoreType;
    /**
     * Offset that rotates the start of the cross-promo list. Like trackingSource, it is a plain
     * field set only by newCrossPromoInstance and not kept in the arguments, so a fragment the
     * system recreates from its arguments starts with 0 here.
     */
    protected int mCrossPromoOffset = 0;

    /**
     * Set whenever the activity hands back a manager; FacebookNativesListener reads it from the
     * fragment when ads finish loading.
     */
    protected NativeAdsManager mNativesManager;


    public static StoreFragment newGalleryInstance() {
        Bundle args = new Bundle();
        args.putInt(ARG_STORE_TYPE, STORE_TYPE_GALLERY);

        StoreFragment fragment = new StoreFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Offset and tracking source go straight into fields, while only the store type goes into the
     * arguments bundle.
     */
    public static StoreFragment newCrossPromoInstance(int offset, String trackingSource) {
        Bundle args = new Bundle();
        args.putInt(ARG_STORE_TYPE, STORE_TYPE_CROSS_PROMO);

        StoreFragment fragment = new StoreFragment();
        fragment.mCrossPromoOffset = offset;
        fragment.trackingSource = trackingSource;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() must be non-null, so the fragment has to be built through one of the
        // factory methods.
        mStoreType = getArguments().getInt(ARG_STORE_TYPE);
        // Falls back to the simple class name plus the type, e.g. "StoreFragment_0" for a gallery
        // store created without a tracking source.
        trackingSource = trackingSource == null ? getClass().getSimpleName() + "_" + mStoreType : trackingSource;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_store, container, false);

        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet_device);
        // Two columns on phones and three on tablets. StoreSpanSizeLookup and the native-item
        // spacing in the loaders use the same 2/3 rule.
        gridLayoutManager = new CustomGridLayoutManager(getContext(), isTablet ? 3 : 2);
        ((GridLayoutManager) gridLayoutManager).setSpanSizeLookup(new StoreSpanSizeLookup());

        // Starts empty; the asynchronous loads fill it through setItems.
        mAdapter = new MoreAdapter();

        RecyclerView recyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_more);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(mAdapter);


        return v;
    }

    /**
     * Cached activity used by the gallery click path, which checks it for null.
     */
    MainActivity mMainActivity;
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The click listener is attached before the first load, so items are clickable as soon as
        // they appear.
        mAdapter.setOnItemClickListener(new StoreItemClickListener());
        mMainActivity = (MainActivity) getActivity();

        // Calls the handler directly to run the first load without waiting for a network event,
        // then subscribes for later reloads. The subscription is undone in onDestroyView.
        onNetConnectEvent(new NetConnectEvent());
        EventBus.getDefault().register(this);
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("UnusedParameters")
    @Subscribe
    public void onNetConnectEvent(NetConnectEvent event) {
        final MainActivity activity = (MainActivity) getActivity();
        boolean isTablet = activity.getResources().getBoolean(R.bool.is_tablet_device);
        final int numItemsPerRow = (isTablet ? 3 : 2);

        // The callback can arrive after the fragment has detached, so it fetches the activity and
        // context again instead of using the values above.
        activity.getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings tmeCustomSettings) {

                // Stop if the fragment is no longer attached
                final MainActivity activity = (MainActivity) getActivity();
                final Context context = StoreFragment.this.getContext();
                // Returns when either the context or the activity is gone. For example, a non-null
                // context with a null activity still returns.
                if (context == null || (activity == null && StoreFragment.this.getContext() != null)) {
                    return;
                }

                // Get store data
                CustomSettings customSettings = Utils.castOrNull(tmeCustomSettings, CustomSettings.class);
                // customSettings may be null here, and storeData is then null as well.
                CustomSettings.StoreData storeData = customSettings == null ? null : customSettings.storeData;

                //Add item and promoted item
                List<Object> items;
                int itemsCount = 0;

                // The gallery path skips the offline and storeData checks. The settings are passed
                // on only so promoted themes can be placed among the images.
                if (mStoreType == STORE_TYPE_GALLERY) {
                    loadFromGallery(customSettings);

                    activity.getFacebookNativeManager("WpList", new TmeResultCallback<NativeAdsManager>() {
                        @Override
                        public void onResult(NativeAdsManager tmeFacebookNativeManager) {
                            if (tmeFacebookNativeManager != null) {
                                mNativesManager = tmeFacebookNativeManager;
                                mNativesManager.setListener(new FacebookNativesListener(StoreFragment.this));

                                // Ads that are already loaded are reused only if at least one
                                // unique ad exists. Otherwise loading starts, the adapter is told
                                // it is pending, and FacebookNativesListener reports the outcome
                                // later.
                                if (mNativesManager.isLoaded() && (mNativesManager.getUniqueNativeAdCount() != 0)) {
                                    mAdapter.onNativesLoadingFinished(mNativesManager);
                                } else {
                                    mNativesManager.loadAds();
                                    mAdapter.onNativesLoadingStarted();
                                }
                            } else {
                                mAdapter.onNativesLoadingError();
                            }
                        }
                    });
                } else {
                    // Check if the app is not in offline mode
                    if (!Utils.isOffline(context) && (storeData != null)) {
                        items = new ArrayList<>();

                        // Only the cross-promo type sets a count. Any other type keeps 0 and leads
                        // to the toast and back-stack pop below.
                        switch (mStoreType) {
                            case STORE_TYPE_CROSS_PROMO:
                                itemsCount = customSettings.promotedThemes == null ? 0 : customSettings.promotedThemes.size();
                                break;
                        }

                        // Check if there are items to show
                        if (itemsCount == 0) {
                            showStoreErrorToast();
                            getFragmentManager().popBackStack();
                        } else {
                            // Cycles through promotedThemes for the native slots, wrapping with
                            // the modulo.
                            int promotedPosition = 0;
                            for (int i = 0; i < itemsCount; i++) {

                                // Add promoted item
                                if ((i % (numItemsPerRow * 2) == 0) && (i != 0)) {
                                    PromotedThemesResponse promotedItem = null;
                                    if ((customSettings.promotedThemes != null) && !customSettings.promotedThemes.isEmpty()) {
                                        promotedItem = customSettings.promotedThemes.get(promotedPosition % customSettings.promotedThemes.size());
                                        promotedPosition++;
                                    }
                                    items.add(new MoreAdapter.NativeItem(promotedItem));
                                }

                                //Add store item
                                MoreAdapter.PreviewItem previewItem = null;
                                switch (mStoreType) {
                                    case STORE_TYPE_GALLERY:
                                        previewItem = new MoreAdapter.PreviewItem("", "", null, null);
                                        break;

                                    case STORE_TYPE_CROSS_PROMO: {
                                        // Shifts the start by offset × (itemsCount / 6). For
                                        // example, 12 themes with offset 1 shift by 2, so i=0 maps
                                        // to 2 and i=11 wraps to 1. With fewer than 6 themes the
                                        // integer division gives no shift.
                                        int themeIndex = (i + (mCrossPromoOffset * (itemsCount / 6))) % itemsCount;
                                        PromotedThemesResponse promotedItem = customSettings.promotedThemes.get(themeIndex);
                                        previewItem = new MoreAdapter.PreviewItem(promotedItem.theme_name,
                                                promotedItem.preview_image,
                                                null,
                                                promotedItem);
                                        break;
                                    }
                                }

                                // previewItem stays null only for store types that have no case in
                                // this switch.
                                if (previewItem != null) {
                                    items.add(previewItem);
                                }

                            }
                            // The whole list is replaced and the full grid is redrawn rather than
                            // individual positions.
                            mAdapter.setItems(items);
                            mAdapter.notifyDataSetChanged();

                            // Same ad setup as the gallery path, run only after the items are in
                            // place.
                            activity.getFacebookNativeManager("WpList", new TmeResultCallback<NativeAdsManager>() {
                                @Override
                                public void onResult(NativeAdsManager tmeFacebookNativeManager) {
                                    if (tmeFacebookNativeManager != null) {
                                        mNativesManager = tmeFacebookNativeManager;
                                        mNativesManager.setListener(new FacebookNativesListener(StoreFragment.this));

                                        if (mNativesManager.isLoaded() && (mNativesManager.getUniqueNativeAdCount() != 0)) {
                                            mAdapter.onNativesLoadingFinished(mNativesManager);
                                        } else {
                                            mNativesManager.loadAds();
                                            mAdapter.onNativesLoadingStarted();
                                        }
                                    } else {
                                        mAdapter.onNativesLoadingError();
                                    }
                                }
                            });

                        }

                    } else {
                        // Reached when offline or when the settings have no store data.
                        showStoreErrorToast();

                        FragmentManager fragmentManager = getFragmentManager();
                        // The fragment may already be detached when the callback runs, so the
                        // manager can be null.
                        if (fragmentManager != null) {
                            fragmentManager.popBackStack();
                        }
                    }
                }
            }
        });
    }

    /**
     * Queries all external images ordered by _ID ascending and makes one GalleryItem per row. When
     * settings with promoted themes exist, it adds a NativeItem before every numItemsPerRow × 2
     * images. A null cursor or zero rows leaves count at 0, which shows the toast and leaves the
     * store.
     */
    private void loadFromGallery(@Nullable CustomSettings customSettings) {
        List<Object> items = new ArrayList<>();
        boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet_device);
        final int numItemsPerRow = (isTablet ? 3 : 2);

        final Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        final String[] columns = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media._ID};
        final String orderBy = MediaStore.Images.Media._ID;
        final ContentResolver cr = getContext().getContentResolver();
        final Cursor cursor = cr.query(uri, columns, null, null, orderBy);
        int count = 0;
        int promotedPosition = 0;
        if (cursor != null) {
            // All three columns are in the projection, so their indexes resolve.
            final int idColumn = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            final int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            final int nameColumn = cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME);
            count = cursor.getCount();
            for (int i = 0; i < count; i++) {
                cursor.moveToPosition(i);

                int id = cursor.getInt(idColumn);
                String name = cursor.getString(nameColumn);
                // The DATA column's value is kept as the item's url and parsed into a Uri when the
                // item is clicked.
                String url = cursor.getString(dataColumn);

                MoreAdapter.GalleryItem galleryItem = new MoreAdapter.GalleryItem(name, url, id);

                // Unlike the cross-promo path, a native slot is added only when a theme exists, so
                // without themes the grid holds images alone.
                if (customSettings != null && (i % (numItemsPerRow * 2) == 0) && (i != 0)) {
                    PromotedThemesResponse promotedItem = null;
                    if (customSettings.promotedThemes != null && !customSettings.promotedThemes.isEmpty()) {
                        promotedItem = customSettings.promotedThemes.get(promotedPosition % customSettings.promotedThemes.size());
                        promotedPosition++;
                    }

                    if (promotedItem != null)
                        items.add(new MoreAdapter.NativeItem(promotedItem));
                }

                items.add(galleryItem);
            }

            cursor.close();
        }

        // count covers both a null cursor and an empty media store.
        if (count == 0) {
            showStoreErrorToast();
            getFragmentManager().popBackStack();
        } else {
            mAdapter.setItems(items);
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * Once cropping finishes, the store is popped from the activity's back stack. The gallery
     * click deliberately leaves it there until this event arrives.
     */
    @Subscribe
    public void onCropFinishedEvent(CropFinishedEvent event) {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Last gallery item the user picked for cropping.
     */
    MoreAdapter.GalleryItem mCropGalleryItem;

    private class StoreItemClickListener implements MoreAdapter.OnItemClickedListener {
        @Override
        public void onItemClick(int clickedItemType, Object data, RecyclerView.ViewHolder holder) {

            // By default a click closes the store. Cases that open another screen clear this flag.
            boolean removeFragmentFromStack = true;
            switch (clickedItemType) {
                // Preview item
                case MoreAdapter.THUMBNAIL:
                    MoreAdapter.PreviewItem previewItem = (MoreAdapter.PreviewItem) data;
                    // A preview item without promoted-theme data simply closes the store.
                    if (previewItem.data instanceof PromotedThemesResponse) {
                        PromotedThemesResponse promotedItem = (PromotedThemesResponse) previewItem.data;

                        MainActivity activity = (MainActivity) getActivity();
                        // The adapter position and the tracking source go along with the theme for
                        // tracking.
                        activity.goToPromotedItem(promotedItem, trackingSource, holder.getAdapterPosition());
                        removeFragmentFromStack = false;
                    }
                    break;

                // Gallery item
                case MoreAdapter.GALLERY:
                    mCropGalleryItem = ((MoreAdapter.GalleryItem) data);
                    // The stored file path is parsed and passed back as a string to the crop
                    // screen.
                    Uri picUri = Uri.parse(mCropGalleryItem.url);
                    removeFragmentFromStack = false;

                    if (mMainActivity != null) {
                        mMainActivity.onShowCropImage(picUri.toString());
                    }
                    Analytics.tagEvent(Analytics.Event.SELECT_FROM_GALLERY);
                    break;
            }

            if (removeFragmentFromStack) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }

        @Override
        public void onPromotedThemeClicked(PromotedThemesResponse theme, int position) {
            // The title is filled by type, e.g. "Store (Gallery)", and passed where an item click
            // would pass trackingSource.
            String screenTitle = "Store (%s)";
            switch (mStoreType) {
                case STORE_TYPE_CROSS_PROMO:
                    screenTitle = String.format(screenTitle, "Cross promo");
                    break;

                case STORE_TYPE_GALLERY:
                    screenTitle = String.format(screenTitle, "Gallery");
                    break;

                default:
                    screenTitle = String.format(screenTitle, "Unknown");
                    break;
            }

            MainActivity activity = (MainActivity) getActivity();
            activity.goToPromotedItem(theme, screenTitle, position);
        }
    }

    protected void showStoreErrorToast() {
        Context context = getContext();
        if (context != null) {
            Toast toast = Toast.makeText(context, R.string.toast_unable_to_access_store, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * Thumbnail and gallery items take one cell, and native items take the full row. Any other
     * view type throws, so the adapter must only produce these three.
     */
    private class StoreSpanSizeLookup extends GridLayoutManager.SpanSizeLookup {
        @Override
        public int getSpanSize(int position) {
            // The tablet check has to match the column count chosen in onCreateView, or native
            // rows would not fill the row exactly.
            boolean isTablet = getContext().getResources().getBoolean(R.bool.is_tablet_device);
            switch (mAdapter.getItemViewType(position)) {
                // Preview and gallery items take one cell
                case MoreAdapter.THUMBNAIL:
                case MoreAdapter.GALLERY:
                    return 1;

                // Native items span the whole row
                case MoreAdapter.NATIVE:
                    return  isTablet ? 3 : 2;
            }
            throw new IllegalStateException("at pos " + position);
        }
    }

    /**
     * Combines the full class name with the tracking source, so stores with different sources get
     * different hashes.
     */
    @Override
    protected String getUniqueHash() {
        return this.getClass().getName() + "_" + trackingSource;
    }

    protected String trackingSource;


    @Override
    protected void onNewAdapterItemIsVisible(int position) {
        try {
            // Native and gallery entries fail these casts. The catch swallows that, and also an
            // out-of-range position, so only promoted preview items are tracked.
            MoreAdapter.PreviewItem previewItem = (MoreAdapter.PreviewItem) mAdapter.getItems().get(position);
            PromotedThemesResponse theme = (PromotedThemesResponse) previewItem.data;

            Analytics.trackStoreView(trackingSource, theme, position);
        } catch (Exception e) {
            // Not a tracked preview item
        }

    }

    /**
     * Holds the fragment weakly, so the ads manager that keeps this listener does not keep the
     * fragment reachable. Each callback does nothing once the fragment has been collected.
     */
    protected static class FacebookNativesListener implements NativeAdsManager.Listener {
        private final WeakReference<StoreFragment> mFragmentRef;

        public FacebookNativesListener(StoreFragment fragment) {
            this.mFragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onAdsLoaded() {

            StoreFragment fragment = mFragmentRef.get();

            if (fragment != null) {
                // Uses the fragment's current manager field, which is the one most recently set in
                // onNetConnectEvent.
                fragment.mAdapter.onNativesLoadingFinished(fragment.mNativesManager);
            }
        }

        @Override
        public void onAdError(AdError adError) {

            StoreFragment fragment = mFragmentRef.get();

            if (fragment != null) {
                fragment.mAdapter.onNativesLoadingError();
            }
        }
    }
}

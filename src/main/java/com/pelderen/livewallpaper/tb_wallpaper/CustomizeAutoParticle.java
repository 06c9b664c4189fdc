/*
 * Shows a grid for picking the automatic particle set. The grid holds a default item, a popular
 * action and up to two store particles of type "auto" taken from the custom settings. The chosen
 * item is tracked by a hash of its particle's name, kept in shared preferences and reloaded on
 * resume. A store click starts one Picasso load per image, each into its own CallbackStateLoader.
 * onLoaderStateChanged waits until every loader has succeeded, then turns the images into textures
 * and saves them; on a failure or cancel it drops the whole set instead. While mParticleLoaders is
 * non-null a load is pending, so further store clicks are ignored, and onDestroy cancels the
 * pending loads.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.dramerio.tmelib.TmeAppCompatActivity;
import com.dramerio.tmelib.TmeCustomSettings;
import com.dramerio.tmelib.TmeResultCallback;
import com.pelderen.livewallpaper.CachedImages;
import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.events.NetConnectEvent;
import com.pelderen.livewallpaper.tb_wallpaper.items.BaseDisplayItemsAdapter;
import com.pelderen.livewallpaper.tb_wallpaper.items.DisplayItem;
import com.pelderen.livewallpaper.tb_wallpaper.items.ItemHolder;
import com.pelderen.livewallpaper.tb_wallpaper.settings.CustomSettings;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;

import java.io.File;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CustomizeAutoParticle extends CustomizeFragment implements CallbackStateLoader.OnStateChangeListener {

    /**
     * Preference key under which the selected item's hash is stored across sessions.
     */
    protected static String SELECTED_ITEM_HASH_KEY = "AutoParticleSelectedItemHash";
    /**
     * Hash of items with no particle data, and the value read when nothing is stored yet, so such
     * an item starts out checked.
     */
    protected static int SELECTED_ITEM_DEFAULT_HASH = 0;
    /**
     * Holder currently showing the check mark, so that setSelection can hide it when another item
     * is chosen.
     */
    protected ItemHolder mSelectedItemHolder;
    protected int mSelectedItemHash = SELECTED_ITEM_DEFAULT_HASH;

    private MainActivity mMainActivity;

    @Override
    protected BaseDisplayItemsAdapter newAdapter() {
        return new AutoParticleDisplayItemsAdapter();
    }

    public static int getDefaultResId() {
        return R.drawable.auto_res_star_1_file;
    }

    /**
     * One loader per image of the particle being downloaded, or null when no download is pending.
     */
    CallbackStateLoader [] mParticleLoaders = null;
    /**
     * Particle whose images are loading; saved with the textures once all loads succeed.
     */
    Particle mLoadingDataInfo;

    @Override
    public void onDestroy() {
        // A pending download is cancelled so its loaders do not report back after the fragment is
        // gone.
        if (mParticleLoaders != null) {
            Context context = getContext();
            for (CallbackStateLoader cb : mParticleLoaders) {
                cb.cancel(context);
            }
        }
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        // Clears the activity's loading state in case a download was still running when the
        // fragment left.
        super.onDetach();
        if (mMainActivity != null) {
            mMainActivity.onAutoParticleLoading(false);
        }
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mMainActivity = (MainActivity) getActivity();
        // Builds the list once directly, because events posted before registration are not
        // delivered to this fragment.
        onNetConnectEvent(new NetConnectEvent());
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Rebuilds the list from scratch on each network event, starting with the two fixed items.
     */
    @Subscribe
    public void onNetConnectEvent(NetConnectEvent event) {
        getAdapter().removeAllItems();
        getAdapter().addItem(
                new DisplayItem().setEmbedded(getString(R.string.default_name), DisplayItem.SubType.PARTICLE, getDefaultResId(), false, null)
        );
        getAdapter().addItem(
                new DisplayItem().setAction(getString(R.string.popular_name), DisplayItem.SubType.POPULAR, R.mipmap.popular, false, null)
        );
        TmeAppCompatActivity activity = Utils.castOrNull(getActivity(), TmeAppCompatActivity.class);
        // Takes a new fill number so that a slower settings answer from an earlier fill is
        // ignored.
        final int fill = ++mFillCount;
        activity.getCustomSettings(new TmeResultCallback<TmeCustomSettings>() {
            @Override
            public void onResult(TmeCustomSettings tmeCustomSettings) {
                CustomSettings customSettings = Utils.castOrNull(tmeCustomSettings, CustomSettings.class);
                if(fill != mFillCount || customSettings == null || customSettings.storeData == null || customSettings.storeData.particleList == null) return;
                // A detached fragment has no context, so the answer is dropped.
                if (getContext() == null) return;
                // Generate the thumbnail items
                int numItemsToAdd = 2;
                for (int i = 0; i < customSettings.storeData.particleList.size(); i++) {
                    Particle particle = customSettings.storeData.particleList.get(i);
                    if (!"auto".equalsIgnoreCase(particle.typeName)) continue;

                    // Inserting at index 1 keeps the default first and the popular action last,
                    // but reverses the store order: from [default, popular], auto particle A gives
                    // [default, A, popular], then B gives [default, B, A, popular].
                    getAdapter().addItem(1, new DisplayItem().setStore(particle.name, particle.preview, false, particle));
                    numItemsToAdd--;

                    if (numItemsToAdd <= 0) {
                        break;
                    }
                }
            }
        });
    }


    public class AutoParticleDisplayItemsAdapter extends BaseDisplayItemsAdapter {
        /**
         * Moves the check mark to the given holder and stores the hash with commit, which writes
         * the preferences synchronously.
         */
        protected void setSelection(ItemHolder holder, int itemHash) {
            if(mSelectedItemHolder != null) {
                mSelectedItemHolder.checked.setVisibility(View.INVISIBLE);
            }
            holder.checked.setVisibility(View.VISIBLE);
            mSelectedItemHolder = holder;
            mSelectedItemHash = itemHash;

            Context context = holder.view.getContext();
            SharedPreferences sp = Utils.getSharedPrefs(context);
            sp.edit().putInt(SELECTED_ITEM_HASH_KEY, mSelectedItemHash).commit();
        }


        /**
         * EMBEDDED, STORE and CACHED items hash to their particle's name hash, or to the default 0
         * when they carry no data; any other type returns -1.
         */
        protected int getItemHash(DisplayItem item) {
            int itemHash = -1;
            if (item.getType() == DisplayItem.Type.EMBEDDED || item.getType() == DisplayItem.Type.STORE || item.getType() == DisplayItem.Type.CACHED) {
                Particle particle = (Particle)item.getData();
                if(particle != null) {
                    itemHash = particle.name.hashCode();
                }
                else {
                    itemHash = SELECTED_ITEM_DEFAULT_HASH;
                }
            }
            return itemHash;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position, List payloads) {
            super.onBindViewHolder(holder, position, payloads);
            final ItemHolder h = (ItemHolder)holder;

            final DisplayItem item = getItem(position);
            final int itemHash = getItemHash(item);
            // The bound holder that matches the stored hash becomes the selected holder, since
            // holders are recycled and the earlier one may now show another item.
            if(mSelectedItemHash == itemHash) {
                h.checked.setVisibility(View.VISIBLE);
                mSelectedItemHolder = h;
            }
            else {
                h.checked.setVisibility(View.INVISIBLE);
            }

            if(item.getType() == DisplayItem.Type.ACTION && item.getSubType() == DisplayItem.SubType.POPULAR) {
                h.showAdIcon(true);
                h.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            }
            else {
                h.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                h.showAdIcon(false);
            }

            // Particle items are previewed over the current background: the fallback drawable when
            // none is set, Picasso for a preview containing "http", and otherwise a bitmap read
            // from the cached preview file.
            if(DisplayItem.Type.STORE == item.getType() || DisplayItem.Type.EMBEDDED == item.getType()) {
                h.background.setVisibility(View.VISIBLE);
                if (Utils.getCurrentBackgroundObject() == null) {
                    h.background.setImageResource(R.drawable.bg_1_bg_1024);
                } else {
                    String preview = Utils.getCurrentBackgroundObject().preview;
                    if (preview.indexOf("http") != -1) {
                        Picasso.with(getContext())
                                .load(preview)
                                .placeholder(Utils.getPlaceHolderRes())
                                .into(h.background);
                    } else {
                        File previewBackground = CachedImages.getFilePreview(preview);
                        Bitmap previewBackgroundBM = CachedImages.getBitmapFromFile(previewBackground);
                        h.background.setImageBitmap(previewBackgroundBM);
                    }
                }

                // The particle image is shrunk to 85% and rotated through 360 degrees every 4000
                // ms; the end listener restarts it, so the spin loops for as long as the holder
                // shows a particle.
                h.image.setScaleX(0.85f);
                h.image.setScaleY(0.85f);
                h.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                h.imageAnimation = ObjectAnimator.ofFloat(h.image, View.ROTATION, 0, 360);
                h.imageAnimation.setDuration(4000);
                h.imageAnimation.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        h.imageAnimation.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                        h.imageAnimation.start();
                    }
                });

                h.imageAnimation.start();
            }
            else {
                // A recycled holder may still carry a running rotation from a particle item; its
                // listener goes first, as cancel ends it and the end would start it again.
                if(h.imageAnimation != null) {
                    h.imageAnimation.removeAllListeners();
                    h.imageAnimation.cancel();
                }
                h.imageAnimation = null;

                h.background.setVisibility(View.INVISIBLE);
                h.image.setScaleX(1.f);
                h.image.setScaleY(1.f);
                if(item.getType() == DisplayItem.Type.ACTION && item.getSubType() == DisplayItem.SubType.POPULAR) {
                    h.image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    h.showAdIcon(true);
                }
                else {
                    h.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    h.showAdIcon(false);
                }
            }


            h.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View view) {
                    // Plays the click animation first, then acts on the item type.
                    h.viewClickAnimation.start();

                    switch (item.getType()) {
                        case ACTION:
                            if(mMainActivity != null) {
                                mMainActivity.showCrossPromoBrowser(MainActivity.CROSS_PROMO_OFFSET_FOR_PARTICLE_POPULAR,
                                    getString(R.string.source_customize_particle), getString(R.string.source_customize_particle_popular));
                            }
                            break;
                        case EMBEDDED:
                            // The default choice restores the unified particle images and saves
                            // null particle data and textures, so no store set stays applied.
                            Utils.restoreUnifiedParticleImages(getContext());
                            Utils.saveUnifiedParticles(getContext(), null, null);
                            setAnalyticsAndMetaData(getString(R.string.default_name));
                            setSelection(h, itemHash);
                            break;
                        case STORE:
                            {
                                Particle infoParticle = (Particle) item.getData();
                                // Runs only when no download is pending; a click during a load
                                // does nothing.
                                if(mParticleLoaders == null) {
                                    // The image count sets the number of loaders: a particle with
                                    // three images gets three loaders, and onLoaderStateChanged
                                    // fires once for each.
                                    int nImagesToLoad = infoParticle.imageList.size();
                                    mParticleLoaders = new CallbackStateLoader[nImagesToLoad];
                                    for (int i = 0; i < mParticleLoaders.length; i++) {
                                        mParticleLoaders[i] = new CallbackStateLoader(CustomizeAutoParticle.this);
                                    }
                                    // Set before any load starts, because onLoaderStateChanged
                                    // throws if it finds this null on a success.
                                    mLoadingDataInfo = infoParticle;
                                    if(mMainActivity != null) {
                                        mMainActivity.onAutoParticleLoading(true);
                                    }

                                    for (int i = 0; i < nImagesToLoad; i++) {
                                        Picasso
                                                .with(getContext())
                                                .load(infoParticle.imageList.get(i))
                                                .into(mParticleLoaders[i]);
                                    }
                                    // Analytics and the selection are recorded at click time,
                                    // before the images have arrived.
                                    setAnalyticsAndMetaData(infoParticle.name);
                                    setSelection(h, itemHash);
                                }
                            }
                            break;
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads the stored hash, and drops the holder because it may be stale; the next bind
        // that matches sets it again.
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        mSelectedItemHash = sp.getInt(SELECTED_ITEM_HASH_KEY, SELECTED_ITEM_DEFAULT_HASH);
        mSelectedItemHolder = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        // Stores the particle scale read from native code under the particle scale key.
        sp.edit().putFloat(getContext().getString(R.string.key_particle_scale_id), Native.getParticleScale()).apply();
    }

    /**
     * Called by each loader as its state changes, so a multi-image set calls this several times.
     */
    @Override
    public void onLoaderStateChanged(CallbackStateLoader.LoaderState oldState, CallbackStateLoader.LoaderState currentState) {
        if(currentState == CallbackStateLoader.LoaderState.SUCCESS) {
            if(mLoadingDataInfo == null) {
                throw new IllegalStateException();
            }

            // Only the last loader to succeed gets past this loop: with three images, the first
            // two successes return here and the third builds the textures.
            for (CallbackStateLoader particleLoader : mParticleLoaders) {
                if(particleLoader.getState() != CallbackStateLoader.LoaderState.SUCCESS) {
                    return;
                }
            }

            Context context = getContext();
            // Collects the drawables in image order, since index i holds the loader for image i.
            BitmapDrawable [] drawables = new BitmapDrawable[mParticleLoaders.length];
            for (int i = 0; i < mParticleLoaders.length; i++) {
                CallbackStateLoader particleLoader = mParticleLoaders[i];
                drawables[i] = particleLoader.getDrawable(context);
            }

            Texture[] textures = Utils.changeUnifiedParticleImages(drawables);
            Utils.saveUnifiedParticles(context, mLoadingDataInfo, textures);

            if(mMainActivity != null) {
                mMainActivity.onAutoParticleLoading(false);
            }
            // Clearing the loaders ends the download and lets the next store click start a new
            // one.
            mParticleLoaders = null;
        }
        else {
            // On failure or cancel the set is dropped: the other loads are cancelled and the
            // loaders cleared, so the current set stays and a later store click loads again.
            if((currentState == CallbackStateLoader.LoaderState.FAILED ||
                    currentState == CallbackStateLoader.LoaderState.CANCELLED) && mParticleLoaders != null) {
                // The field is cleared before the cancels, so a CANCELLED report from one of these
                // cancels finds it null and does not repeat this step.
                CallbackStateLoader [] loaders = mParticleLoaders;
                mParticleLoaders = null;
                for (CallbackStateLoader cb : loaders) {
                    cb.cancel(getContext());
                }
                if(mMainActivity != null) {
                    mMainActivity.onAutoParticleLoading(false);
                }
            }
        }
    }


    /**
     * Tags a particle click event with the given name and stores the current time under the shape
     * set time key.
     */
    protected void setAnalyticsAndMetaData(String name) {
        Analytics.tagEvent(Analytics.Event.CLICK_PARTICLE,
                new Analytics.ParamValue(Analytics.Param.NAME, name));

        SharedPreferences sp = Utils.getSharedPrefs(getContext());
        long nowInMs = System.currentTimeMillis();
        sp.edit().putLong(getContext().getString(R.string.key_shape_set_time), nowInMs).apply();
    }
}

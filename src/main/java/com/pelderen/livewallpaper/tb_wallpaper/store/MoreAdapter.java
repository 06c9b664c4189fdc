/*
 * Feeds a RecyclerView with three kinds of entries: MediaStore gallery images, remote previews
 * loaded with Picasso, and native ad slots. setItems replaces the list and rejects objects of any
 * other type. getItemViewType picks the view type from the item's class, and creation and binding
 * dispatch on that type, with gallery and preview rows sharing one card layout. The three
 * onNatives... methods rewrite the state of every NativeItem and refresh only those rows. Image
 * views carry their pending load (an AsyncThumbnail or a Picasso Target) as their tag; recycling
 * cancels it for gallery rows, and each load clears the tag when it finishes.
 */
package com.pelderen.livewallpaper.tb_wallpaper.store;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.NativeViewHolder;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedThemesResponse;
import com.pelderen.livewallpaper.tb_wallpaper.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

	/**
	 * These are the RecyclerView view types: THUMBNAIL for PreviewItem rows, NATIVE for NativeItem
	 * rows and GALLERY for GalleryItem rows.
	 */
	public static final int THUMBNAIL = 0;
	public static final int NATIVE = 1;
	public static final int GALLERY = 2;

	private final List<Object> mItems = new ArrayList<>();

	private OnItemClickedListener mOnItemClickListener = null;

	/**
	 * Returns the live list, not a copy, and changes made through it are not announced to the
	 * RecyclerView.
	 */
	public List<Object> getItems() {
		return mItems;
	}

	/**
	 * Null just empties the list. Types are checked while adding, so a bad item throws after the
	 * earlier items are already in the list and before notifyDataSetChanged runs.
	 */
	public void setItems(List<Object> items) {
		mItems.clear();
		if (items != null) {
			for (Object item : items) {
				if (!(item instanceof GalleryItem) && !(item instanceof PreviewItem) && !(item instanceof NativeItem)) {
					throw new IllegalArgumentException();
				}
				mItems.add(item);
			}
		}
		notifyDataSetChanged();
	}

	public void onNativesLoadingStarted() {
		// Marks every native slot as loading, with no error and no ad.
		onNativesStateChanged(null, true, false);
	}

	public void onNativesLoadingError() {
		onNativesStateChanged(null, false, true);
	}

	/**
	 * Each native slot takes an ad from this manager, if it has any.
	 */
	public void onNativesLoadingFinished(NativeAdsManager nativeAdsManager) {
		onNativesStateChanged(nativeAdsManager, false, false);
	}

	public void setOnItemClickListener(OnItemClickedListener onItemClickListener) {
		this.mOnItemClickListener = onItemClickListener;
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		RecyclerView.ViewHolder holder = null;
		switch (viewType) {
			case THUMBNAIL:
			case GALLERY:
				// Gallery and preview rows share one layout and ViewHolder and differ only in how
				// they are bound.
				View v = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.card_more_screen, viewGroup, false);
				holder = new ViewHolder(v);
				break;
			case NATIVE:
				v = LayoutInflater.from(viewGroup.getContext())
						.inflate(R.layout.view_facebook_native, viewGroup, false);
				holder = new NativeViewHolder(v);
				break;
		}
		return holder;
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		// The view type decides the casts below, so getItemViewType and these casts must stay in
		// step.
		final int type = getItemViewType(position);

		switch (type) {
			case THUMBNAIL: {
				bindThumbnailViewHolder((ViewHolder) holder, (PreviewItem) mItems.get(position));
				break;
			}
			case NATIVE: {
				bindNativeViewHolder((NativeViewHolder) holder, (NativeItem) mItems.get(position));
				break;
			}
			case GALLERY: {
				bindThumbnailViewHolder((ViewHolder) holder, (GalleryItem) mItems.get(position));
				break;
			}
			default: {
				// getItemViewType only returns the three constants, so this branch is reached only
				// if those fall out of step.
				throw new RuntimeException();
			}
		}
	}

	@Override
	public void onViewRecycled(RecyclerView.ViewHolder holder) {
		// The holder's own view type is used, as a recycled holder may have no adapter position.
		switch (holder.getItemViewType()) {
			// Only gallery rows are cleaned up here: a running thumbnail task is cancelled so its
			// result is dropped rather than drawn into a view that now shows another item, and the
			// image is cleared.
			case GALLERY: {
				ImageView image = ((MoreAdapter.ViewHolder)holder).image;
				Object tag = image.getTag();
				if (tag instanceof AsyncThumbnail) {
					AsyncThumbnail asyncTask = (AsyncThumbnail) tag;
					asyncTask.cancel(true);
					image.setTag(null);
				}
				image.setImageDrawable(null);
				break;
			}
		}
	}

	//region Type-specific binders
	//---------------------------------------------------------------------------------------------
	private void bindThumbnailViewHolder(final ViewHolder holder, final GalleryItem item) {
		holder.title.setText(item.title);

		// This URI is only logged; the thumbnail itself is fetched by MediaStore ID.
		String imagePathUri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(item.mediaStoreId)).toString();
		Log.i("GalleryThumb", imagePathUri);

		AsyncThumbnail asyncThumbnail = new AsyncThumbnail(holder.image).execute(item.mediaStoreId);
		// Setting the tag after execute is enough, because onPostExecute, which clears it, runs
		// later on this same UI thread.
		holder.image.setTag(asyncThumbnail);

		// Each bind installs a new listener, which replaces the one from the item previously bound
		// to this holder.
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(GALLERY, item, holder);
				}
			}
		});
	}

	private void bindThumbnailViewHolder(final ViewHolder holder, final PreviewItem item) {
		holder.title.setText(item.title);
		Picasso.with(holder.itemView.getContext())
				.load(item.previewUrl)
				.fit()
				.centerCrop()
				.placeholder(Utils.getPlaceHolderRes())
				.into(holder.image);
		// Without a background URL, any background left from an earlier bind is removed.
		// setBackground exists only from JELLY_BEAN (API 16), so older versions use the deprecated
		// setter.
		if (item.backgroundUrl == null) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				holder.image.setBackgroundDrawable(null);
			} else {
				holder.image.setBackground(null);
			}
		} else {
			// The background drawable sits behind the preview, which is shown with FIT_CENTER.
			holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER);

			Target target = new Target() {
				@Override
				public void onPrepareLoad(Drawable placeHolderDrawable) {
				}

				@Override
				public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
					Drawable d = new BitmapDrawable(holder.image.getResources(), bitmap);
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						holder.image.setBackgroundDrawable(d);
					} else {
						holder.image.setBackground(d);
					}
					// Dropping the tag releases the only strong reference to the target once it
					// has been used.
					holder.image.setTag(null);
				}

				@Override
				public void onBitmapFailed(Drawable errorDrawable) {
					holder.image.setTag(null);
				}
			};

			// the tag keeps a strong reference to the target while Picasso loads it
			holder.image.setTag(target);

			Picasso.with(holder.itemView.getContext())
					.load(item.backgroundUrl)
					.placeholder(Utils.getPlaceHolderRes())
					.into(target);
		}
		holder.image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mOnItemClickListener != null) {
					mOnItemClickListener.onItemClick(THUMBNAIL, item, holder);
				}
			}
		});
	}

	private void bindNativeViewHolder(final NativeViewHolder holder, final NativeItem item) {
		// Every bind first hides the ad, the loading animation and the placeholder, so a recycled
		// holder shows only the state chosen below.
		holder.adRoot.setVisibility(View.GONE);
		holder.smileyLoading.setVisibility(View.GONE);
		holder.smileyLoading.stop();

		holder.placeHolder.setVisibility(View.GONE);

		// Order of precedence: a loaded ad, then loading, then an error that has a promoted theme
		// to show. An error with a null placeholder, or a slot that was never updated, leaves the
		// row blank.
		if (item.nativeAd != null) {
			final NativeAd nativeAd = item.nativeAd;
			holder.adRoot.setVisibility(View.VISIBLE);

			holder.showAdViews();
			holder.adChoicesContainer.addView(new AdChoicesView(holder.itemView.getContext(), nativeAd));
			holder.adMedia.setNativeAd(nativeAd);
			holder.adCallToAction.setText(nativeAd.getAdCallToAction());
			holder.adTitle.setText(nativeAd.getAdTitle());
			holder.adSubtitle.setText(nativeAd.getAdSubtitle());

			NativeAd.downloadAndDisplayImage(nativeAd.getAdIcon(), holder.adIcon);

			// Only the media view and the call-to-action respond to the ad's clicks.
			nativeAd.registerViewForInteraction(holder.itemView, Arrays.<View>asList(holder.adMedia, holder.adCallToAction));
		} else if (item.loading) {
			holder.smileyLoading.start();
			holder.smileyLoading.setVisibility(View.VISIBLE);
		}
		else if(item.error && item.placeholder != null) {
			holder.placeHolder.setVisibility(View.VISIBLE);

			holder.adRoot.setVisibility(View.VISIBLE);
			holder.adChoicesContainer.setVisibility(View.INVISIBLE);
			holder.adSubtitle.setVisibility(View.GONE);
			holder.adMedia.setVisibility(View.INVISIBLE);

			View.OnClickListener goToItemListener = new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The position is read at click time, so it reflects any moves since the row
					// was bound.
					mOnItemClickListener.onPromotedThemeClicked(item.placeholder, holder.getAdapterPosition());
				}
			};

			holder.adCallToAction.setOnClickListener(goToItemListener);
			holder.adCallToAction.setText(R.string.promoted_item_call_to_action);

			holder.placeHolder.setOnClickListener(goToItemListener);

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
	//---------------------------------------------------------------------------------------------
	//endregion

	@Override
	public int getItemCount() {
		return mItems.size();
	}

	@Override
	public int getItemViewType(int position) {
		// Anything that is not a GalleryItem or a PreviewItem counts as NATIVE; items added
		// through setItems can only be a NativeItem in that case.
		final Object item = mItems.get(position);
		return	item instanceof GalleryItem ? GALLERY :
				item instanceof PreviewItem ? THUMBNAIL : NATIVE;
	}

	/**
	 * Applies one state to every NativeItem: it sets both flags, drops the old ad, and, if the
	 * manager has at least one unique ad, gives each slot nextNativeAd(). Example: with items
	 * [Preview, Native, Gallery, Native], positions 1 and 3 change and only those two rows are
	 * notified.
	 */
	private void onNativesStateChanged(NativeAdsManager nativeAdsManager, boolean loading, boolean error) {
		List<Integer> changedItems = new ArrayList<>();
		for (int i = 0; i < mItems.size(); i++) {
			if (mItems.get(i) instanceof NativeItem) {
				NativeItem nativeItem = (NativeItem)mItems.get(i);
				nativeItem.loading = loading;
				nativeItem.error = error;
				nativeItem.nativeAd = null;
				if (nativeAdsManager != null && nativeAdsManager.getUniqueNativeAdCount() > 0) {
					nativeItem.nativeAd = nativeAdsManager.nextNativeAd();
				}
				changedItems.add(i);
			}
		}
		for (int pos : changedItems) {
			notifyItemChanged(pos);
		}
	}

	/**
	 * A row for an image on the device. url is built from the ID: ID 42 gives EXTERNAL_CONTENT_URI
	 * followed by /42.
	 */
	public static class GalleryItem {
		public final String title;
		public final String path;
		public final String url;
		public final int mediaStoreId;

		public GalleryItem(String title, String path, int mediaStoreId) {
			this.title = title;
			this.path = path;
			this.mediaStoreId = mediaStoreId;
			this.url = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, Integer.toString(mediaStoreId)).toString();
		}
	}

	public static class PreviewItem {
		public final String title;
		public final String previewUrl;
		@Nullable
		public final String backgroundUrl;

		/**
		 * A payload the adapter never reads; callers read it from the item passed to onItemClick.
		 */
		public final Serializable data;

		public PreviewItem(String title, String previewUrl, @Nullable String background, Serializable data) {
			this.title = title;
			this.previewUrl = previewUrl;
			this.backgroundUrl = background;
			this.data = data;
		}
	}

	/**
	 * placeholder is the promoted theme shown after an ad error. nativeAd, loading and error are
	 * overwritten on every call to onNativesStateChanged.
	 */
	public static class NativeItem {
		private PromotedThemesResponse placeholder;
		private NativeAd nativeAd;
		private boolean loading;
		private boolean error;

		public NativeItem(PromotedThemesResponse placeholder) {
			this.placeholder = placeholder;
		}
	}

	/**
	 * ViewHolder for the regular items
	 */
	public class ViewHolder extends RecyclerView.ViewHolder {
		public final TextView title;
		public final ImageView image;

		public ViewHolder(View v) {
			super(v);
			title = (TextView) v.findViewById(R.id.card_text);
			image = (ImageView) v.findViewById(R.id.card_image);
		}
	}

	/**
	 * Callback interface for item clicks
	 */
	interface OnItemClickedListener {
		/**
		 * type is GALLERY or THUMBNAIL, and item is the GalleryItem or PreviewItem bound to that
		 * row.
		 */
		void onItemClick(int type, Object item, RecyclerView.ViewHolder viewHolder);
		/**
		 * Fired from a native slot that shows a promoted theme after an ad error; it carries the
		 * row's adapter position at click time.
		 */
		void onPromotedThemeClicked(PromotedThemesResponse promotedThemesResponse, int position);
	}
}

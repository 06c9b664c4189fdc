/*
 * Loads a MediaStore mini thumbnail for an image ID off the UI thread and sets it into an
 * ImageView. All instances share one single-thread executor, so thumbnails load one at a time in
 * the order they were submitted. The view is held weakly, and both steps skip their work if the
 * view has been collected or the task was cancelled.
 */
package com.pelderen.livewallpaper.tb_wallpaper.store;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class AsyncThumbnail extends AsyncTask<String, Void, Bitmap> {

	public static final Executor sExecutor = Executors.newSingleThreadExecutor();

	private final WeakReference<ImageView> mWeakImageView;

	public AsyncThumbnail(ImageView view) {
		this.mWeakImageView = new WeakReference<>(view);
	}

	public AsyncThumbnail execute(int mediaStoreThumbnailId) {
		// AsyncTask parameters are typed as String here, so the ID is converted to text and parsed
		// back in doInBackground.
		executeOnExecutor(sExecutor, String.valueOf(mediaStoreThumbnailId));
		return this;
	}

	@Override
	protected Bitmap doInBackground(String... params) {
		Bitmap bitmap = null;
		ImageView imageView = mWeakImageView.get();
		if (imageView != null && !isCancelled()) {
			ContentResolver cr = imageView.getContext().getContentResolver();
			int thumbId = Integer.parseInt(params[0]);
			bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, thumbId,
					MediaStore.Images.Thumbnails.MINI_KIND, null);
		}
		return bitmap;
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		ImageView imageView = mWeakImageView.get();
		if (imageView != null && bitmap != null && !isCancelled()) {
			imageView.setImageBitmap(bitmap);
			// Clears the tag the adapter set to this task, so a later recycle finds no task to
			// cancel.
			imageView.setTag(null);
		}
	}
}

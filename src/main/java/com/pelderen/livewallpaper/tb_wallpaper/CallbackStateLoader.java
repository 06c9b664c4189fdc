package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

/**
 * Picasso target that keeps the loaded bitmap and reports every change of its state to the
 * listener. Picasso holds targets weakly, so the caller keeps the loader while it loads.
 */
public class CallbackStateLoader implements Target {

    public enum LoaderState {
        IDLE, LOADING, SUCCESS, FAILED, CANCELLED
    }

    public interface OnStateChangeListener {
        void onLoaderStateChanged(LoaderState oldState, LoaderState currentState);
    }

    protected final OnStateChangeListener mListener;
    /**
     * IDLE until Picasso calls back; cancel moves to CANCELLED from any state, even after SUCCESS.
     */
    protected LoaderState mState = LoaderState.IDLE;
    protected Bitmap mBitmap;

    public CallbackStateLoader(OnStateChangeListener listener) {
        mListener = listener;
    }

    public LoaderState getState() {
        return mState;
    }

    /**
     * The loaded image; its bitmap is null unless the state is SUCCESS.
     */
    public BitmapDrawable getDrawable(Context context) {
        return new BitmapDrawable(context.getResources(), mBitmap);
    }

    public void cancel(Context context) {
        Picasso.with(context).cancelRequest(this);
        setState(LoaderState.CANCELLED);
    }

    protected void setState(LoaderState state) {
        LoaderState oldState = mState;
        mState = state;
        // The listener runs synchronously after mState changes, so getState inside it already
        // gives the new state.
        mListener.onLoaderStateChanged(oldState, state);
    }

    @Override
    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
        // Kept before the state change, so the listener can read the image through getDrawable.
        mBitmap = bitmap;
        setState(LoaderState.SUCCESS);
    }

    @Override
    public void onBitmapFailed(Drawable errorDrawable) {
        setState(LoaderState.FAILED);
    }

    @Override
    public void onPrepareLoad(Drawable placeHolderDrawable) {
        setState(LoaderState.LOADING);
    }
}

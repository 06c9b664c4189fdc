/*
 * Takes a content URI from its arguments, decodes it scaled to the device, and lays a frame over
 * it once mImage has a size. placeFrame computes where the picture lands when fitted and centred
 * in mImage, storing the bounds and scale that moveFrame uses to clamp drags and that applyCrop
 * uses to turn the frame's view position back into bitmap pixels. Applying crops the bitmap, hands
 * it to the native side, caches it and posts CropFinishedEvent for the background page; both
 * buttons then pop the back stack. If the picture cannot be read, nothing is framed or applied.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.pelderen.livewallpaper.CachedImages;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.events.CropFinishedEvent;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpapers.structs.Texture;

import org.greenrobot.eventbus.EventBus;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * Shows a picked picture (a content URI) under a crop frame of the screen's proportions, which the
 * user drags; applying makes the framed part the wallpaper background.
 */
public class CropImageFragment extends Fragment {

    /**
     * Argument key of the picture's URI string.
     */
    private static final String ARG_IMAGE_PATH = "imagePath";
    private static final String ARG_IMAGE_FROM_CAMERA = "imageFromCamera";
    /**
     * Pixel width of the cached preview; its height follows the crop's proportions.
     */
    private static final int PREVIEW_WIDTH = 256;

    /**
     * The URI string, which also serves as the cache key for both the full image and the preview.
     */
    protected String mImagePath;
    protected Bitmap mBitmap;
    protected ImageView mImage;
    protected View mFrame;

    /**
     * Where the picture is drawn inside mImage, and the view pixels per picture pixel.
     */
    protected final RectF mImageBounds = new RectF();
    /**
     * Zero until the first placeFrame; applyCrop uses this to tell whether the frame has been
     * placed.
     */
    protected float mScale;
    protected float mFrameWidth;
    protected float mFrameHeight;

    public static CropImageFragment newInstance(String imagePath, boolean imageFromCamera) {
        Bundle args = new Bundle();
        args.putString(ARG_IMAGE_PATH, imagePath);
        args.putBoolean(ARG_IMAGE_FROM_CAMERA, imageFromCamera);

        CropImageFragment fragment = new CropImageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_crop, container, false);
        mImagePath = getArguments().getString(ARG_IMAGE_PATH);
        // Decoding happens here on the main thread; a null result leaves the view empty, and
        // placeFrame and applyCrop then skip their work.
        mBitmap = loadBitmap(getContext(), Uri.parse(mImagePath), getArguments().getBoolean(ARG_IMAGE_FROM_CAMERA));

        mImage = (ImageView) view.findViewById(R.id.crop_image);
        mImage.setImageBitmap(mBitmap);
        mImage.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of size re-places the frame, so a relayout at the same size keeps
                // the dragged position; the first layout, from 0x0, always places it.
                if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
                    placeFrame();
                }
            }
        });

        mFrame = view.findViewById(R.id.crop_frame);
        mFrame.setOnTouchListener(new View.OnTouchListener() {
            // Raw screen coordinates are kept because the frame itself moves under the finger,
            // which would shift any coordinates relative to the view.
            float mLastX;
            float mLastY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Down and other actions only record the position; a move adds the distance
                // travelled since the last event.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
                    moveFrame(mFrame.getTranslationX() + event.getRawX() - mLastX,
                            mFrame.getTranslationY() + event.getRawY() - mLastY);
                }
                mLastX = event.getRawX();
                mLastY = event.getRawY();
                // Consuming every event, the down event included, keeps the rest of the gesture
                // coming to this listener.
                return true;
            }
        });

        view.findViewById(R.id.crop_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCrop();
            }
        });
        view.findViewById(R.id.crop_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancelling leaves the background as it was.
                getFragmentManager().popBackStack();
            }
        });
        return view;
    }

    /**
     * Decodes the picture, sampled down by powers of two towards the screen size; a camera photo
     * is turned upright by its EXIF orientation. Null when it cannot be read.
     */
    protected Bitmap loadBitmap(Context context, Uri uri, boolean imageFromCamera) {
        ContentResolver resolver = context.getContentResolver();
        InputStream in = null;
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the size, without allocating pixels; each pass opens a new
            // stream because decoding uses up the previous one.
            options.inJustDecodeBounds = true;
            in = resolver.openInputStream(uri);
            BitmapFactory.decodeStream(in, null, options);
            Utils.closeQuietly(in);

            int maxSize = Utils.getDeviceMaxSize(context);
            options.inSampleSize = 1;
            // For example, with a long side of 4000 and maxSize 1920: 4000/2 = 2000 ≥ 1920 gives
            // 2, and 4000/4 = 1000 stops the loop, so the decode is 2000 px long, never below
            // maxSize.
            while (Math.max(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= maxSize) {
                options.inSampleSize *= 2;
            }
            options.inJustDecodeBounds = false;
            in = resolver.openInputStream(uri);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            Utils.closeQuietly(in);

            // Only camera pictures are rotated, and only on API 24 and above, where ExifInterface
            // accepts an InputStream.
            if (bitmap != null && imageFromCamera && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                in = resolver.openInputStream(uri);
                int orientation = new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Flipped or transposed orientations are counted as 0 and left as they are.
                int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (degrees != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degrees);
                    // The rotation matrix swaps width and height for 90 and 270, giving a new
                    // upright bitmap.
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }
            }
            return bitmap;
        } catch (IOException | SecurityException e) {
            Log.e("Crop", "load " + uri, e);
            return null;
        } finally {
            // Closes the stream left open by the EXIF read or by an exception part way through.
            Utils.closeQuietly(in);
        }
    }

    /**
     * Sizes the frame to the largest box of the screen's proportions inside the drawn picture and
     * centres it there.
     */
    protected void placeFrame() {
        if (mBitmap == null) {
            return;
        }
        float viewWidth = mImage.getWidth();
        float viewHeight = mImage.getHeight();
        // Fit-centre scale: a 1080x1500 view with a 2000x1500 bitmap gives min(0.54, 1.0) = 0.54,
        // so the picture draws at 1080x810 and its top is (1500 - 810) / 2 = 345.
        mScale = Math.min(viewWidth / mBitmap.getWidth(), viewHeight / mBitmap.getHeight());
        float width = mBitmap.getWidth() * mScale;
        float height = mBitmap.getHeight() * mScale;
        mImageBounds.set((viewWidth - width) / 2, (viewHeight - height) / 2, (viewWidth + width) / 2, (viewHeight + height) / 2);

        Point screen = Utils.getDeviceSize(getContext());
        // For a 1080x1920 screen the aspect is 0.5625; in the example above the frame is min(1080,
        // 810 × 0.5625 = 455.6) = 455.6 wide and 810 high, so it always fits inside the picture.
        float aspect = (float) screen.x / screen.y;
        mFrameWidth = Math.min(width, height * aspect);
        mFrameHeight = mFrameWidth / aspect;

        ViewGroup.LayoutParams params = mFrame.getLayoutParams();
        // Rounded for the layout, while the float sizes stay in use for clamping and cropping.
        params.width = Math.round(mFrameWidth);
        params.height = Math.round(mFrameHeight);
        mFrame.setLayoutParams(params);
        moveFrame(mImageBounds.centerX() - mFrameWidth / 2, mImageBounds.centerY() - mFrameHeight / 2);
    }

    /**
     * Moves the frame's top left corner to (x, y), kept inside the drawn picture.
     */
    protected void moveFrame(float x, float y) {
        // The frame never exceeds the picture, so the upper limit is never below the lower one and
        // the clamp keeps both edges inside mImageBounds.
        mFrame.setTranslationX(Math.max(mImageBounds.left, Math.min(x, mImageBounds.right - mFrameWidth)));
        mFrame.setTranslationY(Math.max(mImageBounds.top, Math.min(y, mImageBounds.bottom - mFrameHeight)));
    }

    /**
     * Makes the framed part, at most screen-sized, the background: sent to native, kept with a
     * background entry of its own, and cached (full and preview) for the background page.
     */
    protected void applyCrop() {
        // mScale > 0 only after placeFrame has run on a laid-out view.
        if (mBitmap != null && mScale > 0) {
            Context context = getContext();
            // View offset back to bitmap pixels: a frame at x 400 over bounds starting at 0 with
            // scale 0.54 gives 741.
            int left = Math.round((mFrame.getTranslationX() - mImageBounds.left) / mScale);
            int top = Math.round((mFrame.getTranslationY() - mImageBounds.top) / mScale);
            // The min keeps rounding from reaching past the bitmap's right or bottom edge.
            int width = Math.min(Math.round(mFrameWidth / mScale), mBitmap.getWidth() - left);
            int height = Math.min(Math.round(mFrameHeight / mScale), mBitmap.getHeight() - top);
            Bitmap cropped = Bitmap.createBitmap(mBitmap, left, top, width, height);

            Point screen = Utils.getDeviceSize(context);
            // Only the width is checked; because the frame has the screen's proportions, scaling
            // to exactly the screen size barely stretches it.
            if (cropped.getWidth() > screen.x) {
                cropped = Bitmap.createScaledBitmap(cropped, screen.x, screen.y, true);
            }

            // The Texture returned here is stored with the background entry below.
            Texture tx = Utils.changeBackground(context, new BitmapDrawable(context.getResources(), cropped));

            Background background = new Background();
            background.name = getString(R.string.crop_background_name);
            // A cropped entry has no web URL; its URI stands in both slots, which the background
            // page tells apart by the absence of http.
            background.url = mImagePath;
            background.preview = mImagePath;
            // Empty list: the crop brings no hue data of its own.
            background.hueList = new ArrayList<>();
            CachedImages.saveBitmap(CachedImages.getFile(background.url), cropped);
            CachedImages.saveBitmap(CachedImages.getFilePreview(background.preview), Bitmap.createScaledBitmap(cropped,
                    PREVIEW_WIDTH, Math.max(1, PREVIEW_WIDTH * cropped.getHeight() / cropped.getWidth()), true));
            Utils.saveBackground(context, background, tx);

            // The background page lists and selects the new crop on this event.
            EventBus.getDefault().post(new CropFinishedEvent(mImagePath));
        }
        // Leaves the crop screen even when nothing could be applied.
        getFragmentManager().popBackStack();
    }
}

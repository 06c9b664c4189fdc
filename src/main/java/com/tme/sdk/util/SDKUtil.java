package com.tme.sdk.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.pelderen.livewallpapers.structs.ImageCandidate;
import com.pelderen.livewallpapers.structs.Texture;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Resource, image and settings helpers. The forms without a Context use the application context
 * given to init.
 */
public class SDKUtil {

    /**
     * Null until init runs, and the forms without a Context fail before then.
     */
    private static Context sContext;

    public static void init(Context context) {
        // Keeps the application context, so this static field never holds an activity.
        sContext = context.getApplicationContext();
    }

    /**
     * Returns the entry (label) of the list preference value storedValue, given the value and entry
     * array resources, and puts the value to keep stored in newStoredValue: storedValue itself when
     * the list holds it, else the first value, whose entry is then returned.
     */
    public static String getEntryFor(String storedValue, int valuesRes, int entriesRes, StringWrapper newStoredValue) {
        Resources res = sContext.getResources();
        String[] values = res.getStringArray(valuesRes);
        String[] entries = res.getStringArray(entriesRes);
        // A stored value not in the list, including null, falls back to index 0. An empty values
        // array throws.
        int index = Arrays.asList(values).indexOf(storedValue);
        if (index < 0) {
            index = 0;
        }
        newStoredValue.setValue(values[index]);
        // entries must line up with values index for index, and be at least as long.
        return entries[index];
    }

    /**
     * Decodes the first of the drawables that decodes, at its own pixel size, into an RGBA texture;
     * null when none does.
     */
    public static Texture getTexture(Context context, Integer[] resIds) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Keeps the file's own pixel size instead of scaling it to the screen density.
        options.inScaled = false;
        for (Integer resId : resIds) {
            Bitmap b = BitmapFactory.decodeResource(context.getResources(), resId, options);
            if (b == null) {
                continue;
            }
            Texture tx = new Texture();
            tx.w = b.getWidth();
            tx.h = b.getHeight();
            int[] pixels = new int[tx.w * tx.h];
            b.getPixels(pixels, 0, tx.w, 0, 0, tx.w, tx.h);
            tx.data = new byte[pixels.length * 4];
            for (int i = 0; i < pixels.length; i++) {
                int c = pixels[i];
                // Bitmap pixels are packed ARGB ints, and the bytes go out as R, G, B, A. For
                // example, 0x80FF0000 becomes FF 00 00 80.
                tx.data[i * 4] = (byte) (c >> 16);
                tx.data[i * 4 + 1] = (byte) (c >> 8);
                tx.data[i * 4 + 2] = (byte) c;
                tx.data[i * 4 + 3] = (byte) (c >>> 24);
            }
            return tx;
        }
        return null;
    }

    /**
     * Orders the candidates' resource ids by how well their width fits wantedDim: first those at
     * least that wide, narrowest first (least scaled down), then the narrower ones, widest first.
     */
    public static Integer[] getCandidates(Context context, final int wantedDim, ImageCandidate[] candidates) {
        List<ImageCandidate> list = new ArrayList<>(Arrays.asList(candidates));
        // Collections.sort is stable, so candidates of equal width keep their input order.
        Collections.sort(list, new Comparator<ImageCandidate>() {
            @Override
            public int compare(ImageCandidate lhs, ImageCandidate rhs) {
                // For example, wanted 1080 with widths 720, 1440 and 2160 gives the order 1440,
                // 2160, 720.
                boolean lhsCovers = lhs.dim >= wantedDim;
                boolean rhsCovers = rhs.dim >= wantedDim;
                if (lhsCovers != rhsCovers) {
                    return lhsCovers ? -1 : 1;
                }
                return lhsCovers ? lhs.dim - rhs.dim : rhs.dim - lhs.dim;
            }
        });
        Integer[] resIds = new Integer[list.size()];
        for (int i = 0; i < resIds.length; i++) {
            resIds[i] = list.get(i).resId;
        }
        return resIds;
    }

    /**
     * Turns the texture upside down in place; a second flip restores it.
     */
    public static void flipTexture(Texture tx) {
        int rowBytes = tx.w * 4;
        byte[] row = new byte[rowBytes];
        // Stops at the middle, so an odd middle row stays in place, and h of 0 or 1 changes
        // nothing.
        for (int top = 0, bottom = tx.h - 1; top < bottom; top++, bottom--) {
            // The spare row buffer lets one top row and one bottom row swap with three copies.
            System.arraycopy(tx.data, top * rowBytes, row, 0, rowBytes);
            System.arraycopy(tx.data, bottom * rowBytes, tx.data, top * rowBytes, rowBytes);
            System.arraycopy(row, 0, tx.data, bottom * rowBytes, rowBytes);
        }
    }

    /**
     * The drawable resource id of that name, 0 when there is none.
     */
    public static int getDrawableResId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    public static int getDrawableResId(String name) {
        return getDrawableResId(sContext, name);
    }

    /**
     * The largest side of the screen in pixels.
     */
    public static int getDeviceSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Taking the larger side makes the result the same in either orientation.
        return Math.max(display.getWidth(), display.getHeight());
    }

    /**
     * The raw resource as UTF-8 text.
     */
    public static String readRaw(int rawId) throws IOException {
        InputStream in = sContext.getResources().openRawResource(rawId);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // The whole resource is read into memory before decoding.
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }

    /**
     * Copies the asset to the file at path, replacing it; a failure is logged.
     */
    public static void copyAssets(Context context, String assetName, String path) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                OutputStream out = new FileOutputStream(path);
                try {
                    copy(in, out);
                } finally {
                    // Each stream closes in its own finally block, so both close even when the
                    // copy or the other close throws.
                    out.close();
                }
            } finally {
                in.close();
            }
        } catch (IOException e) {
            // The method returns normally either way, so callers cannot tell that the copy failed.
            Log.e("SDKUtil", "copy asset " + assetName, e);
        }
    }

    /**
     * The pixel width of the drawable, read without decoding it; -1 when it is no bitmap.
     */
    public static int getBitmapWidth(int resId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        // Only the header is read, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(sContext.getResources(), resId, options);
        return options.outWidth;
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        int len;
        // With a non-empty buffer, read returns at least one byte or -1 at end of stream.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
    }
}

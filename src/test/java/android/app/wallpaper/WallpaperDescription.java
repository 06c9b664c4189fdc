package android.app.wallpaper;

import android.util.SparseArray;

/**
 * Stands in, for the test host only, for the Android 16 framework class that Robolectric's
 * wallpaper manager shadow names in its members: SDK 35 has none, and without it WallpaperManager
 * cannot be set up under Robolectric. Nothing here is used on SDK 35.
 */
public final class WallpaperDescription {
    /**
     * Returns a fresh, empty array on each call, so no crop hints are ever reported.
     */
    public SparseArray<?> getCropHints() {
        return new SparseArray<>();
    }
}

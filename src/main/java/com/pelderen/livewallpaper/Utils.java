/*
 * Static helpers shared by a live wallpaper's settings screens and its renderers. Settings in the
 * "wallpaper_settings" preferences file are read, normalized by getSettingsObjectFor and passed to
 * Native, either one at a time or all together through sendSettingsToNative once an engine exists.
 * Renderers live in a slot table of at most MAX_NR_ENGINES entries keyed by engine id, each weakly
 * tied to the object that asked for it, so createRenderer must run before createNative, and
 * callOnAllEngines fans per-engine calls out over the live slots. Custom backgrounds, particles
 * and clock hands are written as serialized info-plus-Texture files in the app's files directory;
 * a preference key holds either an integer built-in index or a custom name, and the load methods
 * use that key's type to decide whether to read the files back. A few static fields cache the last
 * custom background and particle objects, the launcher package and a rotating placeholder index.
 */
package com.pelderen.livewallpaper;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.Display;
import android.view.WindowManager;

import com.tme.sdk.util.SDKUtil;
import com.tme.sdk.util.StringWrapper;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.ClockHands;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Particle;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.pinklivewallpaperfors4.R;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unused")
public class Utils {
    /**
     * Callback that takes an engine id; callOnAllEngines passes it each live slot index, either on
     * the GL thread or directly on the caller's thread, depending on the owner's type.
     */
    public interface RunnableWithEngineId
    {
        void runOnEngine(int engineId);
    }
    // wallpaper preferences comparator
    public static class WallpaperPreferences {

        public final String backgroundName;
        public final String clockHandsName;
        public final int huePreset;
        public final boolean waterEnabled;
        public final boolean particlesEnabled;
        public final boolean rainEnabled;
        public final boolean HPotterEnabled;

        public WallpaperPreferences(String backgroundName,
                                    String clockHandsName,
                                    int huePreset,
                                    boolean waterEnabled,
                                    boolean particlesEnabled,
                                    boolean rainEnabled,
                                    boolean HPotterEnabled
                                    ) {
            this.backgroundName = backgroundName;
            this.clockHandsName = clockHandsName;
            this.huePreset = huePreset;
            this.waterEnabled = waterEnabled;
            this.particlesEnabled = particlesEnabled;
            this.rainEnabled = rainEnabled;
            this.HPotterEnabled = HPotterEnabled;
        }

        /**
         * The names are compared with equals, so a null name would throw NullPointerException
         * here; getSelectedBackground and getSelectedClockHands never return null, so snapshots
         * built by getCurrentWallpaperPreferences always have both names.
         */
        @Override public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof WallpaperPreferences)) return false;

            WallpaperPreferences that = (WallpaperPreferences) o;

            return huePreset == that.huePreset
                    && waterEnabled == that.waterEnabled
                    && particlesEnabled == that.particlesEnabled
                    && rainEnabled == that.rainEnabled
                    && HPotterEnabled == that.HPotterEnabled
                    && backgroundName.equals(that.backgroundName)
                    && clockHandsName.equals(that.clockHandsName);

        }

        /**
         * The usual 31-multiplier hash over the same fields equals reads, with each boolean
         * counted as 1 or 0, so equal snapshots always give equal hashes.
         */
        @Override public int hashCode() {
            int result = backgroundName.hashCode();
            result = 31 * result + clockHandsName.hashCode();
            result = 31 * result + huePreset;
            result = 31 * result + (waterEnabled ? 1 : 0);
            result = 31 * result + (particlesEnabled ? 1 : 0);
            result = 31 * result + (rainEnabled ? 1 : 0);
            result = 31 * result + (HPotterEnabled ? 1 : 0);
            return result;
        }
    }

    /**
     * These hold the objects of the last custom background and particle sets that were saved or
     * loaded. Saving a built-in background or a null particle stores null. A load only changes
     * them when it actually reads the files.
     */
    static private Background mSavedBackgroundObject = null;
    static private Particle mSavedAutoParticleObject = null;
    static private Particle mSavedManualParticleObject = null;

    static public Background getCurrentBackgroundObject() { return mSavedBackgroundObject; }
    static public Particle getCurrentAutoParticleObject() { return mSavedAutoParticleObject; }
    static public Particle getCurrentManualParticleObject() { return mSavedManualParticleObject; }

    /**
     * Builds the cache-directory path with a trailing slash, copies every listed asset into that
     * directory through SDKUtil.copyAssets, and returns the path. The copy runs again on each
     * call.
     */
    public static String getShadersPath(Context ctx) {
        String path = ctx.getCacheDir()
                .getAbsolutePath() + "/";
        // One slash is appended above, so if the cache path already ended in a slash the last two
        // characters are "//" and one is dropped; for example "/x/cache/" becomes "/x/cache//" and
        // then "/x/cache/".
        if (path.substring(path.length() - 2)
                .equals("//")) {
            path = path.substring(0, path.length() - 1);
        }

        // Copy shader files to the cachedir
        String[] shaders = {

                "shader.vp",
                "shader.fp",

                "shader_blur.vp",
                "shader_blur.fp",

                "shader_color.vp",
                "shader_color.fp",

                "shader_texture.vp",
                "shader_texture.fp",

                "shader_texture_color.vp",
                "shader_texture_color.fp",

                "shader_texture_life.vp",
                "shader_texture_life.fp",

                "shader_texture_color_life.fp",


                "shader_water.vp",
                "shader_water.fp",

                "hpotter_convolution.vp",
                "hpotter_convolution.fp",

                "drawpathdebug.vp",
                "drawpathdebug.fp",

                "drawpathtrace.vp",
                "drawpathtrace.fp",

                "prelit.vp",
                "prelit.fp",

                "ppcopyflip.vp",
                "ppcopy.fp",
                "ppflip.fp"

        };

        for (String shader : shaders) {
            // File(parent, child) joins with a single separator, so the trailing slash on path
            // does not double up in the copy target.
            File f = new File(path, shader);
            final String file = f.getPath();
            SDKUtil.copyAssets(ctx, shader, file);
        }

        return path;

    }

    /**
     * Native Triggers
     **/

    public static void sendSettingsToNative(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context);

        sendToggleScrollToNative(sharedPref, context);
        sendToggleWaterToNative(sharedPref, context);
        sendFPSToNative(sharedPref, context);
        sendHueToNative(sharedPref, context);
        sendNrToNative(sharedPref, context);
        sendSizeToNative(sharedPref, context);
        sendSpeedToNative(sharedPref, context);
        sendTouchToggleToNative(sharedPref, context);
        sendToggleAutodropToNative(sharedPref, context);
        sendAutodropNrToNative(sharedPref, context);
        sendToggleAutocolorToNative(sharedPref, context);
        sendAutocolorSpeedToNative(sharedPref, context);
        sendHPotterToNative(sharedPref, context);
    }

    /**
     * Most reads and writes in this class go through this one private preferences file; the
     * methods that take a SharedPreferences argument use whichever instance the caller gives them.
     */
    public static SharedPreferences getSharedPrefs(Context context) {
        return context.getSharedPreferences("wallpaper_settings", Context.MODE_PRIVATE);
    }

    /**
     * Each list-backed sender follows this pattern: normalize the stored string against the values
     * and entries arrays, send the parsed integer to Native, and return the matched entry string
     * for the caller to use. A stored value that cannot be parsed is sent as 0.
     */
    public static String sendSizeToNative(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_size, R.string.size_default, R.array.list_size_values, R.array.list_size_entries);
        Native.setShapeSize((Integer) result.value);
        return result.entry;
    }

    public static String sendNrToNative(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_nr, R.string.nr_default, R.array.list_nr_values, R.array.list_nr_entries);
        Native.setShapeNr((Integer) result.value);
        return result.entry;
    }

    public static String sendSpeedToNative(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_speed, R.string.speed_default, R.array.list_speed_values, R.array.list_speed_entries);
        Native.setShapeSpeed((Integer) result.value);
        return result.entry;
    }

    /**
     * Frame-rate setting, handled the same way as the shape settings above.
     */
    public static String sendFPSToNative(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_fps, R.string.fps_default, R.array.list_fps_values, R.array.list_fps_entries);
        Native.setFPS((Integer) result.value);
        return result.entry;
    }

    /**
     * Returns the normalized hue without sending it. sendHueToNative and
     * getCurrentWallpaperPreferences both use it, so both may write back a corrected value.
     */
    public static int getHuePreset(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_hue, R.string.hue_default, R.array.list_hue_values, R.array.list_hue_entries);
        return (Integer) result.value;
    }

    public static void sendHueToNative(SharedPreferences sharedPref, Context context) {
        int hue = getHuePreset(sharedPref, context);
        Native.sendHue(hue);
    }

    /**
     * Stores the hue as a string because getSettingsObjectFor reads the key with getString;
     * storing it with putInt would make that read throw ClassCastException. apply writes
     * asynchronously, but the native call is made right away.
     */
    public static void sendHueToNative(int hue, SharedPreferences sharedPref, Context context) {
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(context.getResources()
                .getString(R.string.key_hue), String.valueOf(hue))
                .apply();
        Native.sendHue(hue);
    }

    /**
     * Defaults to true when the key has never been written.
     */
    public static boolean isTouchEnabled(SharedPreferences sharedPref, Context context) {
        return sharedPref.getBoolean(context.getResources()
                .getString(R.string.key_touch), true);
    }

    /**
     * The boolean senders return "true" or "false", which parallels the entry string that the
     * list-backed senders return.
     */
    public static String sendTouchToggleToNative(SharedPreferences sharedPref, Context context) {
        Boolean isTouch = isTouchEnabled(sharedPref, context);
        Native.toggleTouch(isTouch);
        return String.valueOf(isTouch);
    }

    /**
     * context.getString resolves the same resource as getResources().getString, which other
     * methods here use.
     */
    public static String sendToggleScrollToNative(SharedPreferences sharedPref, Context context) {
        Boolean isScrollable = sharedPref.getBoolean(context.getString(R.string.key_scrollable), true);

        Native.toggleScroll(isScrollable);

        return String.valueOf(isScrollable);
    }

    public static boolean isWaterEnabled(SharedPreferences sharedPref, Context context) {
        return sharedPref.getBoolean(context.getString(R.string.key_water), true);
    }

    public static String sendToggleWaterToNative(SharedPreferences sharedPref, Context context) {
        Boolean enabled = isWaterEnabled(sharedPref, context);
        Native.sendWaterToggle(enabled);

        return String.valueOf(enabled);
    }

    public static boolean isAutodropEnabled(SharedPreferences sharedPref, Context context) {
        return sharedPref.getBoolean(context.getString(R.string.key_autodrop), true);
    }

    public static String sendToggleAutodropToNative(SharedPreferences sharedPref, Context context) {
        Boolean enabled = isAutodropEnabled(sharedPref, context);
        Native.sendAutodropToggle(enabled);
        return String.valueOf(enabled);
    }

    /**
     * The automatic drop count uses its own key and lists, and is read only through this method.
     */
    public static String sendAutodropNrToNative(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_water_nr, R.string.water_nr_default, R.array.list_water_nr_values, R.array.list_water_nr_entries);
        Native.sendAutodropNr((Integer) result.value);
        return result.entry;
    }

    /**
     * Defaults to true like the other toggles; the read is inline because no separate getter
     * exists.
     */
    public static String sendToggleAutocolorToNative(SharedPreferences sharedPref, Context context) {
        Boolean enabled = sharedPref.getBoolean(context.getString(R.string.key_autocolor), true);
        Native.toggleColorChange(enabled);
        return String.valueOf(enabled);
    }

    public static String sendAutocolorSpeedToNative(SharedPreferences sharedPref, Context context) {
        SettingsObject result = getSettingsObjectFor(sharedPref, context, Integer.class, R.string.key_speed_acc, R.string.speed_acc_default, R.array.list_speed_acc_values, R.array.list_speed_acc_entries);
        Native.setColorChangeSpeed((Integer) result.value);
        return result.entry;
    }

    /**
     * Unlike the other toggles, this one defaults to false.
     */
    public static boolean isHPotterEnabled(SharedPreferences sharedPref, Context context) {
        return sharedPref.getBoolean(context.getString(R.string.key_hpotter), false);
    }

    /**
     * Request code passed to requestPermissions; the activity's onRequestPermissionsResult
     * receives it back, which tells this request apart from others.
     */
    public final static int REAL_TIME_PERMISSION_EXTERNAL_STORAGE = 3;

    /**
     * Below API 23 these permissions are granted at install time, so the method returns true. From
     * API 23 on, both READ and WRITE must be granted; the non-short-circuit & still runs both
     * checks.
     */
    public static boolean isExternalStorageRealTimePermissionsGranted(@NonNull Activity activity) {
        boolean allows = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            allows = activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            allows = allows & activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }

        return allows;
    }

    /**
     * Asks only for the permissions still missing, and makes no request when both are already
     * granted or the API level is below 23. The outcome arrives later through the activity's
     * callback.
     */
    public static void askExternalStorageRealTimePermissions(@NonNull Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> lsNeeded = new ArrayList<>();

            if (activity.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                lsNeeded.add(Manifest.permission.READ_EXTERNAL_STORAGE);

            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                lsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (lsNeeded.size() > 0) {
                String[] strings = new String[lsNeeded.size()];
                strings = lsNeeded.toArray(strings);

                activity.requestPermissions(strings, REAL_TIME_PERMISSION_EXTERNAL_STORAGE);
            }
        }
    }

    /**
     * The value is captured as a final local so the anonymous callback can use it. For
     * GLSurfaceView owners the native call runs later on the GL thread, so the returned string
     * reflects the preference, not a call that has already been made.
     */
    public static String sendHPotterToNative(SharedPreferences sharedPref, Context context) {
        final boolean enabled = isHPotterEnabled(sharedPref, context);
        callOnAllEngines(new RunnableWithEngineId() {
            @Override public void runOnEngine(int engineId) {
                Native.enableHPotter(engineId, enabled);
            }
        });
        return String.valueOf(enabled);
    }

    /**
     * Get Device Info
     *
     * @param context
     */

    public static int getDeviceMaxSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int width = display.getWidth();
        int height = display.getHeight();
        return Math.max(width, height);
    }

    /**
     * Returns width and height as filled in by Display.getSize, in the current orientation.
     */
    public static Point getDeviceSize(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point p = new Point();
        display.getSize(p);
        return p;
    }

    /**
     * Helpers
     */

    static class SettingsObject {
        String entry;
        Class<?> type;

        Object value;
    }

    /**
     * Resolves the key and default strings from resource ids and reads the stored string, falling
     * back to the default. SDKUtil.getEntryFor then matches that string against the values and
     * entries arrays, returns the entry, and puts the value to use into newStoredValue. If that
     * value differs from what was stored, it is written back. Finally the value is parsed to the
     * requested type.
     */
    private static SettingsObject getSettingsObjectFor(
            SharedPreferences sharedPref,
            Context context,
            Class<Integer> type,
            int key,
            int defaultValue,
            int values,
            int entries) {

        SettingsObject result = new SettingsObject();

        String keyStr = context
                .getResources()
                .getString(key);

        String defaultValueStr = context
                .getResources()
                .getString(defaultValue);

        String storedValue = sharedPref
                .getString(keyStr, defaultValueStr);

        StringWrapper newStoredValue = new StringWrapper();
        String entry = SDKUtil.getEntryFor(storedValue, values, entries, newStoredValue);

        // Writes back only when normalization changed the value, so later reads of the preference
        // see the same value that was sent to native; apply avoids blocking the caller.
        if (!storedValue.equals(newStoredValue.getValue())) {
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(keyStr, newStoredValue.getValue());
            editor.apply();
        }

        //fill in result
        result.type = type;
        result.entry = entry;
        if (result.type == Integer.class) {
            // A non-numeric or null string makes parseInt throw NumberFormatException, and the
            // value falls back to 0; for example, a stored "abc" gives 0.
            try {
                result.value = Integer.parseInt(newStoredValue.getValue());
            } catch (Exception ex) {
                result.value = 0;
            }
        } else if (result.type == String.class) {
            result.value = newStoredValue.getValue();
        }

        return result;
    }

    /**
     * Slot table indexed by engine id. Each value pairs a renderer with a weak reference to its
     * owner, so a slot whose owner was garbage-collected can be reused or cleared. The methods
     * that scan or change the table lock on the array itself.
     */
    static private final SparseArray<AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>>> sRendererList =
            new SparseArray<>();
    /**
     * Upper bound for engine ids; slots at or above it are never allocated or scanned.
     */
    static private int MAX_NR_ENGINES = 20;

    /**
     * Scans slots upward from 0. The first empty slot is taken for a new renderer, unless an
     * earlier filled slot has a collected owner; in that case that slot's existing renderer is
     * rebound to the new referrer and returned. For example, with slot 0 live, slot 1 stale and
     * slot 2 empty, it returns slot 1's renderer. With slot 0 live, slot 1 empty and slot 2 stale,
     * it creates a new renderer with id 1. It returns null only when all twenty slots have live
     * owners.
     */
    @Nullable
    static public TMERenderer createRenderer(Context context, @NonNull Object referrer) {
        assert referrer != null;

        //create engine once
        synchronized (sRendererList) {
            int nEngineId = -1;
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);
                if (entry == null) {
                    nEngineId = i;
                    break;
                } else {
                    Object ref = entry.getValue()
                            .get();
                    if (ref == null) {
                        entry.setValue(new WeakReference<>(referrer));
                        return entry.getKey();
                    }
                }
            }
            if (nEngineId == -1) {
                //not found
                return null;
            } else {
                TMERenderer renderer = new TMERenderer(context, nEngineId);
                sRendererList.put(nEngineId, new AbstractMap.SimpleEntry<>(renderer, new WeakReference<>(referrer)));
                return renderer;
            }
        }
    }

    /**
     * Must follow createRenderer with the same renderer and id, otherwise it throws
     * RuntimeException. It runs the one-time ConfigUtils setup, creates the native engine for that
     * id, and then pushes all stored settings to it. The log line records the calling thread.
     */
    static public void createNative(Context context, TMERenderer renderer, int nEngineId) {
        Log.d("UiUtils", "createNative " + Thread.currentThread());

        ConfigUtils.initializeOnce(context);

        AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(nEngineId);
        if (entry == null || entry.getKey() != renderer) {
            throw new RuntimeException("first create renderer than create native");
        }
        Native.createEngine(nEngineId);
        sendSettingsToNative(context);
    }

    /**
     * Removes the first slot, in id order, that either holds this renderer or has a collected
     * owner, then stops, so at most one slot is cleared per call. For example, with slot 0 stale
     * and the renderer in slot 3, slot 0 is removed and slot 3 stays.
     */
    public static void destroyRenderer(TMERenderer renderer) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);
                if (entry != null) {
                    TMERenderer r = entry.getKey();
                    if (r == renderer || entry.getValue()
                            .get() == null) {
                        sRendererList.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Same one-slot removal as destroyRenderer, but the match is on the owner: the first slot
     * whose owner is this referrer or has been collected is removed.
     */
    public static void destroyRendererByReferrer(Object referrer) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);
                if (entry != null) {
                    Object r = entry.getValue()
                            .get();
                    if (r == null || r == referrer) {
                        sRendererList.remove(i);
                        return;
                    }
                }
            }
        }
    }

    /**
     * Returns the slot index that holds this referrer, or -1 if no slot from 0 to MAX_NR_ENGINES-1
     * holds it. Every stale slot passed on the way is removed, so a lookup also prunes the table.
     */
    public static int getEngineIdByReferrer(Object referrer) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);
                if (entry != null) {
                    Object r = entry.getValue()
                            .get();
                    if (r == null) {
                        sRendererList.remove(i);
                        continue;
                    }
                    if (r == referrer) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Calls the callback for each slot whose owner is still alive and is either a GLSurfaceView or
     * a GLWallpaperService.GLEngine; slots with any other owner type, or a collected owner, are
     * skipped. The lock is held only while events are queued, not while the queued events run.
     */
    public static void callOnAllEngines(final RunnableWithEngineId cb) {
        synchronized (sRendererList) {
            for (int i = 0; i < MAX_NR_ENGINES; ++i) {
                AbstractMap.SimpleEntry<TMERenderer, WeakReference<Object>> entry = sRendererList.get(i);
                if (entry != null) {
                    Object r = entry.getValue()
                            .get();
                    if (r instanceof GLSurfaceView) {
                        // The anonymous Runnable can capture only an effectively final local, and
                        // the loop variable i keeps changing, so the index is copied first.
                        final int finalI = i;
                        ((GLSurfaceView) r).queueEvent(new Runnable() {
                            @Override public void run() {
                                cb.runOnEngine(finalI);
                            }
                        });
                    } else if (r instanceof GLWallpaperService.GLEngine) {
                        // For an engine owner the callback runs at once on the caller's thread,
                        // still inside the lock.
                        cb.runOnEngine(i);
                    }
                }
            }
        }
    }

    /**
     * Converts the drawable to a Texture, applies it as the background, and returns it;
     * saveBackground takes a texture of this kind to persist.
     */
    static public Texture changeBackground(Context context, BitmapDrawable bitmap) {
        Texture tx = ConfigUtils.getTextureFromDrawable(bitmap);
        ConfigUtils.changeBackground(tx);
        return tx;
    }

    /**
     * Every call rereads all settings from preferences. getHuePreset may write back a normalized
     * hue along the way.
     */
    public static WallpaperPreferences getCurrentWallpaperPreferences(SharedPreferences sharedPrefs, Context ctx) {
        return new WallpaperPreferences(
                getSelectedBackground(sharedPrefs, ctx),
                getSelectedClockHands(sharedPrefs, ctx),
                getHuePreset(sharedPrefs, ctx),
                isWaterEnabled(sharedPrefs, ctx),
                isTouchEnabled(sharedPrefs, ctx),
                isAutodropEnabled(sharedPrefs, ctx),
                isHPotterEnabled(sharedPrefs, ctx));
    }

    /**
     * Save background or particles
     **/

    public static String getSelectedBackground(Context ctx) {
        SharedPreferences sp = getSharedPrefs(ctx);
        return getSelectedBackground(sp, ctx);
    }

    /**
     * The key holds an int for a built-in background and a String name for a custom one. getInt
     * throws ClassCastException on a String, so the code falls back to getString. A missing key
     * gives "0" through getInt's default, and an empty string also gives "0". For example, int 3
     * gives "3", and "Sunset" gives "Sunset".
     */
    public static String getSelectedBackground(SharedPreferences sharedPrefs, Context ctx) {
        String key = ctx.getResources()
                .getString(R.string.key_background);
        String selected;
        try {
            int i = sharedPrefs.getInt(key, 0);


            selected = Integer.toString(i);
        } catch (ClassCastException e) {
            try {
                selected = sharedPrefs.getString(key, null);
                if (TextUtils.isEmpty(selected) == false)
                    return selected;
            } catch (ClassCastException e1) {
                ;
            }
            selected = "0";
        }
        return selected;
    }

    public static String getSelectedClockHands(Context ctx) {
        SharedPreferences sp = getSharedPrefs(ctx);
        return getSelectedClockHands(sp, ctx);
    }

    /**
     * Same int-or-name reading as getSelectedBackground. saveDefaultClockHands writes int 0, and
     * saveClockHands writes the name.
     */
    public static String getSelectedClockHands(SharedPreferences sharedPrefs, Context ctx) {
        String key = ctx.getResources()
                .getString(R.string.key_clock);
        String selected;
        try {
            int i = sharedPrefs.getInt(key, 0);
            selected = Integer.toString(i);
        } catch (ClassCastException e) {
            try {
                selected = sharedPrefs.getString(key, null);
                if (TextUtils.isEmpty(selected) == false)
                    return selected;
            } catch (ClassCastException e1) {
                ;
            }
            selected = "0";
        }
        return selected;
    }

    /**
     * A Background is stored as its name, a String, and its info and texture are serialized into
     * wallpaper.data. Any other data is stored as an int index (its value if it is an Integer,
     * otherwise 0), and the file is left untouched. loadBackground relies on which type the key
     * holds.
     */
    public static void saveBackground(Context context, Object data, Texture tx) {
        mSavedBackgroundObject = castOrNull(data, Background.class);
        SharedPreferences sharedPref = getSharedPrefs(context);
        if (data instanceof Background) {
            String name = ((Background) data).name;
            sharedPref.edit()
                    .putString(context.getResources()
                            .getString(R.string.key_background),
                            name)
                    .apply();
            saveTexture(context, FILE_WALLPAPER, data, tx);
        } else {
            int i = 0;
            if (data instanceof Integer) {
                i = (int) data;
            }
            sharedPref.edit()
                    .putInt(context.getResources()
                            .getString(R.string.key_background),
                            i)
                    .apply();
        }

    }

    /**
     * Unified mode shares the auto-particle key and files, so it reads back through
     * loadUnifiedParticle.
     */
    public static void saveUnifiedParticles(Context context, Particle data, Texture[] tx) {
        saveAutoParticle(context, data, tx);
    }

    /**
     * A non-null particle is stored by name, its info goes into particles.data with no texture,
     * and the textures go into numbered files. A null particle stores int 0, which
     * loadAutoParticle reads as a built-in choice and answers with null.
     */
    public static void saveAutoParticle(Context context, Particle data, Texture[] tx) {
        mSavedAutoParticleObject = data;
        SharedPreferences sharedPref = getSharedPrefs(context);
        if (data != null) {
            String name = data.name;
            sharedPref.edit()
                    .putString(context.getResources()
                            .getString(R.string.key_auto_particle),
                            name)
                    .apply();
            saveTexture(context, FILE_PARTICLES_AUTO, data, null);

            // Auto textures sit after the manual ones in the array that changeAutoParticleImages
            // returns, so the last imageList.size() entries are saved. For example, length 5 with
            // 3 images gives a start of 2, and tx[2] to tx[4] go to particles.data0 to
            // particles.data2. The start is clamped to 0 when tx is shorter than the image list.
            int nTexStart = tx.length - data.imageList.size();
            if (nTexStart < 0)
                nTexStart = 0;
            for (int i = nTexStart; i < tx.length; i++) {
                saveTexture(context, FILE_PARTICLES_AUTO + (i - nTexStart), null, tx[i]);
            }
        } else {
            sharedPref.edit()
                    .putInt(context.getResources()
                            .getString(R.string.key_auto_particle),
                            0)
                    .apply();
        }
    }

    /**
     * Mirrors saveAutoParticle with the manual key and sparks.data files. Manual textures come
     * first in the array from changeManualParticleImages, so the first min(tx.length,
     * imageList.size()) entries are saved; for example, length 5 with 2 images writes sparks.data0
     * and sparks.data1.
     */
    static public void saveManualParticle(Context context, Particle data, Texture[] tx) {
        mSavedManualParticleObject = data;
        SharedPreferences sharedPref = getSharedPrefs(context);
        if (data != null) {
            String name = data.name;
            sharedPref.edit()
                    .putString(context.getResources()
                            .getString(R.string.key_manual_particle),
                            name)
                    .apply();
            saveTexture(context, FILE_PARTICLES_MANUAL, data, null);

            int count = tx.length > data.imageList.size() ? data.imageList.size() : tx.length;
            for (int i = 0; i < count; i++) {
                saveTexture(context, FILE_PARTICLES_MANUAL + i, null, tx[i]);
            }
        } else {
            sharedPref.edit()
                    .putInt(context.getResources()
                            .getString(R.string.key_manual_particle),
                            0)
                    .apply();
        }
    }

    /**
     * Deletes every non-directory file in the tree; the directories themselves, including file
     * when it is one, are not deleted. A path that does not exist is neither a directory nor
     * deletable, so nothing happens.
     */
    public static void deleteRecursively(File file) {
        if (file.isDirectory()) {
            for (String child : file.list()) {
                deleteRecursively(new File(file, child));
            }
        } else {
            file.delete();
        }
    }

    // restore from 0
    public static void saveDefaultClockHands(Context context) {

        SharedPreferences.Editor ed = getSharedPrefs(context).edit();
        ed.remove(context
                .getResources()
                .getString(R.string.key_clock));
        ed.putInt(context
                .getResources()
                .getString(R.string.key_clock), 0);
        ed.apply();

        String directory = DIR_CLOCK_HANDS;
        File dir = new File(context.getFilesDir(), directory);
        deleteRecursively(dir);
    }

    /**
     * Clears the old hand files, makes sure the directory exists, and writes one file per hand
     * holding its pivot and texture. The name is stored as a String last, because loadClockHands
     * loads nothing unless the key holds a String.
     */
    public static void saveClockHands(Context context, String name, Vec2 pivot0, Texture tx0,
                                      Vec2 pivot1, Texture tx1,
                                      Vec2 pivot2, Texture tx2) {
        String directory = DIR_CLOCK_HANDS;
        File dir = new File(context.getFilesDir(), directory);
        deleteRecursively(dir);
        dir.mkdirs();

        saveTexture(context, new File(directory, FILE_HAND_HOUR).toString(), pivot0, tx0);
        saveTexture(context, new File(directory, FILE_HAND_MINUTE).toString(), pivot1, tx1);
        saveTexture(context, new File(directory, FILE_HAND_SECOND).toString(), pivot2, tx2);

        SharedPreferences sharedPref = getSharedPrefs(context);
        sharedPref.edit()
                .putString(context.getResources()
                        .getString(R.string.key_clock),
                        name)
                .apply();
    }

    /**
     * Writes info first and the texture second, and loadTexture reads them back in that order;
     * either may be null. fileName is relative to the files directory and may include a
     * subdirectory. An IOException is logged and not rethrown; this includes
     * NotSerializableException for a non-serializable object.
     */
    public static void saveTexture(Context context, String fileName, Object info, Texture tx) {
        File file = new File(context.getFilesDir(), fileName);
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(new FileOutputStream(file));
            os.writeObject(info);
            os.writeObject(tx);
        } catch (IOException e) {
            Log.d("TB", "save background", e);
        } finally {
            closeQuietly(os);
        }
    }

    /**
     * The numbered per-texture files take these names with the texture index appended, for example
     * particles.data0 and sparks.data1.
     */
    static private final String FILE_WALLPAPER = "wallpaper.data";
    static private final String FILE_PARTICLES_AUTO = "particles.data";
    static private final String FILE_PARTICLES_MANUAL = "sparks.data";
    static private final String FILE_HAND_HOUR = "hours.dat";
    static private final String FILE_HAND_MINUTE = "minutes.dat";
    static private final String FILE_HAND_SECOND = "seconds.dat";

    private static final String DIR_CLOCK_HANDS = "clockHands";

    //return value: either the build-in texture id if the first argument of Pair is null or a custom texture with the background data object
    static Pair<Texture, Object> loadBackground(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context);

        int nDefaultIdx = -1;
        try {
            nDefaultIdx = sharedPref.getInt(context.getResources()
                    .getString(R.string.key_background), -1);
        } catch (ClassCastException e) {
            ;
        }

        Pair<Texture, Object> data;
        if (nDefaultIdx != -1) {
            data = new Pair<Texture, Object>(null, nDefaultIdx);
        } else {
            data = loadTexture(context, FILE_WALLPAPER, Object.class);
            mSavedBackgroundObject = castOrNull(data.second, Background.class);
        }
        return data;
    }

    /**
     * Unified mode reuses the auto-particle key and files.
     */
    static Pair<Texture[], Particle> loadUnifiedParticle(Context context) {
        return loadAutoParticle(context);
    }

    //return value: null if a built-in particle is selected, otherwise the custom textures with the particle data object
    static Pair<Texture[], Particle> loadAutoParticle(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context);

        int nDefaultIdx = -1;
        try {
            nDefaultIdx = sharedPref.getInt(context.getResources()
                    .getString(R.string.key_auto_particle), -1);
        } catch (ClassCastException e) {
            ;
        }

        Pair<Texture[], Particle> data = null;
        if (nDefaultIdx == -1) {
            Pair<Texture, Particle> stored = loadTexture(context, FILE_PARTICLES_AUTO, Particle.class);
            if (stored != null && stored.second != null && stored.second.imageList != null) {
                data = new Pair<Texture[], Particle>(new Texture[stored.second.imageList.size()], stored.second);
                for (int i = 0; i < data.first.length; i++) {
                    Pair<Texture, Object> temp = loadTexture(context, FILE_PARTICLES_AUTO + i, Object.class);
                    data.first[i] = temp.first;
                }
                mSavedAutoParticleObject = data.second;
            }
        }
        return data;
    }

    /**
     * Same as loadAutoParticle, but with the manual key, the sparks.data files and the manual
     * cache field.
     */
    static Pair<Texture[], Particle> loadManualParticle(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context);

        int nDefaultIdx = -1;
        try {
            nDefaultIdx = sharedPref.getInt(context.getResources()
                    .getString(R.string.key_manual_particle), -1);
        } catch (ClassCastException e) {
            ;
        }

        Pair<Texture[], Particle> data = null;
        if (nDefaultIdx == -1) {
            Pair<Texture, Particle> stored = loadTexture(context, FILE_PARTICLES_MANUAL, Particle.class);
            if (stored != null && stored.second != null && stored.second.imageList != null) {
                data = new Pair<Texture[], Particle>(new Texture[stored.second.imageList.size()], stored.second);
                for (int i = 0; i < data.first.length; i++) {
                    Pair<Texture, Object> temp = loadTexture(context, FILE_PARTICLES_MANUAL + i, Object.class);
                    data.first[i] = temp.first;
                }
                mSavedManualParticleObject = data.second;
            }
        }
        return data;
    }

    /**
     * Reads the two objects back in the order saveTexture wrote them. Any I/O, class or cast
     * failure is logged, and the pair holds whatever was read before the failure. For example, a
     * missing file gives (null, null), and a good info followed by a bad texture gives (null,
     * info). The method never returns null.
     */
    public static <T> Pair<Texture, T> loadTexture(Context context, String fileName, Class<T> clazz) {
        File file = new File(context.getFilesDir(), fileName);
        ObjectInputStream is = null;
        T data = null;
        Texture tx = null;
        try {
            is = new ObjectInputStream(new FileInputStream(file));
            data = clazz.cast(is.readObject());
            tx = (Texture) is.readObject();
        } catch (IOException | ClassNotFoundException | ClassCastException e) {
            Log.d("TB", "load background", e);
        } finally {
            closeQuietly(is);
        }
        return new Pair<Texture, T>(tx, data);
    }

    /**
     * Manual slots come first and are left null, and the auto textures follow; the manual count is
     * passed as the split point. For example, 2 manual and 3 bitmaps give length 5 with indices 2
     * to 4 filled. saveAutoParticle later takes the tail of this array.
     */
    static public Texture[] changeAutoParticleImages(BitmapDrawable[] bitmaps) {
        int manualParticlesCount = ConfigUtils.getManualParticleCount();
        Texture[] tx = new Texture[bitmaps.length + manualParticlesCount];
        for (int i = 0; i < bitmaps.length; i++) {
            tx[manualParticlesCount + i] = ConfigUtils.getTextureFromDrawable(bitmaps[i]);
        }

        ConfigUtils.changeParticleImages(tx, manualParticlesCount);

        return tx;
    }

    /**
     * Every slot holds a custom texture. The same array goes to both setParticleSystem calls and
     * then to changeParticleImages, with the split at its full length.
     */
    static public Texture[] changeUnifiedParticleImages(BitmapDrawable[] bitmaps) {
        Texture[] tx = new Texture[bitmaps.length];
        for (int i = 0; i < bitmaps.length; i++) {
            tx[i] = ConfigUtils.getTextureFromDrawable(bitmaps[i]);
        }

        ConfigUtils.setParticleSystem(tx, true);
        ConfigUtils.setParticleSystem(tx, false, false);
        ConfigUtils.changeParticleImages(tx, tx.length);

        return tx;
    }

    /**
     * The manual textures fill the start of the array, the auto slots after them stay null, and
     * the split is at the bitmap count; saveManualParticle takes the head of this array.
     */
    static public Texture[] changeManualParticleImages(BitmapDrawable[] bitmaps) {
        int autoParticlesCount = ConfigUtils.getAutoParticleCount();
        Texture[] tx = new Texture[bitmaps.length + autoParticlesCount];
        for (int i = 0; i < bitmaps.length; i++) {
            tx[i] = ConfigUtils.getTextureFromDrawable(bitmaps[i]);
        }

        ConfigUtils.changeParticleImages(tx, bitmaps.length);

        return tx;
    }

    /**
     * Splits the loaded list at half its size, using integer division; for example, 6 textures
     * split at 3, and 7 also split at 3.
     */
    static public void restoreUnifiedParticleImages(Context ctx) {
        ArrayList<Texture> tSp = ConfigUtils.loadParticles(ctx, 1024);
        ConfigUtils.changeParticleImages(tSp.toArray(new Texture[0]), tSp.size() / 2);
    }

    /**
     * Keeps only the textures whose first psNames entry equals "StarsParticleSystem", ignoring
     * case. The i-- after each removal re-checks the element that shifted into that index.
     */
    static public void restoreManualParticleImages(Context ctx) {
        int autoParticles_count = ConfigUtils.getAutoParticleCount();

        ArrayList<Texture> tSp = ConfigUtils.loadParticles(ctx, 1024);
        for (int i = 0; i < tSp.size(); i++) {
            if (!"StarsParticleSystem".equalsIgnoreCase(tSp.get(i).psNames[0])) {
                tSp.remove(i--);
            }
        }

        // The array is sized for the manual textures plus the auto slots. toArray copies the kept
        // textures into its start and leaves the auto slots null, and the split equals the manual
        // count.
        Texture[] tSp_array = new Texture[tSp.size() + autoParticles_count];
        ConfigUtils.changeParticleImages(tSp.toArray(tSp_array), tSp.size());
    }

    /**
     * Keeps only the "AutoStarsParticleSystem" textures and places them after the manual slots,
     * which stay null, matching the layout of changeAutoParticleImages.
     */
    static public void restoreAutoParticleImages(Context ctx) {
        int manualParticles_count = ConfigUtils.getManualParticleCount();

        ArrayList<Texture> tSp = ConfigUtils.loadParticles(ctx, 1024);
        for (int i = 0; i < tSp.size(); i++) {
            if (!"AutoStarsParticleSystem".equalsIgnoreCase(tSp.get(i).psNames[0])) {
                tSp.remove(i--);
            }
        }

        Texture[] tSp_array = new Texture[tSp.size() + manualParticles_count];
        for (int i = 0; i < tSp.size(); i++) {
            tSp_array[i + manualParticles_count] = tSp.get(i);
        }
        ConfigUtils.changeParticleImages(tSp_array, manualParticles_count);
    }

    /**
     * With all three drawables present, the pivots are read from settings and the new hands are
     * applied, returning their textures. If any drawable is null, the built-in clock is restored
     * and null is returned; settings is read only on the first path.
     */
    @Nullable
    static public Texture[] changeClockHands(BitmapDrawable hour, BitmapDrawable minute, BitmapDrawable second, ClockHands settings) {
        Texture[] texture = null;
        if (hour != null && minute != null && second != null) {
            PointF p0 = new PointF(settings.hour.x, settings.hour.y);
            PointF p1 = new PointF(settings.minute.x, settings.minute.y);
            PointF p2 = new PointF(settings.second.x, settings.second.y);
            texture = ConfigUtils.changeClock(hour, p0, minute, p1, second, p2);
        } else {
            ConfigUtils.restoreClock();
        }
        return texture;
    }


    /**
     * Loads the three hand files only when the clock key holds a String name. A missing key or an
     * int value, such as the 0 written by saveDefaultClockHands, returns null.
     */
    static List<Pair<Texture, Vec2>> loadClockHands(Context context) {
        SharedPreferences sharedPref = getSharedPrefs(context);

        List<Pair<Texture, Vec2>> data = null;
        try {
            String name = sharedPref.getString(context.getResources()
                    .getString(R.string.key_clock), null);
            if (name == null)
                return null;
        } catch (ClassCastException e) {
            return null;
        }

        data = new ArrayList<>();
        Pair<Texture, Vec2> p0 = loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_HOUR).getAbsolutePath(), Vec2.class);
        data.add(p0);
        Pair<Texture, Vec2> p1 = loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_MINUTE).getAbsolutePath(), Vec2.class);
        data.add(p1);
        Pair<Texture, Vec2> p2 = loadTexture(context, new File(DIR_CLOCK_HANDS, FILE_HAND_SECOND).getAbsolutePath(), Vec2.class);
        data.add(p2);

        // All or nothing: if any hand lacks a texture or a pivot, the whole list becomes null.
        for (Pair<Texture, Vec2> it : data) {
            if (it == null || it.first == null || it.second == null) {
                data = null;
                break;
            }
        }
        return data;
    }

    /**
     * Returns null for a wrong type instead of throwing ClassCastException; a null input passes
     * through as null. The unchecked cast cannot fail, because isInstance was checked first.
     */
    public static final <T> T castOrNull(Object object, Class<T> clazz) {
        return (object == null || clazz.isInstance(object)) ? (T) object : null;
    }

    /**
     * Ignores a null argument and any IOException from close, so it can run in finally blocks
     * after a failed open.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * Unless forced, a BitmapDrawable's own bitmap is returned as is. Otherwise the drawable is
     * drawn into a new ARGB_8888 bitmap at its intrinsic size; a drawable with no intrinsic size,
     * such as a ColorDrawable reporting -1, gets a 1x1 bitmap. setBounds changes the drawable's
     * bounds as a side effect.
     */
    public static Bitmap drawableToBitmap(Drawable drawable, boolean bForceCanvas) {
        Bitmap bitmap;

        if (!bForceCanvas && drawable instanceof BitmapDrawable && (((BitmapDrawable) drawable).getBitmap() != null)) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    /**
     * The bitmap must be mutable, because Canvas throws IllegalStateException on an immutable one.
     * The text is split on newlines and each line's tight bounds are measured. The block's total
     * height is centered vertically, and Align.CENTER centers each line on the middle x.
     */
    public static void writeCenteredTextIntoBitmap(
            Bitmap mutableBitmap,
            float fontSize,
            int fontColor,
            float shadowRadius,
            float shadowDx,
            float shadowDy,
            int shadowColor,
            String text) {

        Canvas currentCanvas = new Canvas(mutableBitmap);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(fontColor);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(fontSize);
        paint.setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);

        String[] lines = text.split("\n");
        Rect[] linesBound = new Rect[lines.length];

        int i = 0;
        int textHeight = 0;
        for (String line : lines) {
            linesBound[i] = new Rect();
            paint.getTextBounds(line, 0, line.length(), linesBound[i]);
            textHeight += linesBound[i].height();
            ++i;
        }

        float xPos = mutableBitmap.getWidth() * 0.5f;
        // bounds.top is negative above the baseline, so subtracting it moves the first baseline
        // down to the block's top. For example, height 100 with line heights 20 and 18 gives a
        // total of 38; a first top of -15 gives y = 31 + 15 = 46, and the next baseline is 66.
        float yPos = (mutableBitmap.getHeight() - textHeight) *  0.5f - linesBound[0].top;

        i =0;
        for (String line : lines) {
            currentCanvas.drawText(line, xPos, yPos, paint);
            // Lines advance by their tight bounds height with no extra spacing. Empty text still
            // splits into one empty line, so linesBound[0] always exists.
            yPos = yPos + linesBound[i].height();
            ++i;
        }
    }

    /**
     * Returns false as soon as any network reports that it is connected; when none is connected,
     * or the array is empty, it returns true.
     */
    public static boolean isOffline(@NonNull Context context) {
        final ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo[] networkInfo = cm.getAllNetworkInfo();
        for (NetworkInfo ni : networkInfo) {
            if (ni.isConnected())
                return false;
        }
        return true;
    }

    /**
     * Set through setLauncherPackage and null until then.
     */
    static private String mLauncherPackage = null;

    static public void setLauncherPackage(@NonNull  String str) {
        mLauncherPackage = str;
    }

    @Nullable
    static public String getLauncherPackage() {
        return mLauncherPackage;
    }

    static protected int mPlaceholderIndex = 0;

    /**
     * Four placeholder drawables, handed out in turn by getPlaceHolderRes.
     */
    static protected int mPlaceHolders[] = {
            R.drawable.placeholder_green,
            R.drawable.placeholder_pink,
            R.drawable.placeholder_purple,
            R.drawable.placeholder_yellow};

    /**
     * The index is advanced before it is read, so starting from 0 the first call returns pink,
     * then purple, yellow and green, and the cycle repeats.
     */
    public static int getPlaceHolderRes() {
        mPlaceholderIndex = (mPlaceholderIndex + 1) % mPlaceHolders.length;
        return mPlaceHolders[mPlaceholderIndex];
    }
}

/*
 * Static helpers that link the settings screens to the native renderer and to Android.
 * Dashboard-hand textures are written to a fixed directory under the app's files directory, and a
 * theme-id preference marks them as saved; loading checks that marker before reading both textures
 * back. Interaction toggles are stored in shared preferences with a timestamp, and separate send
 * methods push the same switches into Native. The other helpers show an alert, check or open the
 * live wallpaper picker, and test whether a package is installed.
 */
package com.pelderen.livewallpaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.pelderen.livewallpaper.tb_wallpaper.CustomizeInteraction;
import com.pelderen.livewallpaper.tb_wallpaper.settings.Background;
import com.pelderen.livewallpaper.tb_wallpaper.settings.DashboardHands;
import com.pelderen.livewallpaper.wallpapers.WallpaperService;
import com.pelderen.livewallpapers.structs.HueChangerData;
import com.pelderen.livewallpapers.structs.Texture;
import com.pelderen.livewallpapers.structs.Tuple;
import com.pelderen.pinklivewallpaperfors4.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class LWPUtils {

    /**
     * The save and load paths both build their file paths from this directory and these two file
     * names, so all three must stay in step.
     */
    private static final String DIR_DASHBOARD_HANDS = "dashboardHands";
    private static final String FILE_HAND_BIG = "big.dat";
    private static final String FILE_HAND_SMALL = "small.dat";

    public static void saveDashboardHands(Context context,
                                          String themeId,
                                          Texture sBig,
                                          Texture sSmall,
                                          DashboardHands settings) {
        // Deleting the whole directory first means no file from an earlier theme survives. mkdirs
        // then recreates the directory empty before the two textures are written.
        File dashboardDir = new File(context.getFilesDir(), DIR_DASHBOARD_HANDS);
        Utils.deleteRecursively(dashboardDir);
        dashboardDir.mkdirs();

        Utils.saveTexture(context, new File(DIR_DASHBOARD_HANDS, FILE_HAND_BIG).toString(), settings, sBig);
        Utils.saveTexture(context, new File(DIR_DASHBOARD_HANDS, FILE_HAND_SMALL).toString(), settings, sSmall);
        SharedPreferences sp = Utils.getSharedPrefs(context);
        // The theme id is stored only after both textures are written, and loadDashboardHands
        // treats its presence as the sign that saved hands exist.
        sp.edit().putString(context.getResources().getString(R.string.key_dashboard), themeId).apply();
    }


    @Nullable
    public static List<Pair<Texture, DashboardHands>> loadDashboardHands(Context context) {
        SharedPreferences sp = Utils.getSharedPrefs(context);
        try {
            // If the marker was never written, there is nothing to load and the method returns
            // null without touching the texture files.
            if (sp.getString(context.getResources().getString(R.string.key_dashboard), null) == null) {
                return null;
            }
        } catch (ClassCastException e) {
            return null;
        }
        List<Pair<Texture, DashboardHands>> dataList = new ArrayList<>();
        // The order is fixed: index 0 holds the big hand and index 1 the small one.
        dataList.add(Utils.loadTexture(context, new File(DIR_DASHBOARD_HANDS, FILE_HAND_BIG).getAbsolutePath(), DashboardHands.class));
        dataList.add(Utils.loadTexture(context, new File(DIR_DASHBOARD_HANDS, FILE_HAND_SMALL).getAbsolutePath(), DashboardHands.class));

        for (Pair<Texture, DashboardHands> data : dataList) {
            // Callers get either both complete pairs or null. A single missing texture or settings
            // object makes the whole result null, never a partial list.
            if (data == null || data.first == null || data.second == null) return null;
        }

        return dataList;
    }

    /**
     * Writes the on/off flag and the current time for the chosen effect and returns its label, for
     * example RAIN gives "Rain". A null effect throws in the switch.
     */
    public static String setInteraction(CustomizeInteraction.Effect effect, boolean enable, Context context) {
        String action = null;
        SharedPreferences sp = Utils.getSharedPrefs(context);
        // One timestamp is taken before the switch, so the flag and its set-time are written
        // together in a single apply.
        long timeInMilis = System.currentTimeMillis();

        switch (effect) {
            case RAIN:
                sp.edit().
                        putBoolean(context.getResources().getString(R.string.key_autodrop), enable).putLong(context.getString(R.string.key_rain_set_time), timeInMilis).
                        apply();
                action = "Rain";
                break;
            case WATER:
                sp.edit().
                        putBoolean(context.getResources().getString(R.string.key_water), enable).putLong(context.getString(R.string.key_water_set_time), timeInMilis).
                        apply();
                action = "Water";
                break;
            case STARS:
                sp.edit().
                        putBoolean(context.getResources().getString(R.string.key_touch), enable).putLong(context.getString(R.string.key_stars_set_time), timeInMilis).
                        apply();
                action = "Stars";
                break;

            case HPOTTER:
                sp.edit().
                        putBoolean(context.getResources().getString(R.string.key_hpotter), enable).putLong(context.getString(R.string.key_hpotter_set_time), timeInMilis).
                        apply();

                action = "HPotter";
                break;
        }
        // Stays null when the effect matches none of the four cases above.
        return action;
    }

    public static void displayAlert(Context c, String title, String message) {
        AlertDialog alertDialog = new AlertDialog.Builder(c).create();

        alertDialog.setTitle(title);

        alertDialog.setMessage(message);
        // A single neutral "OK" button, which only dismisses the dialog.
        alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }


    public static Texture changeBackground(Context c, BitmapDrawable background, Background sBackground) {
        // Converts the drawable to a Texture, passes it to ConfigUtils.changeBackground, and
        // returns the same Texture to the caller.
        Texture tx = ConfigUtils.getTextureFromDrawable(background);
        ConfigUtils.changeBackground(tx);
        return tx;
    }

    public static void sendWaterToNative(boolean enabled) {
        Native.sendWaterToggle(enabled);
    }

    public static void sendRainToNative(boolean enabled) {
        // Unlike the other toggles, rain sends two native calls: the on/off switch and then a
        // fixed drop count of 8.
        Native.sendAutodropToggle(enabled);
        Native.sendAutodropNr(8);
    }

    public static void sendTouchToNative(boolean enabled) {
        Native.toggleTouch(enabled);
    }

    public static void sendHPotterToNative(final boolean enabled) {
        // enableHPotter needs an engine id, unlike the water, rain and touch calls. So the flag is
        // sent once for each id that Utils.callOnAllEngines passes to the callback.
        Utils.callOnAllEngines(new Utils.RunnableWithEngineId() {
            @Override
            public void runOnEngine(int id) {
                Native.enableHPotter(id, enabled);
            }
        });
    }

    public static void sendHueDataToNative(@Nullable Background bkg) {
        // A null argument falls back to the current background object, so callers may pass null to
        // resend the active hues.
        if (bkg == null) {
            bkg = Utils.getCurrentBackgroundObject();
        }

        HueChangerData hcd = new HueChangerData();
        // No speeds are sent, only colours. The colour array gets one slot per hue, so a list of
        // three hues gives three tuples in list order.
        hcd.speeds = new float[0];
        hcd.color_values = new Tuple[bkg.hueList.size()];

        int nSize = bkg.hueList.size();
        for (int i = 0; i < nSize; i++) {
            Background.Hue hue = bkg.hueList.get(i);
            // Each hue's h, s and v go into one Tuple in that order.
            hcd.color_values[i] = new Tuple(hue.h, hue.s, hue.v);
        }
        Native.addHueChangerData(hcd);
    }

    public static boolean isLWPApplied(Context context, String packageName) {
        WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
        WallpaperInfo pInfo = wallpaperManager.getWallpaperInfo();
        // WallpaperManager returns null when the current wallpaper is not a live wallpaper, so
        // that case counts as not applied.
        if (pInfo != null) {
            final String liveWallpaperPackageName = pInfo.getPackageName();
            return packageName.equals(liveWallpaperPackageName);
        }
        return false;
    }

    public static void applyLWP(Activity act) {
        try {
            Intent tmpIntent = new Intent();
            // Only API levels above 15 get ACTION_CHANGE_LIVE_WALLPAPER, which opens straight to
            // this app's WallpaperService. Older levels get the general chooser.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
                tmpIntent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                tmpIntent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
                        new ComponentName(act, WallpaperService.class));
            } else {
                tmpIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            }
            act.startActivityForResult(tmpIntent, 101);
        } catch (ActivityNotFoundException e) {
            Intent tmpIntent = new Intent();
            tmpIntent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
            act.startActivityForResult(tmpIntent, 101);
        }
    }

    public static boolean isPackageInstalled(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        boolean installed = false;
        try {
            // getPackageInfo throws when the package is absent. Any exception is caught and read
            // as not installed.
            manager.getPackageInfo(packageName, 0);
            installed = true;
        } catch (Exception e) {
            installed = false;
        }
        return installed;
    }
}

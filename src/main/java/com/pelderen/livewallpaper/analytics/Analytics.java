/*
 * Sends named user events with string parameters to the "tme-user-events" stream through
 * KinesisFactory. Each Event and Param constant carries the exact string that is sent, and
 * ParamValue pairs a Param with its value. tagEvent turns the pairs into a map and also writes an
 * info log line. trackStoreView sends a store-item view with three fixed parameters straight to
 * KinesisFactory, and writes only a debug log under its own tag.
 */
package com.pelderen.livewallpaper.analytics;

import android.util.Log;

import com.dramerio.tmelib.internal.kinesis.KinesisFactory;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedThemesResponse;

import java.util.HashMap;
import java.util.Map;

public abstract class Analytics {

    /**
     * Only mName is sent as the parameter key, never the constant's name(), so renaming a constant
     * leaves the data unchanged while editing its string changes it.
     */
    public enum Param {
        THEME_ID("themeId"),
        POSITION("pos"),
        BACKGROUND("Background"),
        PREVIEW("Preview"),
        CLOCK_HANDS("ClockHands"),
        HUE("HueIdx"),
        WATER_ENABLED("WaterEnabled"),
        RAIN_ENABLED("RainEnabled"),
        HPOTTER_ENABLED("HPotterEnabled"),
        PARTICLES_ENABLED("ParticlesEnabled"),
        DURATION("Duration"),
        FROM("From"),
        SOURCE("Source"),
        NAME("Name"),
        ;

        private final String mName;

        public String getName() {
            return mName;
        }

        Param(final String name) {
            mName = name;
        }
    }

    /**
     * Its fields are private, but tagEvent can still read them because it sits in the same
     * top-level class.
     */
    public static class ParamValue {
        private final Param mParam;
        private final String mValue;

        public ParamValue(final Param param, final String value) {
            mParam = param;
            mValue = value;
        }
    }

    private static final String TAG = "Analytics";

    /**
     * The sent name can differ from the constant; for example CLICK_BACKGROUND is sent as
     * "ClickWallpaper" and VIEW_STORE_EXTERNAL_APP as "ExternalAppGotoStore".
     */
    public enum Event {
        OPEN_APP("OpenApp"),
        LOADING_DIALOG_DISMISSED_SECONDS("LoadingDialogDismissedSeconds"),
        APPLY_WALLPAPER("ApplyWallpaper"),
        CLICKED_APPLY_WALLPAPER("ClickedApplyWallpaper"),
        CLICKED_APPLY_LAUNCHER("ClickedApplyLauncher"),
        CLICKED_APPLY_KEYBOARD("ClickedApplyKeyboard"),
        CLICKED_APPLY_LOCKER("ClickedApplyLocker"),
        VIEW_PROMOTED_THEME("ViewPromotedTheme"),
        DOWNLOAD_PROMOTED_THEME("DownloadPromotedTheme"),
        VIEW_MORE_BACKGROUNDS("ViewMoreBackgrounds"),
        VIEW_POPULAR("ViewPopular"),
        VIEW_MORE_CLOCK_HANDS("ViewMoreClockHands"),
        VIEW_MORE_DASHBOARD_HANDS("ViewMoreDashboardHands"),
        VIEW_MORE_ICONS("ViewMoreIcons"),
        VIEW_MORE_KEYS("ViewMoreKeys"),
        VIEW_STORE_ITEM("ViewStoreItem"),
        VIEW_STORE_EXTERNAL_APP("ExternalAppGotoStore"),
        CLICK_STORE_ITEM("ClickStoreItem"),
        VIEW_MORE_WALLPAPERS("ViewMoreWallpapers"),
        DOWNLOAD_BACKGROUND("DownloadBackground"),
        DOWNLOAD_ICONS("DownloadIcons"),
        DOWNLOAD_KEYS("DownloadKeys"),
        DOWNLOAD_WALLPAPERS("DownloadWallpapers"),
        DOWNLOAD_CLOCK_HANDS("DownloadClockHands"),
        DOWNLOAD_DASHBOARD_HANDS("DownloadDashboardHands"),
        REACHED_STEP_1("ReachedStep1"),
        REACHED_STEP_2("ReachedStep2"),
        REACHED_STEP_3("ReachedStep3"),
        REACHED_STEP_4("ReachedStep4"),
        PROMO_LAUNCHER_SCREEN("PromoLauncherScreen"),
        PROMO_LAUNCHER_STEP_1("PromoLauncherStep1"),
        PROMO_LAUNCHER_STEP_2("PromoLauncherStep2"),
        REACHED_STEP_5("ReachedStep7"),
        CLICK_BACKGROUND("ClickWallpaper"),
        CLICK_CLOCK_HANDS("ClickClockHands"),
        CLICK_DASHBOARD_HANDS("ClickDashboardHands"),
        CLICK_PARTICLE("ClickParticle"),
        CLICK_INTERACTION("ClickInteraction"),
        CLICK_HUE("ClickHue"),
        CLICK_KEY("ClickKey"),
        SHOW_NOTIFICATION("ShowNotification"),
        CLICK_NOTIFICATION("ClickNotification"),
        SHOW_GL_NOTIFICATION("ShowGLNotification"),
        CLICK_GL_NOTIFICATION("ClickGLNotification"),
        CLICK_ALLOW_WRITE_PERMISSION("ClickAllowWritePermission"),
        CLICK_DENY_WRITE_PERMISSION("ClickDenyWritePermission"),
        CHOOSE_GALLERY("ChooseGallery"),
        CHOOSE_CAMERA("ChooseCamera"),
        SELECT_FROM_GALLERY("SelectFromGallery")
        ;



        private final String mName;

        public String getName() {
            return mName;
        }

        Event(final String name) {
            mName = name;
        }
    }

    public static void tagEvent(final Event event, ParamValue... params) {
        Map<String, String> map = new HashMap<>();
        // The log line is built as name(key=value; ...), so OPEN_APP with no params logs
        // "OpenApp()".
        String contextual = event.mName + "(";
        for (ParamValue paramValue: params) {
            // If the same Param is given twice, the map keeps the later value, while the log line
            // still shows both.
            map.put(paramValue.mParam.mName, paramValue.mValue);
            contextual += paramValue.mParam.mName + "=" + paramValue.mValue + "; ";
        }

        // Only the map goes to the stream; the contextual string is used just for the log.
        KinesisFactory.tagEvent("tme-user-events", event.mName, map);
        contextual += ")";
        Log.i(TAG, contextual);
    }

    public static void trackStoreView(final String source, PromotedThemesResponse promotedThemesResponse, int position) {
        Log.d("GridLayoutFragment", promotedThemesResponse.package_name + " at " + position + " source " + source);
        // Builds KinesisFactory's own ParamValue objects instead of going through tagEvent. The
        // theme id and position become text by concatenation, so theme 42 at position 3 are sent
        // as "42" and "3".
        KinesisFactory.tagEvent("tme-user-events", Event.VIEW_STORE_ITEM.getName(),
                new KinesisFactory.ParamValue(Param.THEME_ID.getName(), "" + promotedThemesResponse.theme_id),
                new KinesisFactory.ParamValue(Param.POSITION.getName(), "" + position),
                new KinesisFactory.ParamValue(Param.SOURCE.getName(), source)
                );
    }
}

package com.dramerio.tmelib;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * The settings document of the app, as Gson reads it; apps extend it with their own fields. The
 * library's part is the ad placements, per ad location.
 */
public class TmeCustomSettings {
    /**
     * Keys are the location names the activity's show and load calls look up; a map absent from
     * the document means no ads of that kind.
     */
    @SerializedName("interstitials")
    public Map<String, Placement> interstitials;

    @SerializedName("banners")
    public Map<String, Placement> banners;

    @SerializedName("natives")
    public Map<String, Placement> natives;

    /**
     * An ad at one location: its network ("t-me": custom Facebook native screens, "supersonic"),
     * its placement id (the app key on supersonic) and, for custom screens, how many ads they
     * show and how.
     */
    public static class Placement {
        @SerializedName("network")
        public String network;

        @SerializedName("id")
        public String id;

        /**
         * Zero when absent from the document, as the booleans default to false.
         */
        @SerializedName("ad_count")
        public int adCount;

        @SerializedName("preload_images")
        public boolean preloadImages;

        @SerializedName("show_media_view")
        public boolean showMediaView;
    }
}

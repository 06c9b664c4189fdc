/*
 * Gson model of one promoted theme. Each field is filled from the JSON key in its SerializedName
 * annotation, and a missing key leaves the field null, or 0 for theme_id.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;

public class PromotedThemesResponse implements Serializable {
    @SerializedName("icon")
    public String theme_icon;

    @SerializedName("theme_id")
    public int theme_id;

    @SerializedName("preview_image")
    public String preview_image;

    @SerializedName("theme_name")
    public String theme_name;

    @SerializedName("package_name")
    public String package_name;

    @SerializedName("background")
    public String background;

    /**
     * The Java name differs from its JSON key, googleplay_url. PromotedFragment passes this value
     * to UiUtils.openStoreUrl.
     */
    @SerializedName("googleplay_url")
    public String install_url;

    @SerializedName("screenshots")
    public ArrayList<String> screenshots;

}

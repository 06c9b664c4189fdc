package com.pelderen.livewallpaper.widgets;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpapers.structs.Texture;

import java.util.List;

/**
 * One clock image: the candidate image names, where it goes and the texture loaded for it.
 */
public class ImgRect {
    /**
     * Null when "img" is missing from the JSON.
     */
    @SerializedName("img")
    List<String> img;
    @SerializedName("rect")
    Rect rect;
    Texture texImg;

    /**
     * Missing keys read as 0, which gives an empty rect at the origin.
     */
    static class Rect {
        @SerializedName("x")
        float x;
        @SerializedName("y")
        float y;
        @SerializedName("w")
        float w;
        @SerializedName("h")
        float h;
    }
}

/*
 * Holds a clock face description parsed from JSON, then turns its image name lists into textures
 * and its part rectangles into fractions of refSize. load reads the int flags and resolves each
 * name list to drawable candidates through imgcFromStrings. It then asks SDKUtil for a texture
 * sized to the device and divides that part's rectangle by refSize. The setXxxTex methods instead
 * install textures built elsewhere with fixed rectangles, and applyScale multiplies the hand
 * rectangles. cleanUp releases each of the six textures it holds and nulls the field, so a second
 * call releases nothing.
 */
package com.pelderen.livewallpaper.widgets;

import android.content.Context;

import com.google.gson.annotations.SerializedName;
import com.tme.sdk.util.SDKUtil;
import com.pelderen.livewallpaper.tb_wallpaper.TB_MainApp;
import com.pelderen.livewallpapers.structs.ImageCandidate;
import com.pelderen.livewallpapers.structs.Texture;

import java.util.List;

public class ClockWidget {
    Texture texBg;
    /**
     * Reference size in the JSON's coordinate units; normalizeRect divides every rectangle
     * coordinate by it, so with 500 an x of 250 becomes 0.5.
     */
    @SerializedName("ref_size")
    int refSize;
    @SerializedName("layer")
    int layer;
    @SerializedName("is_movable")
    int isMovable;
    /**
     * These flags are ints in the JSON, and load treats only the value 1 as on.
     */
    @SerializedName("has_bg")
    int hasBg;
    @SerializedName("bg_img")
    List<String> bgImg;
    @SerializedName("has_dial_image")
    int hasDialImage;
    @SerializedName("has_glass")
    int hasGlass;
    @SerializedName("has_secs")
    int hasSecs;
    @SerializedName("hours")
    ImgRect hours;
    @SerializedName("mins")
    ImgRect mins;
    @SerializedName("secs")
    ImgRect secs;
    @SerializedName("glass")
    ImgRect glass;
    @SerializedName("dial")
    ImgRect dial;

    public void load() {
        Context context = TB_MainApp.getContext();
        // The background is requested at this full device size while every other part asks for a
        // tenth of it, so 1080 becomes 108.
        int wantedDim = SDKUtil.getDeviceSize(context);
        ImageCandidate [] imgc;
        //Load bg
        if (hasBg == 1)
            if (bgImg != null && bgImg.size() > 0) {
                imgc = imgcFromStrings(bgImg);
                texBg = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim, imgc));
            }

        //Load dial
        if (hasDialImage == 1)
            if (dial.img != null && dial.img.size() > 0) {
                imgc = imgcFromStrings(dial.img);
                dial.texImg = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim / 10, imgc));
            }
        // The dial rectangle is divided by refSize even when hasDialImage is not 1 or the name
        // list is empty, whereas glass and the hands are only divided when their texture was
        // loaded.
        normalizeRect(dial);

        // Load glass
        if (hasGlass == 1)
            if (glass.img != null && glass.img.size() > 0) {
                imgc = imgcFromStrings(glass.img);
                glass.texImg = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim / 10, imgc));
                normalizeRect(glass);
            }

        // Load hours
        if (hours.img != null && hours.img.size() > 0) {
            imgc = imgcFromStrings(hours.img);
            hours.texImg = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim / 10, imgc));
            normalizeRect(hours);
        }

        // Load minutes
        if (mins.img != null && mins.img.size() > 0) {
            imgc = imgcFromStrings(mins.img);
            mins.texImg = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim / 10, imgc));
            normalizeRect(mins);
        }

        // Load seconds
        if (hasSecs == 1)
            if (secs.img != null && secs.img.size() > 0) {
                imgc = imgcFromStrings(secs.img);
                secs.texImg = SDKUtil.getTexture(context, SDKUtil.getCandidates(context, wantedDim / 10, imgc));
                normalizeRect(secs);
            }
    }

    /**
     * Overwrites the hour hand with a texture built elsewhere and a fixed rectangle of width 1 and
     * height -1 whose y is one below the given y, so x=0.5, y=0.9 gives x 0.5, y -0.1, w 1, h -1;
     * nothing here is divided by refSize.
     */
    public void setHoursTex(Texture texImg, float x, float y) {
        hours.texImg = texImg;
        hours.rect.w = 1;
        hours.rect.h = -1;
        hours.rect.x = x;
        hours.rect.y = y - 1;
    }

    /**
     * Same fixed rectangle as setHoursTex, applied to the minute hand.
     */
    public void setMinsTex(Texture texImg, float x, float y) {
        mins.texImg = texImg;
        mins.rect.w = 1;
        mins.rect.h = -1;
        mins.rect.x = x;
        mins.rect.y = y - 1;
    }

    /**
     * A null hasSecs falls back to the parsed has_secs flag; when the result is false neither the
     * texture nor the rectangle changes.
     */
    public void setSecsTex(Texture texImg, Boolean hasSecs, float x, float y) {
        if (hasSecs == null)
            hasSecs = this.hasSecs == 1;
        if (hasSecs) {
            secs.texImg = texImg;
            secs.rect.w = 1;
            secs.rect.h = -1;
            secs.rect.x = x;
            secs.rect.y = y - 1;
        }
    }

    /**
     * Here the flag gates only the texture: the rectangle is set to x, y, w, h in every case, with
     * no y offset or sign change.
     */
    public void setDialTex(Texture texImg, Boolean hasDial, float x, float y, float w, float h) {
        if (hasDial == null)
            hasDial = hasDialImage == 1;
        if (hasDial) {
            dial.texImg = texImg;
        }
        dial.rect.w = w;
        dial.rect.h = h;
        dial.rect.x = x;
        dial.rect.y = y;
    }


    /**
     * Multiplies position and size of the three hand rectangles only, leaving dial, glass and
     * background as they are; scale 2 turns w 1, y -0.1 into w 2, y -0.2.
     */
    public void applyScale(float aScale) {
        hours.rect.w *= aScale;
        hours.rect.h *= aScale;
        hours.rect.x *= aScale;
        hours.rect.y *= aScale;
        mins.rect.w *= aScale;
        mins.rect.h *= aScale;
        mins.rect.x *= aScale;
        mins.rect.y *= aScale;
        secs.rect.w *= aScale;
        secs.rect.h *= aScale;
        secs.rect.x *= aScale;
        secs.rect.y *= aScale;
    }

    /**
     * Textures installed through the setXxxTex methods are released here too, since they live in
     * the same fields.
     */
    public void cleanUp() {
        if (texBg != null) {
            texBg.release();
            texBg = null;
        }
        if (dial.texImg != null) {
            dial.texImg.release();
            dial.texImg = null;
        }
        if (glass != null && glass.texImg != null) {
            glass.texImg.release();
            glass.texImg = null;
        }
        if (hours.texImg != null) {
            hours.texImg.release();
            hours.texImg = null;
        }
        if (mins.texImg != null) {
            mins.texImg.release();
            mins.texImg = null;
        }
        if (secs.texImg != null) {
            secs.texImg.release();
            secs.texImg = null;
        }
    }

    /**
     * Maps each drawable name to its resource id through SDKUtil and wraps it in an
     * ImageCandidate, keeping list order; an empty list gives an empty array.
     */
    private static ImageCandidate[] imgcFromStrings(List<String> strings) {
        ImageCandidate [] imgc = new ImageCandidate[strings.size()];
        for (int i = 0; i < strings.size(); i++) {
            imgc[i] = new ImageCandidate(SDKUtil.getDrawableResId(strings.get(i)));
        }
        return imgc;
    }

    /**
     * Divides in place, so calling it twice on the same part divides by refSize twice.
     */
    private void normalizeRect(ImgRect ir) {
        ir.rect.x /= refSize;
        ir.rect.y /= refSize;
        ir.rect.w /= refSize;
        ir.rect.h /= refSize;
    }
}

/*
 * Holds one keyframe read through Gson: a time key, an optional ease name and a delta key, on top
 * of what GL2Frame carries. linkAndFinalize resolves a missing key from the previous frame and
 * looks the ease up by name. It must run in list order, so the previous key is already final.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2Ease;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2EaseFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;

public class GL2KeyFrame extends GL2Frame {



    // STATIC MEMBERS
    protected transient static float KEY_DEFAULT = Float.MAX_VALUE;



    // MEMBERS
    @SerializedName("key")
    protected float mKey;
    @SerializedName("timing")
    protected String mLinkEaseName;
    @SerializedName("deltaKey")
    protected float mErgoDeltaKey;
    protected transient GL2Ease mEase;



    // CONSTRUCTOR
    public GL2KeyFrame() {

        mKey = KEY_DEFAULT;
        mErgoDeltaKey = 0.0f;
    }



    // ACCESSORS
    public float getKey() {

        return mKey;
    }

    public GL2Ease getEase() {

        return mEase;
    }



    // PUBLIC METHODS
    public void linkAndFinalize(GL2KeyFrame aPrevious) {

        // The constructor sets Float.MAX_VALUE, and Gson overwrites it only when "key" is present,
        // so the sentinel marks an absent key. Example: a previous key of 2 and a deltaKey of 0.5
        // give 2.5. The first frame gets 0.
        if (KEY_DEFAULT == mKey) {

            if (null != aPrevious)
                mKey = aPrevious.mKey + mErgoDeltaKey;

            else
                mKey = 0.0f;
        }

        if (null != mLinkEaseName)
            mEase = GL2EaseFactory.get(mLinkEaseName);
    }



}

package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class GL2KeyFramesContainer {



    // MEMBERS
    @SerializedName("name")
    protected String mName;
    /**
     * Float.MAX_VALUE marks "duration not given in the data".
     */
    protected transient final float DURATION_DEFAULT = Float.MAX_VALUE;
    @SerializedName("duration")
    protected float mErgoDuration;
    @SerializedName("keyFrames")
    protected List<GL2KeyFrame> mKeyFrames;



    // CONSTRUCTORS
    public GL2KeyFramesContainer() {

        mErgoDuration = DURATION_DEFAULT;
    }



    // ACCESSORS
    public List<GL2KeyFrame> getKeyFrames() {

        return mKeyFrames;
    }

    public float getDuration() {

        return mErgoDuration;
    }

    public String getName() {

        return mName;
    }



    // PUBLIC METHODS
    public void linkAndFinalize() {

        // Frames must be linked in list order, since each implicit key builds on the already
        // resolved key before it.
        GL2KeyFrame lpPrevious = null;

        for (GL2KeyFrame aKeyFrame : mKeyFrames) {

            aKeyFrame.linkAndFinalize(lpPrevious);

            lpPrevious = aKeyFrame;
        }

        // SET DURATION
        float aMax = mKeyFrames.get(0).mKey;
        for (GL2KeyFrame aKeyFrame : mKeyFrames) {

            if (aKeyFrame.mKey > aMax)
                aMax = aKeyFrame.mKey;
        }

        // With an explicit duration, all keys are rescaled so the largest lands on it. Example:
        // keys 0, 1, 2 and duration 4 become 0, 2, 4. A largest key of 0 leaves the keys as they
        // are.
        if (DURATION_DEFAULT != mErgoDuration) {

            // NORMALISE TIMES
            final float aOOMax = (0 != aMax) ? mErgoDuration / aMax : 1.0f;
            for (GL2KeyFrame aKeyFrame : mKeyFrames)
                aKeyFrame.mKey *= aOOMax;
        }

        else
            mErgoDuration = aMax;
    }



}

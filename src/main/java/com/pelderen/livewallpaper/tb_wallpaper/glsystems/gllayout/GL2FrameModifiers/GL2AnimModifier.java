/*
 * Drives a frame from a named keyframe timeline. linkAndFinalize binds an index value, an optional
 * global ease and the keyframe container with the matching name. Each apply then turns the index
 * into a cycle number and an in-cycle time, and the direction may mirror that time. It accumulates
 * the keyframe or interpolated keyframe pair at that time into the frame. Once the cycle number
 * reaches a positive count, the animation is flagged finished and holds its end keyframe. A cached
 * segment index keeps lookups incremental, and resetTime clears it together with the finish flag.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2FrameModifiers;

import android.util.Log;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Access.GL2Access;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2Ease;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease.GL2EaseFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Frame.GL2Frame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFrame;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.List;

public class GL2AnimModifier extends GL2FrameModifier {

    /**
     * Source of the timeline position, resolved from mLinkIndexName in linkAndFinalize; apply does
     * nothing while this or the container is null.
     */
    protected transient GL2Access mIndex;
    protected transient GL2KeyFramesContainer mKeyFramesContainer;
    protected transient GL2Frame mFrame;
    /**
     * Used between two keyframes when the left keyframe has no ease of its own; it stays null
     * without a timing name, which leaves ratios linear.
     */
    protected transient GL2Ease mErgoEase;

    @SerializedName("delay")
    protected float mDelay;
    @SerializedName("unchangedDelay")
    protected float mUnchangedDelay;

    @SerializedName("timing")
    protected String mLinkErgoTimingName;
    @SerializedName("index")
    protected String mLinkIndexName = "Time";
    @SerializedName("name")
    protected String mLinkKeyFramesContainerName;

    @SerializedName("speed")
    protected float mSpeed = 1f;

    @SerializedName("direction")
    protected Direction mDirection = Direction.NORMAL;

    /**
     * Number of cycles to play before finishing; zero or less never finishes, so the timeline
     * loops forever.
     */
    @SerializedName("count")
    int mCount = 1;

    protected transient boolean mFinished = false;

    /**
     * Grows by each apply's delta while linked and returns to zero in resetTime; apply itself
     * reads the timeline from mIndex, not from this field.
     */
    public transient float mTime = 0;

    protected enum Direction{

        @SerializedName("normal")NORMAL,
        @SerializedName("reverse")REVERSE,
        @SerializedName("alternate")ALTERNATE,
        @SerializedName("alternateReverse")ALTERNATE_REVERSE,
    }

    @Override
    public void linkAndFinalize(GL2Frame frame, GL2VarPool localVarPool, GL2VarPool globalVarPool, List<GL2KeyFramesContainer> keyFramesContainers) {
        mFrame = frame;
        //Link index (current time by default)
        mIndex = GL2Access.build(this, frame, localVarPool, globalVarPool , mLinkIndexName );

        //Link keyframes ergo timing
        if(mLinkErgoTimingName != null) mErgoEase = GL2EaseFactory.get(mLinkErgoTimingName);

        //Link keyframes container
        for (GL2KeyFramesContainer keyFramesContainer : keyFramesContainers) {
            // The first container with a matching name wins, and later ones with the same name are
            // ignored.
            if(keyFramesContainer.getName().equals(mLinkKeyFramesContainerName)){
                mKeyFramesContainer = keyFramesContainer;
                break;
            }
        }

        //Report a missing keyframes container
        if(mKeyFramesContainer == null) Log.e("errand" , "Unable to find keyframes " + mLinkKeyFramesContainerName);
    }

    /**
     * Last in-cycle time and segment start, so the next lookup scans from where the previous one
     * stopped; the starting value makes the first call scan forward from segment 0.
     */
    protected transient float mCacheLastKey = -Float.MAX_VALUE;
    protected transient int mCacheLeft = 0;

    @Override
    public void apply(float inSysDeltaTime) {
        int count;
        if(  mKeyFramesContainer!=null && mIndex != null){
            mTime += inSysDeltaTime;

            final List<GL2KeyFrame> keyFrames = mKeyFramesContainer.getKeyFrames();

            // Example: index 5, delay 1, speed 2 and unchangedDelay 0 give ton 8; with duration 3
            // that is cycle 2.
            float ton = (mIndex.get() - mDelay) * mSpeed - mUnchangedDelay;
            final float duration = mKeyFramesContainer.getDuration();

            count = (int) Math.floor( ton/duration );

            // With count 1 the example above finishes here; with count 0 it keeps looping.
            if( mCount > 0 && count >= mCount){
                mFinished  = true;
                accLast(mFrame, mDirection, mCount, keyFrames);
            }
            else{
                // The float remainder keeps the sign of ton, so 8 becomes 2, but a negative ton
                // stays negative.
                ton %= duration;
                ton = getKeyByDirection(mDirection, duration, count, ton);
                applyAndUpdateCache(mFrame, keyFrames, mErgoEase, ton);
            }
        }
    }

    /**
     * Needs at least two keyframes, since left stays between 0 and size minus 2 and left + 1 is
     * always read. With keys 0, 1, 3 and ton 2, the forward scan moves left to 1, and the ratio is
     * (2 - 1) / (3 - 1) = 0.5.
     */
    protected void applyAndUpdateCache(GL2Frame frame, List<GL2KeyFrame> keyFrames, GL2Ease globalEase, float ton) {
        final int keyFramesLength = keyFrames.size();
        int left = mCacheLeft;
        // A later time only advances the segment and an earlier one only retreats it, so each call
        // scans just the distance moved since the last call.
        if(ton > mCacheLastKey){
            while (left < keyFramesLength - 2 && ton >= keyFrames.get(left + 1).getKey() ) left++;
        }
        else{
            while (left > 0 && ton < keyFrames.get(left).getKey() ) left--;
        }

        final GL2KeyFrame leftFrame = keyFrames.get(left);
        final GL2KeyFrame rightFrame = keyFrames.get(left + 1);
        // Outside the segment the nearest keyframe is held rather than extrapolated.
        if(ton <= leftFrame.getKey()) frame.acc(leftFrame);
        else if(ton >= rightFrame.getKey()) frame.acc(rightFrame);
        else{
            float ratio = (ton - leftFrame.getKey()) / (rightFrame.getKey()-leftFrame.getKey());
            // The left keyframe's own ease overrides the global one for this segment.
            GL2Ease ease = (leftFrame.getEase()!=null) ? leftFrame.getEase() : globalEase;
            if(ease != null)  ratio = ease.get(ratio);
            frame.acc(leftFrame, rightFrame, ratio);
        }
        mCacheLastKey = ton;
        mCacheLeft = left;
    }

    /**
     * Picks the keyframe the last played cycle ends on, matching the flips in getKeyByDirection.
     * With ALTERNATE and count 3, the final cycle 2 is not flipped, so it ends on the last
     * keyframe.
     */
    protected void accLast(GL2Frame frame, Direction direction, int count, List<GL2KeyFrame> keyFrames) {
        int index=0;
        switch (direction){
            case NORMAL:
                index = keyFrames.size() - 1;
                break;
            case ALTERNATE:
                index = (count % 2 == 1) ? keyFrames.size() - 1 : 0;
                break;
            case REVERSE:
                index = 0;
                break;
            case ALTERNATE_REVERSE:
                index = (count % 2 == 0) ? keyFrames.size() - 1 : 0;
                break;
        }
        frame.acc(keyFrames.get(index));
    }

    /**
     * Mirrors the in-cycle time for reversed cycles. Alternate flips the odd cycles and
     * alternateReverse flips the others, the delay's negative counts too, so it holds its start.
     * With duration 3, ton 1 mirrors to 2.
     */
    protected float getKeyByDirection(Direction direction, float duration, int count, float ton) {
        switch (direction){
            case NORMAL:
                break;
            case REVERSE:
                ton = duration - ton;
                break;
            case ALTERNATE:
                if(count%2==1) ton = duration - ton;
                break;
            case ALTERNATE_REVERSE:
                if(count%2!=1) ton = duration - ton;
                break;
        }
        return ton;
    }

    /**
     * Set by apply once the count is reached and cleared only by resetTime.
     */
    public boolean isTimeAnimFinished(){
        return mFinished;
    }

    public void resetTime(){
        mTime = 0;
        mCacheLastKey = -Float.MAX_VALUE;
        mCacheLeft = 0;
        mFinished = false;
    }



}

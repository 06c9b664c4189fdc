/*
 * Shows an in-wallpaper prompt that nudges the user toward a wallpaper option they have never set,
 * at most once per interval. update() waits until more than ENGAGE_INTERVAL_MS has passed since
 * the stored last-engaged time. It then picks a random enabled option whose set time is still
 * zero, draws that option's message into a texture, restarts the layout animation and saves the
 * current time. While the prompt is showing, the layout is advanced in update() and drawn in
 * onAfterDraw() until its timed animation ends. Releasing a touch inside the "customizeMe" bound
 * saves a page text id and starts MainActivity. Once no option is left unset, the campaign is
 * marked finished and update() stops checking.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.annotation.StringRes;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.analytics.Analytics;
import com.pelderen.livewallpaper.tb_wallpaper.MainActivity;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Layout;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2LayoutFactory;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SliceRoot;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class GLNotifReEngage extends  GLSystem
        implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms between prompts.
     */
    protected final long ENGAGE_INTERVAL_MS = 86400000L;
    protected final String LAYOUT_ITEM_CUSTOMIZE_ME_NAME = "customizeMe";

    /**
     * These layer indices also index the bitmap array and mGLTextures in updateTextures, so each
     * layer gets the texture at its own index.
     */
    protected static final int LAYOUT_LAYER_CUSTOMIZE_ME = 0;
    protected static final int LAYOUT_LAYER_HAND = 1;

    protected boolean mIsEngaging = false;
    protected boolean mIsCampaignFinished = false;
    protected final int[] mGLTextures = new int[2];
    protected GL2Layout mLayout;
    protected GL2SliceRoot mCustomizeMeRoot;

    /**
     * The arrays from here to mAppOptionPageTxtIds are parallel and indexed by option, eight
     * entries each. Adding or reordering an option means changing every one of them in the same
     * place.
     */
    protected String[] mAppOptionsAnalyticsValue = new String[]
            { "SetBackground", "SetColor", "SetClockHands", "SetShape", "SetWater", "SetRain",
                    "SetStars", "SetHPotter" };
    public final int[] mAppOptionsSetTimeKeyId = new int[]
            { R.string.key_background_set_time,
                    R.string.key_color_set_time,
                    R.string.key_clock_hands_set_time,
                    R.string.key_shape_set_time,
                    R.string.key_water_set_time,
                    R.string.key_rain_set_time,
                    R.string.key_stars_set_time,
                    R.string.key_hpotter_set_time };
    /**
     * Zero means the option has never been set. Only options whose entry is zero can be offered by
     * update().
     */
    protected long[] mAppOptionsSetTime = new long[mAppOptionsSetTimeKeyId.length];
    /**
     * The third option is false, so it is never offered even while its set time is zero.
     */
    protected final boolean[] mAppOptionEnabled = new boolean[]
            { true, true, false, true, true, true, true, true };
    protected final int[] mAppOptionNotificationIds = new int[]
            { R.string.notif_set_background,
                    R.string.notif_set_color,
                    R.string.notif_set_clock_hands,
                    R.string.notif_set_shape,
                    R.string.notif_set_water,
                    R.string.notif_set_rain,
                    R.string.notif_set_stars,
                    R.string.notif_set_hpotter };
    protected final int[] mAppOptionPageTxtIds = new int[]
            { R.string.txt_step_bkg,
                    R.string.txt_step_hue,
                    R.string.txt_step_hands,
                    R.string.txt_step_shape,
                    R.string.txt_step_touch,
                    R.string.txt_step_touch,
                    R.string.txt_step_touch,
                    R.string.txt_step_touch };
    protected int mPageToSelectTxtId = 0;
    /**
     * Index of the option currently shown. onTouch uses it to pick its analytics name.
     */
    protected int mEngagedOption;

    protected long mLastTimeUserEngaged;

    public GLNotifReEngage(int engineId, GL2VarPool globalVarPool, Context context) {
        super(engineId, globalVarPool, context);

        mLayout = GL2LayoutFactory.build(context, "gllayouts/notif_reengage.json", globalVarPool);
        mCustomizeMeRoot = mLayout.getRoot(LAYOUT_ITEM_CUSTOMIZE_ME_NAME);

        SharedPreferences sp = Utils.getSharedPrefs(context);
        // A null key makes the listener reload every tracked value, so the fields are filled
        // before the listener is registered for later changes.
        onSharedPreferenceChanged(sp, null);
        sp.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        final String keyLastTimeUserEngaged = mContext.getString(R.string.key_last_time_user_engaged);
        // A specific key refreshes only its own field. A null key refreshes all of them. Missing
        // preferences read as 0L.
        if (key == null || key.equals(keyLastTimeUserEngaged)) {
            mLastTimeUserEngaged = sp.getLong(keyLastTimeUserEngaged, 0L);
        }

        int i = 0;
        for (int keyId : mAppOptionsSetTimeKeyId) {
            final String optionKey = mContext.getString(keyId);

            if (key == null || key.equals(optionKey)) {
                mAppOptionsSetTime[i] = sp.getLong(optionKey, 0L);
            }

            i++;
        }
    }

    /**
     * Rebuilds both layer textures. The customize bitmap is requested mutable because the message
     * text is drawn into it.
     */
    protected void updateTextures(GL10 gl, @StringRes int textId) {
        Bitmap[] bms = new Bitmap[2];
        bms[LAYOUT_LAYER_CUSTOMIZE_ME] =
                getBitmap(R.drawable.notif_customize, true);
        bms[LAYOUT_LAYER_HAND] =
                getBitmap(R.drawable.hand, false);

        final int textColor = 0xFFFFFC01;
        final int outlineColor = Color.BLACK;
        Utils.writeCenteredTextIntoBitmap(bms[LAYOUT_LAYER_CUSTOMIZE_ME], 30f, textColor, 3f, 5f, 5f, outlineColor, mContext.getString(textId));

        // Deletes the previous pair of textures. GL ignores the zero names left there before the
        // first call.
        gl.glDeleteTextures(mGLTextures.length, mGLTextures, 0);
        mGLTextures[1] = mGLTextures[0] = 0;
        gl.glGenTextures(mGLTextures.length, mGLTextures, 0);
        int i = 0;
        // Uploads in array order, so texture i gets bitmap i: index 0 is the text panel and index
        // 1 is the hand.
        for (Bitmap bm : bms) {
            fillGLTextureWithBitmap(gl, mGLTextures[i++], bm,
                    GL10.GL_CLAMP_TO_EDGE, GL10.GL_CLAMP_TO_EDGE);
        }
        mLayout.getLayer(LAYOUT_LAYER_CUSTOMIZE_ME).glSetTexture(mGLTextures[LAYOUT_LAYER_CUSTOMIZE_ME]);
        mLayout.getLayer(LAYOUT_LAYER_HAND).glSetTexture(mGLTextures[LAYOUT_LAYER_HAND]);
    }

    @Override
    public void onTouch(MotionEvent event) {
        super.onTouch(event);

        if (mIsEngaging) {
            // The hit test only happens while the prompt is showing. It takes the coordinates of
            // pointer index 0 and checks them against the customize root's expanded bound.
            GL2Bound2 bound = mCustomizeMeRoot.getExpandedBound();
            if ((event.getActionMasked() == MotionEvent.ACTION_UP ||
                    event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) &&
                    bound.contains(event.getX(), event.getY())) {
                // Hides the prompt before launching the activity, so the same tap cannot be
                // handled twice.
                mIsEngaging = false;

                SharedPreferences sp = Utils.getSharedPrefs(mContext);
                sp.edit()
                        .putInt(mContext.getString(R.string.key_select_page_txt_id), mPageToSelectTxtId)
                        .apply();

                Analytics.tagEvent(Analytics.Event.CLICK_GL_NOTIFICATION,
                        new Analytics.ParamValue(Analytics.Param.NAME, mAppOptionsAnalyticsValue[mEngagedOption]));

                Intent intent = new Intent(mContext, MainActivity.class);
                // Starting an activity from a non-activity context requires
                // FLAG_ACTIVITY_NEW_TASK.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);
            }
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        super.onSurfaceChanged(gl, width, height);

        mLayout.onSurfaceChange(mEngineId, width, height, false, true);
    }

    @Override
    public void update(GL10 gl, float deltaTime) {
        super.update(gl, deltaTime);

        // Nothing new is chosen while a prompt is visible or after every option has been set.
        if (!mIsEngaging && !mIsCampaignFinished) {
            final long now = System.currentTimeMillis();
            if (now - mLastTimeUserEngaged > ENGAGE_INTERVAL_MS) {
                int optionToEngage = -1;

                ArrayList<Integer> unengagedOptions = new ArrayList<>();
                for (int i = 0; i < mAppOptionsSetTime.length; i++) {
                    if (mAppOptionEnabled[i] && 0 == mAppOptionsSetTime[i]) {
                        unengagedOptions.add(i);
                    }
                }
                if (unengagedOptions.size() > 0) {
                    // Example: with unset options [0, 3, 5] and Math.random() = 0.7, the index is
                    // (int)(0.7 × 3) = 2, which picks option 5. The next check keeps the index
                    // below the list size.
                    int randomIndex = (int)(Math.random() * unengagedOptions.size());
                    if (randomIndex == unengagedOptions.size()) {
                        randomIndex--;
                    }
                    optionToEngage = unengagedOptions.get(randomIndex);
                }

                // No enabled option is left unset, so the campaign ends for the life of this
                // object.
                if (-1 == optionToEngage) {
                    mIsCampaignFinished = true;
                } else {
                    updateTextures(gl, mAppOptionNotificationIds[optionToEngage]);
                    mLayout.resetTime();
                    mPageToSelectTxtId = mAppOptionPageTxtIds[optionToEngage];

                    mEngagedOption = optionToEngage;
                    mIsEngaging = true;

                    Analytics.tagEvent(Analytics.Event.SHOW_GL_NOTIFICATION,
                            new Analytics.ParamValue(Analytics.Param.NAME, mAppOptionsAnalyticsValue[optionToEngage]));

                    // Saving now as the last-engaged time starts the next interval. The change
                    // also reaches mLastTimeUserEngaged through onSharedPreferenceChanged.
                    SharedPreferences sp = Utils.getSharedPrefs(mContext);
                    sp.edit()
                            .putLong(mContext.getString(R.string.key_last_time_user_engaged), now)
                            .apply();
                }
            }
        }

        if (mIsEngaging) {
            mLayout.update(deltaTime, true);

            // When the timed animation ends, the prompt hides without being tapped and is not
            // offered again until the interval passes.
            if (mLayout.isTimeAnimFinished()) {
                mIsEngaging = false;
            }
        }
    }

    @Override
    public void onAfterDraw(GL10 gl) {
        super.onAfterDraw(gl);

        if (mIsEngaging) {
            mLayout.draw();
        }
    }
}

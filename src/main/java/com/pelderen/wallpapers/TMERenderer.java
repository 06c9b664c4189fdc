/*
 * Drives a native engine, identified by engineId, from a GL wallpaper renderer and lets one
 * optional Listener hook into each frame. Native setup happens once, on the first surface
 * creation. onDrawFrame computes a clamped time step, calls the listener's update, hands the frame
 * to Native.onSurfaceDraw with this renderer, then calls onAfterDraw. The drawBeforeWater,
 * drawAfterBkg and drawAfterWater hooks forward to the listener with the GL handle saved for that
 * frame. Touch events are ignored until native setup has run, then forwarded per pointer.
 */
package com.pelderen.wallpapers;

import android.content.Context;
import android.support.annotation.Nullable;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TMERenderer implements GLWallpaperService.Renderer {
    public interface Listener {
        //Drawing callbacks
        void update(GL10 gl, float dt);

        void onBeforeWaterDraw(GL10 gl);

        void onAfterBkgDraw(GL10 gl);

        void onAfterWaterDraw(GL10 gl);

        void onAfterDraw(GL10 gl);

        void onSurfaceCreated(GL10 gl);

        void onSurfaceChanged(GL10 gl, int width, int height);
    }

    private static final String TAG = TMERenderer.class.getSimpleName();
    @Nullable
    private Listener mListener;
    private long mLastTime = 0; //last time an update was done
    private boolean bNativeCreated = false;
    /**
     * Weak, so the renderer does not keep the context alive; checkCreateNative passes whatever
     * get() returns at that moment.
     */
    private WeakReference<Context> mContext;
    /**
     * Holds the GL handle only during onDrawFrame; the draw hooks pass null to the listener if
     * called at any other time.
     */
    private transient GL10 mTmpGl;
    private int engineId;

    public TMERenderer(Context ctx, int engineId) {
        this.engineId = engineId;

        // keep timing
        mContext = new WeakReference<Context>(ctx);
        mLastTime = System.currentTimeMillis();
    }

    public int getEngineId() {
        return engineId;
    }

    protected void checkCreateNative() {

        // The flag is set before the native calls, so later surface creations never repeat setup.
        if (!bNativeCreated) {
            bNativeCreated = true;
            Utils.createNative(mContext.get(), this, engineId);
            Native.setRenderCB(engineId, this);
        }
    }

    public void drawAfterBkg() {
        if (mListener != null) {
            mListener.onAfterBkgDraw(mTmpGl);
        }
    }

    public void drawAfterWater() {
        if (mListener != null) {
            mListener.onAfterWaterDraw(mTmpGl);
        }
    }

    public void drawBeforeWater() {
        if (mListener != null) {
            mListener.onBeforeWaterDraw(mTmpGl);
        }
    }

    public void release() {
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        checkCreateNative();
        Native.onSurfaceCreated(engineId);
        if (mListener != null)
            mListener.onSurfaceCreated(gl);
        // Resets the clock so the first frame after a new surface does not count the time spent
        // creating it.
        mLastTime = System.currentTimeMillis();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        Native.onSurfaceChanged(engineId, width, height);
        if (mListener != null)
            mListener.onSurfaceChanged(gl, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        long now = System.currentTimeMillis();
        long dt = now - mLastTime;
        mLastTime = now;
        float dtSec = dt / 1000f;
        // Caps the step so a long pause does not produce a large jump; a 600 ms gap gives 0.6 s,
        // stored as 0.25.
        if (dtSec > 0.25) // clamp timer 0.25
            dtSec = 0.25f;

        mTmpGl = gl;
        if (mListener != null)
            mListener.update(gl, dtSec);

        Native.onSurfaceDraw(engineId, this);

        if (mListener != null)
            mListener.onAfterDraw(gl);

        mTmpGl = null;
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (!bNativeCreated) {
            return false;
        }
        int count = event.getPointerCount();
        // Moves go to every pointer; a down or up only to the pointer it is for.
        for (int i = 0; i < count; ++i) {
            float x = event.getX(i);
            float y = event.getY(i);
            int aMaskedAction=event.getActionMasked();

            switch (aMaskedAction) {
                case MotionEvent.ACTION_DOWN:  //primer dedo
                case MotionEvent.ACTION_POINTER_DOWN:  //segundo dedo+
                    // The index passed to Native is the pointer index within this event, not the
                    // pointer id.
                    if (i == event.getActionIndex())
                        Native.onSurfaceTap(engineId,i, x, y);
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_POINTER_UP:

                    if (i == event.getActionIndex())
                        Native.onSurfaceActionUp(engineId,i, x, y);
                    break;
                case MotionEvent.ACTION_MOVE:

                    Native.onSurfaceActionMove(engineId,i, x, y);
                    break;
            }

        }

        // Returns true once native setup has run, whatever the action, including actions the
        // switch does not handle.
        return true;
    }

    public void setListener(@Nullable Listener listener) {
        mListener = listener;
    }
}

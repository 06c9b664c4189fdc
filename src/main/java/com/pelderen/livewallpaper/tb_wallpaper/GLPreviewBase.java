/*
 * Hosts an OpenGL ES 2.0 surface whose renderer comes from Utils.createRenderer, and passes the
 * renderer's lifecycle and draw-phase callbacks on to a list of GLSystem plug-ins. addSystem and
 * removeSystem only stage changes under mLockSystems. update, on the GL thread, applies those
 * changes, giving each new system onSurfaceCreated and onSurfaceChanged with the stored size
 * before it joins. A touch goes first to each system on the UI thread and then, when touch is
 * enabled, a copy of it is queued to the renderer on the GL thread. Preview settings for this
 * view's engine id are sent to Native through queueEvent, so they run on the GL thread.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.wallpapers.TMERenderer;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.opengles.GL10;

public class GLPreviewBase extends GLSurfaceView implements TMERenderer.Listener
{
    /**
     * Last surface size from onSurfaceChanged; update hands it to systems added later, so it stays
     * 0 until the first size arrives.
     */
    protected int mWidth;
    protected int mHeight;

    /**
     * A single timer drives the fake-touch task; turning fake touch off cancels the task and
     * purges it, but the timer itself is kept for reuse.
     */
    protected final Timer mTimer= new Timer();
    /**
     * The running fake-touch task, or null while fake touch is off.
     */
    protected TimerTask mTaskFakeTouch= null;
    /**
     * Pushed to Native on every update, so a change takes effect on the next frame.
     */
    protected boolean mDisableWaterOverride;

    /**
     * Keeps setFakeTouch(true) from scheduling a second task while one already runs.
     */
    protected boolean mFakeTouch;
    /**
     * When false, real touches still reach the systems but not the renderer, and onTouchEvent
     * returns false.
     */
    protected boolean mTouchEnabled;

    /**
     * Active systems, changed only inside update; the two lists below hold pending additions and
     * removals until then.
     */
    protected List<GLSystem> mSystems;
    protected List<GLSystem> mAddSystems;
    protected List<GLSystem> mRemoveSystems;
    /**
     * Guards the staging lists, and mSystems while update changes it on the GL thread and
     * onTouchEvent walks it on the UI thread.
     */
    protected ReentrantLock mLockSystems;

    /**
     * Advanced once per frame in update, before any system updates.
     */
    protected GL2GlobalVarPool mGlobalVarPool = new GL2GlobalVarPool();

    /**
     * Null in edit mode or when Utils.createRenderer returns null; in that case no renderer is set
     * on the view.
     */
    protected TMERenderer mRenderer;

    /**
     * The lists and lock are built before init so they exist before init registers this view as
     * the renderer's listener.
     */
    public GLPreviewBase(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mSystems= new ArrayList<>();
        mAddSystems= new ArrayList<>();
        mRemoveSystems= new ArrayList<>();
        mLockSystems= new ReentrantLock();
        init(context);
    }

    public GLPreviewBase(Context context)
    {
        super(context);
        mSystems= new ArrayList<>();
        mAddSystems= new ArrayList<>();
        mRemoveSystems= new ArrayList<>();
        mLockSystems= new ReentrantLock();
        init(context);
    }

    void init(Context context)
    {
        // In a layout editor no GL setup happens, so neither a renderer nor a listener exists.
        if(!isInEditMode())
        {
            mFakeTouch = false;
            mTouchEnabled = true;
            // GLSurfaceView needs both of these calls before setRenderer; the config asks for
            // 8-bit RGBA with a 24-bit depth buffer and an 8-bit stencil buffer.
            setEGLContextClientVersion(2);
            setEGLConfigChooser(8, 8, 8, 8, 24, 8);
            TMERenderer render= Utils.createRenderer(context, this);
            if(render != null)
            {
                setRenderer(render);
                mRenderer = render;
                // Continuous mode redraws every frame, so update and the draw callbacks run
                // without any requestRender call.
                setRenderMode(RENDERMODE_CONTINUOUSLY);
                mRenderer.setListener(this);
            }
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event)
    {
        // The lock keeps update from changing mSystems while this UI-thread loop walks it.
        mLockSystems.lock();
        try
        {
            for(GLSystem s : mSystems)
            {
                s.onTouch(event);
            }
        }
        finally
        {
            mLockSystems.unlock();
        }
        if(mTouchEnabled)
        {
            // The framework recycles the incoming event after dispatch, so a copy is queued
            // instead and recycled on the GL thread once the renderer has used it.
            final MotionEvent ev= MotionEvent.obtain(event);
            queueEvent(new Runnable()
            {
                @Override
                public void run()
                {
                    mRenderer.onTouchEvent(ev);
                    ev.recycle();
                }
            });
            // Returning true claims the gesture, so the later move and up events also come here.
            return true;
        }
        return false;
    }

    /**
     * Enabling starts a timer that waits 50 ms and then, every 100 ms, sends the renderer a down
     * at the view centre followed by a move up to 20 px away. Disabling cancels the task and sends
     * one up at the centre. Calling with true while fake touch is already on does nothing.
     */
    public void setFakeTouch(boolean bEnable)
    {
        if(bEnable && !mFakeTouch)
        {
            mFakeTouch= true;
            mTimer.scheduleAtFixedRate(mTaskFakeTouch= new TimerTask()
            {
                @Override
                public void run()
                {
                    long now= SystemClock.uptimeMillis();
                    // getWidth() / 2 is integer division, so a view 1081 px wide gives x = 540.
                    float x= getWidth() / 2;
                    float y= getHeight() / 2;

                    // This runs on the timer thread, and the events themselves are handed to the
                    // GL thread through queueEvent.
                    if(mRenderer != null)
                    {
                        final MotionEvent eventDown= MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                        queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mRenderer.onTouchEvent(eventDown);
                                eventDown.recycle();
                            }
                        });

                        // The event is obtained as a down with the same times as the one above,
                        // then moved and turned into a move.
                        final MotionEvent eventMove= MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0);
                        //random offset around the center
                        double angle= Math.random() * 2 * Math.PI;
                        // dist lies in [0, 20) and angle in [0, 2π), so the move lands within 20
                        // px of the centre; angle π/2 with dist 10 gives (x, y + 10).
                        float dist= 20 * (float) Math.random();
                        float dx= dist * (float) Math.cos(angle);
                        float dy= dist * (float) Math.sin(angle);
                        eventMove.setLocation(x + dx, y + dy);
                        eventMove.setAction(MotionEvent.ACTION_MOVE);
                        queueEvent(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mRenderer.onTouchEvent(eventMove);
                                eventMove.recycle();
                            }
                        });
                    }
                }
            }, 50, 100);
        }
        else if(!bEnable)
        {
            // Cleared first so that a later call with true can start a new task.
            mFakeTouch= false;
            if(mTaskFakeTouch != null)
            {
                mTaskFakeTouch.cancel();
            }
            mTaskFakeTouch= null;
            // purge drops the cancelled task from the timer's queue.
            mTimer.purge();

            if(mRenderer != null)
            {
                long now= SystemClock.uptimeMillis();
                float x= getWidth() / 2;
                float y= getHeight() / 2;
                // This up ends the gesture that the fake down events began.
                final MotionEvent event= MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0);
                queueEvent(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mRenderer.onTouchEvent(event);
                        event.recycle();
                    }
                });
            }
        }
    }

    public void enableTouch(boolean bEnable)
    {
        mTouchEnabled= bEnable;
    }

    public void previewWaterTouch(final boolean bTouched)
    {
        // The engine id is read on the calling thread and captured; the Native call itself runs on
        // the GL thread.
        final int engineId= Utils.getEngineIdByReferrer(this);
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                Native.setWaterTouch(engineId, bTouched);
            }
        });
    }

    public void previewRandomWaterDrops(final boolean bEnable)
    {
        // Same pattern as previewWaterTouch: id captured now, native toggle run on the GL thread.
        final int engineId= Utils.getEngineIdByReferrer(this);
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                Native.setAutodropToggle(engineId, bEnable);
            }
        });
    }

    public void enableHPotter(final boolean bEnable)
    {
        // Same pattern again, sending this flag to the engine on the GL thread.
        final int engineId= Utils.getEngineIdByReferrer(this);
        queueEvent(new Runnable()
        {
            @Override
            public void run()
            {
                Native.enableHPotter(engineId, bEnable);
            }
        });
    }

    public void disableWaterOverride(boolean bDisable)
    {
        mDisableWaterOverride= bDisable;
    }

    /**
     * Runs whenever the collector reclaims the view, at no fixed time, and releases the renderer
     * tied to this view before the superclass finalizer runs.
     */
    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            Utils.destroyRendererByReferrer(this);
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * Only stages the system; it joins mSystems and receives its surface callbacks on the next
     * update, on the GL thread.
     */
    public void addSystem(GLSystem val)
    {
        mLockSystems.lock();
        try
        {
            mAddSystems.add(val);
        }
        finally
        {
            mLockSystems.unlock();
        }
    }

    /**
     * Staged like addSystem and applied on the next update.
     */
    public void removeSystem(GLSystem val)
    {
        mLockSystems.lock();
        try
        {
            mRemoveSystems.add(val);
        }
        finally
        {
            mLockSystems.unlock();
        }
    }

    ////////////////////////////////////////////////////////////////////////////

    @Override
    public void onSurfaceCreated(GL10 gl)
    {
        // Only systems already in mSystems get this call; staged systems receive their own
        // onSurfaceCreated in update.
        for(GLSystem system : mSystems)
        {
            system.onSurfaceCreated(gl);
        }
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int w, int h)
    {
        mWidth= w;
        mHeight= h;

        for(GLSystem system : mSystems)
        {
            system.onSurfaceChanged(gl, w, h);
        }
    }

    @Override
    public void update(GL10 gl, float deltaSec)
    {
        // Sent first on every frame, so the native flag follows the latest disableWaterOverride
        // call.
        Native.disableWaterOverride(getEngineId(), mDisableWaterOverride);

        mLockSystems.lock();
        try
        {
            // Each new system is created and sized with the stored dimensions before it joins, so
            // it has GL state before its first update.
            for(GLSystem system : mAddSystems)
            {
                system.onSurfaceCreated(gl);
                system.onSurfaceChanged(gl, mWidth, mHeight);
                mSystems.add(system);
            }
            // Removals come after additions, so a system added and removed in the same frame ends
            // up absent; List.remove takes out one occurrence only.
            for(GLSystem system : mRemoveSystems)
            {
                mSystems.remove(system);
            }
            mRemoveSystems.clear();
            mAddSystems.clear();
        }
        finally
        {
            mLockSystems.unlock();
        }

        if(mGlobalVarPool != null)
        {
            mGlobalVarPool.update(deltaSec);
        }

        // Systems update outside the lock, so addSystem and removeSystem on other threads are not
        // blocked for the whole frame.
        for(GLSystem system : mSystems)
        {
            system.update(gl, deltaSec);
        }
    }

    @Override
    public void onAfterDraw(GL10 gl)
    {
        // This and the draw-phase callbacks below reach systems in the order they were added.
        for(GLSystem system : mSystems)
        {
            system.onAfterDraw(gl);
        }
    }

    @Override
    public void onAfterBkgDraw(GL10 gl)
    {
        for(GLSystem system : mSystems)
        {
            system.onAfterBkgDraw(gl);
        }
    }

    @Override
    public void onBeforeWaterDraw(GL10 gl)
    {
        for(GLSystem system : mSystems)
        {
            system.onBeforeWaterDraw(gl);
        }
    }

    @Override
    public void onAfterWaterDraw(GL10 gl)
    {
        for(GLSystem system : mSystems)
        {
            system.onAfterWaterDraw(gl);
        }
    }

    public int getEngineId()
    {
        // Throws if no renderer was created, for example in edit mode.
        return mRenderer.getEngineId();
    }

    public GL2GlobalVarPool getGlobalVarPool()
    {
        return mGlobalVarPool;
    }
}

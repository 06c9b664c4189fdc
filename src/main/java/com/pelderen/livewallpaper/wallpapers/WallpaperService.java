/*
 * Each engine builds a renderer and two notification systems that share one global variable pool.
 * Surface, frame and draw callbacks from the renderer are forwarded to the systems in mSystems
 * order. Touches reach the systems on the calling thread and reach the renderer as a copy on the
 * GL thread. The first-time prompt is decided when the engine is created and again each time the
 * wallpaper becomes visible.
 */
package com.pelderen.livewallpaper.wallpapers;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.pelderen.livewallpaper.Native;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.R;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifFirstTimeCustomize;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLNotifReEngage;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;
import com.pelderen.wallpapers.GLWallpaperService;
import com.pelderen.wallpapers.TMERenderer;

import javax.microedition.khronos.opengles.GL10;

/**
 * The live wallpaper: each engine renders through its own TMERenderer and hosts the in-wallpaper
 * notifications.
 */
public class WallpaperService extends GLWallpaperService {

    /**
     * Each call yields a fresh engine with its own renderer, pool and systems.
     */
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    protected class WallpaperEngine extends GLEngine implements TMERenderer.Listener {
        protected TMERenderer mRenderer;
        /**
         * Handed to both notification systems, so they read the same GlobalTime; this engine
         * advances it only in update.
         */
        protected final GL2GlobalVarPool mGlobalVarPool = new GL2GlobalVarPool();
        protected GLNotifFirstTimeCustomize mNotifFirstTimeCustomize;
        protected GLNotifReEngage mNotifReEngage;
        /**
         * The fixed order in which every lifecycle, touch and draw callback reaches the systems:
         * the first-time prompt, then the re-engage notice.
         */
        protected GLSystem[] mSystems;
        /**
         * True while the prompt is configured, so updateFirstTimeCustomize acts only when the
         * customised state flips.
         */
        protected boolean mFirstTimeCustomizeShown = false;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Without this the engine's onTouchEvent receives no touches.
            setTouchEventsEnabled(true);

            Context context = WallpaperService.this;
            mRenderer = Utils.createRenderer(context, this);
            // The renderer's engine id keys both systems and every Native call below, so the
            // renderer must be created first.
            int engineId = mRenderer.getEngineId();
            mNotifFirstTimeCustomize = new GLNotifFirstTimeCustomize(engineId, mGlobalVarPool, context);
            mNotifReEngage = new GLNotifReEngage(engineId, mGlobalVarPool, context);
            mSystems = new GLSystem[] { mNotifFirstTimeCustomize, mNotifReEngage };
            // This first call runs before setRenderer, so no GL thread exists yet; later calls are
            // queued onto the GL thread.
            updateFirstTimeCustomize();

            // The listener is set before setRenderer starts the GL thread, so the first surface
            // and frame callbacks reach the systems.
            mRenderer.setListener(this);
            setRenderer(mRenderer);
        }

        /**
         * Shows the first-time prompt while the user has not customised (no option has a set time
         * stored, of those the re-engage notice offers), and drops it once they have. Runs on the
         * GL thread once rendering started, since the prompt's bitmap is drawn there.
         */
        protected void updateFirstTimeCustomize() {
            SharedPreferences sp = Utils.getSharedPrefs(WallpaperService.this);
            boolean customised = false;
            // Any option key with a nonzero stored time counts. For example, stored times 0 and a
            // positive value make customised true, and |= keeps checking every key.
            for (int keyId : mNotifReEngage.mAppOptionsSetTimeKeyId) {
                customised |= sp.getLong(getString(keyId), 0L) != 0L;
            }
            // It acts only on a change: not customised and not shown configures the prompt, and
            // customised and shown clears it. The other two cases leave it as it is.
            if (!customised && !mFirstTimeCustomizeShown) {
                mNotifFirstTimeCustomize.setConfig(WallpaperService.this,
                        R.drawable.gl_notif_first_time_customize, R.string.gl_notif_first_time_customize);
            } else if (customised && mFirstTimeCustomizeShown) {
                mNotifFirstTimeCustomize.setEmpty();
            }
            mFirstTimeCustomizeShown = !customised;
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            // Native learns visibility per engine id; the super call pauses or resumes the GL
            // thread.
            Native.onVisibilityChanged(mRenderer.getEngineId(), visible);
            // Back on the home screen, perhaps after customising in the app.
            if (visible) {
                // Queued because the prompt's bitmap is set up on the GL thread.
                queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        updateFirstTimeCustomize();
                    }
                });
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep,
                                     int xPixelOffset, int yPixelOffset) {
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            // Only the horizontal offset and whether this engine is a preview reach Native.
            Native.onOffsetsChanged(mRenderer.getEngineId(), xOffset, isPreview());
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            super.onTouchEvent(event);
            // The systems see the original event here, before the renderer sees its copy.
            for (GLSystem system : mSystems) {
                system.onTouch(event);
            }
            // The event may be recycled once this returns, so the GL thread gets a copy.
            final MotionEvent ev = MotionEvent.obtain(event);
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    mRenderer.onTouchEvent(ev);
                    // Recycled after the renderer has used it, so each obtain is paired with
                    // exactly one recycle.
                    ev.recycle();
                }
            });
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // The super call has already stopped the GL thread, so the renderer is released after
            // drawing ends.
            Utils.destroyRenderer(mRenderer);
        }

        @Override
        public void onSurfaceCreated(GL10 gl) {
            for (GLSystem system : mSystems) {
                system.onSurfaceCreated(gl);
            }
        }

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            for (GLSystem system : mSystems) {
                system.onSurfaceChanged(gl, width, height);
            }
        }

        @Override
        public void update(GL10 gl, float dt) {
            // Time advances before the systems update, so each system reads this frame's
            // GlobalTime. For example, with dt 0.016 it reads 0.016 more than in the last frame.
            mGlobalVarPool.update(dt);
            for (GLSystem system : mSystems) {
                system.update(gl, dt);
            }
        }

        /**
         * The draw hooks around the renderer's background and water passes each forward to every
         * system in mSystems order.
         */
        @Override
        public void onAfterBkgDraw(GL10 gl) {
            for (GLSystem system : mSystems) {
                system.onAfterBkgDraw(gl);
            }
        }

        @Override
        public void onBeforeWaterDraw(GL10 gl) {
            for (GLSystem system : mSystems) {
                system.onBeforeWaterDraw(gl);
            }
        }

        @Override
        public void onAfterWaterDraw(GL10 gl) {
            for (GLSystem system : mSystems) {
                system.onAfterWaterDraw(gl);
            }
        }

        @Override
        public void onAfterDraw(GL10 gl) {
            for (GLSystem system : mSystems) {
                system.onAfterDraw(gl);
            }
        }
    }
}

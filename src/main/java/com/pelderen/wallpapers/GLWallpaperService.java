package com.pelderen.wallpapers;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

/**
 * A wallpaper service whose engines draw with OpenGL ES 2 through a GLSurfaceView that renders on
 * the engine's own surface.
 */
public abstract class GLWallpaperService extends WallpaperService {

    public interface Renderer extends GLSurfaceView.Renderer {
    }

    /**
     * Owns a GL thread that starts with setRenderer, pauses while the wallpaper is hidden and ends
     * with the engine.
     */
    public class GLEngine extends Engine {

        /**
         * Its holder is the engine's, so the GL thread draws on the wallpaper surface.
         */
        class EngineGLSurfaceView extends GLSurfaceView {
            EngineGLSurfaceView(Context context) {
                super(context);
            }

            @Override
            public SurfaceHolder getHolder() {
                return getSurfaceHolder();
            }

            void onDestroy() {
                // Stops the GL thread, as leaving a window does.
                super.onDetachedFromWindow();
            }
        }

        private EngineGLSurfaceView mGLSurfaceView;

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            mGLSurfaceView = new EngineGLSurfaceView(GLWallpaperService.this);
            // Both EGL settings must precede setRenderer, because GLSurfaceView rejects them once
            // a renderer is set.
            mGLSurfaceView.setEGLContextClientVersion(2);
            // RGBA 8 bits each, 24-bit depth, 8-bit stencil, as the preview uses.
            mGLSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 24, 8);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (visible) {
                // GLSurfaceView.onPause may release the EGL context, so GL resources can come back
                // through onSurfaceCreated after onResume.
                mGLSurfaceView.onResume();
            } else {
                mGLSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Ends the GL thread; no other place here stops it.
            mGLSurfaceView.onDestroy();
        }

        public void setRenderer(Renderer renderer) {
            // Starts the GL thread. GLSurfaceView allows this only once per view, and only after
            // onCreate has built the view.
            mGLSurfaceView.setRenderer(renderer);
        }

        public void queueEvent(Runnable r) {
            // Runs r on the GL thread. This is valid only after setRenderer, which creates that
            // thread.
            mGLSurfaceView.queueEvent(r);
        }
    }
}

/*
 * Checks the GL preview: in the pager, its renderer draws and moves the shared time, and a touch
 * reaches the native engine; alone, a touch is not lost when a system is added while another
 * thread runs update. The GL thread's calls are made directly from the test.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelderen.livewallpaper.RendererState;
import com.pelderen.livewallpaper.Utils;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.GLSystem;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class GLPreviewBaseTest extends AppTest {
    @Test
    public void previewAboveThePagesRendersAndTakesTouches() throws Exception {
        PagerFragment pager = openPager();
        GLPreviewBase preview = ((PreviewFragment) pager.getChildFragmentManager()
                .findFragmentByTag("FRAGMENT_TAG_PREVIEW")).glGetPreview();
        // The engine id the preview holds is the one registered for it as referrer.
        int id = preview.getEngineId();
        assertEquals(id, Utils.getEngineIdByReferrer(preview));

        // the GL thread's calls: the native engine is made for the registered renderer, and each
        // frame moves the time every layout of the preview shares
        preview.mRenderer.onSurfaceCreated(null, null);
        preview.mRenderer.onSurfaceChanged(null, 1080, 720);
        // A real 30 ms pass before the frame, so the frame's time step is above zero.
        Thread.sleep(30);
        preview.mRenderer.onDrawFrame(null);
        assertTrue(preview.getGlobalVarPool().get("GlobalTime").get() > 0);

        // The count is read first, so exactly one more touch is expected.
        float touches = RendererState.engineValue(id, "touches");
        long now = SystemClock.uptimeMillis();
        preview.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 100, 0));
        waitFor(() -> RendererState.engineValue(id, "touches") == touches + 1);
    }

    @Test
    public void aTouchWhileTheGLThreadAddsASystemGoesThrough() throws Exception {
        GLPreviewBase preview = new GLPreviewBase(RuntimeEnvironment.getApplication());
        Thread gl = new Thread(() -> preview.update(null, 0.02f));
        // The first system's onTouch adds a second system, then runs update on another thread and
        // waits for it up to 300 ms, all inside the touch dispatch.
        preview.addSystem(new GLSystem(0, null, null) {
            @Override public void onTouch(MotionEvent event) {
                preview.addSystem(new GLSystem(0, null, null));
                gl.start();
                try { gl.join(300); } catch (InterruptedException e) { throw new RuntimeException(e); }
            }
        });
        preview.update(null, 0.02f);
        preview.enableTouch(false);
        long now = SystemClock.uptimeMillis();
        preview.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 20, 10, 0));
        gl.join();
        // Two systems: the one added at first and the one added while handling the touch.
        assertEquals(2, preview.mSystems.size());
        Utils.destroyRendererByReferrer(preview);
    }
}

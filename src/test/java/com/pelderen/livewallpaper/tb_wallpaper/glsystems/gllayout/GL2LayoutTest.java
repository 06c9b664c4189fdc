/*
 * Builds the reengage layout from its JSON asset and drives it the way a renderer does. Textures
 * go on both layers, the surface is set, and then the clock advances one second per update with a
 * draw after each. The test checks the batches that are built, where the bubble slice sits and
 * when the time animation ends. Two smaller tests cover a slice whose frame is set twice and a
 * keyframe container parsed straight from JSON.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import com.google.gson.Gson;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2KeyFrames.GL2KeyFramesContainer;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2SlicedLayer.GL2Slice;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils.GL2Bound2;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2GlobalVarPool;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GL2LayoutTest {

    @Test
    public void reEngageLayoutAnimatesAndDrawsThroughTheRenderer() {
        GL2Layout layout = GL2LayoutFactory.build(RuntimeEnvironment.getApplication(),
                "gllayouts/notif_reengage.json", new GL2GlobalVarPool());
        GL2SliceRoot bubble = layout.getRoot("customizeMe");
        layout.getLayer(0).glSetTexture(1);
        layout.getLayer(1).glSetTexture(2);
        // The batch checks below come after this call, so a non-zero batch on each layer shows
        // that the surface change built one for each textured layer.
        layout.onSurfaceChange(0, 1000, 2000, false, true);
        assertNotEquals(0, layout.getLayer(0).glGetBatch());
        assertNotEquals(0, layout.getLayer(1).glGetBatch());

        // Popped in after a second: the bubble's slice is centred on its place on the surface.
        layout.resetTime();
        layout.update(1.0f, true);
        layout.draw();
        GL2Bound2 bound = bubble.getExpandedBound();
        // The expanded bound runs from (340, 768) to (660, 832), a 320 by 64 box.
        assertEquals(340, bound.min.x, 1e-2f);
        assertEquals(768, bound.min.y, 1e-2f);
        assertEquals(320, bound.getWidth(), 1e-2f);
        assertEquals(64, bound.getHeight(), 1e-2f);
        // The point (610, 816) lies inside that box and is tested against the plain bound, so the
        // plain bound also covers it.
        assertTrue(bubble.getBound().contains(340 + 270, 768 + 48));
        assertFalse(layout.isTimeAnimFinished());

        // Seven more one-second steps bring the total to 8 s, which is when the animation reports
        // finished; resetTime then clears that state.
        for (int i = 0; i < 7; i++) {
            layout.update(1.0f, true);
            layout.draw();
        }
        assertTrue(layout.isTimeAnimFinished());
        layout.resetTime();
        assertFalse(layout.isTimeAnimFinished());
    }

    @Test
    public void aStaticSliceSetTwiceKeepsItsPlace() {
        GL2Slice hand = GL2LayoutFactory.build(RuntimeEnvironment.getApplication(),
                "gllayouts/notif_reengage.json", new GL2GlobalVarPool()).getLayer(1).getSlice(0);
        hand.set(8, 0, 64, 64, 10, 5);
        // The second identical call must not move the frame again, so the mapped x stays 8 / 64 =
        // 0.125.
        hand.set(8, 0, 64, 64, 10, 5);
        assertEquals(8 / 64f, hand.getMapExpandedFrame().mX, 1e-6f);
    }

    @Test
    public void anExplicitDurationOverKeysAtZeroKeepsThemAtZero() {
        GL2KeyFramesContainer keys = new Gson().fromJson(
                "{\"name\":\"hold\",\"duration\":2,\"keyFrames\":[{\"key\":0},{}]}", GL2KeyFramesContainer.class);
        keys.linkAndFinalize();
        // After linking, the keyless frame takes key 0 like the frame before it rather than being
        // spread to 2, while the duration stays 2.
        assertEquals(0, keys.getKeyFrames().get(1).getKey(), 0);
        assertEquals(2, keys.getDuration(), 0);
    }
}

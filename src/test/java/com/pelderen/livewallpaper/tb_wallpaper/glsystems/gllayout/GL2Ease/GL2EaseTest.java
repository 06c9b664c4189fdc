/*
 * Checks that eases built by GL2EaseFactory from their text names, one a bezier given four control
 * values, give 0 at 0 and 1 at 1, and that easeinout gives 0.5 at its midpoint.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GL2EaseTest {

    @Test
    public void easesStartAtZeroAndEndAtOne() {
        for (String name : new String[] { "ease", "easeinout", "bezier 0.1, 0.7, 0.9, 0.2", "bounce" }) {
            GL2Ease ease = GL2EaseFactory.get(name);
            assertEquals(name, 0, ease.get(0), 1e-4f);
            assertEquals(name, 1, ease.get(1), 1e-4f);
        }
        assertEquals(0.5f, GL2EaseFactory.get("easeinout").get(0.5f), 1e-4f);
    }
}

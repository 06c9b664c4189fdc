/*
 * Unit tests for three GL2Utils helpers: a 2D bounding box that grows by points or by other boxes,
 * a value damped toward a target over time, and an angle range read in degrees at a fraction of
 * its sweep.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GL2UtilsTest {

    @Test
    public void boundUnionIgnoresAnEmptyBox() {
        GL2Bound2 bound = new GL2Bound2();
        bound.add(1, 2);
        bound.add(3, 5);
        // Adding an empty box leaves the points' box alone: the width stays 3 - 1 = 2 and the
        // height 5 - 2 = 3.
        bound.add(new GL2Bound2());
        assertEquals(2, bound.getWidth(), 0);
        assertEquals(3, bound.getHeight(), 0);

        GL2Bound2 union = new GL2Bound2();
        union.add(bound);
        assertTrue(union.contains(1, 2) && union.contains(3, 5));
        // An x of 0.5 lies left of the minimum x, which is 1.
        assertFalse(union.contains(0.5f, 2));
    }

    @Test
    public void dampedValueApproachesItsTargetWithoutOvershootAndSnaps() {
        GL2LinearlyDampedValue value = new GL2LinearlyDampedValue(0, 0.2f);
        value.setTarget(10, false);
        float last = 0;
        for (int i = 0; i < 30; i++) {
            // Each 1/60 s step must raise the value while it stays below 10, so the test catches
            // both stalling and overshoot.
            value.update(1.0f / 60.0f);
            assertTrue(value.get() > last && value.get() < 10);
            last = value.get();
        }
        // One long 5 s step brings the value to within 1e-3 of 10 without passing it.
        value.update(5.0f);
        assertEquals(10, value.get(), 1e-3f);
        assertTrue(value.get() <= 10);

        // The true flag makes the value jump to the new target at once, without any update.
        value.setTarget(-3, true);
        assertEquals(-3, value.get(), 0);
    }

    @Test
    public void angleRangeSweepsInDegreesBothWays() {
        GL2AngleRange range = new GL2AngleRange();
        // With true the sweep goes 0, 45, 90 degrees at fractions 0, 0.5 and 1.
        range.set(10, 10, 20, 10, 10, 20, true);
        range.linkAndFinalize();
        assertEquals(0, range.getDeg(0), 1e-4f);
        assertEquals(45, range.getDeg(0.5f), 1e-4f);
        assertEquals(90, range.getDeg(1), 1e-4f);

        // The same points with false sweep the other way around the circle: -270 at the end, so
        // the two arcs add up to 360 degrees.
        range.set(10, 10, 20, 10, 10, 20, false);
        range.linkAndFinalize();
        assertEquals(-135, range.getDeg(0.5f), 1e-4f);
        assertEquals(-270, range.getDeg(1), 1e-4f);
    }
}

/*
 * Keeps a rectangle as two GL2Point2 corners that grow by points or whole boxes, then get widened,
 * measured or hit-tested. The corner objects are final and changed in place, so set copies b's
 * coordinates rather than sharing its corners.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Utils;

/**
 * Axis-aligned box. After reset it is empty (min above max), so adding it to another box changes
 * nothing.
 */
public class GL2Bound2 {
    public final GL2Point2 min = new GL2Point2(Float.MAX_VALUE, Float.MAX_VALUE);
    public final GL2Point2 max = new GL2Point2(-Float.MAX_VALUE, -Float.MAX_VALUE);

    public void reset() {
        min.set(Float.MAX_VALUE, Float.MAX_VALUE);
        max.set(-Float.MAX_VALUE, -Float.MAX_VALUE);
    }

    public void set(GL2Bound2 b) {
        min.set(b.min.x, b.min.y);
        max.set(b.max.x, b.max.y);
    }

    /**
     * E.g. on an empty box, add(1, 2) then add(3, -1) leaves min (1, -1) and max (3, 2), so width
     * is 2 and height is 3.
     */
    public void add(float x, float y) {
        min.set(Math.min(min.x, x), Math.min(min.y, y));
        max.set(Math.max(max.x, x), Math.max(max.y, y));
    }

    public void add(GL2Bound2 b) {
        min.set(Math.min(min.x, b.min.x), Math.min(min.y, b.min.y));
        max.set(Math.max(max.x, b.max.x), Math.max(max.y, b.max.y));
    }

    public void inflate(float dx, float dy) {
        min.set(min.x - dx, min.y - dy);
        max.set(max.x + dx, max.y + dy);
    }

    /**
     * On an empty box this overflows to negative infinity.
     */
    public float getWidth() {
        return max.x - min.x;
    }

    public float getHeight() {
        return max.y - min.y;
    }

    public boolean contains(float x, float y) {
        return x >= min.x && x <= max.x && y >= min.y && y <= max.y;
    }
}

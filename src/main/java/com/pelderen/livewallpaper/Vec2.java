package com.pelderen.livewallpaper;

import java.io.Serializable;

/**
 * A 2D point, e.g. the pivot of a clock hand, saved beside its texture.
 */
public class Vec2 implements Serializable {
    /**
     * A fixed id, so saved Vec2 values still read back after compatible changes to this class.
     */
    private static final long serialVersionUID = 1L;

    public float x;
    public float y;
}

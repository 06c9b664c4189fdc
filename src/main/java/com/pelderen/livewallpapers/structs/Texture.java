package com.pelderen.livewallpapers.structs;

import java.io.Serializable;

/**
 * An image handed to the native renderer: w x h pixels, 4 RGBA bytes each, row by row. The layer
 * and with_water flag place a background; psNames names the particle systems that use it.
 */
public class Texture implements Serializable {
    private static final long serialVersionUID = 1L;

    public int w;
    public int h;
    /**
     * Holds w * h * 4 bytes; flipTexture and the native reader rely on that length.
     */
    public byte[] data;
    public int layer;
    public int with_water;
    public String[] psNames;

    /**
     * Drops the pixel data once native has taken it.
     */
    public void release() {
        // After this, data is null, so the texture can no longer be flipped or read.
        data = null;
    }
}

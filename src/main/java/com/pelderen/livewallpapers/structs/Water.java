package com.pelderen.livewallpapers.structs;

/**
 * Water settings for the native renderer: the drop counts the rain setting can choose from.
 */
public class Water {
    /**
     * Null until assigned, as nothing here sets it.
     */
    public int[] nrDrops;
}

package com.pelderen.livewallpapers.structs;

/**
 * Hue presets for the native renderer: one HSV tuple per preset, and the colour change speeds.
 */
public class HueChangerData {
    /**
     * Public and null until assigned; nothing here checks the array lengths.
     */
    public Tuple[] color_values;
    public float[] speeds;
}

package com.pelderen.livewallpapers.structs;

/**
 * Particle system settings read by the native renderer; type 0 is an auto system, 1 a manual
 * (touch) one.
 */
public class ParticleSystem {
    /**
     * All fields are public, and unset ones keep Java defaults: 0, or null for name and the
     * arrays.
     */
    public String name;
    public int type;
    public float response;
    public int capacity;
    public int movement_type;
    public int layer;
    public int[] nr;
    public float[][] size;
    public int[][] speed;
    public int[] effects;
    public int initial_population;
    public int inc_population;
    public int source_pos;
    public int direction;
    public int touch_impulse;
}

package com.dramerio.tmelib;

/**
 * Hears what happens to the library's ads ("loaded", "failed", "shown", "clicked", "closed").
 */
public interface TmeAdvertisingEventsListener {
    /**
     * location is the name the interstitial was created with, shared by several locations for
     * supersonic.
     */
    void onAdvertisingEvent(String network, String location, String event);
}

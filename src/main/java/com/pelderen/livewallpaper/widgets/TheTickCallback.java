package com.pelderen.livewallpaper.widgets;

/**
 * Receives the current time from TheTick.
 */
public interface TheTickCallback {
    /**
     * One call carries the hour, minute and second together, so they always belong to the same
     * instant.
     */
    void onTick(int hour, int minute, int second);
}

package com.pelderen.livewallpaper.tb_wallpaper.events.cache;

/**
 * An event that EventsCache can save and post again; the group says which page it belongs to.
 */
public class CachedEvent {

    public enum Group {LOAD_ALL, PAGE_START_UP, PAGE_SEE_MORE}

    public final Group group;

    public CachedEvent(Group _group) {
        group = _group;
    }

    /**
     * Equal when of the same class and group.
     */
    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        // getClass instead of instanceof: a subclass is never equal to its parent class, even with
        // the same group.
        if (other == null || other.getClass() != getClass()) return false;
        return group == ((CachedEvent) other).group;
    }
}

/*
 * An event describing a selected item by its thumbnail Uri, name, Serializable payload and
 * autoApply flag, tagged with a CachedEvent group. Equality covers all four fields on top of
 * CachedEvent's own check, which lets EventsCache.add skip repeats. Because autoApply is
 * transient, Gson skips it by default, so events read back by EventsCache carry the field's
 * default value instead of the saved one.
 */
package com.pelderen.livewallpaper.tb_wallpaper.events;

import android.net.Uri;

import com.pelderen.livewallpaper.tb_wallpaper.events.cache.CachedEvent;

import java.io.Serializable;

/**
 * Implements the equals method to allow consistent storing of elements.
 */
public class ItemSelectedEvent extends CachedEvent {

    public final Serializable data;
    public final Uri thumbnailUri;
    public final String name;
    public final transient boolean autoApply;

    /**
     * This form sets autoApply to true.
     */
    public ItemSelectedEvent(Uri _uri, String _name, Serializable _metaData, Group _group) {
        super(_group);

        thumbnailUri = _uri;
        name = _name;
        data = _metaData;
        autoApply = true;

    }



    public ItemSelectedEvent(Uri _uri, String _name, Serializable _metaData, boolean _autoApply, Group _group) {
        super(_group);

        thumbnailUri = _uri;
        name = _name;
        data = _metaData;
        autoApply = _autoApply;
    }



    /**
     * allows verifying duplication of elements when inserting the same element several times
     */
    @Override
    public boolean equals(Object other) {

        // The fields are compared only after CachedEvent's equality accepts the other object.
        if (super.equals(other)) {
            if( this == other )return true;
            if( ! (other instanceof ItemSelectedEvent) )return false;
            ItemSelectedEvent otherEvent = (ItemSelectedEvent)other;
            // Uri and name are compared null-safely, while data is compared through its own
            // equals.
            return ((this.thumbnailUri == null ? otherEvent.thumbnailUri == null : this.thumbnailUri.equals(otherEvent.thumbnailUri))
                    && (this.name == null ? otherEvent.name == null : this.name.equals(otherEvent.name))
                    && this.autoApply == otherEvent.autoApply && this.data.equals(otherEvent.data) );
        }
        else
            return false;
    }

}

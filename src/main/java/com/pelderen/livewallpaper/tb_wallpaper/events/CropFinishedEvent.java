/*
 * Holds a single image path string, fixed at construction.
 */
package com.pelderen.livewallpaper.tb_wallpaper.events;

public class CropFinishedEvent {

    public final String mImagePath;

    public CropFinishedEvent(String _imagePath){
        mImagePath = _imagePath;
    }
}

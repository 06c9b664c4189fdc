/*
 * Pairs a drawable resource id with its bitmap width, read from SDKUtil at construction.
 */
package com.pelderen.livewallpapers.structs;

import com.tme.sdk.util.SDKUtil;

public class ImageCandidate {
    public int resId;
    public int dim;

    public ImageCandidate(int resId) {
        this.resId = resId;
        this.dim = SDKUtil.getBitmapWidth(this.resId);
    }
}

package com.pelderen.livewallpaper;

/** Reads back what the renderer stand-in (stubs/native/native.c) keeps; Native loads the library. */
public final class RendererState {
    public static native int hue();

    public static native boolean water();

    public static native int second();

    public static native int backgroundWidth();

    public static native int backgroundHeight();

    /** What is kept for one engine: "visible", "offset", "hpotter", "touches" or "quads" drawn. */
    public static native float engineValue(int engineId, String field);
}

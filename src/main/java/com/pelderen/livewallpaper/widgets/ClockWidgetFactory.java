/*
 * Builds a ClockWidget from a raw JSON resource with Gson. createClockWidget also calls load so
 * textures are ready, while initClockWidget only parses and leaves textures to the setXxxTex
 * methods or a later load.
 */
package com.pelderen.livewallpaper.widgets;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.tme.sdk.util.SDKUtil;

import java.io.IOException;

public class ClockWidgetFactory {

    public static ClockWidget createClockWidget(int rawId) {
        ClockWidget clockWidget = null;
        try {
            String json = SDKUtil.readRaw(rawId);
            Gson gson = new GsonBuilder()
                    .create();
            clockWidget = gson.fromJson(json, ClockWidget.class);
            clockWidget.load();
        } catch (IOException e) {
            clockWidget = null;
        }
        return clockWidget;
    }

    public static ClockWidget initClockWidget(int rawId) {
        ClockWidget clockWidget = null;
        try {
            String json = SDKUtil.readRaw(rawId);
            Gson gson = new GsonBuilder()
                    .create();
            clockWidget = gson.fromJson(json, ClockWidget.class);
        } catch (IOException e) {
        }
        return clockWidget;
    }
}

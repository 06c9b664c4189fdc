/*
 * Carries the name of a completed event, with an optional package name and intent name, and
 * exposes them only through getters. Fields the shorter constructors do not take keep their
 * default of null, so readers must allow for null package and intent names.
 */
package com.pelderen.livewallpaper.tb_wallpaper.model;

public class ResourceCompletedEvent {

    private String eventName;
    private String packageName;
    private String intentName;

    public ResourceCompletedEvent(String eventName) {
        this.eventName = eventName;
    }

    public ResourceCompletedEvent(String eventName, String packageName, String intentName) {
        this.eventName = eventName;
        this.packageName = packageName;
        this.intentName = intentName;
    }

    public ResourceCompletedEvent(String eventName, String packageName) {
        this.eventName = eventName;
        this.packageName = packageName;
        this.intentName = intentName;
    }

    public String getEventName() {
        return eventName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getIntentName() {
        return intentName;
    }
}

package com.facebook.ads;

/*
 * Stand-in for the Facebook Audience Network SDK 4.x (com.facebook.ads.Ad): what every ad is,
 * handed to the listeners.
 */
public interface Ad {
}

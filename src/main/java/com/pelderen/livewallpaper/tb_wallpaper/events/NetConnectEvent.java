package com.pelderen.livewallpaper.tb_wallpaper.events;

/**
 * Posted when the network comes back, so the pages reload their lists.
 */
public class NetConnectEvent {
}

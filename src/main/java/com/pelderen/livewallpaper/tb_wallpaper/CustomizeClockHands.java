/*
 * A customize fragment that keeps the base grid and default adapter as they are, and accepts
 * loader state changes without acting on them.
 */
package com.pelderen.livewallpaper.tb_wallpaper;

/**
 * Clock Hands customise Fragment
 *
 */
public class CustomizeClockHands extends CustomizeFragment implements CallbackStateLoader.OnStateChangeListener {
    protected static String SELECTED_ITEM_HASH_KEY = "WallpaperSelectedItemHash";
    protected static int SELECTED_ITEM_DEFAULT_HASH = 0;

    private MainActivity mMainActivity;


    @Override
    public void onLoaderStateChanged(CallbackStateLoader.LoaderState oldState, CallbackStateLoader.LoaderState currentState) {
    }
}

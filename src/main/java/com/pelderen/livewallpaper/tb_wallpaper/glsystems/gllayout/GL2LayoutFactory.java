/*
 * Parses a GL2Layout from a UTF-8 JSON asset with Gson, then links it against the given global
 * pool, returning a ready layout.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout;

import android.content.Context;

import com.google.gson.Gson;
import com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2VarPool.GL2VarPool;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class GL2LayoutFactory {
    /**
     * Reads the layout from an asset and links it against the given global pool.
     */
    public static GL2Layout build(Context context, String assetPath, GL2VarPool globalVarPool) {
        GL2Layout layout;
        try {
            Reader reader = new InputStreamReader(context.getAssets().open(assetPath), "UTF-8");
            layout = new Gson().fromJson(reader, GL2Layout.class);
            reader.close();
        } catch (IOException e) {
            // Any read failure becomes unchecked, so callers need no IOException handling.
            throw new RuntimeException("Unable to read layout " + assetPath, e);
        }
        // Linking needs the parsed lists, so it runs only after Gson finishes.
        layout.linkAndFinalize(context, globalVarPool);
        return layout;
    }
}

/*
 * Turns a text ease spec into a cached GL2Ease. The string is lowercased and split on whitespace
 * or commas, and the first token picks a named preset, a bezier followed by four numbers, or
 * bounce. Each built instance is stored under its exact input string, so later calls reuse it.
 * Unknown names are logged and return null, which is not cached.
 */
package com.pelderen.livewallpaper.tb_wallpaper.glsystems.gllayout.GL2Ease;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

public class GL2EaseFactory {
  protected static final String EASE_IN = "easein";
  protected static final String EASE_OUT = "easeout";
  protected static final String EASE_IN_OUT = "easeinout";
  protected static final String EASE = "ease";
  protected static final String BEZIER = "bezier";
  protected static final String BOUNCE = "bounce";

  /**
   * Keyed by the raw spec, so "Ease" and "ease" are cached separately even though they build the
   * same curve.
   */
  protected static final HashMap<String, GL2Ease> mPool = new HashMap<>();

  public static GL2Ease get(String value) {
    GL2Ease ease = mPool.get(value);
    if (ease == null) {
      String[] tokens = value.toLowerCase().split("(\\s|,)");
      if (tokens.length > 1) {
        ArrayList<String> nonEmptyTokens = new ArrayList<>();
        for (String token: tokens)
          if (token.length() > 0)
            nonEmptyTokens.add(token);
        // Copies non-empty tokens back to the front of tokens; later slots keep their old
        // tokens or become null, so only the leading tokens are meaningful.
        nonEmptyTokens.toArray(tokens);
      }
      switch (tokens[0]) {
        case EASE:
          ease = new GL2EaseCubicBezier(0.25f, 0.1f, 0.25f, 1.0f);
          break;
        case EASE_IN:
          ease = new GL2EaseCubicBezier(0.42f, 0.0f, 1.0f, 1.0f);
          break;
        case EASE_OUT:
          ease = new GL2EaseCubicBezier(0.0f, 0.0f, 0.58f, 1.0f);
          break;
        case EASE_IN_OUT:
          ease = new GL2EaseCubicBezier(0.42f, 0.0f, 0.58f, 1.0f);
          break;
        case BEZIER:
          // Reads the four numbers after the keyword. For example, "bezier 0.1, 0.7, 1.0, 0.1"
          // splits with empty tokens after each comma, and the compaction above removes them.
          ease = new GL2EaseCubicBezier(Float.parseFloat(tokens[1]), Float.parseFloat(tokens[2]), Float.parseFloat(tokens[3]), Float.parseFloat(tokens[4]));
          break;
        case BOUNCE:
          ease = new GL2EaseBounce();
          break;
      }
      if (ease != null)
        mPool.put(value, ease);
      else
        Log.d("errand", "Unable to find ease " + value);
    }
    return ease;
  }
}

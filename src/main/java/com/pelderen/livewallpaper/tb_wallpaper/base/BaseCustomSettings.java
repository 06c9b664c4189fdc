package com.pelderen.livewallpaper.tb_wallpaper.base;

import com.dramerio.tmelib.TmeCustomSettings;
import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.PromotedThemesResponse;

import java.util.List;

/**
 * The app's part of the settings document shared by every template: the promoted themes and
 * whether the ad choice page follows the loading screen.
 */
public class BaseCustomSettings extends TmeCustomSettings {
	/**
	 * Gson reads these fields under the JSON keys given, so the keys and the settings document
	 * must match.
	 */
	@SerializedName("promoted_themes")
	public List<PromotedThemesResponse> promotedThemes;

	/**
	 * A missing key leaves the primitive false, so the ad choice page is skipped unless the
	 * settings turn it on.
	 */
	@SerializedName("show_designer_fragment")
	public boolean showDesignerFragment;
}

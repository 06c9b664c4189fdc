/*
 * Extends the base settings with fields Gson fills from JSON: a flag and details (name, package,
 * install URL) for promoting a launcher, plus a store-data block that lists backgrounds,
 * particles, clock hands and dashboard hands.
 */
package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.tb_wallpaper.base.BaseCustomSettings;

import java.util.List;

public class CustomSettings extends BaseCustomSettings {
	@SerializedName("promote_launcher")
	public boolean promoteLauncher;

	@SerializedName("launcher_name")
	public String launcherName;

	@SerializedName("launcher_package")
	public String launcherPackage;

	@SerializedName("launcher_package_install_url")
	public String launcherUrl;

	/**
	 * This key uses a hyphen, unlike the underscore keys around it, and the annotation has to
	 * match it exactly.
	 */
	@SerializedName("store-data")
	public StoreData storeData;

	public static class StoreData {
		@SerializedName("background")
		public List<Background> bgList;

		@SerializedName("particles")
		public List<Particle> particleList;

		@SerializedName("clock_hands")
		public List<ClockHands> handsList;

		@SerializedName("hands")
		public List<DashboardHands> dashboardHands;
	}
}

/*
 * Gson-mapped, Java-serializable description of one background: its name, image URL and preview
 * URL, two DashboardGauge lists read from small_config and big_config, and a list of colour
 * variants, each with an h, s and v float and its own preview.
 */
package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class Background implements Serializable {
	@SerializedName("name")
	public String name;

	@SerializedName("url")
	public String url;

	@SerializedName("preview")
	public String preview;

	@SerializedName("small_config")
	public List<DashboardGauge> dashboardSmallHandGauges;

	@SerializedName("big_config")
	public List<DashboardGauge> dashboardBigHandGauges;

	@SerializedName("hues")
	public List<Hue> hueList;

	public static class Hue implements Serializable {
		/**
		 * A fixed ID keeps serialized Hue objects readable as long as this value does not change.
		 */
		private static final long serialVersionUID = 1L;

		@SerializedName("name")
		public String name;

		@SerializedName("h")
		public float h;

		@SerializedName("s")
		public float s;

		@SerializedName("v")
		public float v;

		@SerializedName("preview")
		public String preview;
	}

	private static final long serialVersionUID = 1L;
}

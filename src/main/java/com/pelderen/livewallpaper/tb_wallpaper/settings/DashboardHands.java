package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped dashboard hands: the size of each hand image and its pivot in it.
 */
public class DashboardHands implements Serializable {
	@SerializedName("name")
	public String name;

	/**
	 * Null when its key is missing from the JSON.
	 */
	@SerializedName("big")
	public Hand big;

	@SerializedName("small")
	public Hand small;

	/**
	 * x and y are the pivot inside the w by h image. Missing keys read as 0.
	 */
	public static class Hand implements Serializable {
		private static final long serialVersionUID = 1L;

		@SerializedName("x")
		public float x;

		@SerializedName("y")
		public float y;

		@SerializedName("w")
		public float w;

		@SerializedName("h")
		public float h;
	}

	private static final long serialVersionUID = 1L;
}

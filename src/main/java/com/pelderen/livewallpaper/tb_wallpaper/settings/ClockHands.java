package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.google.gson.annotations.SerializedName;
import com.pelderen.livewallpaper.Vec2;

import java.io.Serializable;

/**
 * Gson-mapped store clock hands: the pivot of each hand in its image.
 */
public class ClockHands implements Serializable {
	/**
	 * Gson leaves a hand null when its key is missing from the JSON, so readers must check for
	 * null.
	 */
	@SerializedName("hour")
	public Vec2 hour;

	@SerializedName("minute")
	public Vec2 minute;

	@SerializedName("second")
	public Vec2 second;

	private static final long serialVersionUID = 1L;
}

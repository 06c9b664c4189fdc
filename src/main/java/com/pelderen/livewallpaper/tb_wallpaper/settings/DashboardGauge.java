package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Gson-mapped gauge of a dashboard background: a hand turning on the pivot (x, y) from the min
 * point to the max point, driven by the variable named by type.
 */
public class DashboardGauge implements Serializable {
	/**
	 * Null when "type" is missing. Missing numeric keys read as 0, so a gauge without min and max
	 * points has both at the origin.
	 */
	@SerializedName("type")
	public String type;

	@SerializedName("x")
	public float x;

	@SerializedName("y")
	public float y;

	@SerializedName("min_x")
	public float minX;

	@SerializedName("min_y")
	public float minY;

	@SerializedName("max_x")
	public float maxX;

	@SerializedName("max_y")
	public float maxY;

	/**
	 * A missing key reads as false, which turns the hand clockwise.
	 */
	@SerializedName("anticlockwise")
	public boolean anticlockwise;

	private static final long serialVersionUID = 1L;
}

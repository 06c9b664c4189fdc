package com.pelderen.livewallpaper.tb_wallpaper.settings;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * Gson-mapped store particle set: its images are downloaded and become the particle textures.
 */
public class Particle implements Serializable {
	@SerializedName("name")
	public String name;

	@SerializedName("preview")
	public String preview;

	/**
	 * "auto" for sets of the auto particle system.
	 */
	@SerializedName("type")
	public String typeName;

	/**
	 * Stays null when "images" is missing from the JSON, so this is not always a list, even an
	 * empty one.
	 */
	@SerializedName("images")
	public List<String> imageList;

	private static final long serialVersionUID = 1L;
}

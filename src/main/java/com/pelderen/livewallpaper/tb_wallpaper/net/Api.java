/*
 * Declares one Retrofit GET to /download that sends country, language, package code, build
 * version, screen resolution and Android ID as query parameters and reads no response body.
 */
package com.pelderen.livewallpaper.tb_wallpaper.net;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface Api {
	@GET("/download")
	public Call<Void> getRealTimeDownloads(@Query("c") String country,
														 @Query("l") String language, @Query("t") int pkg, @Query("bv") int buildVersion,
														 @Query("ds") String deviceRes, @Query("aid") String androidId);
}

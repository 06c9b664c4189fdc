/*
 * Builds and keeps Retrofit clients for Api, one per base URL, on OkHttp with 30-second connect
 * and read timeouts and a 5 MB disk response cache under the app's cache directory. getRestApi
 * maps a type to an ApiCachePair held in a static field and creates it on first use, so later
 * calls for the same type return the same Api instance. createApiCachePair makes the cache first
 * and passes it to createApi, which puts it into the OkHttp client that Retrofit uses along with a
 * Gson converter.
 */
package com.pelderen.livewallpaper.tb_wallpaper.net;

import android.content.Context;

import java.io.File;
import java.util.concurrent.TimeUnit;

import okhttp3.Cache;
import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class NetService {

	private static final String CDN_URL = "http://cdn.example";
	private static final String DIRECT_URL = "http://api.example";
	private static final String HARVESTER_URL = "http://harvester.example";

	private static final String RETROFIT_CACHE_DIR = "retrofit-cache";
	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes, the most OkHttp keeps on disk for each cache.
	 */
	private static final int RETROFIT_CACHE_SIZE = 5 * 1024 * 1024;

	private static final int CONNECT_TIMEOUT_SECONDS = 30;
	private static final int READ_TIMEOUT_SECONDS = 30;

	public enum ApiType {
		DIRECT,
		TRANSLATE,
		API,
		HARVESTER
	}

	/**
	 * Null until the matching type is first requested, then kept for the life of the process.
	 */
	private static ApiCachePair direct;
	private static ApiCachePair cdn;
	private static ApiCachePair harvester;

	/**
	 * @param type    Type of Api to retrieved, see {@link ApiType}
	 * @param context Context to use
	 *
	 * @return {@link Api} object configured to use the CDN for DIRECT or the harvester for HARVESTER
	 */
	public static Api getRestApi(ApiType type, Context context) {
		switch (type) {
			// DIRECT is served from CDN_URL.
			case DIRECT:
				if (cdn == null) {
					cdn = createApiCachePair(CDN_URL, context);
				}
				return cdn.api;
			case HARVESTER:
				if (harvester == null) {
					harvester = createApiCachePair(HARVESTER_URL, context);
				}
				return harvester.api;
		}
		// TRANSLATE and API have no case, so they reach this throw.
		throw new IllegalArgumentException();
	}

	//region Retrofit client and cache creation
	//---------------------------------------------------------------------------------------------

	private static ApiCachePair createApiCachePair(String url, Context context) {
		ApiCachePair pair = new ApiCachePair();
		pair.cache = createCache(context);
		pair.api = createApi(url, pair.cache);
		return pair;
	}

	private static Cache createCache(Context context) {
		File cacheDir = new File(context.getCacheDir(), RETROFIT_CACHE_DIR);
		if (!cacheDir.exists()) {
			// Creates the subdirectory on first use; later calls find it already present.
			cacheDir.mkdirs();
		}
		return new Cache(cacheDir, RETROFIT_CACHE_SIZE);
	}

	private static Api createApi(String url, Cache cache) {
		OkHttpClient.Builder okHttpClientBuilder = new OkHttpClient.Builder()
				.connectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.readTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
				.cache(cache);

		Retrofit restAdapter = new Retrofit.Builder()
				.baseUrl(url)
				.addConverterFactory(GsonConverterFactory.create())
				.client(okHttpClientBuilder.build())
				.build();
		return restAdapter.create(Api.class);
	}

	private static class ApiCachePair {
		public Api api;
		public Cache cache;
	}
	//---------------------------------------------------------------------------------------------
	//endregion

}

/*
 * Supplies one Retrofit adapter for the Google Maps web API, cached in static fields together with
 * the query values it was built for. getAdapter compares the new values with the stored ones,
 * stores the new values, and rebuilds the adapter only when one of them differs, because
 * GoogleInterceptors copies the values when it is built and never changes them. The two interfaces
 * are created on the returned adapter for place autocomplete and directions requests.
 */
package com.ralnobex.api;

import com.google.gson.JsonObject;
import com.ralnobex.public_transport.lib.utils.StringUtils;

import retrofit.RestAdapter;
import retrofit.http.GET;

public class GoogleApi {

	public static RestAdapter getAdapter(double latitude, double longitude, String input, int radius, String origin, String destination, String alternatives, String region, String mode, String departureTime, String trafficModel) {
		// The comparison has to run before the assignments below, because they overwrite the
		// stored values; if it ran after them, a changed value would never trigger a rebuild.
		boolean changed = (GoogleApi.latitude != latitude || GoogleApi.longitude != longitude || !StringUtils.equals(GoogleApi.input, input) || GoogleApi.radius != radius || !StringUtils.equals(GoogleApi.origin, origin) || !StringUtils.equals(GoogleApi.destination, destination) || !StringUtils.equals(GoogleApi.alternatives, alternatives) || !StringUtils.equals(GoogleApi.region, region) || !StringUtils.equals(GoogleApi.mode, mode) || !StringUtils.equals(GoogleApi.departureTime, departureTime) || !StringUtils.equals(GoogleApi.trafficModel, trafficModel));
		GoogleApi.latitude = latitude;
		GoogleApi.longitude = longitude;
		GoogleApi.input = input;
		GoogleApi.radius = radius;
		GoogleApi.origin = origin;
		GoogleApi.destination = destination;
		GoogleApi.alternatives = alternatives;
		GoogleApi.region = region;
		GoogleApi.mode = mode;
		GoogleApi.departureTime = departureTime;
		GoogleApi.trafficModel = trafficModel;
		if (adapter == null || changed) {
			adapter = new RestAdapter.Builder()
					.setEndpoint(System.getProperty("google.maps.api.url", "https://maps.googleapis.com/maps/api"))
					.setLogLevel(RestAdapter.LogLevel.NONE)
					.setRequestInterceptor(new GoogleInterceptors(GoogleApi.latitude, GoogleApi.longitude, GoogleApi.input, GoogleApi.radius, GoogleApi.origin, GoogleApi.destination, GoogleApi.alternatives, GoogleApi.region, GoogleApi.mode, GoogleApi.departureTime, GoogleApi.trafficModel).getRequestInterceptor())
					.build();
		}
		return adapter;
	}
	private static RestAdapter adapter = null;
	/**
	 * Zero and null are the starting values, so a first call with exactly these values finds no
	 * change and depends on the adapter == null check to build the adapter.
	 */
	private static double latitude = 0, longitude = 0;
	private static String input = null;
	private static int radius = 0;
	private static String origin = null;
	private static String destination = null;
	private static String alternatives = null;
	private static String region = null;
	private static String mode = null;
	private static String departureTime = null;
	private static String trafficModel = null;

// ---------------------------------- Interfaces --------------------------------------------------

	public interface GetNearbyObjects {
		@GET("/place/queryautocomplete/json")
		JsonObject getNearbyObjects();
	}

	public interface GetRoute {
		@GET("/directions/json")
		JsonObject getRoute();
	}
}

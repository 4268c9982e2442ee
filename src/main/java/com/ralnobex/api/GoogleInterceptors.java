/*
 * Adds the Accept header, an API key from SecretsManager and the optional Google Maps query
 * parameters to each request made through an adapter built with it; the values are fixed when the
 * object is constructed.
 */
package com.ralnobex.api;

import com.ralnobex.utils.SecretsManager;

import retrofit.RequestInterceptor;

public class GoogleInterceptors {

	public GoogleInterceptors(double latitude, double longitude, String input, int radius, String origin, String destination, String alternatives, String region, String mode, String departureTime, String trafficModel) {
		this.latitude = latitude;
		this.longitude = longitude;
		this.input = input;
		this.radius = radius;
		this.origin = origin;
		this.destination = destination;
		this.alternatives = alternatives;
		this.region = region;
		this.mode = mode;
		this.departureTime = departureTime;
		this.trafficModel = trafficModel;
	}

	public RequestInterceptor getRequestInterceptor() {
		return requestInterceptor;
	}

	/**
	 * The interceptor is a field initializer, which runs before the constructor body; this still
	 * works because it reads the fields only when intercept is called, after construction has
	 * finished.
	 */
	RequestInterceptor requestInterceptor = new RequestInterceptor() {
		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("Accept", "application/json");
			request.addQueryParam("key", SecretsManager.getInstance().getThirdSecret());
			// Location is sent only when both coordinates are non-zero, so latitude 0 with
			// longitude 14.4 sends none. A radius of 0 is left out in the same way, and each
			// string parameter is sent only when it is non-null.
			if (latitude != 0 && longitude != 0) request.addQueryParam("location", latitude + "," + longitude);
			if (input != null) request.addQueryParam("input", input);
			if (radius != 0) request.addQueryParam("radius", String.valueOf(radius));
			if (origin != null) request.addQueryParam("origin", origin);
			if (destination != null) request.addQueryParam("destination", destination);
			if (alternatives != null) request.addQueryParam("alternatives", alternatives);
			if (region != null) request.addQueryParam("region", region);
			if (mode != null) request.addQueryParam("mode", mode);
			if (departureTime != null) request.addQueryParam("departure_time", departureTime);
			if (trafficModel != null) request.addQueryParam("traffic_model", trafficModel);
		}
	};

	private final double latitude, longitude;
	private final String input;
	private final int radius;
	private final String origin;
	private final String destination;
	private final String alternatives;
	private final String region;
	private final String mode;
	private final String departureTime;
	private final String trafficModel;

}

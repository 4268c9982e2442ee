/*
 * Builds and caches one Retrofit adapter for sending feedback. The endpoint comes from the
 * feedback.url system property, with a built-in fallback, and requests go through an authenticated
 * Interceptors, so they carry the second secret and client=mobile.
 */
package com.ralnobex.api;

import com.ralnobex.model.Feedback;

import retrofit.RestAdapter;
import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.POST;

public class FeedbackApi {

	public static RestAdapter getAdapter() {
		if (adapter == null) {
			adapter = new RestAdapter.Builder()
					.setEndpoint(System.getProperty("feedback.url", "https://feedback.service.example"))
					.setLogLevel(RestAdapter.LogLevel.BASIC)
					.setRequestInterceptor(new Interceptors(null, true).getRequestInterceptor())
					.build();
		}
		return adapter;
	}
	private static RestAdapter adapter = null;

// ---------------------------------- Interfaces --------------------------------------------------

	public interface FeedbackInterface {
		/**
		 * Posts the Feedback object as the request body to the root of the endpoint.
		 */
		@POST("/")
		Response sendFeedback(@Body Feedback feedback);
	}
}

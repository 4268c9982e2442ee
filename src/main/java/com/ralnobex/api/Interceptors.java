/*
 * Adds headers and query parameters to backend requests. The first constructor serves line queries
 * and chooses which secret is sent; the second serves transport route queries with mask,
 * ttDetails, userId and maxCount, and always uses the unauthenticated secret.
 */
package com.ralnobex.api;

import android.text.TextUtils;

import com.ralnobex.utils.SecretsManager;

import retrofit.RequestInterceptor;

public class Interceptors {

	public Interceptors(String line, boolean authenticated) {
		this.line = line;
		this.authenticated = authenticated;
		this.mask = null;
		// Long.MIN_VALUE marks ttDetails as unset, and the interceptor sends it only when the
		// value is greater than that.
		this.ttDetails = Long.MIN_VALUE;
		this.userId = null;
		this.maxCount = null;
	}

	public Interceptors(String mask, long ttDetails, String userId, String maxCount) {
		this.line = null;
		this.authenticated = false;
		this.mask = mask;
		this.ttDetails = ttDetails;
		this.userId = userId;
		this.maxCount = maxCount;
	}

	public RequestInterceptor getRequestInterceptor() {
		return requestInterceptor;
	}

	private RequestInterceptor requestInterceptor = new RequestInterceptor() {
		@Override
		public void intercept(RequestFacade request) {
			request.addHeader("Accept", "application/json");
			String auth = null;
			if (authenticated) {
				auth = SecretsManager.getInstance().getSecondSecret();
			} else {
				auth = SecretsManager.getInstance().getFirstSecret();
			}
			// An empty or null secret means no Authorization header is sent at all.
			if (!TextUtils.isEmpty(auth)) {
				request.addHeader("Authorization", auth);
			}
			// Each request carries either client=mobile or mask, never both.
			if (mask == null) request.addQueryParam("client", "mobile");
			else request.addQueryParam("mask", mask);
			if (line != null) request.addQueryParam("line", line);
			if (ttDetails > Long.MIN_VALUE) request.addQueryParam("ttDetails", String.valueOf(ttDetails));
			if (userId != null) request.addQueryParam("userId", userId);
			if (maxCount != null) request.addQueryParam("maxCount", maxCount);
		}
	};

	private final String line;
	private final String mask;
	private final long ttDetails;
	private final String userId;
	private final String maxCount;
	private final boolean authenticated;

}

package com.ralnobex.api;

import b.b.b.b.f_2;

import com.ralnobex.public_transport.crws.CrwsTrains;

// Hands the train data back unchanged.
public final class PassthroughTrainDataCallback implements CrwsTrains.ICrwsTrainDataInfoCallback {

	/**
	 * Holds no state, so one shared instance serves every caller.
	 */
	public static final PassthroughTrainDataCallback instance = new PassthroughTrainDataCallback();

	private PassthroughTrainDataCallback() {}

	@Override
	public final f_2 filterRoutes(f_2 routes) {
		return routes;
	}
}

/*
 * Supplies one shared CrwsTrainDataInfo callback that leaves the train routes unfiltered;
 * DataManager passes it when it parses bus route data.
 */
package com.ralnobex.api;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.crws.CrwsTrains;

// Hands the train data back unchanged.
public final class PassthroughTrainDataCallback implements CrwsTrains.ICrwsTrainDataInfoCallback {

	public static final PassthroughTrainDataCallback instance = new PassthroughTrainDataCallback();

	private PassthroughTrainDataCallback() {}

	@Override
	public final ImmutableList<CrwsTrains.CrwsTrainRouteInfo> filterRoutes(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> routes) {
		return routes;
	}
}

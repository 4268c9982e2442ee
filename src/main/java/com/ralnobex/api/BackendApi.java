/*
 * Builds and caches the Retrofit 1 RestAdapters for two backends and declares the service
 * interfaces whose requests run against them. Each adapter sits in a static field beside the token
 * it was built with; a getter compares the passed token with the stored one, stores the new value,
 * and rebuilds only when no adapter exists yet or the token differs, so callers share one adapter
 * per token. The query adapter points at the city portal base URL, the transport adapter at a
 * separate region endpoint, and either URL can be replaced through a JVM system property.
 */
package com.ralnobex.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.public_transport.lib.utils.StringUtils;

import retrofit.RestAdapter;
import retrofit.http.Body;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;

public class BackendApi {

    private static RestAdapter queryAdapter;
    private static RestAdapter transportAdapter;
    private static String queryToken;
    private static String transportToken;

    // Adapters are cached and rebuilt only when the token changes
    public static RestAdapter getTransportAdapter(String token, long latitude, String longitude,
                                                  String method) {
        // The stored token is overwritten before the check, so a later call with the same token
        // reuses this adapter. Latitude, longitude and method reach the interceptor only when a
        // rebuild happens; a call that changes only them, with the same token, gets the adapter
        // built with the earlier values.
        boolean tokenChanged = !StringUtils.equals(transportToken, token);
        transportToken = token;
        if (transportAdapter == null || tokenChanged) {
            transportAdapter = new RestAdapter.Builder()
                    .setEndpoint(System.getProperty("transport.api.url", "https://transport-api.example/api/region"))
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setRequestInterceptor(new Interceptors(transportToken,
                            latitude, longitude, method).getRequestInterceptor())
                    .build();
        }
        return transportAdapter;
    }

    public static RestAdapter getQueryAdapter(String iccCode) {
        boolean iccCodeChanged = !StringUtils.equals(queryToken, iccCode);
        queryToken = iccCode;
        // While the code stays the same the cached adapter keeps the interceptor built from it; a
        // different code builds a fresh adapter and interceptor.
        if (queryAdapter == null || iccCodeChanged) {
            queryAdapter = new RestAdapter.Builder()
                    .setEndpoint(getBaseUrl())
                    .setLogLevel(RestAdapter.LogLevel.FULL)
                    .setRequestInterceptor(new Interceptors(queryToken, false).getRequestInterceptor())
                    .build();
        }
        return queryAdapter;
    }

    public static String getBaseUrl() {
        return System.getProperty("city.portal.url", "https://city-portal.example");
    }

    public static String getSnapshotUrl() {
        return getBaseUrl() + "/snapshot/";
    }

    // Cameras

    public interface GetCameras {
        /**
         * The name query parameter selects the backend query; because these methods return a value
         * rather than void, Retrofit 1 runs each call synchronously on the calling thread and
         * converts the response with Gson into the declared JSON type.
         */
        @POST("/query?name=MobileApps.Cameras.List")
        JsonArray getCameras();
    }

    // Roadworks

    public interface GetRoadworks {
        @GET("/query?name=MobileApps.Accidents.List")
        JsonArray getRoadworks();
    }

    // Closures

    public interface GetClosures {
        @GET("/query?name=MobileApps.Closures.List")
        JsonArray getClosures();
    }

    // Traffic Events

    public interface GetTrafficEvents {
        @POST("/query?name=MobileApps.TrafficEvents.List")
        JsonArray getTrafficEventsList();

        @POST("/query?name=MobileApps.TrafficEvents.Tile")
        JsonObject getTrafficEventsTile();
    }

    // DAI

    public interface GetDai {
        @GET("")
        JsonObject getDai();
    }

    // Pharmacies

    public interface GetPharmacies {
        @GET("")
        JsonArray getPharmacies();
    }

    // Pedestrian Zone

    public interface GetPedestrianZone {
        @GET("")
        JsonArray getPedestrianZone();
    }

    // Parking

    public interface GetParking {
        @GET("")
        JsonArray getParking();
    }

    // Level Of Services

    public interface GetLevelOfServices {
        @POST("/query?name=MobileApps.TravelTime.List")
        JsonArray getLevelOfServicesList();

        @POST("/query?name=MobileApps.TravelTime.Tile")
        JsonObject getLevelOfServicesTile();
    }

    // Weather

    public interface GetWeather {
        @POST("/query?name=MobileApps.Weather.Tile")
        JsonObject getWeather();
    }

    // Public Transport

    public interface GetPublicTransport {
        @POST("/query?name=MobileApps.PublicTransport.Routes.List")
        JsonObject getRoute();

        @POST("/query?name=MobileApps.PublicTransport.Stops.List")
        JsonArray getStops();

        @POST("/query?name=MobileApps.PublicTransport.Vehicles.List")
        JsonArray getVehicles();

        /**
         * Posts to the same query name as getStops and differs only by sending the request object
         * as the JSON body; getVehicleDetail pairs with getVehicles the same way.
         */
        @POST("/query?name=MobileApps.PublicTransport.Stops.List")
        JsonArray getStopDetail(@Body StopDetailRequest body);

        @POST("/query?name=MobileApps.PublicTransport.Vehicles.List")
        JsonArray getVehicleDetail(@Body VehicleDetailRequest body);
    }

    // Buses

    public interface GetBuses {
        /**
         * Retrofit puts the index argument, URL-encoded, in place of {TTINDEX} in the path.
         */
        @GET("/trains/{TTINDEX}")
        JsonObject getBusesRoute(@Path("TTINDEX") String index);

        @GET("/workspaces/public-transport/lines")
        JsonArray getBusLines();
    }
}

/*
 * Tests of the data layer against the shared StubServer, checking each request through the
 * server's record of it. busLineRouteIsAskedWithItsLineAndParsed calls DataManager.loadCrwsRoute
 * and waits on an AtomicReference that its callback fills. It then checks the path, the order and
 * values of the query parameters, and the parsed route.
 * portalQueriesCarryTheClientAndAcceptButNoEmptyAuthorization builds a query through BackendApi
 * and checks its client parameter and headers. The server is shared and keeps every request, so
 * each test first notes how many requests came before it and reads only the later ones.
 */
package com.ralnobex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.ralnobex.AppHost;
import com.ralnobex.model.BusLine;
import com.ralnobex.public_transport.crws.CrwsTrains;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import stubserver.StubServer;

/**
 * The requests of the data layer as sent (Interceptors), and the bus-line route, which no screen
 * reaches with this backend (the bus lines are not provided), against the stub server's data.
 */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private StubServer server;

    @Before
    public void startServer() throws Exception {
        server = StubServer.shared();
    }

    @Test
    public void busLineRouteIsAskedWithItsLineAndParsed() throws Exception {
        int first = server.requests().size();
        // Gson fills only the line's name, which is the value the request is expected to send as
        // "mask".
        BusLine line = new Gson().fromJson("{\"name\": \"12\"}", BusLine.class);
        AtomicReference<ArrayList<CrwsTrains.CrwsTrainDataInfo>> answer = new AtomicReference<>();
        // The callback may run off the test thread, so the answer goes into an AtomicReference,
        // which waitUntil polls until it holds a value.
        DataManager.getInstance().loadCrwsRoute(line, 35188667095296L, "1", "1", (trains, fromCache, finished) -> answer.set(trains));
        AppHost.waitUntil("route", () -> answer.get() != null);

        StubServer.Request request = server.requests().get(first);
        assertEquals("/transport/trains/1", request.path);
        // Comparing the key set as a list checks the order of the parameters too, which depends on
        // the recorded query map keeping insertion order.
        assertEquals(List.of("mask", "ttDetails", "userId", "maxCount"), new ArrayList<>(request.query.keySet()));
        assertEquals("12", request.query.get("mask"));
        assertEquals("35188667095296", request.query.get("ttDetails"));
        assertEquals("1", request.query.get("maxCount"));
        assertEquals(1, answer.get().size());
        // The single train parsed from the route reply has five route stops, the first of them
        // named Riverside.
        assertEquals(5, answer.get().get(0).getRoutes().size());
        assertEquals("Riverside", answer.get().get(0).getRoutes().get(0).getStation().getName());
    }

    @Test
    public void portalQueriesCarryTheClientAndAcceptButNoEmptyAuthorization() throws Exception {
        int first = server.requests().size();
        // The request is read right after the call with no wait, so the test expects the call to
        // reach the server before it returns.
        BackendApi.getQueryAdapter(null).create(BackendApi.GetCameras.class).getCameras();

        StubServer.Request query = server.requests().get(first);
        assertEquals("mobile", query.query.get("client"));
        assertEquals("application/json", query.header("Accept"));
        // the secret is empty here, so no Authorization header is sent
        assertNull(query.header("Authorization"));
    }
}

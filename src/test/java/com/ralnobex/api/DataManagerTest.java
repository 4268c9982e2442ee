package com.ralnobex.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.LevelOfServiceTimeObject;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.TrafficInformation;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.public_transport.crws.CrwsTrains;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import stubserver.StubServer;

/** DataManager's loads against the stub server's invented city (stubs/server/data/city.json). */
@RunWith(RobolectricTestRunner.class)
public class DataManagerTest {

    private StubServer server;
    private final DataManager dataManager = DataManager.getInstance();

    @Before
    public void startServer() throws Exception {
        server = StubServer.shared();
    }

    /** Runs a load and waits for its listener on the main thread. */
    private static <T> T await(Consumer<BaseDataManager.OnDataDownloadedListener<T>> load) throws InterruptedException {
        AtomicReference<Object[]> answer = new AtomicReference<>();
        load.accept((data, forceRefresh, parseError) -> answer.set(new Object[]{data}));
        long end = System.currentTimeMillis() + 30000;
        while (answer.get() == null) {
            assertTrue("listener not called", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(5);
        }
        @SuppressWarnings("unchecked") T data = (T) answer.get()[0];
        return data;
    }

    private List<String> queriesSince(int first) {
        return server.requests().subList(first, server.requests().size()).stream()
                .map(request -> request.query.get("name")).collect(Collectors.toList());
    }

    @Test
    public void dashboardLoadsTheThreeTilesInOrder() throws Exception {
        int first = server.requests().size();
        Dashboard dashboard = await(listener -> dataManager.loadDashboard(false, listener));

        assertEquals(List.of("MobileApps.TrafficEvents.Tile", "MobileApps.Cameras.List", "MobileApps.TravelTime.Tile"),
                queriesSince(first));
        // six events are going on now, two of them accidents; twelve cameras; levels average 2.3
        assertEquals(6, dashboard.getTrafficInformation().getCount());
        assertEquals(2, dashboard.getTrafficInformation().getItems().size());
        assertEquals(49.2098, dashboard.getTrafficInformation().getItems().get(0).getLatitude(), 1e-9);
        assertEquals(12, dashboard.getCameras().getCount());
        assertEquals(2, dashboard.getLevelOfService().getLevel());
    }

    @Test
    public void camerasAndTravelTimesLoad() throws Exception {
        CamerasObject cameras = await(dataManager::loadCameras);
        assertEquals(12, cameras.getCameras().size());
        assertEquals("Station Square", cameras.getCameras().get(0).getName());
        assertEquals("cam01", cameras.getCameras().get(0).getSnapshotUrl());

        LevelOfServiceObject levelOfService = await(listener -> dataManager.loadLevelOfService(false, listener));
        assertEquals(3, levelOfService.getTravelTimes().size());
        LevelOfServiceTimeObject fromStation = levelOfService.getTravelTimes().get(0);
        assertEquals("Central Station", fromStation.getFrom().getName());
        assertEquals("Airport Road", fromStation.getTo().get(1).getName());
        assertEquals(1080, fromStation.getTo().get(1).getTime());
        assertEquals(3, fromStation.getTo().get(1).getLevel());
    }

    @Test
    public void trafficEventsAreSplitIntoAccidentsClosuresAndRoadworks() throws Exception {
        TrafficEventsObject events = await(listener -> dataManager.loadTrafficEvents(false, listener));
        assertTrue(events.isComplete());
        // the accident that is over is not listed
        List<String> accidents = new ArrayList<>();
        for (TrafficInformation accident : events.getTrafficInformation().getItems()) accidents.add(accident.getTitle());
        assertEquals(List.of("Collision on Bridge Street", "Broken-down lorry"), accidents);
        List<Closure> closures = events.getClosures().getClosures();
        assertEquals(2, closures.size());
        assertEquals("TwoWay", closures.get(0).getCategory());
        assertEquals(3, closures.get(0).getPoints().size());
        assertEquals(18.7400, closures.get(0).getPoints().get(0).getLongitude(), 1e-9);
        assertEquals(2, closures.get(1).getDetours().size());
        assertEquals(4, closures.get(0).getDetours().get(0).getPoints().size());
        List<Roadwork> roadworks = events.getRoadworks().getRoadworks();
        assertEquals(3, roadworks.size());
        assertEquals(49.1958, roadworks.get(0).getLatitude(), 1e-9);
        // a roadwork along a line has no single position
        assertEquals(Double.MIN_VALUE, roadworks.get(1).getLatitude(), 0);
        assertNotNull(roadworks.get(2).getFrom());

        ClosuresRoadworksObject closuresRoadworks = await(listener -> dataManager.loadClosuresRoadworks(false, listener));
        assertEquals(2, closuresRoadworks.getClosures().getClosures().size());
        assertEquals(3, closuresRoadworks.getRoadworks().getRoadworks().size());
    }

    @Test
    public void publicTransportStopAndVehicleDetailsLoad() throws Exception {
        PublicTransportObject transport = await(listener -> dataManager.loadPublicTransport(false, listener));
        assertTrue(transport.isComplete());
        assertEquals(10, transport.getStops().size());
        assertEquals(List.of("Tram", "Tram", "Bus", "Bus", "Bus", "Rail"),
                transport.getVehicles().stream().map(Vehicle::getVehicleType).collect(Collectors.toList()));

        Stop stop = await(listener -> dataManager.loadStopDetail(new StopDetailRequest("S3"), listener));
        assertEquals("Market Hall", stop.getName());
        assertEquals(49.1995, stop.getPosition().getLatitude(), 1e-9);
        assertEquals(2, stop.getRoutes().size());
        assertEquals(6, stop.getDepartures().size());
        assertNotNull(stop.getDepartures().get(0).getScheduleTime());
        assertFalse(stop.getDepartures().get(0).getScheduleTime().isBefore(System.currentTimeMillis() - 60000));

        Vehicle vehicle = await(listener -> dataManager.loadVehicleDetail(new VehicleDetailRequest("V201"), listener));
        assertEquals("V201", vehicle.getVehicleId());
        assertEquals("12", vehicle.getRoute().getShortName());
        assertEquals(120, vehicle.getDeviation());
        assertNotNull(vehicle.getPosition());
        assertTrue(vehicle.getBearing() >= 0);
    }

    @Test
    public void busLineRouteLoads() throws Exception {
        BusLine line = new Gson().fromJson("{\"name\": \"12\"}", BusLine.class);
        ArrayList<CrwsTrains.CrwsTrainDataInfo> trains =
                await(listener -> dataManager.loadCrwsRoute(line, 35188667095296L, "1", "1", listener));
        assertEquals(1, trains.size());
        assertEquals(5, trains.get(0).getRoutes().size());
        assertEquals("Riverside", trains.get(0).getRoutes().get(0).getStation().getName());
    }

    @Test
    public void serverDownGivesNullToTheListener() throws Exception {
        server.stop();
        assertNull(await(dataManager::loadCameras));
        assertNull(DataManagerTest.<Dashboard>await(listener -> dataManager.loadDashboard(false, listener)));
    }

    @Test
    public void interceptorsSendTheHeadersAndQuery() throws Exception {
        int first = server.requests().size();
        BackendApi.getQueryAdapter(null).create(BackendApi.GetCameras.class).getCameras();
        BackendApi.getTransportAdapter("35", 7L, "user", "2").create(BackendApi.GetBuses.class).getBusesRoute("1");

        StubServer.Request query = server.requests().get(first);
        assertEquals("mobile", query.query.get("client"));
        assertEquals("application/json", query.header("Accept"));
        // the secret is empty here, so no Authorization header is sent
        assertNull(query.header("Authorization"));

        StubServer.Request transport = server.requests().get(first + 1);
        assertEquals("/transport/trains/1", transport.path);
        assertEquals(List.of("mask", "ttDetails", "userId", "maxCount"), new ArrayList<>(transport.query.keySet()));
        assertEquals("35", transport.query.get("mask"));
        assertEquals("7", transport.query.get("ttDetails"));
    }
}

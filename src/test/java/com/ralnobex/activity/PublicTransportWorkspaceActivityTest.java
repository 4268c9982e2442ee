/*
 * Robolectric tests start the public transport workspace screen through AppHost against the shared
 * StubServer. They check what the screen shows: map markers by title and z-index, texts in its
 * bottom sheet, and the request bodies the server recorded. Each test calls StubServer.shared()
 * before start(), so the server is up when the screen first loads. The @After hook closes every
 * screen AppHost opened, so no screen carries over into the next test. The helpers turn map and
 * view state into strings and lists that the assertions compare directly.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHost;
import com.ralnobex.model.Vehicle;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PublicTransportWorkspaceActivityTest {

    // stubs/server/data/city.json: six vehicles on tram 1, buses 12 and 35 and train S2; ten stops
    private static final List<String> ALL = List.of("V101", "V102", "V201", "V202", "V301", "V401",
            "S1", "S2", "S3", "S4", "S5", "S6", "S7", "S8", "S9", "S10");

    @After
    public void close() {
        AppHost.closeAll();
    }

    private static PublicTransportWorkspaceActivity start() throws Exception {
        // The cast only holds if AppHost.start returns the activity built from this class's own
        // intent.
        return (PublicTransportWorkspaceActivity) AppHost.start(
                PublicTransportWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    /**
     * Keeps the map's marker order and any duplicates, so one list comparison checks which markers
     * exist, how many there are and in what order.
     */
    private static List<String> titles(GoogleMap map) {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        return titles;
    }

    /**
     * Returns the first marker with an equal title and fails the test by name when none matches,
     * instead of returning null.
     */
    private static Marker marker(GoogleMap map, String title) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(title)) {
                return marker;
            }
        }
        throw new AssertionError("no marker " + title);
    }

    /**
     * Throws ClassCastException if the id is not a TextView, and NullPointerException if the view
     * tree does not contain it.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The line ovals of the lines sheet, in their order. */
    private static List<TextView> lineOvals(View view) {
        List<TextView> ovals = new ArrayList<>();
        // Walks the tree depth first and does not descend into a matched view, so index 0 is the
        // first oval in layout order, e.g. "12" below.
        if (view.getId() == R.id.tv_vehicle_name) {
            ovals.add((TextView) view);
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ovals.addAll(lineOvals(((ViewGroup) view).getChildAt(i)));
            }
        }
        return ovals;
    }

    private static String lastBody(StubServer server) {
        // Reads the most recently recorded request, so callers must settle first; it throws if the
        // server has recorded nothing.
        return server.requests().get(server.requests().size() - 1).body;
    }

    @Test
    public void showsVehiclesAndStopsFiltersThemByLineAndShowsTheChosenVehicleAndStop() throws Exception {
        StubServer server = StubServer.shared();
        PublicTransportWorkspaceActivity screen = start();
        GoogleMap map = screen.getMap();
        assertEquals(ALL, titles(map));

        List<TextView> ovals = lineOvals(screen.findViewById(R.id.ll_bts_lines_content));
        assertEquals("12", ovals.get(0).getText().toString());
        ((View) ovals.get(0).getParent()).performClick();
        assertEquals(List.of("V201", "V202", "S1", "S5", "S6", "S7", "S8"), titles(map));
        assertEquals("Line 12", text(screen.getWindow().getDecorView(), R.id.tv_bts_header_lines_title));
        // Clearing the filter must restore the full list in its original order, not just the
        // count.
        screen.findViewById(R.id.tv_bts_header_lines_clear).performClick();
        assertEquals(ALL, titles(map));

        map.clickMarker(marker(map, "V301"));
        // The marker click triggers an asynchronous request, so the test waits for it before
        // reading the last body and the sheet.
        AppHost.settle();
        assertEquals("{\"vehicleId\":\"V301\"}", lastBody(server));
        assertEquals(101, screen.getSheetId());
        assertEquals("35", text(screen.getWindow().getDecorView(), R.id.tv_bts_header_vehicle_name));
        assertEquals("Vehicle V301", text(screen.getWindow().getDecorView(), R.id.tv_bts_header_vehicle_route_id));
        assertEquals("5 minutes late", text(screen.getWindow().getDecorView(), R.id.tv_bts_header_vehicle_deviation));
        // The chosen vehicle's marker is raised to z-index 1; the next test also checks that the
        // others stay at 0.
        assertEquals(1f, marker(map, "V301").getZIndex(), 0f);

        map.clickMarker(marker(map, "S4"));
        AppHost.settle();
        assertEquals("{\"stopId\":\"S4\"}", lastBody(server));
        assertEquals(104, screen.getSheetId());
        assertEquals("Hospital", text(screen.getWindow().getDecorView(), R.id.tv_bts_header_stop_name));
        ViewGroup departures = screen.findViewById(R.id.ll_stop_information);
        assertTrue(departures.getChildCount() > 0);
        for (int i = 0; i < departures.getChildCount(); i++) {
            assertTrue(List.of("1", "35").contains(text(departures.getChildAt(i), R.id.tv_departure_name)));
        }
    }

    @Test
    public void pollsAgainWhenShownAgainAndKeepsTheChosenVehicle() throws Exception {
        StubServer server = StubServer.shared();
        PublicTransportWorkspaceActivity screen = start();
        GoogleMap map = screen.getMap();
        map.clickMarker(marker(map, "V301"));
        AppHost.settle();

        // The count before leaving marks where new requests start, so only the polls made on
        // return are searched.
        int requests = server.requests().size();
        AppHost.leaveAndReturn(screen);
        // The poll is recognised by its "name" query parameter, not by its path.
        assertTrue(server.requests().subList(requests, server.requests().size()).stream()
                .anyMatch(request -> "MobileApps.PublicTransport.Vehicles.List".equals(request.query.get("name"))));
        assertEquals(101, screen.getSheetId());
        assertEquals(1f, marker(map, "V301").getZIndex(), 0f);
        // V101 staying at 0 shows that only the chosen vehicle is raised, and that the choice
        // survives leaving and returning.
        assertEquals(0f, marker(map, "V101").getZIndex(), 0f);
    }

    @Test
    public void centreMovesToTheDeviceAndZoomOutShowsAllItems() throws Exception {
        StubServer.shared();
        // The device location is set before start so the screen has a fix when the location button
        // is pressed.
        AppHost.setDeviceLocation(49.2, 18.75);
        PublicTransportWorkspaceActivity screen = start();
        GoogleMap map = screen.getMap();

        screen.findViewById(R.id.iv_workspace_map_my_location).performClick();
        assertEquals(new LatLng(49.2, 18.75), map.getCameraPosition().target);
        // Centring uses a fixed zoom of 17 on exactly the device position.
        assertEquals(17f, map.getCameraPosition().zoom, 0f);

        screen.findViewById(R.id.iv_workspace_map_zoom_out).performClick();
        LatLngBounds shown = map.getProjection().getVisibleRegion().latLngBounds;
        // The marker's title is the failure message, naming whichever marker falls outside the
        // visible bounds.
        for (Marker marker : map.getMarkers()) {
            assertTrue(marker.getTitle(), shown.contains(marker.getPosition()));
        }
        // A zoom below 17 shows that the camera moved out from the centred view, rather than the
        // markers already fitting it.
        assertTrue(map.getCameraPosition().zoom < 17f);
    }

    @Test
    public void aFerryGetsTheFerryMarker() {
        // Checks the static type-to-drawable mapping directly, with no screen started.
        assertEquals(R.drawable.marker_ferry, Vehicle.markerForType("Ferry"));
    }
}

/*
 * Robolectric tests drive the traffic information workspace against the shared StubServer. The
 * first test reads the event list, the map's markers and polylines, and the sheet id. It then
 * opens an event from the list, from a marker and from a polyline, and checks the sheet header
 * each time. The second test stops the server before the screen starts, then checks that the
 * no-data dialog appears and that its button finishes the screen. The @After hook closes all
 * screens so each test starts from a fresh activity.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.AppHost;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class TrafficInformationWorkspaceActivityTest {

    @After
    public void close() {
        AppHost.closeAll();
    }

    private static TrafficInformationWorkspaceActivity start() throws Exception {
        return (TrafficInformationWorkspaceActivity) AppHost.start(
                TrafficInformationWorkspaceActivity.newIntent(RuntimeEnvironment.getApplication()));
    }

    /**
     * Reads the title in the event sheet's header, the one place the chosen event is identified in
     * these tests.
     */
    private static String shownTitle(TrafficInformationWorkspaceActivity screen) {
        return ((TextView) screen.findViewById(R.id.tv_bts_header_traffic_information_name)).getText().toString();
    }

    @Test
    public void listsTheEventsAndShowsTheOneChosenInTheListOrOnTheMap() throws Exception {
        StubServer.shared();
        TrafficInformationWorkspaceActivity screen = start();
        GoogleMap map = screen.getMap();

        // stubs/server/data/city.json: seven events not yet over: two accidents, two closures
        // (path and detours), three roadworks, one of them along a line and so without a marker
        ViewGroup rows = screen.findViewById(R.id.ll_information);
        // Seven rows but six marker tags below: one event is drawn only as a line, so it has a row
        // and a polyline but no marker.
        assertEquals(7, rows.getChildCount());
        assertEquals("Collision on Bridge Street", ((TextView) rows.getChildAt(0).findViewById(R.id.tv_information_title)).getText().toString());
        assertEquals(List.of("ev1", "ev2", "ev4", "ev5", "ev6", "ev8"), AppHost.tags(map.getMarkers()));
        assertEquals(5, map.getPolylines().size());
        // Sheet id 100 is the list state; choosing an event switches it to 101, and closing
        // switches it back.
        assertEquals(100, screen.getSheetId());

        // The third row is the path closure; besides the sheet texts, the camera must move so that
        // a point on the closure falls inside the visible bounds.
        rows.getChildAt(2).performClick();
        AppHost.settle();
        assertEquals(101, screen.getSheetId());
        assertEquals("Bridge Street closed", shownTitle(screen));
        assertEquals("Full closure for bridge inspection.", ((TextView) screen.findViewById(R.id.tv_bts_content_description)).getText().toString());
        assertTrue(map.getProjection().getVisibleRegion().latLngBounds.contains(new LatLng(49.2085, 18.743)));

        screen.findViewById(R.id.ll_bts_header_traffic_information_close).performClick();
        AppHost.settle();
        assertEquals(100, screen.getSheetId());

        // The marker is picked by position, so this depends on the map keeping markers in the
        // event order checked above.
        map.clickMarker(map.getMarkers().get(4));
        AppHost.settle();
        assertEquals(101, screen.getSheetId());
        assertEquals("Resurfacing of Hospital Road", shownTitle(screen));

        for (Polyline polyline : map.getPolylines()) {
            // Only the polyline tagged ev5 is clicked; the event's tag is how a line is matched to
            // its event.
            if ("ev5".equals(polyline.getTag())) {
                map.clickPolyline(polyline);
            }
        }
        AppHost.settle();
        assertEquals("Old Town festival", shownTitle(screen));
    }

    @Test
    public void withTheServerDownShowsTheNoDataDialogWhoseButtonLeaves() throws Exception {
        // The server is stopped before start, so the first load fails and the screen opens with no
        // data.
        StubServer.shared().stop();
        TrafficInformationWorkspaceActivity screen = start();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(R.string.dialog_no_data_msg), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // No rows are added when loading fails, so the list stays empty behind the dialog.
        assertEquals(0, ((ViewGroup) screen.findViewById(R.id.ll_information)).getChildCount());

        // The positive button of the no-data dialog leaves the screen; settle lets the click run
        // before isFinishing is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle();
        assertTrue(screen.isFinishing());
    }
}

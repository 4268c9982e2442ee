/*
 * Robolectric tests for the level-of-service screen. The nearest origin is chosen from the device
 * location, and each row pairs a destination with a travel time whose background and text colour
 * follow its level. The tests also check where the map camera sits after the first load and after
 * a poll, the tap that switches rows between durations and clock times, the origin menu and the
 * stored choice, and a Parcel round trip of LevelOfServiceObject.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.os.Parcel;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ralnobex.AppHost;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LevelOfServiceWorkspaceActivityTest {

    @After
    public void close() {
        AppHost.closeAll();
    }

    private static LevelOfServiceWorkspaceActivity start() throws Exception {
        return (LevelOfServiceWorkspaceActivity) AppHost.start(
                LevelOfServiceWorkspaceActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    private static String origin(LevelOfServiceWorkspaceActivity screen) {
        // The drop-down title shows the origin currently selected.
        return ((TextView) screen.findViewById(R.id.tv_drop_down_title)).getText().toString();
    }

    /** Each row as "destination: time". */
    private static List<String> rows(ViewGroup rows) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++) {
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.tv_bts_content_level_of_service_name)).getText()
                    + ": " + delay(rows, i).getText());
        }
        return texts;
    }

    private static TextView delay(ViewGroup rows, int row) {
        return rows.getChildAt(row).findViewById(R.id.tv_bts_content_level_of_service_delay);
    }

    @Test
    public void showsTheNearestOriginsTimesByLevelAndKeepsTheOriginChosenInTheMenu() throws Exception {
        StubServer.shared();
        // These coordinates are closest to the Hospital origin, which is the one expected to open.
        AppHost.setDeviceLocation(49.1965, 18.7595); // near Hospital
        LevelOfServiceWorkspaceActivity screen = start();

        // stubs/server/data/city.json: from Hospital, jammed (600 s for 360 s free), slowed
        // (720 s for 600 s) and free (320 s for 300 s)
        ViewGroup rows = screen.findViewById(R.id.ll_bts_tos);
        assertEquals("Hospital", origin(screen));
        // Worked example: 600 s shows as 10 min and 720 s as 12 min, while 320 s (5.33 minutes)
        // shows as 5 min.
        assertEquals(List.of("Central Station: 10 min", "Industrial Zone: 12 min", "Hillside: 5 min"), rows(rows));
        // The jammed, slowed and free rows are expected with the red, orange and white
        // backgrounds, in row order.
        int[] backgrounds = {R.drawable.round_corners_level_of_service_red, R.drawable.round_corners_level_of_service_orange,
                R.drawable.round_corners_level_of_service_white};
        for (int row = 0; row < 3; row++) {
            assertEquals(backgrounds[row], shadowOf(delay(rows, row).getBackground()).getCreatedFromResId());
        }
        // The red row uses white text, and the white row uses the level-of-service text colour.
        assertEquals(screen.getColor(R.color.colorAppWhite), delay(rows, 0).getCurrentTextColor());
        assertEquals(screen.getColor(R.color.colorAppLevelOfServiceText), delay(rows, 2).getCurrentTextColor());
        // the first load ends on the zoom-out view: the city of the three origins
        LatLngBounds shown = screen.getMap().getProjection().getVisibleRegion().latLngBounds;
        // The two corner points must both be in the visible bounds, so the first load shows the
        // whole area rather than one origin.
        assertTrue(shown.contains(new LatLng(49.205, 18.742)) && shown.contains(new LatLng(49.223, 18.772)));
        // a poll leaves the camera where the user moved it
        int requests = StubServer.shared().requests().size();
        // Moves the camera well away from the origins, so a poll that re-centred it would change
        // the target.
        screen.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(49.25, 18.8), 15));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.settle();
        // This screen's poll makes exactly one request.
        assertEquals(requests + 1, StubServer.shared().requests().size());
        assertEquals(new LatLng(49.25, 18.8), screen.getMap().getCameraPosition().target);

        // a tap on any row shows clock times in all rows, the next one times from now again
        rows.getChildAt(2).performClick();
        // The clock form is checked only by its pattern, digits, colon and two digits, because the
        // value depends on the current time.
        assertTrue(delay(rows, 0).getText().toString().matches("\\d+:\\d\\d.*"));
        rows.getChildAt(0).performClick();
        assertEquals("10 min", delay(rows, 0).getText().toString());

        screen.findViewById(R.id.rl_bts_content_title).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The menu holds the three origins, and item 2 is Industrial Zone.
        assertEquals(3, menu.getMenu().size());
        MenuItem industrialZone = menu.getMenu().getItem(2);
        assertEquals("Industrial Zone", industrialZone.getTitle().toString());
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(industrialZone);
        assertEquals("Industrial Zone", origin(screen));
        assertEquals(List.of("Central Station: 28 min", "University: 9 min", "Airport Road: 15 min"), rows(rows));

        // without a location the next visit opens on the stored origin
        AppHost.closeAll();
        // Closing the screens and denying fine location makes the next start fall back on the
        // origin last chosen in the menu, which shows that the choice outlives the activity.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Industrial Zone", origin(start()));
    }

    @Test
    public void travelTimesGoThroughAParcel() {
        // Minimal JSON: one origin with one destination, enough to test a parcel round trip.
        JsonObject json = JsonParser.parseString("{\"level\": 2, \"travelTimes\": [{\"from\": {\"name\": \"Hospital\"},"
                + " \"to\": [{\"name\": \"Hillside\", \"time\": 320, \"level\": 1}]}]}").getAsJsonObject();
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(new LevelOfServiceObject(json), 0);
        // Rewinds the parcel so the read starts where the write began; without this the read would
        // start at the end of the data.
        parcel.setDataPosition(0);
        LevelOfServiceObject read = parcel.readParcelable(LevelOfServiceObject.class.getClassLoader());
        assertEquals("Hillside", read.getTravelTimes().get(0).getTo().get(0).getName());
    }
}

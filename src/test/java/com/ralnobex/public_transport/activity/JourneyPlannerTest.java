/*
 * Robolectric tests of the journey planner, opened as the second launcher entry, against the
 * shared StubServer. setUp resets the stored transport preferences, and search() stores the mode,
 * places and time before clicking search. Each test then follows the screens the app starts, each
 * opened through startNext. Results are handed back by calling onActivityResult directly with the
 * result intent of the screen that closed. AppHost.waitUntil and settle order the asynchronous
 * loads. holdTasks is used to let a reply arrive while the search screen is away, and the @After
 * hook closes every screen.
 */
package com.ralnobex.public_transport.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.ralnobex.AppHost;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.public_transport.crws.CrwsPlaces.CrwsObjectName;
import com.ralnobex.public_transport.lib.view.CustomListView;
import com.ralnobex.view.public_transport.TrainView;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/**
 * The journey planner as the second launcher entry starts it, against the stub server's CRWS and
 * Google stand-ins (timetable in stubs/server/data/crws-timetable.json).
 */
@RunWith(RobolectricTestRunner.class)
public class JourneyPlannerTest {

    private SharedPreferencesManager preferences;

    @Before
    public void setUp() throws Exception {
        StubServer.shared();
        preferences = SharedPreferencesManager.getInstance(RuntimeEnvironment.getApplication());
        preferences.setTransportIsDeparture(true);
        preferences.setTransportOnlyDirectConn(false);
        preferences.setTransportMinTimeForTransfer(-1);
        preferences.setTransportVehicles(new java.util.HashSet<>());
    }

    @After
    public void close() {
        AppHost.closeAll();
    }

    /** Starts the next screen the activity asked for (location permission requests aside). */
    private static <T extends Activity> T startNext(Activity from, Class<T> type) throws Exception {
        AppHost.waitUntil("a screen started", () -> {
            // Intents without a component, such as the location permission requests, are dropped,
            // so only an intent naming a screen ends the wait.
            while (shadowOf(from).peekNextStartedActivity() != null && shadowOf(from).peekNextStartedActivity().getComponent() == null) {
                shadowOf(from).getNextStartedActivity();
            }
            return shadowOf(from).peekNextStartedActivity() != null;
        });
        // type.cast throws ClassCastException if the activity started next is not the screen the
        // test expected.
        return type.cast(AppHost.startNext(from));
    }

    private SearchActivity search(int mode, String from, String to) throws Exception {
        preferences.setSearchBy(mode);
        // Places are stored by name with zero coordinates, so the app has to resolve them itself,
        // or treat them as unknown as in the rejection test.
        preferences.setTransportFrom(new CrwsObjectName(from, false, 0, 0, true));
        preferences.setTransportTo(new CrwsObjectName(to, false, 0, 0, true));
        // tomorrow 8:00, a wall time kept in UTC as the time sheet sets it
        DateTime tomorrow = DateTime.now().plusDays(1);
        // The local date of tomorrow is rebuilt at 8:00 in UTC, so the stored millis read as 8:00
        // in UTC whatever the device's zone is.
        preferences.setTransportSearchTimeInMillis(new DateTime(tomorrow.getYear(), tomorrow.getMonthOfYear(),
                tomorrow.getDayOfMonth(), 8, 0, DateTimeZone.UTC).getMillis());
        // The search is clicked but not awaited; callers wait for the screen or dialog that
        // follows.
        SearchActivity activity = (SearchActivity) AppHost.startLauncherEntry(1);
        activity.findViewById(R.id.btn_search).performClick();
        return activity;
    }

    private ResultsActivity results() throws Exception {
        return startNext(search(0, "Goztepe", "Karsiyaka Pier"), ResultsActivity.class);
    }

    private ConnectionActivity connection() throws Exception {
        ResultsActivity results = results();
        ListView list = results.findViewById(R.id.list);
        // The click is on position 0 with no view, which is enough for the list to open the first
        // connection.
        list.performItemClick(null, 0, 0);
        ConnectionActivity connection = startNext(results, ConnectionActivity.class);
        AppHost.waitUntil("the two trains", () -> trainViews(connection.getWindow().getDecorView()).size() == 2);
        return connection;
    }

    private static List<TrainView> trainViews(View view) {
        List<TrainView> found = new ArrayList<>();
        // A TrainView is collected, and the walk still goes into its children if it is a
        // ViewGroup.
        if (view instanceof TrainView) found.add((TrainView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(trainViews(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    @Test
    public void searchByStopNamesGivesResultsAndTheNextPage() throws Exception {
        ResultsActivity results = results();
        CustomListView list = results.findViewById(R.id.list);
        int firstPage = countConnections(list);
        assertEquals(6, firstPage);

        // Selecting the last row makes the list load the next page, which doubles the connections
        // from 6 to 12.
        list.setSelection(list.getAdapter().getCount() - 1);
        AppHost.waitUntil("the next page", () -> countConnections(list) == 12);
    }

    private static int countConnections(ListView list) {
        int count = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Null items are not counted, so rows that hold no connection do not change the total.
            if (list.getAdapter().getItem(i) != null) count++;
        }
        return count;
    }

    @Test
    public void connectionOpensWithItsTrainsAndTransfer() throws Exception {
        ConnectionActivity connection = connection();
        List<TrainView> trains = trainViews(connection.getWindow().getDecorView());
        assertEquals(2, trains.size());
        TextView transfer = connection.findViewById(R.id.txt_transfer);
        // The transfer text is the resource string with its ^d^ placeholder replaced by 242, as
        // the stub timetable gives it.
        assertEquals(connection.getString(R.string.transfer_cca).replace("^d^", "242"), transfer.getText().toString());
    }

    @Test
    public void trainOpensWithItsStopsAndDelay() throws Exception {
        ConnectionActivity connection = connection();
        trainViews(connection.getWindow().getDecorView()).get(1).performClick();
        TrainActivity train = startNext(connection, TrainActivity.class);
        // root_stops may not exist until the train's reply has been laid out, so the wait checks
        // for null before counting its three rows.
        AppHost.waitUntil("the train's stops", () -> train.findViewById(R.id.root_stops) != null
                && ((ViewGroup) train.findViewById(R.id.root_stops)).getChildCount() == 3);
        ViewGroup stops = train.findViewById(R.id.root_stops);
        assertEquals("Konak Pier", ((TextView) stops.getChildAt(0).findViewById(R.id.txt_stop)).getText().toString());
        TextView delay = train.findViewById(R.id.txt_delay);
        assertEquals(View.VISIBLE, delay.getVisibility());
        assertTrue(delay.getText().toString(), delay.getText().toString().contains("1"));
    }

    @Test
    public void stopsScreenSuggestsStopsAndReturnsTheChosenOne() throws Exception {
        SearchActivity search = search(0, "", "");
        search.findViewById(R.id.btn_from).performClick();
        StopsActivity stops = startNext(search, StopsActivity.class);

        ((EditText) stops.findViewById(R.id.edit_text)).setText("Kar");
        ListView list = stops.findViewById(R.id.list);
        AppHost.waitUntil("the suggestions", () -> list.getAdapter().getCount() == 2);
        list.performItemClick(null, 1, 1);

        assertTrue(stops.isFinishing());
        // The result is passed to onActivityResult with request code 1000 by hand, the code the
        // search screen uses for the from field.
        search.onActivityResult(1000, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
        assertEquals("Karsiyaka Pier", ((TextView) search.findViewById(R.id.btn_from)).getText().toString());
    }

    @Test
    public void myLocationIsOfferedFirstAndSearchesFromTheNearestStop() throws Exception {
        AppHost.setDeviceLocation(38.4000, 27.0870); // by Goztepe
        SearchActivity search = search(0, "", "Karsiyaka Pier");
        search.findViewById(R.id.btn_from).performClick();
        StopsActivity stops = startNext(search, StopsActivity.class);
        ListView list = stops.findViewById(R.id.list);
        AppHost.waitUntil("my location", () -> !AppHost.visibleTexts(list).isEmpty());
        String first = AppHost.visibleTexts(list).get(0);
        // The first suggestion is My location followed by " (±", so it is offered before any stop
        // once the device has a fix.
        assertTrue(first, first.startsWith(stops.getString(R.string.my_location) + " (±"));
        list.performItemClick(null, 0, 0);

        search.onActivityResult(1000, Activity.RESULT_OK, shadowOf(stops).getResultIntent());
        search.findViewById(R.id.btn_search).performClick();
        ResultsActivity results = startNext(search, ResultsActivity.class);
        ListView connections = results.findViewById(R.id.list);
        AppHost.waitUntil("the results", () -> connections.getAdapter().getCount() > 0);
        // The search from My location must list Goztepe, the stop nearest the device position set
        // above.
        assertTrue(AppHost.visibleTexts(connections).toString(), AppHost.visibleTexts(connections).contains("Goztepe"));
    }

    @Test
    public void pointPickedOnTheMapReturnsTheNearestStop() throws Exception {
        SearchActivity search = search(0, "", "Ko");
        search.findViewById(R.id.iv_map_to).performClick();
        StopsMapActivity map = startNext(search, StopsMapActivity.class);
        AppHost.waitUntil("the map", () -> map.googleMap != null);
        // two letters are too few to search: the spinner stops
        AppHost.settle();
        assertFalse(((SwipeRefreshLayout) map.findViewById(R.id.swipe_refresh_layout)).isRefreshing());

        map.googleMap.clickMap(new LatLng(38.4230, 27.1450));
        // A map click picks the stop nearest the clicked point, shown in txt_stop; the test waits
        // for the name before choosing it.
        AppHost.waitUntil("the nearest stop", () -> "Basmane".equals(((TextView) map.findViewById(R.id.txt_stop)).getText().toString()));
        map.findViewById(R.id.btn_choose).performClick();

        // Request code 1001 is the code the test uses for the destination picked on the map.
        search.onActivityResult(1001, Activity.RESULT_OK, shadowOf(map).getResultIntent());
        assertEquals("Basmane", ((TextView) search.findViewById(R.id.btn_to)).getText().toString());
    }

    private RouteResultActivity routeScreen(int mode) throws Exception {
        // Address-like names with modes 1 and 2 lead to RouteResultActivity instead of the
        // connection results.
        RouteResultActivity route = startNext(search(mode, "Konak Square, Konak, Izmir", "Kordon Promenade, Alsancak, Izmir"),
                RouteResultActivity.class);
        AppHost.waitUntil("the route", () -> route.findViewById(R.id.tv_time_and_distance) != null);
        return route;
    }

    /** The time and distance line of the route found in the mode. */
    private String route(int mode) throws Exception {
        return ((TextView) routeScreen(mode).findViewById(R.id.tv_time_and_distance)).getText().toString();
    }

    private static boolean routeStarted(Activity search) {
        // Drains every queued intent and reports whether any of them targets RouteResultActivity;
        // the queue is empty afterwards.
        for (Intent next; (next = shadowOf(search).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(RouteResultActivity.class.getName())) return true;
        }
        return false;
    }

    @Test
    public void carAndWalkGiveARouteWithDistanceAndDuration() throws Exception {
        String byCar = route(1);
        String onFoot = route(2);
        // 2.3 km in a straight line, at 30 km/h by car and 5 km/h on foot
        String min = RuntimeEnvironment.getApplication().getString(R.string.minute_abbrev);
        String km = RuntimeEnvironment.getApplication().getString(R.string.km_abbrev);
        // Only substrings are checked, so the route line may hold other text around the duration
        // and distance.
        assertTrue(byCar, byCar.contains("5 " + min + ", 2.3 " + km));
        assertTrue(onFoot, onFoot.contains("27 " + min + ", 2.3 " + km));
    }

    @Test
    public void theRouteMapStaysWhereTheUserMovesIt() throws Exception {
        RouteResultActivity route = routeScreen(1);
        // Settling before the move lets the screen's own camera moves finish first; the second
        // settle checks that nothing moves the camera back afterwards.
        AppHost.settle();
        LatLng away = new LatLng(38.5, 27.3);
        route.getMap().moveCamera(CameraUpdateFactory.newLatLng(away));
        AppHost.settle();
        assertEquals(away, route.getMap().getCameraPosition().target);
    }

    @Test
    public void noRouteIsSoughtFromMyLocationWithoutAFixNorShownAfterACancel() throws Exception {
        SearchActivity search = search(1, RuntimeEnvironment.getApplication().getString(R.string.my_location),
                "Kordon Promenade, Alsancak, Izmir");
        String error = search.getString(R.string.dialog_error);
        // No device location is set, so searching from My location has no fix and ends in the
        // error dialog.
        AppHost.waitUntil("the no-route dialog", () -> AppHost.shownDialog(error) != null);
        assertEquals(search.getString(R.string.route_no_found), shadowOf(AppHost.shownDialog(error)).getMessage().toString());
        assertFalse(routeStarted(search));

        SearchActivity cancelled = search(1, "Konak Square, Konak, Izmir", "Kordon Promenade, Alsancak, Izmir");
        // Cancelling the progress dialog, identified by the tag "dialogProgress", must stop the
        // route screen from opening once the reply arrives.
        cancelled.onProgressDialogCancel("dialogProgress", null);
        AppHost.settle();
        assertFalse(routeStarted(cancelled));
    }

    @Test
    public void noRouteFoundWhileTheUserIsAwayIsToldOnReturn() throws Exception {
        // Background tasks are held until the latch is counted down, so the no-route reply arrives
        // while the search screen is away.
        CountDownLatch held = AppHost.holdTasks();
        SearchActivity search = search(1, RuntimeEnvironment.getApplication().getString(R.string.my_location),
                "Kordon Promenade, Alsancak, Izmir");
        AppHost.leave(search);
        held.countDown();
        AppHost.settle();

        AppHost.comeBack(search);
        // The dialog is looked up only after returning, so the failure must be kept until the
        // screen is visible again.
        AlertDialog error = AppHost.shownDialog(search.getString(R.string.dialog_error));
        assertEquals(search.getString(R.string.route_no_found), shadowOf(error).getMessage().toString());
    }

    @Test
    public void searchTheServerRejectsShowsItsMessage() throws Exception {
        // The same place as start and destination makes the server reject the search with the
        // overlap message.
        search(0, "Konak", "Konak");
        // The progress dialog is an AlertDialog too: wait for the one that follows it.
        String overlap = RuntimeEnvironment.getApplication().getString(R.string.param_err_from_to_overlap);
        // The latest AlertDialog is first the progress dialog, so the wait is for one whose
        // message matches the error.
        AppHost.waitUntil("the error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && overlap.contentEquals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));

        SearchActivity unknown = search(0, "Nowhere", "Konak");
        StopsActivity stops = startNext(unknown, StopsActivity.class);
        // An unknown start opens the stops screen with the typed name already filled in, and shows
        // a toast naming the from field.
        assertEquals("Nowhere", ((EditText) stops.findViewById(R.id.edit_text)).getText().toString());
        assertEquals(unknown.getString(R.string.param_err_place_not_existing).replace("^d^", unknown.getString(R.string.transport_from)),
                ShadowToast.getTextOfLatestToast());
    }
}

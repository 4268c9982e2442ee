/*
 * Robolectric tests for the dashboard, opened as launcher entry 0 against the shared stub server.
 * They check which data requests it makes, what the four tiles show, the empty text while the
 * server is down, the 30-second poll and how it behaves offline, and which screen each tile opens.
 * The stub server's request log carries over from earlier work, so request counts are always
 * compared with a size read earlier in the same test. After each test, AppHost.closeAll shuts the
 * activities so the next test starts clean.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.GridView;
import android.widget.TextView;

import com.ralnobex.AppHost;
import com.ralnobex.model.DashboardTile;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @After
    public void close() {
        AppHost.closeAll();
    }

    /**
     * Reads the title, value and subtitle views of the grid child at position and compares all
     * three as one list, so a failure shows every text at once. It relies on all four tiles being
     * laid out as children.
     */
    private static void assertTile(GridView tiles, int position, String... texts) {
        android.view.View tile = tiles.getChildAt(position);
        assertEquals(Arrays.asList(texts), Arrays.asList(
                ((TextView) tile.findViewById(R.id.tv_tile_title)).getText().toString(),
                ((TextView) tile.findViewById(R.id.tv_tile_value)).getText().toString(),
                ((TextView) tile.findViewById(R.id.tv_sub_title)).getText().toString()));
    }

    @Test
    public void showsTheFourTilesWithTheServersValues() throws Exception {
        StubServer server = StubServer.shared();
        // Records the log size before launch so that only the requests made by this launch are
        // compared.
        int first = server.requests().size();
        Activity dashboard = AppHost.startLauncherEntry(0);

        // Exactly three named requests are expected, in this order. The public transport tile
        // makes none, and its value and subtitle are later expected to be empty.
        assertEquals(List.of("MobileApps.TrafficEvents.Tile", "MobileApps.Cameras.List", "MobileApps.TravelTime.Tile"),
                server.requests().subList(first, server.requests().size()).stream()
                        .map(request -> request.query.get("name")).collect(Collectors.toList()));
        // stubs/server/data/city.json: six events going on now, twelve cameras, levels averaging 2.3
        int count = 6;
        int cameras = 12;
        // An average of 2.3 is expected to show as the whole number 2.
        int level = 2;

        GridView tiles = dashboard.findViewById(R.id.gv_tiles);
        assertTrue(tiles.isShown());
        assertEquals(4, tiles.getChildCount());
        // The subtitles are built with the same DashboardTile helpers the app uses, so these
        // checks cover which count reaches which tile, not the wording.
        assertTile(tiles, 0, dashboard.getString(R.string.title_traffic_information), String.valueOf(count),
                DashboardTile.getTrafficInformationSubTitle(dashboard, count));
        assertTile(tiles, 1, dashboard.getString(R.string.dashboard_cameras), String.valueOf(cameras),
                dashboard.getResources().getQuantityString(R.plurals.cameras, cameras, cameras));
        assertTile(tiles, 2, dashboard.getString(R.string.title_level_of_service), String.valueOf(level),
                DashboardTile.getLevelOfServiceSubTitle(dashboard, level));
        assertTile(tiles, 3, dashboard.getString(R.string.title_public_transport), "", "");
    }

    @Test
    public void withTheServerDownShowsItsEmptyTextAndLoadsWhenTheNetworkIsBack() throws Exception {
        // Stopping the server before launch makes the first load fail, which leads to the empty
        // text instead of the grid.
        StubServer.shared().stop();
        Activity dashboard = AppHost.startLauncherEntry(0);

        TextView empty = dashboard.findViewById(R.id.tv_data);
        assertTrue(empty.isShown());
        assertEquals(dashboard.getString(R.string.task_data_empty), empty.getText().toString());
        assertFalse(dashboard.findViewById(R.id.gv_tiles).isShown());

        // The test relies on this second shared() call to have the server answering again before
        // the connectivity broadcast starts the reload.
        StubServer.shared();
        dashboard.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The reload runs asynchronously, so the test waits for the grid instead of asserting at
        // once.
        AppHost.waitUntil("the tiles", () -> dashboard.findViewById(R.id.gv_tiles).isShown());
    }

    @Test
    public void pollsSilentlyKeepsTheTilesOfflineAndReloadsWhenTheNetworkIsBack() throws Exception {
        StubServer server = StubServer.shared();
        Activity dashboard = AppHost.startLauncherEntry(0);
        ConnectivityManager connectivity = dashboard.getSystemService(ConnectivityManager.class);
        // Saved so that the same network can be restored later in the test.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        int requests = server.requests().size();

        // Moving the main looper clock on by 30 seconds fires one poll, and settle lets its
        // requests finish. A poll repeats the three tile requests, so the count rises by 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.settle();
        assertEquals(requests + 3, server.requests().size());

        // offline at the next poll, with data under five minutes old: the tiles stay
        shadowOf(connectivity).setActiveNetworkInfo(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        AppHost.settle();
        assertTrue(dashboard.findViewById(R.id.gv_tiles).isShown());
        // The count is still requests + 3, so the offline poll sent nothing and kept the already
        // loaded tiles.
        assertEquals(requests + 3, server.requests().size());

        // Restores the saved network before the broadcast, so the screen sees the device online
        // and reloads all three tiles: 3 + 3 = 6 new requests.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        dashboard.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        AppHost.settle();
        assertEquals(requests + 6, server.requests().size());
    }

    @Test
    public void aTileTapStartsItsScreen() throws Exception {
        StubServer.shared();
        Activity dashboard = AppHost.startLauncherEntry(0);
        GridView tiles = dashboard.findViewById(R.id.gv_tiles);
        // Listed in tile order, so index i is the screen expected from tile i.
        Class<?>[] screens = {TrafficInformationWorkspaceActivity.class, CamerasWorkspaceActivity.class,
                LevelOfServiceWorkspaceActivity.class, PublicTransportWorkspaceActivity.class};

        for (int position = 0; position < screens.length; position++) {
            // getNextStartedActivity also removes the intent it returns, so each pass sees only
            // the activity started by its own click.
            tiles.performItemClick(tiles.getChildAt(position), position, 0);
            assertEquals(screens[position].getName(),
                    shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

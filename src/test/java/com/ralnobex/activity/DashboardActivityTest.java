package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.ralnobex.AppHost;
import com.ralnobex.model.DashboardTile;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @After
    public void close() {
        AppHost.closeAll();
    }

    static Activity startApp() throws Exception {
        return AppHost.start(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(AppHost.launcherEntries().get(0)));
    }

    /** What the city portal answers to a query, asked directly. */
    private static JsonElement query(StubServer server, String name) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.url() + "/portal/query?name=MobileApps." + name).openConnection();
        connection.setRequestMethod("POST");
        try (InputStreamReader in = new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in);
        }
    }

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
        Activity dashboard = startApp();

        int count = query(server, "TrafficEvents.Tile").getAsJsonObject().get("count").getAsInt();
        int cameras = query(server, "Cameras.List").getAsJsonArray().size();
        int level = query(server, "TravelTime.Tile").getAsJsonObject().get("level").getAsInt();

        GridView tiles = dashboard.findViewById(R.id.gv_tiles);
        assertTrue(tiles.isShown());
        assertEquals(4, tiles.getChildCount());
        assertTile(tiles, 0, dashboard.getString(R.string.title_traffic_information), String.valueOf(count),
                DashboardTile.getTrafficInformationSubTitle(dashboard, count));
        assertTile(tiles, 1, dashboard.getString(R.string.dashboard_cameras), String.valueOf(cameras),
                dashboard.getResources().getQuantityString(R.plurals.cameras, cameras, cameras));
        assertTile(tiles, 2, dashboard.getString(R.string.title_level_of_service), String.valueOf(level),
                DashboardTile.getLevelOfServiceSubTitle(dashboard, level));
        assertTile(tiles, 3, dashboard.getString(R.string.title_public_transport), "", "");
    }

    @Test
    public void withTheServerDownShowsItsEmptyText() throws Exception {
        StubServer.shared().stop();
        Activity dashboard = startApp();

        TextView empty = dashboard.findViewById(R.id.tv_data);
        assertTrue(empty.isShown());
        assertEquals(dashboard.getString(R.string.task_data_empty), empty.getText().toString());
        assertFalse(dashboard.findViewById(R.id.gv_tiles).isShown());
    }

    @Test
    public void aTileTapStartsItsScreen() throws Exception {
        StubServer.shared();
        Activity dashboard = startApp();
        GridView tiles = dashboard.findViewById(R.id.gv_tiles);
        Class<?>[] screens = {TrafficInformationWorkspaceActivity.class, CamerasWorkspaceActivity.class,
                LevelOfServiceWorkspaceActivity.class, PublicTransportWorkspaceActivity.class};

        for (int position = 0; position < screens.length; position++) {
            tiles.performItemClick(tiles.getChildAt(position), position, 0);
            assertEquals(screens[position].getName(),
                    shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
        }
    }
}

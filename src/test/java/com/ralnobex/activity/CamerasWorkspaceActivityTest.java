/*
 * Robolectric test of the camera map against the shared stub server. All cameras load as markers,
 * zooming out merges them into one cluster, and tapping the cluster splits them again. Tapping one
 * camera opens its bottom sheet with a snapshot fetched from the server, and the sheet's
 * full-screen button opens a screen given the same snapshot URL. Each step settles or waits, so
 * tasks, main-looper posts and image loads are done before the asserts run.
 */
package com.ralnobex.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.ralnobex.AppHost;
import com.ralnobex.zilina.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CamerasWorkspaceActivityTest {

    @After
    public void close() {
        AppHost.closeAll();
    }

    private static void assertShowsImage(ImageView photo) {
        // An image counts as shown when the view is visible and its drawable holds a bitmap; the
        // cast fails if the drawable is of another type.
        assertEquals(View.VISIBLE, photo.getVisibility());
        assertNotNull(((BitmapDrawable) photo.getDrawable()).getBitmap());
    }

    @Test
    public void clustersTheCamerasAndShowsTheChosenOnesSnapshotAlsoFullScreen() throws Exception {
        StubServer server = StubServer.shared();
        CamerasWorkspaceActivity screen = (CamerasWorkspaceActivity) AppHost.start(
                CamerasWorkspaceActivity.newIntent(RuntimeEnvironment.getApplication()));
        GoogleMap map = screen.getMap();

        // all twelve cameras of stubs/server/data/city.json in view, each its own marker; farther
        // out they make one cluster, whose tap brings them back
        assertEquals(12, map.getMarkers().size());
        // Zoom 10 around the current centre is far enough out for all twelve markers to merge into
        // one.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, 10));
        AppHost.settle();
        assertEquals(1, map.getMarkers().size());
        map.clickMarker(map.getMarkers().get(0));
        AppHost.settle();
        assertEquals(12, map.getMarkers().size());

        for (Marker marker : map.getMarkers()) {
            // Only the marker at this position is tapped; its camera has id 101 and the name
            // checked below.
            if (marker.getPosition().equals(new LatLng(49.2021, 18.7483))) {
                map.clickMarker(marker);
            }
        }
        AppHost.settle();
        assertEquals(101, screen.getSheetId());
        assertEquals("Old Town Square", ((TextView) screen.findViewById(R.id.tv_bts_header_camera_name)).getText().toString());
        View cover = screen.findViewById(R.id.iv_bts_content_cover);
        // The cover going away is taken as the end of the snapshot load, and then the photo itself
        // is checked.
        AppHost.waitUntil("snapshot in the sheet", () -> cover.getVisibility() == View.GONE);
        assertShowsImage(screen.findViewById(R.id.iv_bts_content_photo));
        // The request log proves the image came from the stub server's snapshot path for cam02.
        assertTrue(server.requests().stream().anyMatch(request -> request.path.equals("/portal/snapshot/cam02")));

        screen.findViewById(R.id.iv_bts_content_fullscreen_btn).performClick();
        Activity fullscreen = AppHost.startNext(screen);
        assertEquals(CamerasStreamFullscreenActivity.class, fullscreen.getClass());
        assertEquals(server.url() + "/portal/snapshot/cam02", fullscreen.getIntent().getStringExtra("bundle_stream_url"));
        View loading = fullscreen.findViewById(R.id.pb_video_load_fullscreen);
        AppHost.waitUntil("snapshot full screen", () -> loading.getVisibility() == View.GONE);
        assertShowsImage(fullscreen.findViewById(R.id.iv_bts_content_photo));
        assertEquals(View.GONE, fullscreen.findViewById(R.id.ll_video_fullscreen_error).getVisibility());
    }
}

/*
 * Shows traffic cameras as clustered markers on a Google map, with a bottom sheet for the selected
 * camera and a fullscreen stream opened by turning the device. onCreate builds the sheet views and
 * asks for the map. onMapReady creates the ClusterManager and then loads cameras through
 * DataManager, whose callback feeds showCameras. After each map move, onCameraIdle rebuilds the
 * cluster items from the stored cameraData, keeping only visible cameras. Selection lives in
 * selectedCamera: the renderer reads it to pick marker icons, so every change re-adds the item and
 * re-clusters. Sensor listeners are registered in onResume and unregistered in onPause.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ImageView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Camera;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.utils.OrientationUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetCamerasContent;
import com.ralnobex.view.BottomSheetCamerasHeader;
import com.ralnobex.zilina.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collection;

import timber.log.Timber;

public class CamerasWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback,
        ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener, GoogleMap.OnCameraIdleListener, SensorEventListener {


    private BottomSheetCamerasHeader cameraHeader;
    private BottomSheetCamerasContent cameraContent;

    private DataManager dataManager;
    private ClusterManager<Camera> clusterManager;
    private Camera selectedCamera;
    private CamerasObject cameraData;

    private Context context;
    private MarkerClusterCache markerCache;
    private Handler uiHandler;

    private SensorManager sensorManager;
    Sensor accelerometer;
    Sensor magnetometer;

    // Orientation value as computed by OrientationUtils
    private int lastOrientation = ExifInterface.ORIENTATION_ROTATE_90;

    public static Intent newIntent(Context context) {
        return new Intent(context, CamerasWorkspaceActivity.class);
    }

    /**
     * Removes the camera and adds it back after selectedCamera is nulled, so the re-cluster
     * renders it again and onClusterItemRendered gives it the unselected icon. Nulling before
     * addItem matters, because the renderer compares against selectedCamera. Does nothing when
     * nothing is selected or getMap() is null.
     */
    private void clearSelectedCamera() {
        if ((selectedCamera != null) && (getMap() != null)) {
            Camera cam = selectedCamera;
            clusterManager.removeItem(selectedCamera);
            selectedCamera = null;
            clusterManager.addItem(cam);
            clusterManager.cluster();
        }
    }

    /**
     * Without a network the refresh indicator is turned off and an error dialog is shown instead
     * of a request. Otherwise the indicator stays on until onRefreshDone.
     */
    private void loadCameras() {
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);
            dataManager.loadCameras((cameras, forceRefresh, parseError) -> onCamerasLoaded(cameras, forceRefresh, parseError));
        } else {
            getSwipeRefreshLayout().setRefreshing(false);
            showMessageDialog(
                    getString(R.string.dialog_error),
                    getString(R.string.err_no_internet_connection),
                    89);
        }
    }


    /**
     * The forceRefresh and parseError flags are ignored. A result that arrives while the activity
     * is finishing is dropped, so no views or dialogs are touched on a closing screen.
     */
    private void onCamerasLoaded(CamerasObject cameras, boolean forceRefresh, boolean parseError) {
        if (!isFinishing()) {
            showCameras(cameras);
        }
    }


    BottomSheetCamerasHeader.IBottomSheetCallbacks headerCallbacks =
            () -> onHeaderClicked();

    private void onHeaderClicked() {
        hideSheet();
    }


    /**
     * Clicking the zoom-out view runs onZoomOutClick, which fits the map to all loaded cameras.
     */
    private void onRefreshDone() {
        getSwipeRefreshLayout().setRefreshing(false);
        getZoomOutView().performClick();
    }


    /**
     * A null result shows the no-data dialog. Otherwise every camera is added to the cluster
     * manager, and an open sheet is refreshed with the selected camera's data. Either way
     * onRefreshDone runs 400 ms later through uiHandler.
     */
    private void showCameras(CamerasObject carParkingData) {

        if (carParkingData == null) {
            showMessageDialog(
                    getString(R.string.dialog_no_data_title),
                    getString(R.string.dialog_no_data_msg),
                    89);
        } else {
            cameraData = carParkingData;
            clusterManager.addItems(carParkingData.getCameras());
            clusterManager.cluster();

            if(selectedCamera != null) {
                cameraHeader.setupData(selectedCamera);
                cameraContent.setupData(selectedCamera);
            }
        }
        uiHandler.postDelayed(() -> onRefreshDone(), 400);
    }

    @Override
    public void onCameraIdle() {
        // Items are rebuilt from cameraData, not from what the manager holds, so cameras dropped
        // on an earlier move come back once isVisibleOnMap accepts them again. Before any data has
        // loaded nothing changes.
        if(cameraData != null && cameraData.getCameras() != null) {
            ArrayList<Camera> newData = new ArrayList<>();
            //Filter out items which are not visible, clear current data
            clusterManager.clearItems();
            for (Camera camera : cameraData.getCameras()) {
                if (isVisibleOnMap(camera.getPosition())) {
                    newData.add(camera);
                }
            }
            clusterManager.addItems(newData);
            clusterManager.cluster();
        }
    }


    /**
     * Passed to showSheet in selectCamera together with sheet id 101, which is the id this
     * listener checks.
     */
    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetListener = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
        @Override
        public void onSheetStateChanged(int sheetId, int sheetState) {
            // Only sheet 101 hiding drops the selection. Expanding starts the video.
            if (sheetId == 101 && sheetState == BOTTOM_SHEET_HIDDEN) {
                clearSelectedCamera();
            }
            if(cameraContent != null){
            }
            // Expanding the sheet with a camera selected starts its video in the content view.
            if((cameraContent != null) && (sheetState == BOTTOM_SHEET_EXPANDED) && (selectedCamera != null)) {
                cameraContent.loadVideo(selectedCamera);
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cameras_workspace);

        // The map fragment must exist before getMapAsync is called at the end of onCreate.
        addMapLayout(true);
        setupSwipeRefresh(R.color.colorAppCameras, R.color.colorAppCameras);

        context = this;
        uiHandler = new Handler();
        markerCache = new MarkerClusterCache();
        dataManager = DataManager.getInstance();

        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);


        // Both sheet views are inflated once and reused for every selected camera; selectCamera
        // only refills their data.
        cameraHeader = (BottomSheetCamerasHeader) getInflater().inflate(R.layout.layout_bts_cameras_marker_header, null);
        cameraContent = (BottomSheetCamerasContent) getInflater().inflate(R.layout.layout_bts_cameras_marker_content, null);

        setupToolbar(R.drawable.ic_back_icon_black, false,
                R.drawable.ic_workspace_tile_cameras, getString(R.string.dashboard_cameras), R.color.colorAppWhite, -1, true, R.drawable.ic_workspace_btn_center_black,
                false, R.drawable.ic_workspace_btn_zoomout_black,
                false, -1,
                false,
                new IWorkspaceToolbarClickListener() {
                    @Override
                    public void onLocationClick() {
                        clearSelectedCamera();
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onParkingClick() {

                    }

                    @Override
                    public void onZoomOutClick() {
                        clearSelectedCamera();
                        // Before onMapReady or before the first load there is nothing to fit, so
                        // the click only clears the selection.
                        if (getMap() == null || cameraData == null || cameraData.getCameras() == null)
                            return;

                        // An empty list, or one with no valid location, falls back to the initial
                        // location at zoom 11. Cameras with invalid coordinates are left out of the
                        // bounds.
                        if (cameraData.getCameras().size() > 0) {
                            LatLngBounds.Builder builder = new LatLngBounds.Builder();
                            // LatLngBounds.Builder.build() throws IllegalStateException if no
                            // point was included, so the flag decides between fitting bounds and
                            // the fallback. For example, three cameras with one valid location
                            // give bounds around that single point with 20 px padding.
                            boolean included = false;
                            for (Camera camera : cameraData.getCameras()) {
                                if (Utils.isValidLocation(camera.getLat(), camera.getLng())) {
                                    builder.include(new LatLng(camera.getLat(), camera.getLng()));
                                    included = true;
                                }
                            }
                            if (included) {
                                fitBounds(builder.build(), 20);
                            } else {
                                moveToInitialLocation(11.0F);
                            }
                        } else {
                            moveToInitialLocation(11.0F);
                        }

                    }

                    @Override
                    public void onInfoClick() {

                    }
                });


        // Map setup continues in onMapReady(). clusterManager stays null until then.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }


    @Override
    protected void onDestroy() {
        // Cancels the pending camera request, the Picasso load into the sheet photo, and any
        // delayed onRefreshDone, so none of them reaches a destroyed activity.
        if (dataManager != null) {
            dataManager.cancelCamerasTask();
        }
        Picasso.with(this).cancelRequest((ImageView) cameraContent.findViewById(R.id.iv_bts_content_photo));
        uiHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        sensorManager.unregisterListener(this);
        super.onPause();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Both sensors feed onSensorChanged at UI rate only while the activity is in the
        // foreground.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_UI);
        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_UI);
    }

    @Override
    protected void onStart() {

        super.onStart();
        // When the activity becomes visible again with the sheet expanded and a camera selected,
        // the video is loaded again.
        if ( (cameraContent != null) && (getSheetState() == BOTTOM_SHEET_EXPANDED) ) {
            if (selectedCamera != null) {
                cameraContent.loadVideo(selectedCamera);
            }
        }
    }


    @Override
    public void onStop() {
        if(cameraContent != null) {
            getSheetState();
        }
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);

        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.cameras));
        } catch (Resources.NotFoundException e) {
            // Oops, looks like the map style resource couldn't be found!
            Timber.e(e);
        }

        // Initialize the manager with the current context and map
        clusterManager = new ClusterManager<>(this, googleMap);
        // Animation is turned off, and the map's marker clicks are routed to the cluster manager
        // so the cluster and item listeners below get them.
        clusterManager.setAnimation(false);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        CustomClusterRenderer renderer = new CustomClusterRenderer(this, googleMap, clusterManager);
        clusterManager.setRenderer(renderer);
        googleMap.setOnMarkerClickListener(clusterManager);
        // Map moves rebuild the visible item set in onCameraIdle.
        googleMap.setOnCameraIdleListener(this);
        // Loading starts only here, because showCameras uses clusterManager, which is null until
        // this point.
        loadCameras();
    }

    /**
     * Selecting the already selected camera, or null, does nothing. Otherwise the old selection is
     * rendered unselected first. The new camera is removed and re-added so the re-cluster draws it
     * with the selected icon. Then the sheet is filled, shown as sheet 101 and expanded. Only a
     * valid location is handed to setPendingLatLng. This relies on clusterManager being set, which
     * holds for item clicks because they arrive only after onMapReady.
     */
    public void selectCamera(Camera camera) {

        if ((camera != null) && (!camera.equals(selectedCamera))) {
            if (selectedCamera != null) {
                clearSelectedCamera();
            }
            selectedCamera = camera;
            clusterManager.removeItem(selectedCamera);
            clusterManager.addItem(selectedCamera);
            clusterManager.cluster();

            cameraHeader.setupData(selectedCamera);
            cameraHeader.setupCallbacks(headerCallbacks);
            cameraContent.setupData(selectedCamera);

            showSheet(cameraHeader, cameraContent, 101, bottomSheetListener);
            expandSheet();

            if (Utils.isValidLocation(selectedCamera.getLat(), selectedCamera.getLng())) {
                setPendingLatLng(new LatLng(selectedCamera.getLat(), selectedCamera.getLng()));
            }
        }
    }

    @Override
    public boolean onClusterClick(Cluster clusterItems) {

        // Zooms to the bounds of the cluster's members with 20 px padding. Returning true marks
        // the click as handled.
        LatLngBounds.Builder builder = LatLngBounds.builder();
        for (Camera camera : (Collection<Camera>) clusterItems.getItems()) {
            builder.include(camera.getPosition());
        }
        fitBounds(builder.build(), 20);
        return true;
    }

    @Override
    public boolean onClusterItemClick(ClusterItem item) {
        // Returning true marks the click as handled, so the selection flow in selectCamera
        // replaces the map's default marker behaviour.
        selectCamera((Camera) item);
        return true;
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.dashboard_cameras);
    }

    /**
     * Starts CamerasStreamFullscreenActivity for the given stream URL.
     */
    public void openStream(String URL) {
        Intent intent;
        intent = CamerasStreamFullscreenActivity.createIntent(context, URL);
        startActivity(intent);
    }

    /**
     * Swaps the default marker icons for the shared bitmaps in markerCache.
     */
    private class CustomClusterRenderer extends DefaultClusterRenderer<Camera> {
        CustomClusterRenderer(Context context, GoogleMap googleMap, ClusterManager<Camera> clusterManager) {
            super(context, googleMap, clusterManager);
        }

        @Override
        protected void onBeforeClusterRendered(final Cluster<Camera> cluster, final MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            markerOptions.icon(markerCache.getClusterMarker(cluster));
        }

        @Override
        protected void onBeforeClusterItemRendered(final Camera cam, final MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(cam, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(final Camera cam, final Marker marker) {
            super.onClusterItemRendered(cam, marker);
            // The icon is set after the marker exists and chosen by comparing with selectedCamera.
            // This is why selection changes force a re-cluster.
            marker.setIcon(markerCache.getCameraMarker(cam, cam.equals(selectedCamera)));
            boolean selected = cam.equals(selectedCamera);
            setMarkerVisibleAlpha(marker, selected);
        }
    }

    /**
     * Builds each descriptor lazily on first request and then reuses it. The cluster icon uses the
     * position of the first cluster rendered, and each camera icon uses the first camera passed
     * for that selected state. Every later cluster or camera gets the same descriptor.
     */
    private class MarkerClusterCache {
        private BitmapDescriptor clusterMarker;
        private BitmapDescriptor cameraMarker;
        private BitmapDescriptor selectedCameraMarker;

        private Bitmap createClusterBitmap(LatLng pos) {
            MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(
                    VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null), null, pos,
                    R.color.colorAppWhite, R.color.colorAppCameras, R.color.colorAppWhite, R.color.colorAppCameras, false, getResources().getDimension(R.dimen.cluster_oval_side_padding), -1);
            return createMarkerBitmap(markerOptionsProperty);
        }

        private Bitmap createCameraBitmap(Camera camera, boolean selected) {
            MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(
                    VectorDrawableCompat.create(getResources(), R.drawable.marker_camera, null), null, new LatLng(camera.getLat(), camera.getLng()),
                    R.color.colorAppWhite, R.color.colorAppCameras, R.color.colorAppBlack, R.color.colorAppCameras, selected, getResources().getDimension(R.dimen.marker_oval_side_padding_mid), -1);
            return renderMarkerBitmap(markerOptionsProperty, false);
        }

        BitmapDescriptor getClusterMarker(Cluster<Camera> cluster) {
            if (clusterMarker == null) {
                clusterMarker = BitmapDescriptorFactory.fromBitmap(createClusterBitmap(cluster.getPosition()));
            }
            return clusterMarker;
        }

        BitmapDescriptor getCameraMarker(Camera camera, boolean selected) {

            if (selected) {
                if (selectedCameraMarker == null) {
                    selectedCameraMarker = BitmapDescriptorFactory.fromBitmap(createCameraBitmap(camera, true));
                }
                return selectedCameraMarker;
            }

            if (cameraMarker == null) {
                cameraMarker = BitmapDescriptorFactory.fromBitmap(createCameraBitmap(camera, false));
            }
            return cameraMarker;
        }
    }


    @Override
    public void onSensorChanged(SensorEvent event) {
        // OrientationUtils.computeOrientation gets the previous value for context. lastOrientation
        // starts at ORIENTATION_ROTATE_90, so a first reading of NORMAL or ROTATE_180 already
        // counts as a turn to portrait.
        int orientation = OrientationUtils.computeOrientation(event, lastOrientation);
        int oldOrientation = lastOrientation;
        lastOrientation = orientation;
        // Open the stream fullscreen when the device turns from landscape to portrait
        if(orientation == ExifInterface.ORIENTATION_NORMAL || orientation == ExifInterface.ORIENTATION_ROTATE_180)
            if(oldOrientation == ExifInterface.ORIENTATION_ROTATE_90 || oldOrientation == ExifInterface.ORIENTATION_ROTATE_270)
                if ((cameraContent != null) && (cameraContent.getWholeUrl() != null)) {
                    // The stream opens only while the sheet state is BOTTOM_SHEET_EXPANDED or
                    // higher and the content view has a stream URL.
                    if(getSheetState() >= BOTTOM_SHEET_EXPANDED){
                        openStream(cameraContent.getWholeUrl());
                    }
                }

    }
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }
}

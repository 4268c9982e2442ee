/*
 * Shows live public transport vehicles and stops as map markers, with a bottom sheet that lists
 * lines or shows details for one tapped vehicle or stop. onCreate builds the toolbar and lines
 * sheet, onMapReady triggers the first DataManager load, and the result flows through onDataLoaded
 * into applyData, which draws markers filtered by selectedLineIds and, on the first complete load,
 * starts polling that re-enters through onPoll. A marker tap stores selectedVehicleId or
 * selectedStopId and loads its detail, which swaps in an enlarged marker and the vehicle (101) or
 * stop (104) sheet. Hiding either detail sheet clears the selection and returns to the lines sheet
 * (100). The marker maps, the last complete data set and the selection ids are shared by all of
 * these paths.
 */
package com.ralnobex.activity;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.ralnobex.api.DataManager;
import com.ralnobex.listeners.ILinesBottomSheetCallbacks;
import com.ralnobex.model.Point;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.model.VehicleRoute;
import com.ralnobex.utils.AppUtils;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetLinesContent;
import com.ralnobex.view.BottomSheetLinesHeader;
import com.ralnobex.view.BottomSheetStopContent;
import com.ralnobex.view.BottomSheetStopHeader;
import com.ralnobex.view.BottomSheetVehicleContent;
import com.ralnobex.view.BottomSheetVehicleHeader;
import com.ralnobex.zilina.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import timber.log.Timber;

/**
 * The activity is its own map-ready, marker-click, polling and line-selection callback, so every
 * outside event lands in one of the methods below.
 */
public class PublicTransportWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnPolylineClickListener, GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener, ILinesBottomSheetCallbacks {

    /**
     * Holds this instance; it is handed to startPollingWith so that polling calls back into
     * onPoll.
     */
    private PublicTransportWorkspaceActivity activity;
    private DataManager dataManager;
    /**
     * Runs every delayed sheet, camera and refresh step; onDestroy drops all of its pending
     * callbacks.
     */
    private Handler handler;
    private Context context;

    private BottomSheetLinesHeader linesHeader;
    private BottomSheetLinesContent linesContent;

    private BottomSheetVehicleHeader vehicleHeader;
    private BottomSheetVehicleContent vehicleContent;
    private BottomSheetStopHeader stopHeader;
    private BottomSheetStopContent stopContent;

    /**
     * onMarkerClick clears any earlier selection before setting one of these, so after a tap at
     * most one of the two ids is non-null.
     */
    private String selectedVehicleId;
    private String selectedStopId;
    /**
     * Last data set that passed isComplete; it stays null until the first complete load and is not
     * replaced by incomplete results.
     */
    private PublicTransportObject publicTransportData;
    /**
     * Markers are kept with their model objects so a redraw can remove them from the map; each
     * marker's tag holds the same object.
     */
    private HashMap<Marker, Vehicle> vehicleMarkers;
    private HashMap<Marker, Stop> stopMarkers;
    /**
     * An empty set means no filter; entries are compared with route short names parsed as
     * integers.
     */
    private TreeSet<Integer> selectedLineIds = new TreeSet<>();

    public static Intent createIntent(Context context) {
        return new Intent(context, PublicTransportWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_public_transport_workspace);

        addMapLayout(true);

        setupSwipeRefresh(R.color.colorAppBusLines, R.color.colorAppBusLines);

        context = this;
        activity = this;
        // Created on the main thread in onCreate, so posted steps run on the UI thread.
        handler = new Handler();

        dataManager = DataManager.getInstance();

        vehicleMarkers = new HashMap<>();
        stopMarkers = new HashMap<>();

        dataManager = DataManager.getInstance();

        getResources().getDimension(R.dimen.marker_oval_side_padding);

        //create menu vehicleHeader/content
        vehicleHeader = (BottomSheetVehicleHeader) getInflater().inflate(R.layout.layout_bts_vehicle_header, null);
        vehicleContent = (BottomSheetVehicleContent) getInflater().inflate(R.layout.layout_bts_vehicle_content, null);

        //create menu stopHeader/content
        stopHeader = (BottomSheetStopHeader) getInflater().inflate(R.layout.layout_bts_stop_header, null);
        stopContent = (BottomSheetStopContent) getInflater().inflate(R.layout.layout_bts_stop_content, null);

        // The location and zoom-out actions clear the selection first, so an enlarged marker is
        // turned back into a normal one before the camera moves.
        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_publictransport, getString(R.string.title_public_transport), R.color.colorAppBlack, -1, true, R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true, -1, true, new IWorkspaceToolbarClickListener() {

            @Override
            public void onInfoClick() {

            }

            @Override
            public void onParkingClick() {

            }

            @Override
            public void onLocationClick() {
                clearSelection();

                moveToCurrentLocation(17.0f);
            }

            @Override
            public void onZoomOutClick() {
                clearSelection();

                if (getMap() != null) {
                    PublicTransportObject data = publicTransportData;
                    // Bounds cover every valid vehicle and stop position; with no data yet, or no
                    // valid point, they are null and the camera falls back to the initial location
                    // at zoom 11.
                    LatLngBounds bounds = data != null ? computeBounds(data.getVehicles(), data.getStops()) : null;
                    if (bounds != null) {
                        fitBounds(bounds, 20);
                    } else {
                        moveToInitialLocation(11.0f);
                    }
                }
            }
        });

        // Must run before any data arrive, because applyData writes into linesContent on every
        // load.
        setupSheets();

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        // If the style resource is missing the error is only logged and the map keeps its default
        // style.
        try {
            // Customise the styling of the base map using a JSON object defined in a raw resource file.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        getMap().setOnMarkerClickListener(this);

        // The first load is non-polling: it shows the refresh indicator and, once complete data
        // arrive, starts polling.
        loadVehicles(false);
    }

    @Override
    public void onPolylineClick(Polyline latLng) {

    }

    /**
     * Always returns true, which consumes the tap, so the map's default handling of a marker click
     * (info window and camera move) does not happen.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        //not to react on already active marker
        if (selectedVehicleId != null && marker.getTag() instanceof Vehicle) {
            // A tap on the marker of the already selected vehicle or stop does nothing, which
            // avoids reloading the same detail.
            if (selectedVehicleId.equals(((Vehicle) marker.getTag()).getVehicleId())) {
                return true;
            }
        } else if (selectedStopId != null && marker.getTag() instanceof Stop) {
            if (selectedStopId.equals(((Stop) marker.getTag()).getStopId())) {
                return true;
            }
        }
        if (selectedStopId != null || selectedVehicleId != null) {
            clearSelection();
        }
        // onSheetStateChanged treats a hidden vehicle or stop sheet as the end of a selection and
        // switches back to lines; listeners are cleared before hideSheet so that this hide does
        // not undo the new selection, and the listener is registered again afterwards.
        clearSheetChangeListeners();
        hideSheet();
        scheduleDeferredListener(sheetChangeListener);
        //poll requested item
        if (marker.getTag() instanceof Vehicle) {
            // The id is stored before the request, so a poll that lands in the meantime already
            // draws this vehicle enlarged and fills its detail views.
            selectedVehicleId = ((Vehicle) marker.getTag()).getVehicleId();
            loadVehicleDetail(selectedVehicleId);
        } else if (marker.getTag() instanceof Stop) {
            selectedStopId = ((Stop) marker.getTag()).getStopId();
            loadStopDetail(selectedStopId);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        // Pending requests are cancelled so their callbacks do not reach a destroyed activity; the
        // result handlers also check isFinishing.
        if (dataManager != null) {
            dataManager.cancelPublicTransportTask();
            dataManager.cancelVehicleDetailTask();
            dataManager.cancelStopDetailTask();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public void onPoll() {
        // Polling loads run with isPolling true, which keeps the refresh indicator and error
        // dialogs out of the way.
        if (!isFinishing()) {
            loadVehicles(true);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Polling resumes only when the public transport task exists. Before that, the first load
        // in onMapReady starts polling.
        if (dataManager != null && dataManager.hasPublicTransportTask()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        // Polling pauses while the activity is not visible; onStart resumes it once the first load
        // has created the task.
        stopPolling();
        super.onStop();
    }

    private void setupSheets() {
        //create menu
        linesHeader = (BottomSheetLinesHeader) getInflater().inflate(R.layout.layout_bts_lines_header, null);
        linesContent = (BottomSheetLinesContent) getInflater().inflate(R.layout.layout_bts_lines_content, null);

        // Starts with no vehicles; applyData fills the list with every vehicle from each complete
        // load.
        linesContent.setupData(null);

        //setup callbacks
        linesHeader.setOnLinesSelectedListener(this);
        linesContent.setOnLinesSelectedListener(this);

        //show menu on start
        showSheet(linesHeader, linesContent, 100, sheetChangeListener);
    }

    /**
     * With isPolling true nothing is shown to the user: no refresh indicator and, when offline, no
     * dialog; only a user-started load reports the missing connection.
     */
    private void loadVehicles(boolean isPolling) {
        if (Utils.isNetworkAvailable(context)) {
            if (!isPolling) {
                getSwipeRefreshLayout().setRefreshing(true);
            }

            // The second value of the callback reaches applyData as its isPolling flag.
            dataManager.loadPublicTransport(isPolling, (publicTransportObject, forceRefresh, parseError) -> PublicTransportWorkspaceActivity.this.onDataLoaded(publicTransportObject, forceRefresh, parseError));
        } else {
            if (!isPolling) {
                getSwipeRefreshLayout().setRefreshing(false);

                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    /**
     * Detail requests always show the refresh indicator; onVehicleLoaded hides it again.
     */
    private void loadVehicleDetail(String vehicleId) {
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);
            dataManager.loadVehicleDetail(new VehicleDetailRequest(vehicleId), (vehicle, forceRefresh, parseError) -> PublicTransportWorkspaceActivity.this.onVehicleLoaded(vehicle, forceRefresh, parseError));
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    /**
     * The result is ignored once the activity is finishing; a null vehicle makes
     * showVehicleDetails show the error dialog.
     */
    private void onVehicleLoaded(Vehicle vehicle, boolean forceRefresh, boolean parseError) {
        if (!isFinishing()) {
            //hide progress
            getSwipeRefreshLayout().setRefreshing(false);
            showVehicleDetails(vehicle);
        }
    }

    private void loadStopDetail(String stopId) {
        if (Utils.isNetworkAvailable(context)) {
            getSwipeRefreshLayout().setRefreshing(true);
            dataManager.loadStopDetail(new StopDetailRequest(stopId), (stop, forceRefresh, parseError) -> PublicTransportWorkspaceActivity.this.onStopLoaded(stop, forceRefresh, parseError));
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    private void onStopLoaded(Stop stop, boolean forceRefresh, boolean parseError) {
        if (!isFinishing()) {
            getSwipeRefreshLayout().setRefreshing(false);
            showStopDetails(stop);
        }
    }

    private void onDataLoaded(PublicTransportObject data, boolean isPolling, boolean parseError) {
        if (!isFinishing()) {
            applyData(data, isPolling);
        }
    }

    /**
     * Draws the map from scratch on every call. For example, before the first load
     * publicTransportData is null, so a filter change calls applyData(null, true), which neither
     * draws anything nor shows a dialog. Incomplete data keep the previous markers and only a
     * non-polling call reports them.
     */
    private void applyData(PublicTransportObject publicTransportObject, boolean isPolling) {
        if (publicTransportObject != null && publicTransportObject.isComplete()) {
            // A redraw (poll or filter change) first removes every existing marker; the first load
            // has none yet and instead starts polling.
            if (isPolling) {
                //remove all markers
                for (Marker key : vehicleMarkers.keySet()) {
                    key.remove();
                }
                for (Marker key : stopMarkers.keySet()) {
                    key.remove();
                }
                vehicleMarkers.clear();
                stopMarkers.clear();
            }
            else {
                // Polling starts only after the first complete result, and the lines sheet is
                // collapsed 200 ms later.
                startPollingWith(activity);
                startPolling();
                handler.postDelayed(() -> onSheetSettled(), 200);
            }

            //assign data
            publicTransportData = publicTransportObject;

            //update vehicles
            for (Vehicle v : publicTransportObject.getVehicles()) {
                // Vehicles outside the filter get no marker; the selected vehicle is drawn
                // enlarged and its detail views take the fresh data.
                boolean visibleByFilter = vehicleMatchesFilter(v);
                if (visibleByFilter) {
                    // The emptiness check also guards against a null id; equals with a null
                    // selectedVehicleId is simply false.
                    if (!TextUtils.isEmpty(v.getVehicleId()) && v.getVehicleId().equals(selectedVehicleId)) {
                        addVehicleMarker(v, true);
                        vehicleHeader.setupData(v);
                        vehicleContent.setupData(v);
                    } else {
                        addVehicleMarker(v, false);
                    }
                }
            }

            //show stops
            for (Stop s : publicTransportObject.getStops()) {
                boolean visibleByFilter = stopMatchesFilter(s);
                if (visibleByFilter) {
                    if (!TextUtils.isEmpty(s.getStopId()) && s.getStopId().equals(selectedStopId)) {
                        addStopMarker(s, true);
                        stopHeader.setupData(s);
                        stopContent.setupData(s);
                    } else {
                        addStopMarker(s, false);
                    }
                }
            }

            // Every stop marker gets z-index 0 after each draw.
            fadeOutMarkers();

            //setup drawer data
            linesContent.setupData(publicTransportObject.getVehicles());
        } else {
            if (!isPolling) {
                showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_line_data_found), 90);
            }
        }

        //end refresh
        if (!isPolling) {
            // 400 ms after a user-started load, even a failed one, hide stops the indicator and
            // simulates a zoom-out tap, which fits the camera to the data or to the initial
            // location.
            handler.postDelayed(() -> hide(), 400);
        }
    }

    /**
     * A null stop shows the error dialog with the no-connection text.
     */
    private void showStopDetails(Stop stop) {
        if (stop != null) {
            //create header/content
            if (stopHeader == null) {
                stopHeader = (BottomSheetStopHeader) getInflater().inflate(R.layout.layout_bts_stop_header, null);
            }
            if (stopContent == null) {
                stopContent = (BottomSheetStopContent) getInflater().inflate(R.layout.layout_bts_stop_content, null);
            }

            // The selected stop's normal marker is removed before the enlarged one is added, so
            // the stop is not drawn twice.
            removeMarkersFor(selectedVehicleId, selectedStopId);
            addStopMarker(stop, true);

            //assign data
            stopHeader.setupData(stop);
            stopHeader.setupCallbacks(PublicTransportWorkspaceActivity.this::hideSheet);

            stopContent.setupData(stop);

            // If another sheet is active, it is hidden and the stop sheet appears 200 ms later; if
            // the stop sheet is already active, it is only reopened when hidden, and its peek
            // height is remeasured for the new header.
            if (getSheetId() != 104) {
                showStopSheetDelayed();
            } else {
                if (getSheetState() == BOTTOM_SHEET_HIDDEN)                 {
                    collapseOrHideSheet();
                }
                evaluatePeekHeight(stopHeader);
            }

            // The camera follows the stop only when it has a valid position.
            Point pos = stop.getPosition();
            if (pos != null) {
                moveCameraIfValid(pos.getLatitude(), pos.getLongitude());
            }
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    /**
     * Same flow as showStopDetails, using sheet id 101 and the vehicle views.
     */
    private void showVehicleDetails(Vehicle vehicle) {
        if (vehicle != null) {
            //create header/content
            if (vehicleHeader == null) {
                vehicleHeader = (BottomSheetVehicleHeader) getInflater().inflate(R.layout.layout_bts_vehicle_header, null);
            }
            if (vehicleContent == null) {
                vehicleContent = (BottomSheetVehicleContent) getInflater().inflate(R.layout.layout_bts_vehicle_content, null);
            }

            removeMarkersFor(selectedVehicleId, selectedStopId);
            addVehicleMarker(vehicle, true);

            // The list entry with the same id is updated from the detail, so clearSelection later
            // re-adds the normal marker with the newer data.
            if (publicTransportData != null && publicTransportData.getVehicles() != null) {
                for (Vehicle v : publicTransportData.getVehicles()) {
                    if (v.getVehicleId().equals(vehicle.getVehicleId())) {
                        v.updateFrom(vehicle);
                        break;
                    }
                }
            }

            //assign data
            vehicleHeader.setupData(vehicle);
            vehicleHeader.setupCallbacks(PublicTransportWorkspaceActivity.this::hideSheet);

            vehicleContent.setupData(vehicle);

            if (getSheetId() != 101) {
                showVehicleSheetDelayed();
            } else {
                if (getSheetState() == BOTTOM_SHEET_HIDDEN)
                {
                    collapseOrHideSheet();
                }
                evaluatePeekHeight(vehicleHeader);
            }

            Point pos = vehicle.getPosition();
            if (pos != null) {
                moveCameraIfValid(pos.getLatitude(), pos.getLongitude());
            }
        } else {
            showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), -1);
        }
    }

    /**
     * Puts the lines views back in place at once, then collapses the sheet and registers the
     * listener 200 ms later, after the hide has been processed.
     */
    private void showLinesSheetDelayed() {
        hideSheet();
        showSheet(linesHeader, linesContent, 100, null);
        handler.postDelayed(() -> showLinesSheet(), 200);
    }

    private void showStopSheetDelayed() {
        hideSheet();
        handler.postDelayed(() -> showStopSheet(), 200);
    }

    private void showVehicleSheetDelayed() {
        hideSheet();
        handler.postDelayed(() -> showVehicleSheet(), 200);
    }

    /**
     * The lines sheet cannot be collapsed by the user, while the vehicle and stop sheets below
     * can.
     */
    private void showLinesSheet() {
        //show sheet
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
        setSheetCollapsible(false);
    }

    /**
     * The views are set before collapseOrHideSheet, and the listener is registered deferred so the
     * state changes of this switch are not reported as a user hide.
     */
    private void showStopSheet() {
        showSheet(stopHeader, stopContent, 104, null);
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
        setSheetCollapsible(true);
    }

    private void showVehicleSheet() {
        showSheet(vehicleHeader, vehicleContent, 101, null);
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
        setSheetCollapsible(true);
    }

    /**
     * A single listener instance is reused, so clearing and scheduling always refer to the same
     * object.
     */
    private IWorkspaceBottomSheetChangeListener sheetChangeListener = (id, state) -> onSheetStateChanged(id, state);

    /**
     * Hiding the vehicle (101) or stop (104) sheet ends the selection and shows lines again; for
     * the lines sheet (100) the show-all control is visible only while expanded.
     */
    private void onSheetStateChanged(int id, int state) {
        if ((id == 101 || id == 104) && state == BOTTOM_SHEET_HIDDEN) {
            clearSelection();
            showLinesSheetDelayed();
        } else if (id == 100) {
            linesHeader.setShowAllVisibility(state == BOTTOM_SHEET_EXPANDED);
        }
    }

    /**
     * Redraws with isPolling true, so the filter change neither restarts polling nor shows a
     * no-data dialog.
     */
    @Override
    public void onSelectionCleared() {
        linesContent.clearSelection();
        selectedLineIds.clear();
        applyData(publicTransportData, true);
    }

    /**
     * Any later applyData call, including each poll, uses this set for both vehicles and stops.
     */
    @Override
    public void onLinesSelected(TreeSet<Integer> lineIds) {
        linesHeader.setLinesSelected(lineIds);
        selectedLineIds = lineIds;
        applyData(publicTransportData, true);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_public_transport);
    }

    /**
     * Runs once after the first complete load.
     */
    private void onSheetSettled() {
        collapseSheet();
        setSheetCollapsible(false);
    }

    /**
     * The simulated tap goes through the toolbar zoom-out action, which also clears any selection.
     */
    private void hide() {
        getSwipeRefreshLayout().setRefreshing(false);

        getZoomOutView().performClick();
    }

    /**
     * Only records the target through setPendingLatLng.
     */
    private void animateToPoint(double latitude, double longitude) {
        setPendingLatLng(new LatLng(latitude, longitude));
    }

    private void fadeOutMarkers() {
        for (Marker t : stopMarkers.keySet()) {
            t.setZIndex(0f);
        }
    }

    /**
     * Invalid coordinates are skipped; the 200 ms delay matches the delay used for the sheet
     * switch.
     */
    private void moveCameraIfValid(double latitude, double longitude) {
        if (Utils.isValidLocation(latitude, longitude)) {
            handler.postDelayed(() -> animateToPoint(latitude, longitude), 200);
        }
    }

    /**
     * A stop is skipped when it has no valid position or its dot icon cannot be created. Its id
     * becomes the marker title, and the stop is stored both as the tag (read by onMarkerClick) and
     * in stopMarkers (read by redraws and removeMarkersFor).
     */
    private void addStopMarker(Stop stop, boolean enlarge) {
        if (stop != null && stop.getPosition() != null && Utils.isValidLocation(stop.getPosition().getLatitude(), stop.getPosition().getLongitude())) {
            VectorDrawableCompat bgBitmap = createDotIcon(stop.getBackgroundColorRes());
            if (bgBitmap != null) {
                bgBitmap.setTint(androidx.core.content.ContextCompat.getColor(context, stop.getBackgroundColorRes()));

                MarkerOptions markerOptions = createMarkerOptions(
                        new MarkerOptionsProperty(
                                bgBitmap,
                                null,
                                new LatLng(stop.getPosition().getLatitude(), stop.getPosition().getLongitude()),
                                R.color.colorAppWhite,
                                R.color.colorAppBlack,
                                R.color.colorAppBlack,
                                R.color.colorAppWhite,
                                enlarge,
                                getResources().getDimension(R.dimen.marker_background_padding),
                                -1),
                        false);

                markerOptions.title(stop.getStopId());
                Marker addedMarker = getMap().addMarker(markerOptions);
                setMarkerVisibleAlpha(addedMarker, enlarge);

                addedMarker.setTag(stop);

                stopMarkers.put(addedMarker, stop);
            }
        }
    }

    /**
     * Vehicle markers are coloured by AppUtils.getDelayColor from the deviation and take the
     * bearing in the last position, where stops pass -1; a vehicle whose type has no icon gets no
     * marker.
     */
    private void addVehicleMarker(Vehicle vehicle, boolean enlarge) {
        if (vehicle != null && vehicle.getPosition() != null && Utils.isValidLocation(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude())) {
            VectorDrawableCompat bgBitmap = getVehicleIcon(vehicle.getVehicleType());
            if (bgBitmap != null) {
                int deviationColor = AppUtils.getDelayColor(vehicle.getDeviation());

                MarkerOptions markerOptions = createMarkerOptions(
                        new MarkerOptionsProperty(
                                bgBitmap,
                                null,
                                new LatLng(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude()),
                                R.color.colorAppWhite,
                                deviationColor,
                                R.color.colorAppWhite,
                                deviationColor,
                                enlarge,
                                getResources().getDimension(R.dimen.marker_oval_side_padding_mid),
                                vehicle.getBearing()),
                        false);

                markerOptions.title(vehicle.getVehicleId());
                Marker addedMarker = getMap().addMarker(markerOptions);
                setMarkerVisibleAlpha(addedMarker, enlarge);

                addedMarker.setTag(vehicle);

                vehicleMarkers.put(addedMarker, vehicle);
            }
        }
    }

    /**
     * markerForType returns -1 for a type it does not know, and then no drawable is created.
     */
    private VectorDrawableCompat getVehicleIcon(String vehicleType) {
        int vehicleIcon = Vehicle.markerForType(vehicleType);
        if (vehicleIcon != -1) {
            return VectorDrawableCompat.create(
                    getResources(),
                    vehicleIcon,
                    null);
        }
        return null;
    }

    /**
     * Removes every marker whose tagged id matches, not the others; a vehicle id takes precedence,
     * so only one kind is handled per call. For example, with vehicle "V1" drawn both normal and
     * enlarged, both markers are removed. The iterator removal keeps the map in step with the loop
     * without a ConcurrentModificationException.
     */
    private void removeMarkersFor(String keepAliveVehicleId, String keepAliveStopId) {
        if (keepAliveVehicleId != null) {
            Iterator<Marker> iterator = vehicleMarkers.keySet().iterator();
            while (iterator.hasNext()) {
                Marker marker = iterator.next();
                // The cast relies on vehicleMarkers holding only markers tagged with a Vehicle,
                // which addVehicleMarker ensures.
                if (marker.getTag() != null && keepAliveVehicleId.equals(((Vehicle) marker.getTag()).getVehicleId())) {
                    // Remove the marker from the GoogleMap
                    marker.remove();

                    // Remove marker from the hashmap
                    iterator.remove();
                }
            }
        } else if (keepAliveStopId != null) {
            Iterator<Marker> iterator = stopMarkers.keySet().iterator();
            while (iterator.hasNext()) {
                Marker marker = iterator.next();
                if (marker.getTag() != null && keepAliveStopId.equals(((Stop) marker.getTag()).getStopId())) {
                    // Remove the marker from the GoogleMap
                    marker.remove();

                    // Remove marker from the hashmap
                    iterator.remove();
                }
            }
        }
    }

    /**
     * With a filter of {14}, a stop with routes "14" and "N1" is shown, a stop with only "N1" is
     * hidden, and a stop whose route list is null is shown because the filter is not applied to
     * it.
     */
    private boolean stopMatchesFilter(Stop stop) {
        if (selectedLineIds != null && !selectedLineIds.isEmpty() && stop != null && stop.getRoutes() != null) {
            boolean visible = false;
            for (VehicleRoute route : stop.getRoutes()) {
                try {
                    if (!TextUtils.isEmpty(route.getShortName()) && selectedLineIds.contains(Integer.valueOf(route.getShortName()))) {
                        visible = true;
                        break;
                    }
                } catch (NumberFormatException e) {
                    //non-numeric short names are skipped
                }
            }

            return visible;
        }
        return true;
    }

    /**
     * With a filter set, a vehicle without a route or short name is hidden; "014" parses to 14 and
     * matches a filter of {14}, while "14A" fails to parse and is hidden.
     */
    private boolean vehicleMatchesFilter(Vehicle vehicle) {
        if (selectedLineIds != null && !selectedLineIds.isEmpty()) {
            if (vehicle != null && vehicle.getRoute() != null && !TextUtils.isEmpty(vehicle.getRoute().getShortName())) {
                try {
                    return selectedLineIds.contains(Integer.valueOf(vehicle.getRoute().getShortName()));
                } catch (NumberFormatException e) {
                    //vehicles with non-numeric short names are hidden
                    return false;
                }
            }
            return false;
        }
        return true;
    }

    /**
     * Does nothing until the map exists; otherwise the enlarged marker is swapped back for a
     * normal one built from the latest list data, and only then are both ids reset.
     */
    private void clearSelection() {
        if (getMap() != null) {
            removeMarkersFor(selectedVehicleId, selectedStopId);

            if (selectedVehicleId != null) {
                if (publicTransportData != null && publicTransportData.getVehicles() != null) {
                    for (Vehicle t : publicTransportData.getVehicles()) {
                        if (t.getVehicleId().equals(selectedVehicleId)) {
                            addVehicleMarker(t, false);
                        }
                    }
                }
            } else if (selectedStopId != null) {
                if (publicTransportData != null && publicTransportData.getStops() != null) {
                    for (Stop s : publicTransportData.getStops()) {
                        if (s.getStopId().equals(selectedStopId)) {
                            addStopMarker(s, false);
                        }
                    }
                }
            }

            //clear selected vehicle and stop
            selectedVehicleId = null;
            selectedStopId = null;
        }
    }

    /**
     * LatLngBounds.Builder.build throws when no point was included, so the flag turns that case
     * into a null result. For example, one vehicle at (49.2, 18.7) and no valid stops give bounds
     * of that single point.
     */
    private LatLngBounds computeBounds(List<Vehicle> vehiclePoints, List<Stop> stopPoints) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean anyPointAdded = false;

        if (vehiclePoints != null && vehiclePoints.size() > 0) {
            for (Vehicle vehicle : vehiclePoints) {
                if (vehicle.getPosition() != null && Utils.isValidLocation(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude())) {
                    builder.include(new LatLng(vehicle.getPosition().getLatitude(), vehicle.getPosition().getLongitude()));
                    anyPointAdded = true;
                }
            }
        }

        if (stopPoints != null && stopPoints.size() > 0) {
            for (Stop stop : stopPoints) {
                if (stop.getPosition() != null && Utils.isValidLocation(stop.getPosition().getLatitude(), stop.getPosition().getLongitude())) {
                    builder.include(new LatLng(stop.getPosition().getLatitude(), stop.getPosition().getLongitude()));
                    anyPointAdded = true;
                }
            }
        }

        return anyPointAdded ? builder.build() : null;
    }

    /**
     * Returns null when the drawable cannot be created, in which case addStopMarker draws nothing.
     */
    private VectorDrawableCompat createDotIcon(int bgColorRes) {
        VectorDrawableCompat bitmapDescriptor = VectorDrawableCompat.create(getResources(), R.drawable.marker_dot, null);
        if (bitmapDescriptor != null) {
            bitmapDescriptor.setTint(androidx.core.content.ContextCompat.getColor(context, bgColorRes));
        }
        return bitmapDescriptor;
    }
}

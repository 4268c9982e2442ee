/*
 * Shows environment records as markers on a Google map, with a bottom sheet describing the
 * selected one. onCreate builds the layout, both sheets and the toolbar, then requests the map;
 * onMapReady styles it, registers the marker listener and starts the first load. loadEnvironments
 * asks DataManager for data, and onEnvironmentsLoaded passes the result to applyEnvironmentData,
 * which rebuilds the markers and, on the first load only, starts polling so that onPoll reloads as
 * an update. The markers map, selectedEnvironmentId and environmentData are shared: selecting
 * swaps a marker for a highlighted copy and fills the sheets, and deselecting restores it. Delayed
 * work goes through one Handler, whose pending callbacks onDestroy drops.
 */
package com.ralnobex.activity;


import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Environment;
import com.ralnobex.model.EnvironmentObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetEnvironmentContent;
import com.ralnobex.view.BottomSheetEnvironmentHeader;
import com.ralnobex.zilina.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

/**
 * Registers itself as the map-ready callback, the marker click listener and the polling listener,
 * so all three kinds of events arrive on this instance.
 */
public class EnvironmentWorkspaceActivity
        extends WorkspaceActivity
        implements
        OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        WorkspaceActivity.IPollingListener
{
    // reference the context
    private Context context;
    // reference the activity
    private EnvironmentWorkspaceActivity activity;
    // internal members
    private DataManager dataManager;
    /**
     * Posts the delayed sheet, camera and zoom-out steps; onDestroy removes every pending callback
     * so none of them runs after the activity is gone.
     */
    private Handler handler;
    /**
     * Latest loaded data, null until a load succeeds; selection, deselection and the zoom-out
     * bounds all read it.
     */
    private EnvironmentObject environmentData;
    /**
     * Maps each marker on the map to its environment; every marker's tag holds the environment id,
     * which is how markers are found again by id.
     */
    private HashMap<Marker, Environment> markers;
    /**
     * Id of the highlighted environment, or null; it survives polling refreshes so the rebuilt
     * marker for it is drawn as selected again.
     */
    private String selectedEnvironmentId;
    private BottomSheetEnvironmentHeader headerSheet;
    private BottomSheetEnvironmentContent contentSheet;
    /**
     * Kept as a single field so the same listener instance can be cleared and scheduled again; it
     * only forwards to onBottomSheetChanged.
     */
    private final IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = (sheetId, sheetState) -> onBottomSheetChanged(sheetId, sheetState);

    public static Intent createIntent(Context context) {
        return new Intent(context, EnvironmentWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_environment_workspace);

        addMapLayout(true);
        // colour scheme of the refresh indicator for this section
        setupSwipeRefresh(R.color.colorAppEnvironment, R.color.colorAppEnvironment);

        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();
        markers = new HashMap<>();

        // Both sheets are inflated without a parent; selectEnvironment inflates them again if
        // either field is null.
        headerSheet = (BottomSheetEnvironmentHeader) getInflater().inflate(R.layout.layout_bts_environment_header, null);
        contentSheet = (BottomSheetEnvironmentContent) getInflater().inflate(R.layout.layout_bts_environment_content, null);

        // setup toolbar
        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_environment,
            getString(R.string.title_environment), R.color.colorAppBlack, -1, true,
            R.drawable.ic_workspace_btn_center_black, true,
            R.drawable.ic_workspace_btn_zoomout_black, true,
            -1, true,
            new IWorkspaceToolbarClickListener() {
                @Override
                public void onParkingClick() {
                }

                @Override
                public void onLocationClick() {
                    // Deselect first so the highlighted marker is redrawn as normal before the
                    // camera moves to the user at zoom 17.
                    deselectEnvironment();
                    moveToCurrentLocation(17.0F);
                }

                @Override
                public void onInfoClick() {
                }

                @Override
                public void onZoomOutClick() {
                    deselectEnvironment();
                    // cannot be used before map is loaded
                    if (getMap() != null) {
                        // computeBounds returns null when no environment has a valid location; the
                        // camera then falls back to the initial location at zoom 11, otherwise it
                        // fits all points with 20 padding.
                        LatLngBounds bounds = computeBounds((environmentData != null) ? environmentData.getEnvironments() : null);
                        if (bounds != null) {
                            fitBounds(bounds, 20);
                        }
                        else {
                            moveToInitialLocation(11.0F);
                        }
                    }
                }
            });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // the map is delivered to onMapReady() when ready
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Cancelling the request stops a late result from reaching this activity;
            // onEnvironmentsLoaded also checks isFinishing for the same reason.
            dataManager.cancelEnvironmentTask();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling is resumed only when DataManager still holds an environment task, so a restart
        // before the first load does not poll.
        if ((dataManager != null) && dataManager.hasEnvironmentTask()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        stopPolling();
        super.onStop();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // Customise the styling of the base map using a JSON object defined
            // in a raw resource file.
            googleMap.setMapStyle(
                    MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            // A missing style resource is only logged and the map keeps its default style.
            Timber.e(e);
        }
        getMap().setOnMarkerClickListener(this);
        // The first load is started here because addEnvironmentMarker adds markers through
        // getMap(), which needs the map to exist.
        loadEnvironments(false);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Tapping the marker that is already selected changes nothing; returning true also
        // consumes the click so the map's default marker behaviour does not run.
        if ((selectedEnvironmentId != null) && selectedEnvironmentId.equals(marker.getTag())) {
            return true;
        }
        if (selectedEnvironmentId != null) {
            deselectEnvironment();
        }

        // Remove all sheet change listeners; the listener is scheduled again below.
        clearSheetChangeListeners();

        hideSheet();
        scheduleDeferredListener(bottomSheetChangeListener);

        // The tag was set to the environment id in addEnvironmentMarker.
        selectedEnvironmentId = (String) marker.getTag();
        selectEnvironment(selectedEnvironmentId);

        return true;
    }

    @Override
    public void onPoll() {
        if (isFinishing()) {
            return;
        }
        // Loading as an update skips the progress indicator and the error dialogs.
        loadEnvironments(true);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_environment);
    }

    /**
     * Finds the environment by a linear search on id and returns silently if data is not loaded
     * yet or the id is absent.
     */
    private void selectEnvironment(String id) {
        if ((environmentData == null) || (environmentData.getEnvironments() == null) ||
                (id == null))
        {
            return;
        }
        Environment selected = null;
        for (Environment environment : environmentData.getEnvironments()) {
            if (id.equals(environment.getId())) {
                selected = environment;
                break;
            }
        }
        if (selected == null) {
            return;
        }

        // First remove the marker with this id, then re-add it as selected
        removeMarkerById(id);
        addEnvironmentMarker(selected, true);

        if (headerSheet == null) {
            headerSheet = (BottomSheetEnvironmentHeader) getInflater().inflate(R.layout.layout_bts_environment_header, null);
        }
        if (contentSheet == null) {
            contentSheet = (BottomSheetEnvironmentContent) getInflater().inflate(R.layout.layout_bts_environment_content, null);
        }
        headerSheet.setupData(selected);
        headerSheet.setupCallbacks(this::hideSheet);
        contentSheet.setupData(selected);

        // 101 is the id this activity passes to showSheet; if another sheet is current, the
        // environment sheet is shown after a delay, otherwise the open sheet is reused.
        if (getSheetId() != 101) {
            showBottomSheetDelayed();
        }
        else { // environment sheet is already shown
            // The sheet is reused but hidden, so it is brought back before the peek height is
            // measured again for the new header contents.
            if (getSheetState() == BOTTOM_SHEET_HIDDEN) {
                collapseOrHideSheet();
            }
            evaluatePeekHeight(headerSheet);
        }
        if (Utils.isValidLocation(selected.getLatitude(), selected.getLongitude())) {
            moveCameraDelayed(selected.getLatitude(), selected.getLongitude());
        }
    }

    private void removeMarkerById(String id) {
        if (id != null) {
            // An explicit iterator allows removing entries while looping; every marker tagged with
            // the id is removed, not just the first.
            for (Iterator<Map.Entry<Marker, Environment>> iter = markers.entrySet().iterator(); iter.hasNext();) {
                Map.Entry<Marker, Environment> entry = iter.next();
                Marker marker = entry.getKey();
                if ((marker.getTag() != null) && id.equals(marker.getTag())) {
                    marker.remove();
                    iter.remove();
                }
            }
        }
    }

    private void showBottomSheetDelayed() {
        // Hide the current sheet.
        hideSheet();
        // Re-show the sheet after a short delay.
        handler.postDelayed(() -> showBottomSheet(), 200);
    }

    private void applyEnvironmentData(EnvironmentObject environments, boolean isUpdate) {
        // Missing data only shows a dialog on the first load; a failed update keeps the old
        // markers untouched.
        if ((environments == null) || (environments.getEnvironments() == null)) {
            if (!isUpdate) {
                showMessageDialog(getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_data_msg), 89);
            }
        }
        else {
            if (isUpdate) {
                // On an update every marker is removed and the map cleared before rebuilding from
                // the new data.
                for (Marker marker : markers.keySet()) {
                    marker.remove();
                }
                markers.clear();
            }
            else {
                // wire the polling on the initial load
                startPollingWith(activity);
                startPolling();
            }

            environmentData = environments;
            if (environmentData.getEnvironments() != null) {
                for (Environment environment : environmentData.getEnvironments()) {
                    // so that the selected item from prev cache body is presented correctly
                    addEnvironmentMarker(environment, (selectedEnvironmentId != null) && selectedEnvironmentId.equals(environment.getId()));
                }
            }
        }
        // Runs even when no data arrived, stopping the spinner and, after 400 ms, clicking the
        // zoom-out view.
        if (!isUpdate) {
            // stop progress indicator and zoom out
            handler.postDelayed(() -> stopRefreshAndClick(), 400);
        }
    }

    private void moveCameraDelayed(double latitude, double longitude) {
        // Invalid coordinates are ignored, so no camera move is scheduled for them.
        if (Utils.isValidLocation(latitude, longitude)) {
            handler.postDelayed(() -> moveCameraTo(latitude, longitude), 200);
        }
    }

    private void addEnvironmentMarker(Environment environment, boolean isSelected) {
        // Environments without a valid location get no marker, so they can be selected only
        // through data, never by tapping.
        if ((environment != null) &&
            Utils.isValidLocation(environment.getLatitude(), environment.getLongitude()))
        {
            MarkerOptionsProperty property =
                    new MarkerOptionsProperty(
                            VectorDrawableCompat.create(getResources(), R.drawable.marker_environment, null),
                            null,
                            new LatLng(environment.getLatitude(), environment.getLongitude()),
                            R.color.colorAppWhite,
                            R.color.colorAppEnvironment,
                            R.color.colorAppWhite,
                            R.color.colorAppEnvironment,
                            isSelected,
                            getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
                            -1);
            // Options carry the selected flag given to MarkerOptionsProperty, which sets the
            // highlighted or normal look.
            MarkerOptions markerOptions = createMarkerOptions(property, false);
            // custom id to find correct object on click
            markerOptions.title(environment.getId());
            // Markers are only added after the map is ready, since the first load starts from onMapReady().
            Marker marker = getMap().addMarker(markerOptions);
            // The alpha also depends on isSelected.
            setMarkerVisibleAlpha(marker, isSelected);
            // store the environment id on the marker
            marker.setTag(environment.getId());
            // remember the marker
            markers.put(marker, environment);
        }
    }

    private void showBottomSheet() {
        // Shows both sheets under id 101, then re-attaches the change listener so hiding this
        // sheet later clears the selection.
        showSheet(headerSheet, contentSheet, 101, null);
        collapseOrHideSheet();
        scheduleDeferredListener(bottomSheetChangeListener);
        setSheetCollapsible(true);
    }

    private void onBottomSheetChanged(int sheetId, int state) {
        // Only hiding the environment sheet clears the selection; other sheets and states are
        // ignored.
        if ((sheetId == 101) && (state == BOTTOM_SHEET_HIDDEN)) {
            deselectEnvironment();
        }
    }

    private void deselectEnvironment() {
        // Before the map is ready nothing happens, and selectedEnvironmentId is kept as it is.
        if (getMap() != null) {
            // always remove the selected marker and if possible add it again as not selected
            removeMarkerById(selectedEnvironmentId);
            if (selectedEnvironmentId != null) {
                // if prev cache is not null and data is not null
                if ((environmentData != null) && (environmentData.getEnvironments() != null)) {
                    for (Environment environment : environmentData.getEnvironments()) {
                        // The matching environment gets its marker back in the normal look; if the
                        // id is no longer in the data, the marker just disappears.
                        if (environment.getId().equals(selectedEnvironmentId)) {
                            addEnvironmentMarker(environment, false);
                        }
                    }
                }
            }
            selectedEnvironmentId = null;
        }
    }

    private void stopRefreshAndClick() {
        getSwipeRefreshLayout().setRefreshing(false);
        // The zoom-out view is clicked in code after the first load.
        getZoomOutView().performClick();
    }

    /**
     * Example: valid points (49.2, 18.7) and (49.3, 18.8) give bounds from (49.2, 18.7) to (49.3,
     * 18.8); invalid points are skipped, and the flag avoids calling build() on an empty builder,
     * which throws.
     */
    private LatLngBounds computeBounds(List<Environment> environment) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean geoInfoAvailable = false;
        if ((environment != null) && !environment.isEmpty()) {
            for (Environment object: environment) {
                if (Utils.isValidLocation(object.getLatitude(), object.getLongitude())) {
                    builder.include(new LatLng(object.getLatitude(), object.getLongitude()));
                    geoInfoAvailable = true;
                }
            }
        }
        return geoInfoAvailable ? builder.build() : null;
    }

    private void moveCameraTo(double latitude, double longitude) {
        // Coordinates are handed to setPendingLatLng rather than moving the camera here.
        setPendingLatLng(new LatLng(latitude, longitude));
    }

    private void loadEnvironments(boolean isUpdate) {
        // Without a network only the first load reports an error; a failed poll stays silent.
        if (Utils.isNetworkAvailable(context)) {
            if (!isUpdate) {
                // turn on progress indicator
                getSwipeRefreshLayout().setRefreshing(true);
            }
            // The callback gets isUpdate back, so one handler serves both first loads and polls.
            dataManager.loadEnvironment(isUpdate, this::onEnvironmentsLoaded);
        }
        else {
            if (!isUpdate) {
                // stop progress indicator
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error),
                        getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    /**
     * The third flag is ignored.
     */
    private void onEnvironmentsLoaded(EnvironmentObject environments, boolean isUpdate, boolean unused) {
        if (isFinishing()) {
            return;
        }
        applyEnvironmentData(environments, isUpdate);
    }
}

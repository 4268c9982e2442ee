/*
 * Shows smart bins as map markers and a bottom sheet with details of the tapped bin. When the map
 * is ready, loadBins asks DataManager for data; its callback goes through onBinsLoaded to
 * applyBinsData, which draws markers and, after a foreground load, starts polling so that onPoll
 * reloads in the background. Selection is tracked only by selectedBinId, which matches both
 * SmartBin names and marker tags. binMarkers maps each marker to its bin, so a bin's marker can be
 * swapped between its selected and unselected look. Delayed steps run on the shared handler, which
 * onDestroy empties.
 */
package com.ralnobex.activity;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.SmartBin;
import com.ralnobex.model.SmartBinsObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetSmartBinsContent;
import com.ralnobex.view.BottomSheetSmartBinsHeader;
import com.ralnobex.zilina.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

/**
 * Activity displaying smart bins and selecting them. On selection show bin details in bottom sheet
 */
public class SmartBinsWorkspaceActivity extends WorkspaceActivity
        implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, WorkspaceActivity.IPollingListener {

    /**
     * Both context and activityRef are set to this in onCreate; activityRef is what gets
     * registered as the polling listener in applyBinsData.
     */
    private Context context;
    private SmartBinsWorkspaceActivity activityRef;

    /**
     * Runs the delayed sheet show (200 ms), camera move (200 ms) and refresh reset (400 ms); all
     * pending posts are dropped in onDestroy.
     */
    private Handler handler;
    private DataManager dataManager;
    private SmartBinsObject binsObject;
    /**
     * Every marker on the map for a bin is kept here, so polling can remove them all and
     * removeMarkersForBin can find a bin's markers by tag.
     */
    private HashMap<Marker, SmartBin> binMarkers;
    private BottomSheetSmartBinsHeader bottomSheetHeader;
    private BottomSheetSmartBinsContent bottomSheetContent;
    /**
     * Name of the selected bin, or null when nothing is selected; compared with marker tags and
     * SmartBin.getName().
     */
    private String selectedBinId;

    public static Intent createIntent(Context context) {
        return new Intent(context, SmartBinsWorkspaceActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_smart_bins_workspace);
        addMapLayout(true);
        setupSwipeRefresh(R.color.colorAppSmartBins, R.color.colorAppSmartBins);

        context = this;
        activityRef = this;

        handler = new Handler();
        dataManager = DataManager.getInstance();
        binMarkers = new HashMap<>();
        // Both sheet views are inflated without a parent; selectBin inflates them again if either
        // is null.
        bottomSheetHeader = (BottomSheetSmartBinsHeader) getInflater().inflate(R.layout.layout_bts_smart_bins_header, null);
        bottomSheetContent = (BottomSheetSmartBinsContent) getInflater().inflate(R.layout.layout_bts_smart_bins_content, null);

        setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_bins, getString(R.string.title_smart_bins),
                R.color.colorAppBlack, -1, true, R.drawable.ic_workspace_btn_center_black,
                true, R.drawable.ic_workspace_btn_zoomout_black, true, -1,
                true, new IWorkspaceToolbarClickListener() {
            @Override
            public void onLocationClick() {
                // Clearing first turns the selected marker back to its unselected look before the
                // camera moves away.
                clearSelection();
                moveToCurrentLocation(17.0F);
            }

            @Override
            public void onZoomOutClick() {
                clearSelection();
                if (getMap() != null) {
                    // With no loaded data or no bin at a valid location, boundsOfBins returns null
                    // and the camera falls back to the initial location at zoom 11.
                    LatLngBounds bounds = boundsOfBins((binsObject != null) ? binsObject.getSmartBins() : null);
                    if (bounds != null) {
                        fitBounds(bounds, 20);
                    } else {
                        moveToInitialLocation(11.0F);
                    }
                }
            }

            @Override public void onInfoClick() {}

            @Override public void onParkingClick() {}
        });

        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        // The task is cancelled and pending handler posts are removed so no delayed step touches
        // this activity after it is destroyed.
        if (dataManager != null) dataManager.cancelSmartBinsTask();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Polling only resumes when a bins task exists; the first start happens in applyBinsData
        // after a foreground load returns data.
        if (dataManager != null && dataManager.hasSmartBinsTask()) startPolling();
    }

    @Override
    public void onStop() {
        // Polling stops while the activity is not visible and resumes in onStart.
        stopPolling();
        super.onStop();
    }

    /**
     * Applies the map style, registers the marker click listener and loads the bins.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        super.onMapReady(googleMap);
        try {
            // A missing style resource is only logged, and the map keeps its default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        getMap().setOnMarkerClickListener(this);

        // The first load is a foreground load, so it shows the refresh spinner and may show error
        // dialogs.
        loadBins(false);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_smart_bins);
    }

    @Override
    public void onPoll() {
        // Polled loads are background loads: no spinner, no dialogs, and existing markers are
        // replaced.
        if (!isFinishing()) loadBins(true);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map's default marker-click behaviour does not
        // run; tapping the already selected bin changes nothing.
        if (selectedBinId != null && selectedBinId.equals(marker.getTag())) {
            // clicked on selected bin, do nothing
            return true;
        }

        if (selectedBinId != null) {
            // there is already selected marker
            clearSelection();
        }
        // onBottomSheetChanged clears the selection when sheet 101 hides, so the listeners are
        // removed before hiding and selectedBinId is set only after hideSheet.
        clearSheetChangeListeners();
        hideSheet();
        scheduleDeferredListener(bottomSheetChangeListener);
        selectedBinId = (String) marker.getTag();
        selectBin(selectedBinId);

        return true;
    }

    /**
     * Clear previous bin selection, set new one and show content in bottom sheet
     * @param binId name of the bin to select
     */
    private void selectBin(String binId) {
        // Does nothing until data has loaded or when the id is null.
        if ((binsObject == null) || (binsObject.getSmartBins() == null) || (binId == null)) return;

        SmartBin binForSelect = null;
        // The first bin whose name equals binId is used.
        for (SmartBin bin : binsObject.getSmartBins()) {
            if (binId.equals(bin.getName())) {
                binForSelect = bin;
                break;
            }
        }
        if (binForSelect != null) {
            // The bin's current markers are removed and one selected-look marker is added in their
            // place.
            removeMarkersForBin(binId);
            addBinMarker(binForSelect, true);
            if (bottomSheetHeader == null)
                bottomSheetHeader = (BottomSheetSmartBinsHeader) getInflater().inflate(R.layout.layout_bts_smart_bins_header, null);
            if (bottomSheetContent == null)
                bottomSheetContent = (BottomSheetSmartBinsContent) getInflater().inflate(R.layout.layout_bts_smart_bins_content, null);

            bottomSheetHeader.setupData(binForSelect);
            bottomSheetHeader.setupCallbacks(this::hideSheet);

            bottomSheetContent.setupData(binForSelect);

            // When sheet 101 is not the current sheet, the sheet is hidden and rebuilt after 200
            // ms; when it is already current, it is only reopened if hidden and its peek height is
            // recomputed for the new header.
            if (getSheetId() != 101) {
                scheduleBottomSheetShow();
            } else {
                if (getSheetState() == BOTTOM_SHEET_HIDDEN) collapseOrHideSheet();
                evaluatePeekHeight(bottomSheetHeader);
            }

            // move camera
            if (Utils.isValidLocation(binForSelect.getLatitude(), binForSelect.getLongitude())) {
                // The camera follows only bins with a valid location, after the same 200 ms delay
                // as the sheet.
                centerOnLocationDelayed(binForSelect.getLatitude(), binForSelect.getLongitude());
            }
        }
    }

    /**
     * A single instance is kept in a field so the same listener is handed to
     * scheduleDeferredListener each time.
     */
    private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener
            = (sheetId, sheetState) -> {
        onBottomSheetChanged(sheetId, sheetState);
    };

    private void onBottomSheetChanged(int sheetId, int sheetState){
        // Only sheet 101 hiding clears the selection; other state changes keep the selected marker.
        if ((sheetId == 101) && (sheetState == BOTTOM_SHEET_HIDDEN)) {
            clearSelection();
        }
    }

    /**
     * Does nothing, selectedBinId included, while the map is null. Otherwise, for selected bin A,
     * every marker tagged A is removed and each loaded bin named A gets an unselected marker
     * again.
     */
    private void clearSelection() {
        if (getMap() != null) {
            removeMarkersForBin(selectedBinId);
            if ((selectedBinId != null) && (binsObject != null) && (binsObject.getSmartBins() != null)) {
                for (SmartBin bin: binsObject.getSmartBins()) {
                    if (bin.getName().equals(selectedBinId)) {
                        addBinMarker(bin, false);
                    }
                }
            }
            selectedBinId = null;
        }
    }

    /**
     * Shows this activity's sheet under id 101, collapses or hides it, re-registers the selection
     * listener and allows collapsing.
     */
    private void showBottomSheet() {
        showSheet(bottomSheetHeader, bottomSheetContent, 101, null);
        collapseOrHideSheet();
        scheduleDeferredListener(bottomSheetChangeListener);
        setSheetCollapsible(true);
    }

    private void scheduleBottomSheetShow() {
        hideSheet();
        // The 200 ms gap lets the hide take effect before the sheet is shown again.
        handler.postDelayed(() -> { showBottomSheet(); }, 200L);
    }

    /**
     * Perform async load of bins object
     * @param background if operation runs in background, it does not use swipe refresh progress bar and not show error dialog
     */
    private void loadBins(boolean background) {
        // Without a network, a background load is silently skipped; a foreground load stops the
        // spinner and shows the no-connection dialog.
        if (Utils.isNetworkAvailable(context)) {
            if (!background) getSwipeRefreshLayout().setRefreshing(true);
            // The callback passes the loaded object, whether it came from polling, and a parse
            // error flag.
            dataManager.loadSmartBins(background, (object, fromPolling, parseError) -> {
                onBinsLoaded(object, fromPolling, parseError);
            });
        } else {
            // no internet
            if (!background) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
            // ignore error when running in background
        }
    }

    /**
     * Use loaded data or raise no data information dialog
     * @param dataObject data object from async task
     * @param fromPolling true if data are result from polling
     */
    private void onBinsLoaded(SmartBinsObject dataObject, boolean fromPolling, boolean parseError) {
        // Results arriving after the activity started finishing are discarded.
        if (!isFinishing()) applyBinsData(dataObject, fromPolling);
    }

    /**
     * Apply loaded data to map or raise no data dialog
     * @param dataObject data object from async task
     * @param fromPolling true if data are result from polling
     */
    private void applyBinsData(SmartBinsObject dataObject, boolean fromPolling) {
        if (dataObject != null && dataObject.getSmartBins() != null) {
            // A polled result first removes every marker and empties the map of markers; any other
            // load leaves markers in place and starts polling with this activity as the listener.
            if (fromPolling) {
                // remove bins markers
                Iterator<Marker> markersIterator = binMarkers.keySet().iterator();
                while (markersIterator.hasNext()) {
                    Marker marker = markersIterator.next();
                    marker.remove();
                }
                binMarkers.clear();
            } else {
                startPollingWith(activityRef);
                startPolling();
            }

            binsObject = dataObject;
            if (binsObject.getSmartBins() != null) {
                for (SmartBin bin : binsObject.getSmartBins()) {
                    // Selection survives reloads: if bin A is selected when a poll returns, every
                    // marker is rebuilt and A's is added with the selected look.
                    if ((selectedBinId != null) && selectedBinId.equals(bin.getName())) {
                        addBinMarker(bin, true);
                    } else {
                        addBinMarker(bin, false);
                    }
                }
            }
        } else {
            // Null data or a null bin list shows the no-data dialog only for foreground loads;
            // polled failures keep the old markers.
            if (!fromPolling) showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
            // ignore response when polling
        }
        // After any foreground load, even one with no data, the spinner is reset and the zoom-out
        // button is clicked 400 ms later.
        if (!fromPolling) handler.postDelayed(() -> { resetRefreshAndClickButton(); }, 400L);
    }

    /**
     * performClick runs onZoomOutClick, which clears the selection and fits the camera to all bins
     * or to the initial location.
     */
    private void resetRefreshAndClickButton() {
        // reset refresh
        getSwipeRefreshLayout().setRefreshing(false);
        // simulate click on zoom-out button to fit all bins
        getZoomOutView().performClick();
    }

    /**
     * Invalid coordinates are ignored, so no camera move is scheduled.
     */
    private void centerOnLocationDelayed(final double lat, final double lng) {
        if (Utils.isValidLocation(lat, lng)) {
            handler.postDelayed(() -> { moveCameraTo(lat, lng); }, 200L);
        }
    }

    private void moveCameraTo(double lat, double lng) {
        LatLng latLng = new LatLng(lat, lng);
        // The move itself is left to setPendingLatLng.
        setPendingLatLng(latLng);
    }

    /**
     * Adds marker for given smart bin to map
     * @param bin bin to show
     * @param selected whether the marker is shown as selected
     */
    private void addBinMarker(SmartBin bin, boolean selected) {
        // Bins without a valid location get no marker, so they can never be tapped or shown as
        // selected.
        if ((bin == null) || !Utils.isValidLocation(bin.getLatitude(), bin.getLongitude())) return;

        WorkspaceActivity.MarkerOptionsProperty properties = new WorkspaceActivity.MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.marker_bins, null), null, new LatLng(bin.getLatitude(), bin.getLongitude()),
                R.color.colorAppWhite, R.color.colorAppWhite, R.color.colorAppWhite, R.color.colorAppSmartBins, selected,
                getResources().getDimension(R.dimen.marker_oval_side_padding_smaller),
                -1);
        // The same selected flag drives both the marker options and setMarkerVisibleAlpha.
        MarkerOptions markerOptions = createMarkerOptions(properties, false);
        markerOptions.title(bin.getName());

        Marker marker = getMap().addMarker(markerOptions);
        setMarkerVisibleAlpha(marker, selected);
        // The tag carries the bin name; onMarkerClick reads it into selectedBinId and
        // removeMarkersForBin matches on it.
        marker.setTag(bin.getName());

        binMarkers.put(marker, bin);
    }

    /**
     * Removal goes through the iterator so the map can be changed while it is walked; a null id
     * removes nothing.
     */
    private void removeMarkersForBin(String binId) {
        if (binId != null) {
            Iterator<Marker> markersIterator = binMarkers.keySet().iterator();
            while (markersIterator.hasNext()) {
                Marker marker = markersIterator.next();
                if ((marker.getTag() != null) && binId.equals(marker.getTag())) {
                    marker.remove();
                    markersIterator.remove();
                }
            }
        }
    }

    /**
     * @param bins bins to include
     * @return null if bins not contains any location or param null
     */
    private LatLngBounds boundsOfBins(List<SmartBin> bins) {
        // build() is called only when at least one point was included, because
        // LatLngBounds.Builder throws on build with no points. Two bins at valid locations give
        // bounds spanning both; a list whose bins all lack a valid location gives null.
        LatLngBounds bounds = null;
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        boolean hasPoint = false;

        if ((bins != null) && !bins.isEmpty()) {
            for (SmartBin bin : bins) {
                if (Utils.isValidLocation(bin.getLatitude(), bin.getLongitude())) {
                    builder.include(new LatLng(bin.getLatitude(), bin.getLongitude()));
                    hasPoint = true;
                }
            }
        }

        if (hasPoint) {
            bounds = builder.build();
        }

        return bounds;
    }

}

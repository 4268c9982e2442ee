/*
 * Drives the traffic-events map screen: onMapReady loads data through DataManager, and applyData
 * keeps the latest complete answer, draws its markers and polylines and fills the list sheet. The
 * first non-silent load starts polling, so later loads arrive silently through onPoll. Selection
 * is one shared field, selectedInfo, matched by id. Marker and polyline tags carry those ids, so
 * map clicks, list rows and refreshed data all meet in selectItem or findInfoById. Sheet switches
 * hide one sheet and show the other after a 200 ms handler delay, and onDestroy drops every
 * pending handler post.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.model.Detour;
import com.ralnobex.model.Point;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.TrafficInformation;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetTrafficInformationContent;
import com.ralnobex.view.BottomSheetTrafficInformationHeader;
import com.ralnobex.view.BottomSheetTrafficInformationWorkspaceContent;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import timber.log.Timber;

/**
 * Map of accidents, closures (path and detours) and roadworks from one traffic-events list. The
 * list sheet (100) shows every item; choosing an item on the map or in the list opens its detail
 * sheet (101), and hiding that sheet brings the list back.
 */
public class TrafficInformationWorkspaceActivity extends WorkspaceActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnPolylineClickListener,
        WorkspaceActivity.IPollingListener {
    /**
     * Set to this in onCreate and handed to startPollingWith as the polling listener.
     */
    private TrafficInformationWorkspaceActivity thisActivity;
    private Context hostContext;
    private Handler handler;
    private DataManager dataManager;
    /**
     * The last complete answer, or null until the first one arrives; redrawOverlays, findInfoById
     * and the zoom-out button check it for null.
     */
    private TrafficEventsObject trafficEventsData;
    /**
     * Every marker and polyline now on the map is kept here, so removeOverlays can take all of
     * them off before a redraw.
     */
    private ArrayList<Marker> infoMarkers;
    private ArrayList<Polyline> infoPolylines;
    /**
     * The item shown in the detail sheet. It is compared by id only, so after a reload it is
     * swapped for the new object with the same id.
     */
    private ClosureRoadworkTrafficInfo selectedInfo;
    private View listHeaderView;
    private BottomSheetTrafficInformationWorkspaceContent listContentView;
    private BottomSheetTrafficInformationHeader headerView;
    private BottomSheetTrafficInformationContent contentView;
    /**
     * Registered with the list sheet in onCreate and scheduled again after each sheet switch.
     */
    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener sheetChangeListener = (sheetId, sheetState) -> onSheetStateChanged(sheetId, sheetState);
    /**
     * The detail header's callback only hides the sheet.
     */
    BottomSheetTrafficInformationHeader.IBottomSheetCallbacks headerCallbacks = this::hideSheet;

    public static Intent newIntent(Context ctx) {
        return new Intent(ctx, TrafficInformationWorkspaceActivity.class);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_traffic_information);
    }

    /**
     * A hidden detail sheet drops the selection and brings the list sheet back.
     */
    private void onSheetStateChanged(int sheetId, int sheetState) {
        // Only the detail sheet (101) being hidden counts; state changes of the list sheet are
        // ignored.
        if (sheetId == 101 && sheetState == BOTTOM_SHEET_HIDDEN) {
            clearSelection();
            showListSheetDelayed();
        }
    }

    /**
     * The list sheet is put in place at once without a listener; 200 ms later it is collapsed or
     * hidden, the listener is scheduled and collapsing is turned off.
     */
    private void showListSheetDelayed() {
        hideSheet();
        showSheet(listHeaderView, listContentView, 100, null);
        handler.postDelayed(() -> showListSheet(), 200);
    }

    private void showListSheet() {
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
        setSheetCollapsible(false);
    }

    /**
     * Collapsing is allowed before the current sheet is hidden, and the detail sheet replaces it
     * 200 ms later.
     */
    private void showDetailSheetDelayed() {
        setSheetCollapsible(true);
        hideSheet();
        handler.postDelayed(() -> showDetailSheet(), 200);
    }

    /**
     * showSheet gets no listener here; sheetChangeListener is attached through
     * scheduleDeferredListener instead.
     */
    private void showDetailSheet() {
        showSheet(headerView, contentView, 101, null);
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
    }

    /**
     * Runs 200 ms after a complete non-silent load: it collapses the sheet, which now holds the
     * items, and turns collapsing off again.
     */
    private void onSheetSettled() {
        collapseSheet();
        setSheetCollapsible(false);
    }

    /**
     * Runs 400 ms after every non-silent load, complete or not; it stops the spinner and clicks
     * the toolbar's zoom-out view.
     */
    private void resetRefreshAndZoom() {
        getSwipeRefreshLayout().setRefreshing(false);
        getZoomOutView().performClick();
    }

    /**
     * Example: the first load (isSilent false) with complete data starts polling and only adds
     * overlays, as none exist yet; a poll (isSilent true) removes the old overlays before adding
     * the new ones.
     */
    private void applyData(TrafficEventsObject data, boolean isSilent) {
        // An incomplete answer keeps the previous data and overlays. Only a non-silent load tells
        // the user.
        if (data.isComplete()) {
            trafficEventsData = data;

            if (!isSilent) {
                startPollingWith(thisActivity);
                startPolling();
                handler.postDelayed(() -> onSheetSettled(), 200);
            } else {
                // A silent reload replaces the overlays; the non-silent branch adds them without
                // removing any.
                removeOverlays();
            }

            addOverlays();

            listContentView.showTrafficInformation(data.getTrafficInformation(), data.getClosures(), data.getRoadworks());

            // The selection survives reloads: the item with the same id replaces it. If that id is
            // gone, the old object stays and still fills the detail sheet.
            if (selectedInfo != null) {
                ClosureRoadworkTrafficInfo updatedInfo = findInfoById(selectedInfo.getId());
                if (updatedInfo != null) {
                    selectedInfo = updatedInfo;
                }
                headerView.setupData(selectedInfo);
                contentView.setupData(selectedInfo);
            }
        } else if (!isSilent) {
            showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
        }

        // The spinner is reset whatever the outcome, so an incomplete answer also ends the
        // refresh.
        if (!isSilent) {
            handler.postDelayed(() -> resetRefreshAndZoom(), 400);
        }
    }

    /**
     * Matches by id; an item with a null id is never selected.
     */
    private boolean isSelected(ClosureRoadworkTrafficInfo info) {
        return selectedInfo != null && info.getId() != null && selectedInfo.getId().equals(info.getId());
    }

    /**
     * Both lists are emptied after removal, so they only ever track overlays that are actually
     * shown.
     */
    private void removeOverlays() {
        for (Marker marker : infoMarkers) {
            marker.remove();
        }
        for (Polyline polyline : infoPolylines) {
            polyline.remove();
        }
        infoMarkers.clear();
        infoPolylines.clear();
    }

    /**
     * Items without a valid location get no marker.
     */
    private void addInfoMarker(ClosureRoadworkTrafficInfo info, double latitude, double longitude, int iconRes, boolean selected) {
        if (Utils.isValidLocation(latitude, longitude)) {
            MarkerOptions options = createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(
                    VectorDrawableCompat.create(getResources(), iconRes, null),
                    null,
                    new LatLng(latitude, longitude),
                    R.color.colorAppWhite,
                    R.color.colorAppTrafficInformation,
                    R.color.colorAppWhite,
                    R.color.colorAppTrafficInformation,
                    selected,
                    getResources().getDimension(R.dimen.marker_background_padding),
                    -1), false);
            // The title and the tag both hold the item id; onMarkerClick reads the tag to find the
            // item again.
            options.title(info.getId());

            Marker marker = getMap().addMarker(options);
            // The alpha depends on whether this item is the selection.
            setMarkerVisibleAlpha(marker, selected);
            marker.setTag(info.getId());
            infoMarkers.add(marker);
        }
    }

    /**
     * Every polyline of a closure, whether path or detour, carries the closure id, so clicking a
     * detour selects its closure. Points are drawn in list order, without the location check that
     * markers get.
     */
    private void addClosurePolyline(Closure closure, List<Point> points, int colorRes, boolean selected) {
        PolylineOptions options = new PolylineOptions();
        options.color(ContextCompat.getColor(hostContext, colorRes));
        options.width(14.0f);
        for (Point p : points) {
            options.add(new LatLng(p.getLatitude(), p.getLongitude()));
        }

        Polyline polyline = getMap().addPolyline(options);
        setPolylineVisibleAlpha(polyline, selected);
        polyline.setTag(closure.getId());
        polyline.setClickable(true);
        infoPolylines.add(polyline);
    }

    /**
     * The closure path and its detours are drawn as polylines, with a marker at the path's start.
     */
    private void addClosureOverlays(Closure closure, boolean selected) {
        // A closure with no path points gets no marker, path or detours, even when its detours
        // have points.
        if (closure.getPoints() != null && closure.getPoints().size() > 0) {
            // The marker sits on the first point of the path.
            Point start = closure.getPoints().get(0);
            addInfoMarker(closure, start.getLatitude(), start.getLongitude(), R.drawable.ic_traffic_information_closure_bts, selected);
            addClosurePolyline(closure, closure.getPoints(), R.color.colorAppClosuresPath, selected);

            if (closure.getDetours() != null) {
                for (Detour detour : closure.getDetours()) {
                    if (detour != null && detour.getPoints() != null && detour.getPoints().size() > 0) {
                        addClosurePolyline(closure, detour.getPoints(), R.color.colorAppClosuresDetour, selected);
                    }
                }
            }
        }
    }

    /**
     * Redraws all overlays, so the selected item is drawn on top.
     */
    private void redrawOverlays() {
        // Before the first complete load there is nothing to draw.
        if (trafficEventsData != null) {
            removeOverlays();
            addOverlays();
        }
    }

    /**
     * Draws accidents, then closures, then roadworks. trafficEventsData and its three lists must
     * be set before this is called.
     */
    private void addOverlays() {
        for (TrafficInformation ti : trafficEventsData.getTrafficInformation().getItems()) {
            addInfoMarker(ti, ti.getLatitude(), ti.getLongitude(), R.drawable.ic_traffic_information_accident_bts, isSelected(ti));
        }
        for (Closure c : trafficEventsData.getClosures().getClosures()) {
            addClosureOverlays(c, isSelected(c));
        }
        for (Roadwork r : trafficEventsData.getRoadworks().getRoadworks()) {
            addInfoMarker(r, r.getLatitude(), r.getLongitude(), R.drawable.ic_traffic_information_roadwork_bts, isSelected(r));
        }
    }

    private void clearSelection() {
        if (selectedInfo != null) {
            selectedInfo = null;
            redrawOverlays();
        }
    }

    /**
     * Uses the same order as addOverlays and builds a new list on each call.
     */
    private List<ClosureRoadworkTrafficInfo> allItems() {
        List<ClosureRoadworkTrafficInfo> all = new ArrayList<>();
        all.addAll(trafficEventsData.getTrafficInformation().getItems());
        all.addAll(trafficEventsData.getClosures().getClosures());
        all.addAll(trafficEventsData.getRoadworks().getRoadworks());
        return all;
    }

    /**
     * The first match in allItems order wins, so if an accident and a closure share an id, the
     * accident is returned. A null id or missing data gives null.
     */
    private ClosureRoadworkTrafficInfo findInfoById(String id) {
        if (id != null && trafficEventsData != null) {
            for (ClosureRoadworkTrafficInfo info : allItems()) {
                if (id.equals(info.getId())) {
                    return info;
                }
            }
        }
        return null;
    }

    /**
     * Points that fail Utils.isValidLocation are left out. Null when nothing was included.
     */
    private LatLngBounds computeBounds(List<? extends ClosureRoadworkTrafficInfo> items) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean boundsChanged = false;

        for (ClosureRoadworkTrafficInfo info : items) {
            List<Point> points = new ArrayList<>();
            // Accidents and roadworks add one point each; a closure adds its path and every detour
            // point, so fitting a closure also shows its detours.
            if (info instanceof TrafficInformation) {
                points.add(new Point(((TrafficInformation) info).getLatitude(), ((TrafficInformation) info).getLongitude()));
            } else if (info instanceof Roadwork) {
                points.add(new Point(((Roadwork) info).getLatitude(), ((Roadwork) info).getLongitude()));
            } else if (info instanceof Closure && ((Closure) info).getPoints() != null) {
                points.addAll(((Closure) info).getPoints());
                if (((Closure) info).getDetours() != null) {
                    for (Detour detour : ((Closure) info).getDetours()) {
                        if (detour != null && detour.getPoints() != null) {
                            points.addAll(detour.getPoints());
                        }
                    }
                }
            }

            // Example: a closure with a valid path and one detour holding an invalid point gives
            // bounds covering the path and the valid detour points only.
            for (Point p : points) {
                if (Utils.isValidLocation(p.getLatitude(), p.getLongitude())) {
                    bounds.include(new LatLng(p.getLatitude(), p.getLongitude()));
                    boundsChanged = true;
                }
            }
        }

        // LatLngBounds.Builder.build throws when no point was included, so the flag decides
        // between building and returning null.
        return boundsChanged ? bounds.build() : null;
    }

    /**
     * Called by the list sheet's rows: selects the item, shows its detail sheet and fits the camera
     * to it.
     */
    public void focusOnInfo(ClosureRoadworkTrafficInfo info) {
        if (info != null) {
            selectItem(info.getId());
        }
    }

    /**
     * Selecting the item that is already selected skips the redraw and the sheet change but still
     * refits the camera; an unknown id does nothing.
     */
    public void selectItem(String id) {
        ClosureRoadworkTrafficInfo info = findInfoById(id);
        if (info != null) {
            if (!isSelected(info)) {
                selectedInfo = info;
                // The redraw runs after selectedInfo is set, so addOverlays draws the new item as
                // selected and the old one as not.
                redrawOverlays();

                headerView.setupData(selectedInfo);
                headerView.setupCallbacks(headerCallbacks);
                contentView.setupData(selectedInfo);

                // An open detail sheet is only measured again for the new header.
                if (getSheetId() != 101) {
                    showDetailSheetDelayed();
                } else {
                    evaluatePeekHeight(headerView);
                    collapseOrHideSheet();
                }
            }

            // For a single accident or roadwork the bounds hold just one point.
            LatLngBounds bounds = computeBounds(Collections.singletonList(info));
            if (bounds != null) {
                fitBounds(bounds, 25);
            }
        }
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        selectItem((String) marker.getTag());
        // Returning true consumes the click, so the map's default marker handling (info window,
        // centring) does not run.
        return true;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // Path and detour polylines carry the same closure id.
        selectItem((String) polyline.getTag());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traffic_information_workspace);
        addMapLayout(true);
        setupSwipeRefresh(R.color.colorAppTrafficInformation, R.color.colorAppTrafficInformation);

        // These fields are set before the sheets and the map are set up; the first load only
        // starts from onMapReady, after getMapAsync.
        this.hostContext = this;
        this.thisActivity = this;
        this.handler = new Handler();
        dataManager = DataManager.getInstance();

        infoMarkers = new ArrayList<>();
        infoPolylines = new ArrayList<>();

        // The four sheet views are inflated once and reused; sheets 100 and 101 swap these same
        // objects.
        listHeaderView = getInflater().inflate(R.layout.layout_bts_traffic_information_workspace_header, null);
        listContentView = (BottomSheetTrafficInformationWorkspaceContent) getInflater().inflate(R.layout.layout_bts_traffic_information_workspace_content, null);
        headerView = (BottomSheetTrafficInformationHeader) getInflater().inflate(R.layout.layout_bts_traffic_information_marker_header, null);
        contentView = (BottomSheetTrafficInformationContent) getInflater().inflate(R.layout.layout_bts_traffic_information_marker_content, null);

        // The list sheet is shown first; it gets its items once the first load finishes.
        showSheet(listHeaderView, listContentView, 100, sheetChangeListener);

        setupToolbar(R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_traffic_information,
                getString(R.string.title_traffic_information),
                R.color.colorAppBlack,
                -1,
                true,
                R.drawable.ic_workspace_btn_center_black,
                true,
                R.drawable.ic_workspace_btn_zoomout_black,
                true,
                -1,
                true,
                new WorkspaceActivity.IWorkspaceToolbarClickListener() {
                    @Override
                    public void onLocationClick() {
                        moveToCurrentLocation(17.0f);
                    }

                    @Override
                    public void onInfoClick() {
                    }

                    @Override
                    public void onZoomOutClick() {
                        // Does nothing until the map is ready.
                        if (getMap() != null) {
                            LatLngBounds bounds = null;
                            if (trafficEventsData != null) {
                                bounds = computeBounds(allItems());
                            }

                            // With nothing to fit, the camera goes back to the initial location.
                            if (bounds != null) {
                                // Fits every item with padding 20, against 25 for a single
                                // selected item.
                                fitBounds(bounds, 20);
                            } else {
                                moveToInitialLocation(11.0f);
                            }
                        }
                    }

                    @Override
                    public void onParkingClick() {
                    }
                });

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        // onMapReady follows, and it starts the first load.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Stops DataManager's traffic-events task; the handler line below drops every pending
            // delayed sheet or camera step.
            dataManager.cancelTrafficEventsTask();
        }
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Polling resumes only after the first load has run.
        if (dataManager != null && dataManager.hasTrafficEventsTask()) {
            // hasTrafficEventsTask is true only once a load has been requested, so the first start
            // leaves polling to applyData.
            startPolling();
        }
    }

    @Override
    public void onStop() {
        // Polling stops while the activity is not visible and resumes in onStart.
        stopPolling();
        super.onStop();
    }

    private void loadData(boolean isSilent) {
        // Without a network, a silent poll just skips this round, while a non-silent load stops
        // the spinner and shows a dialog.
        if (Utils.isNetworkAvailable(hostContext)) {
            if (!isSilent) {
                getSwipeRefreshLayout().setRefreshing(true);
            }

            // The second value of the callback is the silent flag of this call, sent back.
            dataManager.loadTrafficEvents(isSilent, (data, silent, parseError) -> onDataLoaded(data, silent));
        } else {
            if (!isSilent) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    private void onDataLoaded(TrafficEventsObject data, boolean isSilent) {
        // A result that arrives while the activity is finishing is dropped.
        if (!isFinishing()) {
            applyData(data, isSilent);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        try {
            // A missing style resource is only logged, and the map keeps its default style.
            map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // Both listeners are set on the map before the first load adds any overlay.
        getMap().setOnMarkerClickListener(this);
        getMap().setOnPolylineClickListener(this);

        // Overlays are added through getMap(), so loading waits for the map.
        loadData(false);
    }

    @Override
    public void onPoll() {
        // Polling loads run silently: no spinner and no dialog, and the overlays are replaced.
        loadData(true);
    }
}

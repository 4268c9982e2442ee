/*
 * Shows road closures and roadworks from DataManager as markers and polylines on a Google map,
 * with a bottom sheet that describes the tapped item. onCreate builds the views and toolbar and
 * asks for the map. onMapReady styles the map, registers the click listeners and starts the first
 * visible load. Its callback reaches applyData, which starts polling after the first complete
 * result; each poll reloads silently and redraws every overlay. The markers, polylines, downloaded
 * data and selectedInfo are shared state: selectItem and clearSelection swap the selected item's
 * markers between highlighted and normal, and applyData keeps the selection across refreshes.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosureRoadworkTrafficInfo;
import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.Detour;
import com.ralnobex.model.Point;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetClosuresContent;
import com.ralnobex.view.BottomSheetClosuresHeader;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import timber.log.Timber;

public class ClosuresWorkspaceActivity extends WorkspaceActivity
        implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener,
        GoogleMap.OnPolylineClickListener,
        WorkspaceActivity.IPollingListener {
    /**
     * Passed to startPollingWith so the base class calls onPoll on this instance.
     */
    private ClosuresWorkspaceActivity thisActivity;
    private Context hostContext;
    private Handler handler;
    private DataManager dataManager;
    private ClosuresObject closuresData;
    private RoadworksObject roadworksData;
    /**
     * Holds every marker on the map, both closure end points and roadworks, each tagged with its
     * item id. The code that removes markers takes them off the map and out of this list together,
     * so the two stay in step.
     */
    private ArrayList<Marker> closureMarkers;
    /**
     * Closure paths and detours; these are removed only by a silent refresh, never by selection
     * changes.
     */
    private ArrayList<Polyline> closurePolylines;
    /**
     * Set once in onCreate to 80% of the oval side padding, cut to an int; it is the inset for
     * legend icons.
     */
    private int markerPadding;
    /**
     * The item shown in the sheet and drawn highlighted, or null when nothing is selected. After
     * each load it is swapped for the object with the same id from the new data.
     */
    private ClosureRoadworkTrafficInfo selectedInfo;
    private int iconWidth;
    private int iconHeight;
    private List<PatternItem> dashPattern;
    private BottomSheetClosuresHeader headerView;
    private BottomSheetClosuresContent contentView;
    private RelativeLayout workspaceHeaderView;
    /**
     * Forwards sheet state changes to onSheetStateChanged; it is re-registered each time a sheet
     * is shown.
     */
    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener sheetChangeListener = (sheetId, sheetState) -> onSheetStateChanged(sheetId, sheetState);
    /**
     * Any header callback just hides the sheet; if that sheet is 101, onSheetStateChanged then
     * clears the selection.
     */
    BottomSheetClosuresHeader.IBottomSheetCallbacks headerCallbacks = this::hideSheet;

    /**
     * Sheet ids 100 and 101 are the ones this class passes for the workspace header and the
     * closure sheet. The selection is cleared only when the closure sheet hides.
     */
    private void onSheetStateChanged(int sheetId, int sheetState) {
        if (sheetId == 101 && sheetState == BOTTOM_SHEET_HIDDEN) {
            clearSelection();
        }
    }

    private void showClosureSheet() {
        // Shows the item header and content under id 101, the id that onSheetStateChanged watches.
        showSheet(headerView, contentView, 101, null);
        collapseOrHideSheet();

        scheduleDeferredListener(sheetChangeListener);
    }

    private void showWorkspaceHeaderSheet() {
        clearSelection();

        // The workspace header sheet has no content view and uses id 100, so hiding it leaves any
        // selection alone; the selection is cleared just above instead.
        showSheet(workspaceHeaderView, null, 100, null);
        collapseOrHideSheet();

        scheduleDeferredListener(sheetChangeListener);
    }

    private void resetRefreshAndZoom() {
        getSwipeRefreshLayout().setRefreshing(false);
        // Runs 400 ms after a visible load: stops the spinner and zooms to the user's location at
        // level 17.
        moveToCurrentLocation(17.0f);
    }

    private void removeMarkersFor(ClosureRoadworkTrafficInfo info) {
        // An explicit Iterator lets matches be dropped from the list while walking it without a
        // ConcurrentModificationException. Both end markers of a closure share its id tag, so both
        // are removed. Polylines are not touched.
        for (Iterator<Marker> marker = closureMarkers.iterator(); marker.hasNext(); ) {
            Marker m = marker.next();
            if (info.getId().equals(m.getTag())) {
                m.remove();
                marker.remove();
            }
        }
    }

    private void showClosureSheetDelayed() {
        // Hides the current sheet first and shows sheet 101 only after 200 ms. selectItem calls
        // this only when sheet 101 is not the one showing, so the hide does not clear the new
        // selection. onDestroy drops the pending runnable.
        hideSheet();
        handler.postDelayed(() -> showClosureSheet(), 200);
    }

    private void showWorkspaceHeaderSheetDelayed() {
        // Same hide-then-show pattern as above, used for the info button's sheet.
        hideSheet();
        handler.postDelayed(() -> showWorkspaceHeaderSheet(), 200);
    }

    /**
     * Only a complete result replaces the stored data. The first visible load starts polling;
     * later silent loads wipe all overlays first, so the redraw does not stack copies.
     */
    private void applyData(ClosuresRoadworksObject data, boolean isSilent) {
        if (data.isComplete()) {
            this.closuresData = data.getClosures();
            this.roadworksData = data.getRoadworks();

            // NOTE: start polling only after initial data were successfuly fetched
            if (!isSilent) {
                startPollingWith(thisActivity);
                startPolling();
            } else {
                // NOTE: Remove all markers and polylines
                for (Marker marker : closureMarkers) {
                    marker.remove();
                }

                for (Polyline polyline : closurePolylines) {
                    polyline.remove();
                }

                closureMarkers.clear();
                closurePolylines.clear();
            }

            boolean append;
            // Counts items in the data, not drawn overlays. A closure without points still counts,
            // so the toast appears only when both lists are missing or empty.
            int validCount = 0;

            if (closuresData != null && closuresData.getClosures() != null && closuresData.getClosures().size() > 0) {
                for (Closure c : closuresData.getClosures()) {
                    // Redraws the previously selected item as highlighted, so the selection
                    // survives a poll. For example, if id "X" is selected and the new closures
                    // contain "X", that closure's markers are drawn with selected true.
                    append = selectedInfo != null && c.getId() != null && selectedInfo.getId().equals(c.getId());

                    // Closures are drawn here with their paths and detours.
                    addClosureOverlays(c, append,true);

                    validCount++;
                }
            }

            if (roadworksData != null && roadworksData.getRoadworks() != null && roadworksData.getRoadworks().size() > 0) {
                for (Roadwork r : roadworksData.getRoadworks()) {
                    append = selectedInfo != null && r.getId() != null && selectedInfo.getId().equals(r.getId());

                    addRoadworkMarker(r, append);

                    validCount++;
                }
            }

            if (validCount < 1) {
                Toast.makeText(hostContext, getString(R.string.traffic_information_closures_none), Toast.LENGTH_LONG).show();
            }

            if (selectedInfo != null) {
                // Looks the id up in the data just stored. If the item is no longer present, the
                // old object stays selected and the sheet keeps showing it.
                ClosureRoadworkTrafficInfo updatedInfo = findInfoById(selectedInfo.getId());
                if (updatedInfo != null) {
                    selectedInfo = updatedInfo;
                }
                headerView.setupData(selectedInfo);
                contentView.setupData(selectedInfo);
            }
        } else if (!isSilent) {
            // NOTE: Show empty dialog
            showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
        }

        // NOTE: disable loading indicator and reset animation with delay
        if (!isSilent) {
            // Delayed by 400 ms; onDestroy removes this runnable if it is still pending.
            handler.postDelayed(() -> resetRefreshAndZoom(), 400);
        }
    }

    private void styleClosurePolyline(PolylineOptions options, int color) {
        options.color(color);
        // Closure paths and detours share this 14-pixel width and differ only in color.
        options.width(14.0f);
    }

    /**
     * Puts a start marker on the first point, whose icon comes from the category, and an end
     * marker on the last point, whose icon comes from the location value. A one-point closure gets
     * both markers at the same spot. When displayDetours is false only markers are added, which is
     * how selection changes redraw a closure without duplicating its lines. Nothing is drawn for
     * null data or an empty point list.
     */
    private void addClosureOverlays(Closure data, boolean selected, boolean displayDetours) {
        VectorDrawableCompat closureIconBitmap;
        MarkerOptions start = null, end = null;

        if (data != null && data.getPoints() != null && data.getPoints().size() > 0) {
            PolylineOptions polylineOptions = displayDetours ? new PolylineOptions() : null;

            for (int i = 0; i < data.getPoints().size(); i++) {
                Point p = data.getPoints().get(i);

                if (i == 0) {
                    closureIconBitmap = createLegendIcon(data.getCategory());

                    // A null icon, as for "None", means that end gets no marker.
                    if (closureIconBitmap != null) {
                        start = createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(closureIconBitmap,
                                        null,
                                        new LatLng(p.getLatitude(), p.getLongitude()),
                                        R.color.colorAppWhite,
                                        R.color.colorAppClosures,
                                        R.color.colorAppWhite,
                                        Integer.MIN_VALUE,
                                        selected,
                                        getResources().getDimension(R.dimen.marker_background_padding),
                                        -1), false);
                        // Title and tag both carry the closure id; click handlers read the tag to
                        // find the item again.
                        start.title(data.getId());
                    }
                }

                if (displayDetours) {
                    // Every point, including the first and last, becomes a vertex of the closure
                    // path.
                    polylineOptions.add(new LatLng(p.getLatitude(), p.getLongitude()));
                }

                // This is not an else branch, because with a single point index 0 is also the last
                // index.
                if (i == data.getPoints().size() - 1) {
                    closureIconBitmap = createLegendIcon(data.getLocation());

                    if (closureIconBitmap != null) {
                        end = createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(closureIconBitmap,
                                        null,
                                        new LatLng(p.getLatitude(), p.getLongitude()),
                                        R.color.colorAppWhite,
                                        R.color.colorAppClosures,
                                        R.color.colorAppWhite,
                                        Integer.MIN_VALUE,
                                        selected,
                                        getResources().getDimension(R.dimen.marker_background_padding),
                                        -1), false);
                        end.title(data.getId());
                    }
                }
            }

            if (displayDetours) {
                styleClosurePolyline(polylineOptions, ContextCompat.getColor(hostContext, R.color.colorAppClosuresPath));
                // The path is added even when the point list has one point, giving a single-vertex
                // polyline.
                Polyline pl = getMap().addPolyline(polylineOptions);

                setPolylineVisibleAlpha(pl, selected);
                // The id tag and clickability let onPolylineClick select the closure from its
                // path.
                pl.setTag(data.getId());
                pl.setClickable(true);

                closurePolylines.add(pl);
            }

            if (start != null) {
                Marker marker = getMap().addMarker(start);

                setMarkerVisibleAlpha(marker, selected);
                marker.setTag(data.getId());

                closureMarkers.add(marker);
            }

            if (end != null) {
                Marker marker = getMap().addMarker(end);

                setMarkerVisibleAlpha(marker, selected);
                marker.setTag(data.getId());

                closureMarkers.add(marker);
            }

            // Each detour with at least one point becomes its own clickable polyline in the detour
            // color, tagged with the parent closure's id, so tapping a detour selects its closure.
            if (data.getDetours() != null && data.getDetours().size() > 0 && displayDetours) {
                PolylineOptions pos;

                for (Detour de : data.getDetours()) {
                    if (de != null && de.getPoints() != null && de.getPoints().size() > 0) {
                        pos = new PolylineOptions();
                        styleClosurePolyline(pos, ContextCompat.getColor(hostContext, R.color.colorAppClosuresDetour));

                        for (Point p : de.getPoints()) {
                            pos.add(new LatLng(p.getLatitude(), p.getLongitude()));
                        }

                        Polyline pl = getMap().addPolyline(pos);

                        setPolylineVisibleAlpha(pl, selected);
                        pl.setTag(data.getId());
                        pl.setClickable(true);

                        closurePolylines.add(pl);
                    }
                }
            }
        }
    }

    private void addRoadworkMarker(Roadwork data, boolean selected) {
        // Roadworks are a single point, so they get one marker with the fixed roadwork icon. They
        // are not checked for a valid location here, unlike in computeBounds.
        MarkerOptions options = createMarkerOptions(new WorkspaceActivity.MarkerOptionsProperty(VectorDrawableCompat.create(getResources(),
                R.drawable.ic_marker_icn_roadwork,
                null),
                null,
                new LatLng(data.getLatitude(), data.getLongitude()),
                R.color.colorAppWhite,
                R.color.colorAppClosures,
                R.color.colorAppWhite,
                R.color.colorAppClosures,
                selected,
                getResources().getDimension(R.dimen.marker_background_padding),
                -1), false);
        // As with closures, the id goes into both title and tag so a click resolves back to this
        // roadwork.
        options.title(data.getId());

        Marker markerObj = getMap().addMarker(options);

        setMarkerVisibleAlpha(markerObj, selected);
        markerObj.setTag(data.getId());

        closureMarkers.add(markerObj);
    }

    /**
     * The only input is the context; the activity loads its data after the map is ready.
     */
    public static Intent newIntent(Context ctx) {
        return new Intent(ctx, ClosuresWorkspaceActivity.class);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_closures);
    }

    /**
     * Needs a map, because overlays are recreated. The old highlighted markers are removed before
     * the plain ones are added, so no duplicates remain. selectedInfo is nulled last because the
     * redraw reads it. For a closure only the markers are redrawn; its lines stay as they were.
     */
    private void clearSelection() {
        if (selectedInfo != null && getMap() != null) {
            removeMarkersFor(selectedInfo);

            if (selectedInfo instanceof Closure) {
                addClosureOverlays((Closure) selectedInfo, false, false);
            } else {
                // Anything that is not a Closure is treated as a Roadwork.
                addRoadworkMarker((Roadwork) selectedInfo, false);
            }

            selectedInfo = null;
        }
    }

    /**
     * Builds a box around every point that passes Utils.isValidLocation: closure points, detour
     * points and roadwork positions. It returns null when nothing was included, because
     * LatLngBounds.Builder.build() throws if no point was added. For example, points (49.2, 18.7)
     * and (49.3, 18.8) give a box from the first to the second.
     */
    private LatLngBounds computeBounds(List<Closure> closures, List<Roadwork> roadworks) {
        LatLngBounds.Builder bounds = new LatLngBounds.Builder();
        boolean boundsChanged = false;

        if (closures != null && closures.size() > 0) {
            for (Closure c : closures) {
                if (c.getPoints() != null && c.getPoints().size() > 0) {
                    for (Point p : c.getPoints()) {
                        if (Utils.isValidLocation(p.getLatitude(), p.getLongitude())) {
                            bounds.include(new LatLng(p.getLatitude(), p.getLongitude()));
                            boundsChanged = true;
                        }
                    }
                }

                if (c.getDetours() != null && c.getDetours().size() > 0) {
                    for (Detour de : c.getDetours()) {
                        if (de.getPoints() != null && de.getPoints().size() > 0) {
                            for (Point p : de.getPoints()) {
                                if (Utils.isValidLocation(p.getLatitude(), p.getLongitude())) {
                                    bounds.include(new LatLng(p.getLatitude(), p.getLongitude()));
                                    boundsChanged = true;
                                }
                            }
                        }
                    }
                }
            }
        }

        if (roadworks != null && roadworks.size() > 0) {
            for (Roadwork r : roadworks) {
                if (Utils.isValidLocation(r.getLatitude(), r.getLongitude())) {
                    bounds.include(new LatLng(r.getLatitude(), r.getLongitude()));
                    boundsChanged = true;
                }
            }
        }

        return boundsChanged ? bounds.build() : null;
    }

    /**
     * Searches closures first, then roadworks, and returns the first id match. A closure therefore
     * wins if both share an id, and null means the id is not in the current data.
     */
    private ClosureRoadworkTrafficInfo findInfoById(String id) {
        if (closuresData != null && closuresData.getClosures() != null) {
            for (Closure c : closuresData.getClosures()) {
                if (id.equals(c.getId())) {
                    return c;
                }
            }
        }

        if (roadworksData != null && roadworksData.getRoadworks() != null) {
            for (Roadwork r : roadworksData.getRoadworks()) {
                if (id.equals(r.getId())) {
                    return r;
                }
            }
        }

        return null;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        // Returning true consumes the click, so the map shows no info window and does not move the
        // camera by itself. Camera moves come only from selectItem.
        selectItem((String) marker.getTag());
        return true;
    }

    @Override
    public void onPolylineClick(Polyline polyline) {
        // The tag is the owning closure id, so tapping a path or a detour selects the same item as
        // tapping its markers.
        selectItem((String) polyline.getTag());
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_closures_workspace);
        addMapLayout(true);
        setupSwipeRefresh(R.color.colorAppClosures, R.color.colorAppClosures);

        this.hostContext = this;
        this.thisActivity = this;
        // This Handler runs the delayed sheet and zoom steps; onDestroy clears it.
        this.handler = new Handler();
        dataManager = DataManager.getInstance();

        // The lists must exist before any load or click, since every draw and removal touches
        // them.
        closureMarkers = new ArrayList<Marker>();
        closurePolylines = new ArrayList<Polyline>();
        markerPadding = (int) (getResources().getDimension(R.dimen.marker_oval_side_padding) * 0.8);

        // Both sheet views are inflated here so applyData can refresh them after a poll;
        // selectItem inflates them again only if they are null.
        headerView = (BottomSheetClosuresHeader) getInflater().inflate(R.layout.layout_bts_closures_marker_header, null);
        contentView = (BottomSheetClosuresContent) getInflater().inflate(R.layout.layout_bts_closures_marker_content, null);

        dashPattern = Arrays.asList(new PatternItem[]{new Dot(), new Gap(6)});

        setupToolbar(R.drawable.ic_back_icon_black,
                true,
                R.drawable.ic_workspace_tile_closures,
                getString(R.string.title_closures),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black,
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
                        // Clears the highlight before moving away from it to the user's location.
                        clearSelection();
                        moveToCurrentLocation(17.0f);
                    }

                    @Override
                    public void onInfoClick() {
                        // Inflated on first use and reused after that.
                        if (workspaceHeaderView == null) {
                            workspaceHeaderView = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_closures_workspace_header, null);
                        }

                        // Pressing info while sheet 100 is already open changes its state instead
                        // of reopening it.
                        if (getSheetId() == 100) {
                            cycleSheetState();
                        } else {
                            showWorkspaceHeaderSheetDelayed();
                        }
                    }

                    @Override
                    public void onZoomOutClick() {
                        // Clears the selection, then fits all data with 20 padding. If there is no
                        // data, or no point is a valid location, it falls back to the initial
                        // location at zoom 11.
                        clearSelection();

                        if (getMap() != null) {
                            int viewPadding = 20;

                            if ((closuresData != null && closuresData.getClosures() != null && closuresData.getClosures().size() > 0)
                                    || (roadworksData != null && roadworksData.getRoadworks() != null && roadworksData.getRoadworks().size() > 0)) {
                                LatLngBounds bnds = computeBounds(closuresData != null ? closuresData.getClosures() : null,
                                        roadworksData != null ? roadworksData.getRoadworks() : null);

                                if (bnds != null) {
                                    fitBounds(bnds, viewPadding);
                                } else {
                                    moveToInitialLocation(11.0f);
                                }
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
        // onMapReady runs once the map is available and starts the first load.
        mapFragment.getMapAsync(this);
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            // Cancels any request still running so its callback does not come back to this
            // activity.
            dataManager.cancelClosuresRoadworksTask();
        }
        // Drops the pending 200 ms sheet and 400 ms zoom runnables before the activity goes away.
        this.handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // NOTE: start polling after activity get started
        if (dataManager != null && dataManager.hasClosuresRoadworksTask()) {
            startPolling();
        }
    }

    @Override
    public void onStop() {
        // Polling runs only between onStart and onStop.
        stopPolling();
        super.onStop();
    }

    /**
     * Silent loads, which are polls, show no spinner and no error dialog. Without a network a
     * silent load does nothing at all.
     */
    private void loadData(boolean isSilent) {
        // NOTE: fetch data from remote source
        if (Utils.isNetworkAvailable(hostContext)) {
            if (!isSilent) {
                // NOTE: activity indicator
                getSwipeRefreshLayout().setRefreshing(true);
            }

            // The lambda passes the manager's second value on as isSilent; see onDataLoaded.
            dataManager.loadClosuresRoadworks(isSilent, (ClosuresRoadworksObject item, boolean forceRefresh, boolean parseError) -> onDataLoaded(item, forceRefresh, parseError));
        } else {
            if (!isSilent) {
                // NOTE: disable loading indicator
                getSwipeRefreshLayout().setRefreshing(false);

                // NOTE: no internet connection
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    /**
     * Maps a category string to its legend drawable; "None" returns null, meaning no marker. The
     * drawable is inset by markerPadding on its left and top edges. For example, a 48x48 icon with
     * padding 10 gets bounds (10, 10, 48, 48), and the stored size becomes 58x58.
     */
    private VectorDrawableCompat createLegendIcon(String category) {
        VectorDrawableCompat iconBitmap;

        int resourceId = 0;

        switch (category) {
            case "OneWay":
                resourceId = R.drawable.ic_legend_icon_closure_oneway;
                break;
            case "TwoWay":
                resourceId = R.drawable.ic_legend_icon_closure_twoway;
                break;
            case "Water":
                resourceId = R.drawable.ic_legend_icon_closure_water;
                break;
            case "Over125":
                resourceId = R.drawable.ic_legend_icon_closure_125t;
                break;
            case "Over75":
                resourceId = R.drawable.ic_legend_icon_closure_75t;
                break;
            case "Over60":
                resourceId = R.drawable.ic_legend_icon_closure_60t;
                break;
            case "Over35":
                resourceId = R.drawable.ic_legend_icon_closure_35t;
                break;
            case "Danger":
                resourceId = R.drawable.ic_legend_icon_closure_danger;
                break;
            case "None":
                return null;
        }

        iconBitmap = VectorDrawableCompat.create(getResources(),
                resourceId,
                null);

        if (iconBitmap != null) {
            iconHeight = iconBitmap.getIntrinsicHeight();
            iconWidth = iconBitmap.getIntrinsicWidth();

            // The right and bottom edges stay at the intrinsic size, so the icon is drawn inside a
            // box shrunk by the padding.
            iconBitmap.setBounds(markerPadding, markerPadding, iconWidth, iconHeight);
            iconHeight += markerPadding;
            iconWidth += markerPadding;

            return iconBitmap;
        } else {
            return null;
        }
    }

    /**
     * The lambda in loadData passes its second value here as isSilent, and that value goes on to
     * applyData. The third argument is not read. isFinishing() stops a late
     * response from drawing on an activity that is closing.
     */
    private void onDataLoaded(ClosuresRoadworksObject item, boolean isSilent, boolean parseError) {
        if (!isFinishing()) {
            applyData(item, isSilent);
        }
    }

    /**
     * A null tag is ignored. A new id clears the old highlight, redraws the item's markers
     * highlighted and fills the sheet. Tapping the item that is already selected skips all of that
     * and only zooms again.
     */
    public void selectItem(String markerId) {
        if (markerId != null) {
            if (selectedInfo == null || !selectedInfo.getId().equals(markerId)) {
                clearSelection();
                selectedInfo = findInfoById(markerId);
                // The found item's plain markers must be removed before the highlighted ones are
                // added, or both copies would stay on the map.
                removeMarkersFor(selectedInfo);

                if (selectedInfo instanceof Closure) {
                    addClosureOverlays((Closure) selectedInfo, true, false);
                } else {
                    addRoadworkMarker((Roadwork) selectedInfo, true);
                }

                // NOTE: bottom sheet handling begin
                if (headerView == null) {
                    headerView = (BottomSheetClosuresHeader) getInflater().inflate(R.layout.layout_bts_closures_marker_header, null);
                }
                if (contentView == null) {
                    contentView = (BottomSheetClosuresContent) getInflater().inflate(R.layout.layout_bts_closures_marker_content, null);
                }

                headerView.setupData(selectedInfo);
                // The header callbacks are set on each selection, since the header may have been
                // inflated again just above.
                headerView.setupCallbacks(headerCallbacks);
                contentView.setupData(selectedInfo);

                if (getSheetId() != 101) {
                    // If the item sheet is not showing, it opens after the hide-and-delay step.
                    showClosureSheetDelayed();
                } else {
                    // The sheet is already open with new text, so the peek height is measured
                    // again before collapsing.
                    evaluatePeekHeight(headerView);
                    collapseOrHideSheet();
                    // NOTE: bottom sheet handling end
                }
            }

            // NOTE: Zoom into layer marker
            LatLngBounds bounds;

            // A closure is framed by its path and detours; a roadwork is framed by its single
            // point.
            if (selectedInfo instanceof Closure) {
                bounds = computeBounds(Collections.singletonList((Closure) selectedInfo), null);
            } else {
                bounds = computeBounds(null, Collections.singletonList((Roadwork) selectedInfo));
            }

            if (bounds != null) {
                // Padding 25 here, compared with 20 for the zoom-out view of all data.
                fitBounds(bounds, 25);
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        super.onMapReady(map);

        try {
            // loadRawResourceStyle throws Resources.NotFoundException when the raw resource is
            // missing. That case is only logged, and the map keeps its default style.
            MapStyleOptions style = MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information);
            map.setMapStyle(style);
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }

        // set a listeners
        getMap().setOnMarkerClickListener(this);
        // The listeners are set before the first load so the overlays can be tapped as soon as
        // they appear.
        getMap().setOnPolylineClickListener(this);

        // The first, visible load; applyData starts polling only after it succeeds.
        loadData(false);
    }

    @Override
    public void onPoll() {
        // Each poll reloads silently: no spinner or dialogs, and every overlay is redrawn with the
        // selection kept.
        loadData(true);
    }
}

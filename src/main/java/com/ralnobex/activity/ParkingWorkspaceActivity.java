/*
 * Shows parking lots as clustered map markers, with a bottom sheet that holds either the list
 * header (sheet id 100) or one selected lot (sheet id 101). onMapReady builds the ClusterManager
 * and its renderer, then makes a user load; the first successful user load starts polling. Each
 * non-null response is stored in parkingObject and its lots are given to the cluster manager.
 * After every camera move, only the lots inside the visible map area are clustered. Selecting a
 * lot stores it in selectedLot and re-adds it so its marker is drawn highlighted; clearSelectedLot
 * undoes this, and hiding sheet 101 calls it through sheetChangeListener.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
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
import com.ralnobex.model.ParkingLot;
import com.ralnobex.model.ParkingObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetParkingContent;
import com.ralnobex.view.BottomSheetParkingHeader;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Collection;

import timber.log.Timber;

public class ParkingWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener, GoogleMap.OnCameraIdleListener, WorkspaceActivity.IPollingListener {

    private Context context;
    private Handler handler;
    private ParkingWorkspaceActivity activity;
    private DataManager dataManager;
    /**
     * The highlighted lot, or null; the renderer compares each item to it with equals.
     */
    private ParkingLot selectedLot;
    /**
     * Created in onMapReady, so it is null until the map is ready.
     */
    private ClusterManager<ParkingLot> clusterManager;
    private BottomSheetParkingHeader headerView;
    private BottomSheetParkingContent contentView;
    /**
     * Latest non-null response, read by the zoom-out button and by onCameraIdle to rebuild the
     * visible items.
     */
    private ParkingObject parkingObject;
    /**
     * Inflated on the first info click and then reused.
     */
    private LinearLayout listHeaderView;

    public static Intent createIntent(Context context) {
        return new Intent(context, ParkingWorkspaceActivity.class);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_parking);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_parking_workspace);
        addMapLayout(true);
        setupSwipeRefresh(R.color.colorAppParking, R.color.colorAppParking);
        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();
        // Header and content are inflated once and refilled for every lot that gets selected.
        headerView = (BottomSheetParkingHeader) getInflater().inflate(R.layout.layout_bts_parking_marker_header, null);
        contentView = (BottomSheetParkingContent) getInflater().inflate(R.layout.layout_bts_parking_marker_content, null);
        setupToolbar(
                R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_tile_parking,
                getString(R.string.title_parking),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true,
                R.drawable.ic_workspace_btn_payparking_black, true,
                new IWorkspaceToolbarClickListener() {

                    @Override
                    public void onParkingClick() {
                        Utils.openUrl(context, getString(R.string.parking_payment_url));
                    }

                    @Override
                    public void onLocationClick() {
                        // The selection is cleared before the camera moves to the user at zoom
                        // level 17.
                        clearSelectedLot();
                        moveToCurrentLocation(17.0F);
                    }

                    @Override
                    public void onInfoClick() {
                        // CHECK FOR NULL
                        if (listHeaderView == null) {
                            listHeaderView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_parking_workspace_header, null);
                            listHeaderView.findViewById(R.id.ll_bts_header_parking_close).setOnClickListener(this::onCloseClick);
                        }
                        // If the list sheet is already up, its state is cycled; any other sheet is
                        // hidden first and the list appears 200 ms later.
                        if (getSheetId() == 100) {
                            cycleSheetState();
                        } else {
                            showListSheetAfterHide();
                        }
                    }

                    private void onCloseClick(View view) {
                        hideSheet();
                    }

                    @Override
                    public void onZoomOutClick() {
                        clearSelectedLot();
                        // Fits the map to every lot with a valid position, using padding 20. An
                        // empty lot list, or one with no valid position, falls back to the initial
                        // location. Without a map or data, nothing moves.
                        if (getMap() != null && parkingObject != null && parkingObject.getParkingLots() != null) {
                            if (parkingObject.getParkingLots().size() > 0) {
                                LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
                                boolean hasValidLocation = false;
                                for (ParkingLot lot : parkingObject.getParkingLots()) {
                                    if (Utils.isValidLocation(lot.getLatitude(), lot.getLongitude())) {
                                        boundsBuilder.include(new LatLng(lot.getLatitude(), lot.getLongitude()));
                                        hasValidLocation = true;
                                    }
                                }
                                if (hasValidLocation) {
                                    fitBounds(boundsBuilder.build(), 20);
                                } else {
                                    moveToInitialLocation(11);
                                }
                            } else {
                                moveToInitialLocation(11);
                            }
                        }
                    }
                }
        );
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    private void loadParking(boolean polling) {
        if (Utils.isNetworkAvailable(context)) {
            // Same pattern as the other workspaces: only a user load shows the spinner or the
            // no-network dialog.
            if (!polling) {
                getSwipeRefreshLayout().setRefreshing(true);
            }
            dataManager.loadParking(polling, (parking, forceRefresh, parseError) -> onParkingLoaded(parking, forceRefresh, parseError));
        } else {
            if (!polling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    private void showListSheetAfterHide() {
        hideSheet();
        handler.postDelayed(this::showListSheet, 200L);
    }

    /**
     * The list sheet has a header and no content; the selection is cleared so no marker stays
     * highlighted under it.
     */
    private void showListSheet() {
        clearSelectedLot();
        showSheet(listHeaderView, null, 100, null);
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
    }

    private void onParkingLoaded(ParkingObject parking, boolean polling, boolean parseError) {
        if (!isFinishing()) {
            showParkingData(parking, polling);
        }
    }

    private void showSelectedLotSheetAfterHide() {
        hideSheet();
        handler.postDelayed(this::showSelectedLotSheet, 200L);
    }

    private void finishRefresh() {
        getSwipeRefreshLayout().setRefreshing(false);
        getZoomOutView().performClick();
    }

    /**
     * Removing the lot and re-adding it after selectedLot is null makes the renderer draw it again
     * with the plain icon and alpha. Setting the field before addItem is what turns the highlight
     * off. Without a map, nothing changes and the selection is kept.
     */
    private void clearSelectedLot() {
        if (selectedLot != null && getMap() != null) {
            ParkingLot lot = selectedLot;
            clusterManager.removeItem(lot);
            selectedLot = null;
            clusterManager.addItem(lot);
            clusterManager.cluster();
        }
    }

    private void showParkingData(ParkingObject parking, boolean polling) {
        // Same four cases as the level-of-service screen: null polls are ignored, and a null user
        // load shows the no-data dialog.
        if (parking != null || !polling) {
            if (parking == null) {
                // Show no data dialog.
                showMessageDialog(
                        getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_data_msg),
                        89);
            } else {
                // A poll calls clearItems() on the cluster manager before handing over the new
                // lots. The first user load starts polling instead.
                if (polling) {
                    clusterManager.clearItems();
                } else {
                    startPollingWith(activity);
                    startPolling();
                }
                // The latest response is kept for the zoom-out button and for onCameraIdle().
                parkingObject = parking;
                // All lots are added here; the next camera idle narrows them to the visible ones.
                clusterManager.addItems(parking.getParkingLots());
                clusterManager.cluster();
                // The sheet is refilled from the lot stored at selection time, not from a lot
                // object in the new response.
                if (selectedLot != null) {
                    headerView.setupData(selectedLot);
                    contentView.setupData(selectedLot);
                }
            }
        }
        if (!polling) {
            // A user load ends 400 ms later by clicking zoom-out, which fits the camera to every
            // lot with a valid position.
            handler.postDelayed(this::finishRefresh, 400L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (dataManager != null) {
            if (dataManager.hasParkingTask()) {
                startPolling();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            dataManager.cancelParkingTask();
        }
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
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
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        clusterManager = new ClusterManager<>(this, googleMap);
        // Marker clicks are routed through the cluster manager so that its cluster and item
        // listeners below receive them.
        clusterManager.setAnimation(false);
        clusterManager.setOnClusterClickListener(this);
        clusterManager.setOnClusterItemClickListener(this);
        CustomClusterRenderer customClusterRenderer = new CustomClusterRenderer(this, googleMap, clusterManager);
        clusterManager.setRenderer(customClusterRenderer);
        googleMap.setOnMarkerClickListener(clusterManager);
        googleMap.setOnCameraIdleListener(this);
        loadParking(false);
    }

    @Override
    public boolean onClusterItemClick(ClusterItem clusterItem) {
        selectLot((ParkingLot) clusterItem);
        // Returning true consumes the click, so the map does not run its default marker behaviour.
        return true;
    }


    /**
     * Does nothing for null or for a lot equal to the current one. A previous selection is cleared
     * first so it is drawn plain. The new lot is then removed and re-added so it is drawn
     * highlighted. If sheet 101 is already showing, only its peek height and state are updated;
     * otherwise the current sheet is hidden and sheet 101 appears 200 ms later.
     */
    public void selectLot(ParkingLot selectedLot) {
        if (selectedLot != null && !selectedLot.equals(this.selectedLot)) {
            if (this.selectedLot != null) {
                clearSelectedLot();
            }
            this.selectedLot = selectedLot;
            clusterManager.removeItem(this.selectedLot);
            clusterManager.addItem(this.selectedLot);
            clusterManager.cluster();
            headerView.setupData(this.selectedLot);
            headerView.setupCallbacks(headerCallbacks);
            contentView.setupData(this.selectedLot);
            if (getSheetId() != 101) {
                showSelectedLotSheetAfterHide();
            } else {
                evaluatePeekHeight(headerView);
                collapseOrHideSheet();
            }
        }
    }

    private void showSelectedLotSheet() {
        showSheet(headerView, contentView, 101, null);
        collapseOrHideSheet();
        scheduleDeferredListener(sheetChangeListener);
    }

    /**
     * The header's close action just hides the sheet.
     */
    BottomSheetParkingHeader.IBottomSheetCallbacks headerCallbacks = () -> hideSheet();

    private IWorkspaceBottomSheetChangeListener sheetChangeListener = (sheetId, state) -> onSheetStateChanged(sheetId, state);

    /**
     * Only hiding the lot sheet (101) clears the selection; state changes of the list sheet are
     * ignored.
     */
    private void onSheetStateChanged(int sheetId, int state) {
        if (sheetId == 101) {
            if (state == BOTTOM_SHEET_HIDDEN) {
                clearSelectedLot();
            }
        }
    }

    @Override
    public void onCameraIdle() {
        // Rebuilds the cluster items from the stored response, keeping the lots whose position is
        // visible. For example, with 30 lots and 8 on screen, the manager ends up holding 8. With
        // no stored response, the current items stay.
        if (parkingObject != null) {
            if (parkingObject.getParkingLots() != null) {
                ArrayList<ParkingLot> visibleClusterList = new ArrayList<>();
                clusterManager.clearItems();
                for (ParkingLot lot : parkingObject.getParkingLots()) {
                    if (isVisibleOnMap(lot.getPosition())) {
                        visibleClusterList.add(lot);
                    }
                }
                clusterManager.addItems(visibleClusterList);
                clusterManager.cluster();
            }
        }
    }

    @Override
    public void onPoll() {
        loadParking(true);
    }

    /**
     * Clusters get an icon drawn before rendering; single lots get theirs after rendering, so
     * their look follows selectedLot each time they are re-added.
     */
    private class CustomClusterRenderer extends DefaultClusterRenderer<ParkingLot> {

        CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<ParkingLot> clusterManager) {
            super(context, map, clusterManager);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<ParkingLot> cluster, MarkerOptions markerOptions) {
            super.onBeforeClusterRendered(cluster, markerOptions);
            markerOptions.icon(BitmapDescriptorFactory.fromBitmap(createClusterIcon(cluster)));
        }

        @Override
        protected void onBeforeClusterItemRendered(ParkingLot item, MarkerOptions markerOptions) {
            super.onBeforeClusterItemRendered(item, markerOptions);
        }

        @Override
        protected void onClusterItemRendered(ParkingLot item, Marker marker) {
            super.onClusterItemRendered(item, marker);
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(createMarkerIcon(item, item.equals(selectedLot))));
            // Both icon and alpha depend on whether this item equals selectedLot.
            setMarkerVisibleAlpha(marker, item.equals(selectedLot));
        }
    }

    private Bitmap createMarkerIcon(ParkingLot lot, boolean selected) {
        String title;
        int overlayColor;
        // A lot shows its free-place count only when occupancy exists and both free places and
        // capacity are zero or more. For example, 0 free of 50 shows "0" in red, 12 free shows
        // "12" in green, and -1 free shows the n/a text in the disabled colour.
        if (lot.getOccupancy() != null && lot.getOccupancy().getFreePlaces() >= 0 && lot.getOccupancy().getCapacity() >= 0) {
            title = String.valueOf(lot.getOccupancy().getFreePlaces());
            overlayColor = lot.getOccupancy().getFreePlaces() > 0 ? R.color.colorAppParkingGreen : R.color.colorAppParkingRed;
        } else {
            overlayColor = R.color.colorAppParkingDisabled;
            title = getString(R.string.string_na);
        }
        MarkerOptionsProperty properties = new MarkerOptionsProperty(
                null,
                title,
                new LatLng(lot.getLatitude(), lot.getLongitude()),
                R.color.colorAppWhite,
                R.color.colorAppParking,
                R.color.colorAppWhite,
                overlayColor,
                selected,
                getResources().getDimension(R.dimen.marker_oval_side_padding_parking),
                -1);
        return renderMarkerBitmap(properties, false);
    }

    private Bitmap createClusterIcon(Cluster<ParkingLot> cluster) {
        // Green as soon as one lot of the cluster has free places.
        int overlayColor = R.color.colorAppParkingRed;
        // A lot with null occupancy counts as having no free places. So a cluster of three lots
        // with 0, 0 and 4 free places turns green at the third.
        for (ParkingLot clusterItem : cluster.getItems()) {
            if (clusterItem.getOccupancy() != null && clusterItem.getOccupancy().getFreePlaces() > 0) {
                overlayColor = R.color.colorAppParkingGreen;
                break;
            }
        }
        MarkerOptionsProperty properties = new MarkerOptionsProperty(
                VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null),
                null,
                cluster.getPosition(),
                R.color.colorAppWhite,
                overlayColor,
                R.color.colorAppWhite,
                overlayColor,
                false,
                getResources().getDimension(R.dimen.cluster_oval_side_padding),
                -1);
        return createMarkerBitmap(properties);
    }

    @Override
    public boolean onClusterClick(Cluster cluster) {
        LatLngBounds.Builder builder = LatLngBounds.builder();

        // The raw Cluster type needs the unchecked cast to read the items as parking lots.
        for (ParkingLot item : (Collection<ParkingLot>) cluster.getItems()) {
            builder.include(item.getPosition());
        }

        LatLngBounds bounds = builder.build();
        // The camera fits every lot of the tapped cluster with padding 20, and returning true
        // skips the default click handling.
        fitBounds(bounds, 20);
        return true;
    }

}

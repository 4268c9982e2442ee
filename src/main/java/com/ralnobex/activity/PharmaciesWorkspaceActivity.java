/*
 * Shows pharmacies as clustered markers on a map, colours them by the status text each pharmacy
 * carries, and keeps the list fresh by polling. Once the map fragment reports ready, onMapReady
 * builds the ClusterManager and starts the first load. The loaded result lands in
 * applyPharmacyData, which starts 60-second polling the first time. Selecting a marker stores
 * selectedPharmacy, re-renders it with the selected icon and opens detail sheet 101. Hiding that
 * sheet, or the zoom-out, location and info actions, clears the selection again. Delayed sheet and
 * refresh steps share one Handler, whose pending posts are dropped in onDestroy.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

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
import com.ralnobex.model.Pharmacy;
import com.ralnobex.model.PharmacyObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetPharmacyContent;
import com.ralnobex.view.BottomSheetPharmacyHeader;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.Collection;

import timber.log.Timber;

public class PharmaciesWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, ClusterManager.OnClusterClickListener, ClusterManager.OnClusterItemClickListener,
  GoogleMap.OnCameraIdleListener, WorkspaceActivity.IPollingListener {

  /**
   * Shared singleton that runs the pharmacy requests; onDestroy cancels its task and onStart uses
   * it to decide whether polling resumes.
   */
  private DataManager dataManager;
  private Context context;
  private PharmaciesWorkspaceActivity activity;
  /**
   * Null until onMapReady runs; every load path starts from onMapReady or a poll, so items are
   * only added after it exists.
   */
  private ClusterManager<Pharmacy> clusterManager;
  /**
   * Latest full response; onCameraIdle filters it to the visible area without refetching, and
   * zoom-out fits bounds to it.
   */
  private PharmacyObject pharmacyData;
  private MarkerClusterCache markerClusterCache;
  private Handler handler;
  private BottomSheetPharmacyHeader bottomSheetHeader;
  private BottomSheetPharmacyContent bottomSheetContent;
  private RelativeLayout workspaceHeader;
  /**
   * The pharmacy whose marker is drawn with the selected icon and whose data fills the detail
   * sheet; null when nothing is selected.
   */
  private Pharmacy selectedPharmacy;
  /**
   * Passed to scheduleDeferredListener whenever a sheet is shown, so hiding sheet 101 clears the
   * selection.
   */
  private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = (sheetId, sheetState) -> { onBottomSheetChanged(sheetId, sheetState); };
  BottomSheetPharmacyHeader.IBottomSheetCallbacks bottomSheetCallbacks = this::hideSheet;

  /**
   * Lazily builds and keeps one BitmapDescriptor per icon variant, so markers of the same colour
   * and selection state share a single bitmap instead of rendering one each.
   */
  private class MarkerClusterCache {

    private BitmapDescriptor greyClusterIcon, openClusterIcon;
    private BitmapDescriptor greyMarker, greySelectedMarker, openedMarker, openedSelectedMarker, closingMarker, closingSelectedMarker;

    private Bitmap createClusterBitmap(LatLng position, int colorId) {
      // Uses the grouped-marker drawable in white over the given colour, with cluster padding and
      // no selected state.
      MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_groupped, null), null, position, R.color.colorAppWhite, colorId, R.color.colorAppWhite, colorId, false, getResources().getDimension(R.dimen.cluster_oval_side_padding), -1);
      return createMarkerBitmap(markerOptionsProperty);
    }

    private Bitmap createPharmacyBitmap(Pharmacy pharmacy, boolean selected, int colorId) {
      MarkerOptionsProperty markerOptionsProperty = new MarkerOptionsProperty(VectorDrawableCompat.create(getResources(), R.drawable.ic_marker_icn_pharmacy, null), null, new LatLng(pharmacy.getLatitude(), pharmacy.getLongitude()), R.color.colorAppWhite, R.color.colorAppPharmacy, R.color.colorAppWhite, colorId, selected, getResources().getDimension(R.dimen.marker_oval_side_padding_2), -1);
      // Rendered without the cluster-style wrapper; the selected flag and the status colour are
      // the only things that vary between the six pharmacy icons.
      return renderMarkerBitmap(markerOptionsProperty, false);
    }

    // Clusters containing a closed pharmacy are drawn grey
    BitmapDescriptor getClusterIcon(Cluster<Pharmacy> cluster) {
      // One closed pharmacy is enough to stop the scan; e.g. items with statuses Opened, Closed,
      // Opened give a grey cluster after the second item.
      boolean isGrey = false;
      for(Pharmacy pharmacy : cluster.getItems()) {
        if("Closed".equals(pharmacy.getPhone())) {
          isGrey = true;
          break;
        }
      }
      if(isGrey) {
        // The cache is keyed only by colour, so the bitmap built at the first cluster's position
        // is reused for every later cluster of that colour.
        if(greyClusterIcon == null)
          greyClusterIcon = BitmapDescriptorFactory.fromBitmap(createClusterBitmap(cluster.getPosition(), R.color.colorAppPharmacyGrey));
        return greyClusterIcon;
      } else {
        if(openClusterIcon == null)
          openClusterIcon = BitmapDescriptorFactory.fromBitmap(createClusterBitmap(cluster.getPosition(), R.color.colorAppPharmacy));
        return openClusterIcon;
      }
    }

    /**
     * Status is read from getPhone(): "Opened" uses the pharmacy colour, "Closing" orange, and any
     * other value grey; each colour has a selected and an unselected variant, built on first use.
     */
    BitmapDescriptor getPharmacyIcon(Pharmacy pharmacy, boolean isSelected) {
      if (pharmacy.getPhone().equals("Opened"))
        if(isSelected) {
          if (openedSelectedMarker == null)
            openedSelectedMarker = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, true, R.color.colorAppPharmacy));
          return openedSelectedMarker;
        } else {
          if (openedMarker == null)
            openedMarker = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, false, R.color.colorAppPharmacy));
          return openedMarker;
        }
      else if(pharmacy.getPhone().equals("Closing"))
        if(isSelected) {
          if(closingSelectedMarker == null)
            closingSelectedMarker = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, true, R.color.colorAppPharmacyOrange));
          return closingSelectedMarker;
        } else {
          if (closingMarker == null)
            closingMarker = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, false, R.color.colorAppPharmacyOrange));
          return closingMarker;
        }
      else {
        if(isSelected) {
          if(greySelectedMarker == null)
            greySelectedMarker = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, true, R.color.colorAppPharmacyGrey));
          return greySelectedMarker;
        } else {
          if (greyMarker == null)
            greyMarker = BitmapDescriptorFactory.fromBitmap(createPharmacyBitmap(pharmacy, false, R.color.colorAppPharmacyGrey));
          return greyMarker;
        }
      }
    }
  }

  /**
   * Replaces the library's default cluster and marker icons with those from markerClusterCache.
   */
  private class CustomClusterRenderer extends DefaultClusterRenderer<Pharmacy> {

    CustomClusterRenderer(Context context, GoogleMap map, ClusterManager<Pharmacy> clusterManager) {
      super(context, map, clusterManager);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<Pharmacy> cluster, MarkerOptions markerOptions) {
      super.onBeforeClusterRendered(cluster, markerOptions);
      // Runs after the default setup so this icon overrides the default cluster icon.
      markerOptions.icon(markerClusterCache.getClusterIcon(cluster));
    }

    @Override
    protected void onBeforeClusterItemRendered(Pharmacy pharmacy, MarkerOptions markerOptions) {
      super.onBeforeClusterItemRendered(pharmacy, markerOptions);
    }

    @Override
    protected void onClusterItemRendered(Pharmacy pharmacy, Marker marker) {
      super.onClusterItemRendered(pharmacy, marker);
      // Icon and alpha are set on the live marker after rendering, so a marker re-rendered after
      // selection changes switches between the selected and normal look.
      marker.setIcon(markerClusterCache.getPharmacyIcon(pharmacy, pharmacy.equals(selectedPharmacy)));
      setMarkerVisibleAlpha(marker, pharmacy.equals(selectedPharmacy));
    }
  }

  private void onRefreshDone() {
    getSwipeRefreshLayout().setRefreshing(false);
    // Ends the spinner shown by loadPharmacies and centres the map on the user at zoom 17.
    moveToCurrentLocation(17f);
  }

  private void showBottomSheetDelayed() {
    // Hides the current sheet first; the 200 ms delay gives it time to go before the new sheet is
    // shown.
    hideSheet();
    handler.postDelayed(() -> { showBottomSheetLayout(); }, 200);
  }

  private void showWorkspaceHeaderDelayed() {
    hideSheet();
    handler.postDelayed(() -> { showWorkspaceHeaderLayout(); }, 200);
  }

  private void applyPharmacyData(PharmacyObject response, boolean isPolling) {
    // Cases: null during polling does nothing; null on a manual load shows a no-data dialog; data
    // during polling replaces all items; data on the first load starts polling.
    if(response != null || !isPolling) {
      if(response == null) {
        showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
      } else {
        // Only polls clear the items; the first load adds into the still-empty manager, and a
        // later manual load adds on top of the existing items.
        if(isPolling)
          clusterManager.clearItems();
        else {
          // Polling is started here, after the first successful non-polling load, at a 60000 ms
          // (one minute) interval.
          startPollingWith(activity);
          setPollingInterval(60000);
          startPolling();
        }
        pharmacyData = response;
        clusterManager.addItems(response.getPharmacies());
        clusterManager.cluster();
        // Refreshes the open detail sheet with the stored selection object, which may differ from
        // the entry in the new response.
        if(selectedPharmacy != null) {
          bottomSheetHeader.setupData(selectedPharmacy);
          bottomSheetContent.setupData(selectedPharmacy);
        }
      }
    }
    // Runs for manual loads only, including the no-data case, so the refresh spinner always stops
    // after 400 ms.
    if(!isPolling)
      handler.postDelayed(this::onRefreshDone, 400);
  }

  public static Intent createPharmaciesIntent(Context context) {
    return new Intent(context, PharmaciesWorkspaceActivity.class);
  }

  /**
   * Removing the item, clearing the field and re-adding it makes the renderer draw it again with
   * the unselected icon, because selectedPharmacy is already null when it is rendered.
   */
  private void clearSelectedPharmacy() {
    if(selectedPharmacy != null && getMap() != null) {
      Pharmacy p = selectedPharmacy;
      clusterManager.removeItem(selectedPharmacy);
      selectedPharmacy = null;
      clusterManager.addItem(p);
      clusterManager.cluster();
    }
  }

  private void loadPharmacies(boolean isPolling) {
    // Without a network a poll fails silently; a manual load stops the spinner and shows a
    // no-internet dialog.
    if(Utils.isNetworkAvailable(context)) {
      if (!isPolling)
        getSwipeRefreshLayout().setRefreshing(true);
      dataManager.loadPharmacies(isPolling, (response, isPollingOut, error) -> onPharmaciesLoaded(response, isPollingOut, error));
    } else if(!isPolling) {
      getSwipeRefreshLayout().setRefreshing(false);
      showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
    }
  }

  private void onPharmaciesLoaded(PharmacyObject response, boolean isPolling, boolean error) {
    // Drops results that arrive while the activity is finishing, so no dialogs or map updates
    // touch a closing screen.
    if(!isFinishing())
      applyPharmacyData(response, isPolling);
  }

  // 101 is the pharmacy detail sheet shown by showBottomSheetLayout
  private void onBottomSheetChanged(int sheetId, int sheetState) {
    // Any other sheet or state, such as the header sheet 100, keeps the selection.
    if(sheetId == 101 && sheetState == BOTTOM_SHEET_HIDDEN)
      clearSelectedPharmacy();
  }

  private void showBottomSheetLayout() {
    showSheet(bottomSheetHeader, bottomSheetContent, 101, null);
    collapseOrHideSheet();
    scheduleDeferredListener(bottomSheetChangeListener);
  }

  private void showWorkspaceHeaderLayout() {
    clearSelectedPharmacy();
    showSheet(workspaceHeader, null, 100, null);
    collapseOrHideSheet();
    scheduleDeferredListener(bottomSheetChangeListener);
  }

  // Re-cluster only the pharmacies inside the visible map area
  @Override
  public void onCameraIdle() {
    // clearItems runs first, so a pharmacy that leaves the visible area also leaves the clusters;
    // pharmacyData itself keeps every pharmacy.
    if(pharmacyData != null && pharmacyData.getPharmacies() != null) {
      ArrayList<Pharmacy> visiblePharmacies = new ArrayList<>();
      clusterManager.clearItems();
      for(Pharmacy pharmacy : pharmacyData.getPharmacies()) {
        if(isVisibleOnMap(pharmacy.getPosition()))
          visiblePharmacies.add(pharmacy);
      }
      clusterManager.addItems(visiblePharmacies);
      clusterManager.cluster();
    }
  }

  public void selectPharmacy(Pharmacy pharmacy) {
    // Selecting the pharmacy that is already selected, or null, does nothing.
    if(pharmacy != null && !pharmacy.equals(selectedPharmacy)){
      selectedPharmacy = pharmacy;
      // Adding and re-clustering makes the marker render again so onClusterItemRendered picks the
      // selected icon.
      clusterManager.addItem(pharmacy);
      clusterManager.cluster();
      bottomSheetHeader.setupData(selectedPharmacy);
      bottomSheetHeader.setupCallbacks(bottomSheetCallbacks);
      bottomSheetContent.setupData(selectedPharmacy);
      // If another sheet or none is open, it is swapped for the detail sheet after a delay; if the
      // detail sheet is already open, only its peek height and state are updated for the new
      // content.
      if(getSheetId() != 101)
        showBottomSheetDelayed();
      else {
        evaluatePeekHeight(bottomSheetHeader);
        collapseOrHideSheet();
      }
    }
  }

  @Override
  public String getFeedbackContext() { return getString(R.string.title_pharmacy); }

  @Override
  public boolean onClusterItemClick(ClusterItem item) {
    selectPharmacy((Pharmacy)item);
    // Returning true marks the click as handled.
    return true;
  }

  @Override
  public boolean onClusterClick(Cluster cluster) {
    // Zooms so that every pharmacy in the tapped cluster fits on screen with 20 padding; true
    // marks the click as handled.
    LatLngBounds.Builder builder = LatLngBounds.builder();
    for(Pharmacy p : (Collection<Pharmacy>) cluster.getItems())
      builder.include(p.getPosition());
    fitBounds(builder.build(), 20);
    return true;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_pharmacies_workspace);

    addMapLayout(true);
    setupSwipeRefresh(R.color.colorAppPharmacy, R.color.colorAppPharmacy);

    // context and activity both point to this instance; activity is what applyPharmacyData
    // registers as the polling listener.
    context = this;
    activity = this;
    handler = new Handler();
    markerClusterCache = new MarkerClusterCache();
    dataManager = DataManager.getInstance();
    // Both sheet views are inflated once and reused for every selection; setupData only refills
    // them.
    bottomSheetHeader = (BottomSheetPharmacyHeader) getInflater().inflate(R.layout.layout_bts_pharmacy_marker_header, null);
    bottomSheetContent = (BottomSheetPharmacyContent) getInflater().inflate(R.layout.layout_bts_pharmacy_marker_content, null);

    setupToolbar(R.drawable.ic_back_icon_black, true,
                R.drawable.ic_workspace_tile_pharmacies, getString(R.string.title_pharmacy),
                R.color.colorAppBlack,
                R.drawable.ic_dashboard_icon_info_black, true,
                R.drawable.ic_workspace_btn_center_black, true,
                R.drawable.ic_workspace_btn_zoomout_black, true,
                -1, true,
                new IWorkspaceToolbarClickListener() {
                  @Override
                  public void onParkingClick() { }
                  @Override
                  public void onLocationClick() {
                    clearSelectedPharmacy();
                    moveToCurrentLocation(17f);
                  }
                  @Override
                  public void onInfoClick() {
                    if(workspaceHeader == null)
                      workspaceHeader = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_pharmacy_workspace_header, null);
                    // A second tap on info while header sheet 100 is showing cycles its state
                    // instead of rebuilding it.
                    if(getSheetId() == 100)
                      cycleSheetState();
                    else
                      showWorkspaceHeaderDelayed();
                  }
                  @Override
                  public void onZoomOutClick() {
                    clearSelectedPharmacy();
                    // Nothing happens until the map and data exist; an empty list goes to the
                    // initial location at zoom 11.
                    if(getMap() != null && pharmacyData != null && pharmacyData.getPharmacies() != null) {
                      if (pharmacyData.getPharmacies().size() > 0) {
                        LatLngBounds.Builder builder = new LatLngBounds.Builder();
                        boolean included = false;
                        // Pharmacies whose location fails Utils.isValidLocation are left out of
                        // the bounds; with none left, the map goes to the initial location.
                        for (Pharmacy pharmacy : pharmacyData.getPharmacies())
                          if (Utils.isValidLocation(pharmacy.getLatitude(), pharmacy.getLongitude())) {
                            builder.include(new LatLng(pharmacy.getLatitude(), pharmacy.getLongitude()));
                            included = true;
                          }
                        if (included)
                          fitBounds(builder.build(), 20);
                        else
                          moveToInitialLocation(11f);
                      } else
                        moveToInitialLocation(11f);
                    }
                  }
                }
    );

    ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
 }

  @Override
  protected void onDestroy() {
    if(dataManager != null)
      dataManager.cancelPharmaciesTask();
    // Drops pending delayed sheet and refresh posts so none run against a destroyed activity.
    handler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  protected void onStart() {
    super.onStart();
    // Polling resumes only when dataManager reports an existing pharmacies task, so a screen whose
    // first load never ran does not start polling here.
    if(dataManager != null && dataManager.hasPharmaciesTask())
      startPolling();
  }

  @Override
  public void onStop() {
    // Stops polling while the activity is not visible; onStart resumes it.
    stopPolling();
    super.onStop();
  }

  @Override
  public void onMapReady(GoogleMap map) {
    super.onMapReady(map);
    try {
      map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
    } catch (Resources.NotFoundException e) {
      // A missing style resource is only logged; the map keeps its default style.
      Timber.e(e);
    }
    clusterManager = new ClusterManager<>(this, map);
    clusterManager.setAnimation(false);
    clusterManager.setOnClusterClickListener(PharmaciesWorkspaceActivity.this);
    clusterManager.setOnClusterItemClickListener(PharmaciesWorkspaceActivity.this);
    clusterManager.setRenderer(new CustomClusterRenderer(PharmaciesWorkspaceActivity.this, map, clusterManager));
    // Routes marker taps to the ClusterManager, which calls onClusterClick or onClusterItemClick.
    map.setOnMarkerClickListener(clusterManager);
    map.setOnCameraIdleListener(this);
    // The first load waits for the map, because applyPharmacyData needs clusterManager.
    loadPharmacies(false);
  }

  @Override
  public void onPoll() {
    // Called on each polling tick; the true flag keeps the spinner and error dialogs out of
    // background refreshes.
    loadPharmacies(true);
  }
}

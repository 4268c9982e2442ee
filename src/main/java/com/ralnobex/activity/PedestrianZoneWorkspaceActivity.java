/*
 * Draws pedestrian zones as coloured polygons on a styled map and shows the tapped zone's details
 * in a bottom sheet. After the map is ready, a first visible load runs through DataManager; its
 * result is drawn into polygonZones and starts polling, and each poll reloads silently and redraws
 * every polygon. Selection never edits a drawn polygon: it removes it and re-adds the same zone
 * with a black stroke, moving the zone's entry in polygonZones to the new Polygon key held in
 * selectedPolygon. Two sheets share the bottom area, id 100 for workspace info and id 101 for zone
 * details, and are swapped by hiding one and showing the other after a 200 ms delay.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.Area;
import com.ralnobex.model.PedestrianZoneObject;
import com.ralnobex.model.PedestrianZoneZone;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.BottomSheetPedestrianZoneContent;
import com.ralnobex.view.BottomSheetPedestrianZoneHeader;
import com.ralnobex.zilina.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import timber.log.Timber;

/**
 * Pedestrian zone screen showing a map view with pedestrian zones
 */
public class PedestrianZoneWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, GoogleMap.OnPolygonClickListener,
																		 WorkspaceActivity.IPollingListener {

	/**
	 * Holds this activity so it can be registered as the polling listener in
	 * handlePedestrianZoneData.
	 */
	private PedestrianZoneWorkspaceActivity activity;
	private Context context;
	private Handler handler;
	private DataManager dataManager;
	/**
	 * The polygon currently drawn with the selection stroke; it is replaced by a new Polygon on
	 * every select, deselect and reload, so it must always be the current key in polygonZones.
	 */
	private Polygon selectedPolygon;
	/**
	 * Maps each drawn polygon to its zone; keys change whenever a polygon is re-added, so lookups
	 * must use the latest Polygon object.
	 */
	private HashMap<Polygon, PedestrianZoneZone> polygonZones;
	/**
	 * Latest loaded data, read by the zoom-out button to fit all zones.
	 */
	private PedestrianZoneObject pedestrianZoneObject;

	private BottomSheetPedestrianZoneHeader headerView;
	private BottomSheetPedestrianZoneContent contentView;
	private RelativeLayout workspaceHeaderView;

	/**
	 * listener for changes between bottom sheet states
	 */
	private IWorkspaceBottomSheetChangeListener workspaceSheetListener = this::onWorkspaceSheetChanged;

	/**
	 * callbacks of bottom sheet used to set click listeners
	 */
	BottomSheetPedestrianZoneHeader.IBottomSheetCallbacks bottomSheetCallbacks = this::hideSheet;

	public static Intent createIntent(Context context) {
		return new Intent(context, PedestrianZoneWorkspaceActivity.class);
	}

	/**
	 * Redraws the selected zone with its normal colours and moves its zone entry to the new
	 * polygon's key before removing the old polygon. If the selection is no longer a key (for
	 * example after a silent reload), it is only removed from the map.
	 */
	private void clearSelection() {
		if (selectedPolygon != null && getMap() != null) {

			if (isZoneOnMap(selectedPolygon, polygonZones)) {
				PolygonOptions polygonOptions = createPolygonOptions(polygonZones.get(selectedPolygon), false);
				if (polygonOptions != null) {
					Polygon polygon = getMap().addPolygon(polygonOptions);
					polygonZones.put(polygon, polygonZones.remove(selectedPolygon));
				}
			}

			selectedPolygon.remove();
			selectedPolygon = null;
		}
	}

	/**
	 * Collects every valid vertex of every zone; it returns null when the list is null, is empty
	 * or has no valid point, because LatLngBounds.Builder.build throws when nothing was included.
	 */
	private LatLngBounds computeBounds(List<PedestrianZoneZone> zones) {

		LatLngBounds.Builder builder = new LatLngBounds.Builder();

		boolean hasValidPoints = false;

		if (zones != null) {
			if (zones.size() > 0) {

				for (PedestrianZoneZone parkingZone : zones) {

					for (Area area : parkingZone.getAreas()) {
						if (Utils.isValidLocation(area.getLatitude(), area.getLongitude())) {
							builder.include(new LatLng(area.getLatitude(), area.getLongitude()));
							hasValidPoints = true;
						}
					}
				}
			}
		}

		return hasValidPoints ? builder.build() : null;
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_predestrian_zone_workspace);
		addMapLayout(true);
		setupSwipeRefresh(R.color.colorAppPedestrianZones, R.color.colorAppPedestrianZones);
		context = this;
		activity = this;
		handler = new Handler();
		dataManager = DataManager.getInstance();
		polygonZones = new HashMap<>();

		// Both polygon sheet views are built once here and refilled with setupData on each
		// selection.
		headerView = (BottomSheetPedestrianZoneHeader) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_header, null);
		contentView = (BottomSheetPedestrianZoneContent) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content, null);

		setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_pedestrianzones, getString(R.string.title_pedestrian_zones),
				 R.color.colorAppBlack, R.drawable.ic_dashboard_icon_info_black, true,
				 R.drawable.ic_workspace_btn_center_black, true, R.drawable.ic_workspace_btn_zoomout_black, true, -1,
				 true, new IWorkspaceToolbarClickListener() {

					@Override
					public void onParkingClick() {
						// do nothing...
					}

					@Override
					public void onLocationClick() {
						clearSelection();
						moveToCurrentLocation(17f);
					}

					@Override
					public void onInfoClick() {

						// The info sheet header is inflated lazily on the first tap and reused
						// afterwards.
						if (workspaceHeaderView == null) {
							workspaceHeaderView = (RelativeLayout) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_workspace_header, null);
						}

						// If the info sheet is already shown, the tap only cycles its state;
						// otherwise the current sheet is hidden and the info sheet appears after
						// the delay.
						if (getSheetId() == 100) {
							cycleSheetState();
						} else {
							showWorkspaceSheetDelayed();
						}
					}

					@Override
					public void onZoomOutClick() {
						clearSelection();
						// Does nothing until both the map and data exist; falls back to the
						// initial location at zoom 11 when there are no zones or no valid vertex
						// to fit.
						if (getMap() != null && pedestrianZoneObject != null && pedestrianZoneObject.getZones() != null) {
							if (pedestrianZoneObject.getZones().size() > 0) {
								LatLngBounds b = computeBounds(pedestrianZoneObject.getZones());
								if (b != null) {
									fitBounds(b, 20);
								} else {
									moveToInitialLocation(11f);
								}
							} else {
								moveToInitialLocation(11f);
							}
						}
					}
				});

		((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);

	}

	private void onWorkspaceSheetChanged(int oldSheetId, int newSheetId) {
		// deselect the polygon after the polygon sheet changes to state 200
		if (oldSheetId == 101 && newSheetId == 200) {
			clearSelection();
		}
	}

	@Override
	protected void onDestroy() {
		// Cancels the pending load and drops posted sheet and refresh runnables so none of them
		// runs after the activity is destroyed.
		if (dataManager != null) {
			dataManager.cancelPedestrianZoneTask();
		}
		if (handler != null) {
			handler.removeCallbacksAndMessages(null);
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Polling resumes only when the data manager reports a pedestrian zone task; onStop always
		// stops it.
		if (dataManager != null && dataManager.hasPedestrianZoneTask()) {
			startPolling();
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		stopPolling();
	}

	@Override
	public String getFeedbackContext() {
		return getString(R.string.title_pedestrian_zones);
	}

	@Override
	public void onMapReady(GoogleMap map) {
		super.onMapReady(map);
		try {
			// Customise the styling of the base map using a JSON object defined
			// in a raw resource file.
			map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.ped_zones));
		} catch (Resources.NotFoundException e) {
			// A missing style resource is only logged, and the map keeps its default style.
			Timber.e(e);
		}

		// The click listener is registered before the first load so that every drawn polygon
		// reacts to taps.
		getMap().setOnPolygonClickListener(this);
		loadZones(false);
	}

	private void onZonesLoaded(PedestrianZoneObject data, boolean loadSilently, boolean parseError) {

		// Results arriving while the activity finishes are ignored, so nothing is drawn on a
		// closing map.
		if (!isFinishing()) {
			handlePedestrianZoneData(data, loadSilently);
		}
	}

	/**
	 * Runs 400 ms after a visible load, whether or not data arrived, to stop the spinner and
	 * centre on the user at zoom 17.
	 */
	private void onRefreshDone() {

		// disable spinner
		getSwipeRefreshLayout().setRefreshing(false);

		moveToCurrentLocation(17f);
	}

	private void showPolygonSheetDelayed() {
		hideSheet();
		handler.postDelayed(this::showPolygonSheet, 200L);
	}

	private void showPolygonSheet() {
		// Id 101 marks the zone sheet; the scheduled listener clears the selection when this sheet
		// moves to id 200.
		showSheet(headerView, contentView, 101, null);
		collapseOrHideSheet();
		scheduleDeferredListener(workspaceSheetListener);
	}

	private void showWorkspaceSheetDelayed() {
		hideSheet();
		handler.postDelayed(this::showWorkspaceSheet, 200L);
	}

	private void showWorkspaceSheet() {
		// The info sheet replaces the zone details, so the highlighted zone is deselected first.
		clearSelection();
		showSheet(workspaceHeaderView, null, 100, null);
		collapseOrHideSheet();
		scheduleDeferredListener(workspaceSheetListener);
	}

	/**
	 * A null result from a visible load shows a no-data dialog; a null result from a silent poll
	 * leaves the map unchanged. A visible load starts polling, while a silent load first removes
	 * every drawn polygon and then redraws from the new data.
	 */
	private void handlePedestrianZoneData(PedestrianZoneObject data, boolean loadSilently) {

		// data loaded, but response is empty?
		if (data == null && !loadSilently) {

			showMessageDialog(getString(R.string.dialog_no_data_title),
					getString(R.string.dialog_no_data_msg),
					89);

		} else if (data != null){

			if (loadSilently) {

				// clear all known/previous polygon zones
				for (Polygon polygon : polygonZones.keySet()) {
					polygon.remove();
				}
				polygonZones.clear();

			} else {

				startPollingWith(activity);
				startPolling();
			}

			pedestrianZoneObject = data;

			for (PedestrianZoneZone zone : data.getZones()) {

				Polygon polygon = null;
				// The selection survives a reload by geometry: the zone whose vertices equal the
				// old selected polygon's points is redrawn with the black stroke and becomes the
				// new selectedPolygon.
				if (selectedPolygon != null && sameZoneGeometry(selectedPolygon.getPoints(), zone.getAreas())) {
					// add selected polygon again with the selection color
					PolygonOptions polygonOptions = createPolygonOptions(zone, true);
					if (polygonOptions != null) {
						selectedPolygon = getMap().addPolygon(polygonOptions);
						polygon = selectedPolygon;
					}
				} else {
					// add non-selected polygon
					PolygonOptions polygonOptions = createPolygonOptions(zone, false);
					if (polygonOptions != null) {
						polygon = getMap().addPolygon(polygonOptions);
					}
				}

				if (polygon != null) {
					polygonZones.put(polygon, zone);
				}
			}

			// update already shown info of new coming data
			if (selectedPolygon != null && isZoneOnMap(selectedPolygon, polygonZones)) {
				headerView.setupData(polygonZones.get(selectedPolygon));
				contentView.setupData(polygonZones.get(selectedPolygon));
			}
		}

		if (!loadSilently) {
			handler.postDelayed(this::onRefreshDone, 400L);
		}
	}

	/**
	 * Compares vertices in order with exact double equality. For a triangle with areas A, B, C,
	 * the drawn polygon holds A, B, C, A, so 4 - 1 equals 3 and only the first three points are
	 * compared.
	 */
	private boolean sameZoneGeometry(List<LatLng> oldPolygonCoordinates, List<Area> newCoordinates) {

		if (oldPolygonCoordinates == null || newCoordinates == null) return false;
		// the polygon's points repeat the first point at the end
		if (oldPolygonCoordinates.size()-1 != newCoordinates.size()) return false;

		for (int i = 0; i < newCoordinates.size(); i++) {

			LatLng oldPoint = oldPolygonCoordinates.get(i);
			Area newArea = newCoordinates.get(i);

			if (oldPoint.latitude != newArea.getLatitude() || oldPoint.longitude != newArea.getLongitude()) {
				return false;
			}
		}

		return true;
	}

	// load pedestrian zones from the data manager and draw them
	private void loadZones(boolean loadSilently) {

		// Without a network a silent poll does nothing, while a visible load stops the spinner and
		// shows an error dialog.
		if (Utils.isNetworkAvailable(context)) {
			if (!loadSilently) {
				getSwipeRefreshLayout().setRefreshing(true);
			}

			dataManager.loadPedestrianZone(loadSilently,
					(data, silently, parseError) -> onZonesLoaded(data, silently, parseError));
		} else if (!loadSilently){
			getSwipeRefreshLayout().setRefreshing(false);

			showMessageDialog(getString(R.string.dialog_error),
					getString(R.string.err_no_internet_connection),
					89);
		}
	}

	@Override
	public void onPolygonClick(Polygon polygon) {
		onPolygonSelected(polygon);
	}

	@Override
	public void onPoll() {
		loadZones(true);
	}

	/**
	 * Returns null for a null zone or fewer than three areas, and callers then skip drawing. An
	 * unknown active state is yellow, true is green and false is red, with fill at 0.5 alpha and
	 * stroke at 0.75; selection replaces the stroke with opaque black.
	 */
	private PolygonOptions createPolygonOptions(PedestrianZoneZone zone, boolean selected) {

		PolygonOptions polygonOptions = null;

		if (zone != null && zone.getAreas() != null && zone.getAreas().size() > 2) {

			// create a set of points that specify the polygon
			polygonOptions = new PolygonOptions();
			for (Area area : zone.getAreas()) {
				polygonOptions.add(new LatLng(area.getLatitude(), area.getLongitude()));
			}


			// Halves the library's default stroke width.
			polygonOptions.strokeWidth(polygonOptions.getStrokeWidth() / 2);

			polygonOptions.clickable(true);

			// colors depend on whether the zone is active
			if (zone.getActive() == null) {
				polygonOptions.fillColor(ViewUtils.withAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesYellow), 0.5f));
				polygonOptions.strokeColor(ViewUtils.withAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesYellow), 0.75f));
			} else if (zone.getActive()) {
				polygonOptions.fillColor(ViewUtils.withAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesGreen), 0.5f));
				polygonOptions.strokeColor(ViewUtils.withAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesGreen), 0.75f));
			} else {
				polygonOptions.fillColor(ViewUtils.withAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesRed), 0.5f));
				polygonOptions.strokeColor(ViewUtils.withAlpha(ContextCompat.getColor(context, R.color.colorAppPedestrianZonesRed), 0.75f));
			}


			if (selected) {
				polygonOptions.strokeColor(ContextCompat.getColor(context, R.color.colorAppBlack));
			}
		}

		return polygonOptions;
	}

	/**
	 * True only when the polygon is a current key with a zone, so a polygon dropped by a silent
	 * reload fails this check.
	 */
	private boolean isZoneOnMap(Polygon polygonId, HashMap<Polygon, PedestrianZoneZone> zones) {
		return polygonId != null
				&& zones != null && zones.get(polygonId) != null;
	}

	/**
	 * Tapping the selected polygon again only re-fits the map to it. Tapping another one deselects
	 * the old zone, redraws the tapped zone with the selection stroke and fills the sheets. If the
	 * old selection is stale, it is removed and the method returns without selecting the tapped
	 * zone.
	 */
	public void onPolygonSelected(Polygon clickedPolygon) {
		if (clickedPolygon != null) {

			// change color of previously selected polygon
			if (!clickedPolygon.equals(selectedPolygon)) {

				if (selectedPolygon != null) {

					if (!isZoneOnMap(selectedPolygon, polygonZones)) {
						selectedPolygon.remove();
						selectedPolygon = null;
						return;
					}

					// remove and re-add previously selected polygonZone with non-selected color but the same zone
					PolygonOptions polygonOptions = createPolygonOptions(polygonZones.get(selectedPolygon), false);
					if (polygonOptions != null) {
						Polygon polygon = getMap().addPolygon(polygonOptions);
						polygonZones.put(polygon, polygonZones.remove(selectedPolygon));
					}

					selectedPolygon.remove();
				}

				// remove and re-add clicked polygonZone with selection color (black stroke) but the same zone
				PolygonOptions polygonOptions = createPolygonOptions(polygonZones.get(clickedPolygon), true);
				if (polygonOptions != null) {
					selectedPolygon = getMap().addPolygon(polygonOptions);
					polygonZones.put(selectedPolygon, polygonZones.remove(clickedPolygon));
				}

				// The tapped polygon is removed only after its zone entry has moved to the newly
				// added selected polygon.
				clickedPolygon.remove();

				if (headerView == null) {
					headerView =(BottomSheetPedestrianZoneHeader) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_header, null);
				}

				if (contentView == null) {
					contentView = (BottomSheetPedestrianZoneContent) getInflater().inflate(R.layout.layout_bts_pedestrian_zone_polygon_content, null);
				}

				headerView.setupData(polygonZones.get(selectedPolygon));
				headerView.setupCallbacks(bottomSheetCallbacks);
				contentView.setupData(polygonZones.get(selectedPolygon));

				// If the zone sheet is already open, only its peek height is recomputed for the
				// new header; otherwise the sheets are swapped with the delay.
				if (getSheetId() != 101) {
					showPolygonSheetDelayed();
				} else {
					evaluatePeekHeight(headerView);
					collapseOrHideSheet();
				}
			}

			// Zooms to the selected zone with padding 25 and skips the move when the zone has no
			// valid vertex.
			LatLngBounds bounds = computeBounds(Collections.singletonList(polygonZones.get(selectedPolygon)));
			if (bounds != null) {
				fitBounds(bounds, 25);
			}
		}
	}

}

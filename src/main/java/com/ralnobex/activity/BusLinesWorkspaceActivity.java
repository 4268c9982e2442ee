/*
 * Shows one bus line at a time on a Google map. Once the map is ready it loads the line list and
 * picks the remembered line, or the first one. It then requests that line's route shapes and its
 * vehicle positions and draws both. Bus markers live in markerBusMap, which maps each map marker
 * to its Bus; selecting a bus swaps its marker for a highlighted copy and moves the map entry to
 * it. A 10-second poll reloads the buses of selectedLine and redraws every bus marker, keeping the
 * highlight by matching direction and name. Bottom sheets are told apart by ids 100 (line
 * workspace), 101 (bus marker) and 104 (legend), and handler posts delay each sheet switch.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.widget.NestedScrollView;

import androidx.core.content.ContextCompat;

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
import com.google.common.collect.ImmutableList;
import com.ralnobex.api.BaseDataManager;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Bus;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsTrainDataInfo;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.utils.ViewUtils;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetBusLinesHeader;
import com.ralnobex.view.BottomSheetBusLinesWorkspaceContent;
import com.ralnobex.view.BottomSheetBusLinesWorkspaceHeader;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.HashMap;

import timber.log.Timber;

/**
 * Activity to switch between bus lines and display live positions of vehicles on the map
 */
public class BusLinesWorkspaceActivity 
		extends WorkspaceActivity
		implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener,
		WorkspaceActivity.IPollingListener
	{

	/**
	 * Same object as this; it is handed to startPollingWith as the polling listener.
	 */
	private BusLinesWorkspaceActivity activity;
	private Context context;
	/**
	 * Highlighted bus marker, or null. Its Bus is found only while it is still a key of
	 * markerBusMap, which isMarkerInMap checks.
	 */
	private Marker selectedMarker;

	/**
	 * Restored from preferences in onCreate and saved in onStop; findLine uses it to choose the
	 * line once the list arrives.
	 */
	private String selectedLineName;

	private BusLine selectedLine;

	private BottomSheetBusLinesHeader busMarkerHeader;
	private BottomSheetBusLinesWorkspaceHeader workspaceHeader;
	private LinearLayout legendHeader;
	private BottomSheetBusLinesWorkspaceContent workspaceContent;
	/**
	 * Bus markers on the map and their Bus. switchLine, selectLine and polling remove the markers
	 * from the map and clear this map together.
	 */
	private HashMap<Marker, Bus> markerBusMap;

	// Marker cache
	private MapPinCache mapPinCache;

	/**
	 * Line list from the last lines response; it feeds the line ovals in the workspace content.
	 */
	private BusLinesObject linesObject;
	/**
	 * Stop pins added by drawTrainRoutes. zoomToBuses includes them in its bounds, and only
	 * switchLine removes them.
	 */
	private ArrayList<Marker> stopMarkers;
	private ArrayList<Polyline> trainPolylines;
	private DataManager dataManager;

	private Handler handler;
	private ImageView transitionIcon;
	private GlobalContext globalContext;
	private SharedPreferencesManager preferences;

	/**
	 * Results that arrive after the activity has begun finishing are dropped, so no map or dialog
	 * work runs on a closing screen; the two flags are not used.
	 */
	private void onLinesLoaded(final BusLinesObject response, boolean forceRefresh, boolean parseError){
		if(!BusLinesWorkspaceActivity.this.isFinishing()){
			handleLinesResponse(response);
		}
	}

	private void onLineBusesLoaded(final BusLine line, boolean polling, boolean parseError){
		if(!BusLinesWorkspaceActivity.this.isFinishing()){
			handleLineBuses(line, polling);
		}
	}

	private void onTrainsLoaded(final ArrayList<CrwsTrainDataInfo> trains, boolean forceRefresh, boolean parseError){
		if(!BusLinesWorkspaceActivity.this.isFinishing()){
			handleTrains(trains);
		}
	}

	/**
	 * onLineClicked has already stored the line in selectedLine, so the header and ovals show the
	 * new line. Bus markers are dropped before switchLine clears the stops and polylines and
	 * reloads.
	 */
	private void selectLine(BusLine line){
		this.workspaceHeader.setupData(this.selectedLine);
		this.workspaceContent.populateOvals(this.linesObject, this.selectedLine);
		for (Marker key : markerBusMap.keySet())
		{
			key.remove();
		}
		markerBusMap.clear();
		switchLine(line);
	}

	private void onScrollChanged(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY){
		// The transition icon appears only while the workspace sheet (100) is expanded and
		// scrolled away from the top.
		if(this.getSheetId() == 100 && this.getSheetState() == BOTTOM_SHEET_EXPANDED){
			this.transitionIcon.setVisibility(scrollY > 0 ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * Collapses the sheet, shows the refresh spinner and runs the switch 600 ms later. The spinner
	 * stops in onDataLoadFinished once the first bus load ends.
	 */
	private void onLineClicked(final BusLine line){
		this.collapseSheet();
		this.selectedLine = line;
		this.selectedLineName = line.getName();

		getSwipeRefreshLayout().setRefreshing(true);
		this.handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				selectLine(line);
			}
		}, 600);
	}

	BottomSheetBusLinesHeader.IBottomSheetCallbacks bottomSheetCallbacks = new BottomSheetBusLinesHeader.IBottomSheetCallbacks() {
		@Override
		public void onClose() {
			backToLines();
		}
	};


	private void showLegendSheet(){
		this.transitionIcon.setVisibility(View.GONE);
		deselectMarker();
		showSheet(this.legendHeader, null, 104, null);
		collapseOrHideSheet();
		scheduleDeferredListener(this.bottomSheetChangeListener);
	}

	private void showMarkerSheet(){
		this.transitionIcon.setVisibility(View.GONE);
		showSheet(this.busMarkerHeader, null, 101, null);
		collapseOrHideSheet();
		scheduleDeferredListener(this.bottomSheetChangeListener);
		this.setKeepScreenOn(true);
	}

	/**
	 * Collapses before and after swapping in the workspace views, and refreshes the header from
	 * selectedLine.
	 */
	private void showLineSheet(){
		collapseSheet();
		this.transitionIcon.setVisibility(View.GONE);
		deselectMarker();
		showSheet(this.workspaceHeader, this.workspaceContent, 100, null);
		workspaceHeader.setupData(this.selectedLine);
		collapseSheet();
		scheduleDeferredListener(this.bottomSheetChangeListener);
		this.setKeepScreenOn(true);
	}

	/**
	 * Hiding the marker or legend sheet leads back to the line sheet. Hiding the line sheet
	 * collapses it again, so it cannot be dismissed. Its header shows the full text only while
	 * collapsed, and just the lines title in any other state.
	 */
	private IWorkspaceBottomSheetChangeListener bottomSheetChangeListener = new IWorkspaceBottomSheetChangeListener() {
		@Override
		public void onSheetStateChanged(int sheetId, int newState) {
			if(sheetId == 101){
				if(newState == BOTTOM_SHEET_HIDDEN){
					backToLines();
				}
			}else if(sheetId == 104){
				if(newState == BOTTOM_SHEET_HIDDEN){
					backToLines();
				}
			}else if(sheetId == 100){
				if(newState == BOTTOM_SHEET_HIDDEN){
					collapseSheet();
				}
				if(newState == BOTTOM_SHEET_COLLAPSED){
					workspaceHeader.setHeaderTextJustLinesTitle(false);
				}else{
					workspaceHeader.setHeaderTextJustLinesTitle(true);
				}
			}
		}
	};

	/**
	 * Runs 400 ms after a non-polling bus load: it stops the spinner and fits the camera to the
	 * line.
	 */
	private void onDataLoadFinished(){
		this.getSwipeRefreshLayout().setRefreshing(false);
		this.checkMarkers();
		this.zoomToBuses();
	}

	private void checkMarkers(){
		for (Marker key : markerBusMap.keySet())
		{
		}
	}

	/**
	 * For each route segment that has points, draws a 4 dp polyline in the bus-lines colour and
	 * adds a stop pin at the segment's first point; after a train's segments, one more pin goes at
	 * the last point seen. Example: two segments of 3 points give 2 polylines and 3 pins. Nothing
	 * is drawn before the map exists.
	 */
	private void drawTrainRoutes(ArrayList<CrwsTrainDataInfo> trains){
		if(getMap() == null)
			return;

		for (CrwsTrainDataInfo train : trains) {
			if(train.getRoutes() != null){
				// lastPoint carries over between segments, so only the final point of the last
				// non-empty segment gets the end pin.
				LocPoint lastPoint = null;

				for(int i = 0; i  < train.getRoutes().size(); i++){
					ImmutableList<LocPoint> points = train.getRoutes().get(i).getPoints();
					if(points != null){
						final float lineWidth = ViewUtils.dpToPx(this, 4);
						PolylineOptions polylineOptions = new PolylineOptions();

						polylineOptions.color(ContextCompat.getColor(context, R.color.colorAppBusLines));

						polylineOptions.width(lineWidth);

						for(int j = 0; j < points.size(); j++){
							LocPoint point = points.get(j);
							lastPoint = point;
							polylineOptions.add(WorkspaceActivity.toLatLng(point));

							if(j == 0){
								addMarker(WorkspaceActivity.toLatLng(point));
							}
						}

						Polyline polyline = getMap().addPolyline(polylineOptions);
						trainPolylines.add(polyline);
					}
				}

				if(lastPoint != null){
					addMarker(WorkspaceActivity.toLatLng(lastPoint));
				}
			}
		}
	}

	/**
	 * True only when the marker is a key with a non-null Bus.
	 */
	private boolean isMarkerInMap(Marker marker, HashMap<Marker, Bus> markerBusMap){
		return marker != null && markerBusMap != null && markerBusMap.get(marker) != null;
	}

	private void setKeepScreenOn(boolean allowSleep){
		if(allowSleep)
			this.getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		else
			this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
	}

	/**
	 * Hides the current sheet and shows the legend 200 ms later, so the hide and the next
	 * showSheet do not overlap.
	 */
	private void openLegend(){
		setSheetCollapsible(true);
		hideSheet();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showLegendSheet();
			}
		}, 200);
	}

	private void openMarkerSheet(){
		setSheetCollapsible(true);
		hideSheet();
		setKeepScreenOn(false);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showMarkerSheet();
			}
		}, 200);
	}

	/**
	 * Makes the sheet non-collapsible, then shows the line sheet after 200 ms.
	 */
	private void backToLines(){
		setSheetCollapsible(false);
		setKeepScreenOn(false);
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				showLineSheet();
			}
		}, 200);
	}

	/**
	 * A null response shows dialog 89 and stops the spinner. Otherwise polling starts at 10000 ms
	 * (10 s) before a line is chosen. findLine returns null only for an empty list, which gives
	 * dialog 90.
	 */
	private void handleLinesResponse(final BusLinesObject response){
		if(response == null){
			showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_data_msg), 89);
			getSwipeRefreshLayout().setRefreshing(false);
		}else{
			// Polling is not stopped when no line is found; onPoll does nothing while selectedLine
			// is null.
			this.startPollingWith(this.activity);
			this.setPollingInterval(10000);
			this.startPolling();

			this.linesObject = response; //cache lines
			BusLine line = findLine(response, this.selectedLineName);
			if(line != null){
				this.selectedLineName = line.getName();
				switchLine(line);
				workspaceHeader.setupData(line);
				workspaceContent.populateOvals(linesObject, line);
			}else{ //line not found
				showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_line_data_found), 90);
				getSwipeRefreshLayout().setRefreshing(false);
			}
		}
	}

	private void handleLineBuses(final BusLine line, boolean polling){
		if(line == null || line.getBuses() == null){
			if(!polling)
				showMessageDialog(getString(R.string.dialog_no_data_title), getString(R.string.dialog_no_line_data_found), 90);
		}else if(line.getBuses() != null){
			// The highlighted bus is read before the markers are cleared, so it can be matched in
			// the new list.
			final Bus selectedBus = markerBusMap.get(this.selectedMarker); //bus associated with marker
			// A non-polling load follows switchLine, which has already cleared the markers, so
			// only polls clear them here.
			if(polling){
				for (Marker key : markerBusMap.keySet())
				{
					key.remove();
				}
				markerBusMap.clear();
			}

			this.selectedLine = line;

			for(Bus bus : line.getBuses()){
				Marker marker;
				if(isSameBus(bus, selectedBus)){
					MarkerOptions options = createBusMarkerOptions(bus, true);
					marker = getMap().addMarker(options);
					selectedMarker = marker;
				}else{
					MarkerOptions options = createBusMarkerOptions(bus, false);
					marker = getMap().addMarker(options);
				}
				markerBusMap.put(marker, bus);
			}
			//check for selectedMarker validity
			if(this.selectedMarker == null || !isMarkerInMap(this.selectedMarker, markerBusMap)){ //no marker selected
				if(!polling){
					collapseSheet();
					setSheetCollapsible(false);
				}
			}else{
				busMarkerHeader.setupData(markerBusMap.get(this.selectedMarker)); //update marker header for updated Bus object
			}
		}

		// Only user-started loads stop the spinner and move the camera, so polls keep the view
		// where the user left it.
		if(!polling){
			this.handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					BusLinesWorkspaceActivity.this.onDataLoadFinished();
				}
			}, 400);
		}
	}

	private void handleTrains(final ArrayList<CrwsTrainDataInfo> response){
		if(response != null){
			drawTrainRoutes(response);
		}
	}

	/**
	 * The fitted area covers buses with valid coordinates plus every stop marker, with 20 px
	 * padding. An empty bus list goes back to the initial location at zoom 11, even when stops
	 * exist. So does a list with no valid bus and no stop.
	 */
	private void zoomToBuses(){
		GoogleMap map = this.getMap();
		if(map == null || this.selectedLine == null || this.selectedLine.getBuses() == null)
			return;

		if(this.selectedLine.getBuses().size() > 0){
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			boolean hasPoints = false;
			for(Bus bus : this.selectedLine.getBuses()){
				if(Utils.isValidLocation(bus.getLatitude(), bus.getLongitude())){
					builder.include(new LatLng(bus.getLatitude(), bus.getLongitude()));
					hasPoints = true;
				}
			}
			for(Marker marker : this.stopMarkers){
				builder.include(new LatLng(marker.getPosition().latitude, marker.getPosition().longitude));
				hasPoints = true;
			}
			// Example: one bus with an invalid location and two stops gives bounds around the two
			// stops only.
			if(hasPoints){
				this.fitBounds(builder.build(), 20);
			}else{
				this.moveToInitialLocation(11);
			}
		}else{ //no buses
			this.moveToInitialLocation(11);
		}
	}

	/**
	 * Records the pin so that switchLine can remove it and zoomToBuses can include it.
	 */
	private void addMarker(LatLng position){
		MarkerOptions option = createStopMarkerOptions(position);
		Marker marker = getMap().addMarker(option);
		stopMarkers.add(marker);
	}

	/**
	 * Matching by direction and name, not by reference, lets a bus from a new response match the
	 * one highlighted before.
	 */
	private boolean isSameBus(Bus bus1, Bus bus2){
		return bus2 != null && bus1 != null && bus1.getDirection().equals(bus2.getDirection()) && bus1.getName().equals(bus2.getName());
	}

	public static Intent createIntent(Context context){
		return new Intent(context, BusLinesWorkspaceActivity.class);
	}

	@Override
	protected void onDestroy() {
		// Cancels the three request types and every pending handler post, so no delayed sheet
		// switch runs after destroy.
		if (this.dataManager != null){ //cancel requests
			this.dataManager.cancelBusLinesTask(); //cancel lines request
			this.dataManager.cancelBusesTask(); //cancel buses request
			this.dataManager.cancelCrwsRouteTask(); //cancel train routes request
		}
		this.handler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Polling resumes only when the data manager reports a lines task.
		if (this.dataManager != null && this.dataManager.hasBusLinesTask()) { //resume polling if needed
			this.startPolling();
		}
	}

	@Override
	public void onStop() {
		this.stopPolling();

		// Saves the chosen line so the next onCreate restores it.
		preferences.setLastSelectedBusLine(this.selectedLineName);
		super.onStop();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Sets up fields and inflates the sheet views, shows the workspace sheet, then requests
		// the map; data loading starts only in onMapReady.
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_bus_lines_workspace);
		this.addMapLayout(true);


		this.setupSwipeRefresh(R.color.colorAppBusLines, R.color.colorAppBusLines);
		context = this;
		this.activity = this;

		this.globalContext = GlobalContext.getInstance();

		preferences = new SharedPreferencesManager(this.context);
		// Created on the main thread in onCreate, so its delayed posts run on the UI thread.
		this.handler = new Handler();
		this.markerBusMap = new HashMap<>();
		this.selectedLineName = preferences.getLastSelectedBusLine(); //restore last selected line
		this.stopMarkers = new ArrayList<>();
		this.trainPolylines = new ArrayList<>();
		this.mapPinCache = globalContext.getMapPinCache();
		this.dataManager = DataManager.getInstance();

		this.transitionIcon = (ImageView) getBottomSheetLayout().findViewById(R.id.iv_lines_transition);

		this.getScrollView().setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
			@Override
			public void onScrollChange(NestedScrollView scrollView, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
				onScrollChanged(scrollView, scrollX, scrollY, oldScrollX, oldScrollY);
			}
		});

		this.workspaceHeader = (BottomSheetBusLinesWorkspaceHeader) this.getInflater().inflate(R.layout.layout_bts_bus_lines_workspace_header, null);
		this.workspaceContent = (BottomSheetBusLinesWorkspaceContent) this.getInflater().inflate(R.layout.layout_bts_bus_lines_workspace_content, null);
		this.busMarkerHeader = (BottomSheetBusLinesHeader) this.getInflater().inflate(R.layout.layout_bts_bus_lines_marker_header, null);
		this.legendHeader = (LinearLayout) this.getInflater().inflate(R.layout.layout_bts_bus_lines_legend_header, null);
		this.workspaceContent.setupCallbacks(new BottomSheetBusLinesWorkspaceContent.IBottomSheetCallbacks() {
			@Override
			public void onLineSelected(BusLine busLine) {
				onLineClicked(busLine);
			}
		});

		this.setupToolbar(R.drawable.ic_back_icon_black, true, R.drawable.ic_workspace_tile_buslines, getString(R.string.title_bus_lines_long), R.color.colorAppBlack,
				R.drawable.ic_dashboard_icon_info_black, true,
				R.drawable.ic_workspace_btn_center_black, true,
				R.drawable.ic_workspace_btn_zoomout_black, true,
				-1, true
		, new IWorkspaceToolbarClickListener() {
				@Override
				public void onLocationClick() {
					deselectMarker();
					moveToCurrentLocation(17);
				}

				@Override
				public void onInfoClick() {
					// The info button toggles: while the legend (104) is shown it returns to the
					// lines, otherwise it opens the legend.
					if(BusLinesWorkspaceActivity.this.getSheetId() == 104){
						backToLines();
					}else{
						openLegend();
					}
				}

				@Override
				public void onZoomOutClick() {
					deselectMarker();
					zoomToBuses();
				}

				@Override
				public void onParkingClick() {

				}
			}
		);

		// The first sheet is the line workspace, with the change listener passed in directly.
		this.initBottomSheet2();
		((SupportMapFragment) this.getSupportFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(this);
	}

	/**
	 * Applies the raw map style and logs a missing resource without stopping. It then registers
	 * marker clicks and loads the lines, since markers need a ready map.
	 */
	@Override
	public void onMapReady(GoogleMap map) {
		super.onMapReady(map);
		try {
			map.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.traffic_information));
		} catch (Resources.NotFoundException e) {
			Timber.e(e);
		}

		this.getMap().setOnMarkerClickListener(this);

		this.loadLines();
	}

	/**
	 * Returns null only when there are no lines. Otherwise it returns the line with that name, or
	 * the first line when the name is null or not found. Example: lines [A, B] and name "C" give
	 * A.
	 */
	private BusLine findLine(BusLinesObject lines, String lineName){
		if(lines == null || lines.getLines() == null || lines.getLines().size() == 0)
			return null;

		if(lineName == null)
			return lines.getLines().get(0);

		for(BusLine line : lines.getLines()){
			if(lineName.equals(line.getName())){
				return line;
			}
		}
		return lines.getLines().get(0);
	}

	private void loadLines(){
		if(Utils.isNetworkAvailable(this.context)){
			this.getSwipeRefreshLayout().setRefreshing(true);
			this.dataManager.loadBusLines(false, new BaseDataManager.OnDataDownloadedListener<BusLinesObject>() {
				@Override
				public void onDataDownloaded(BusLinesObject response, boolean forceRefresh, boolean parseError) {
					onLinesLoaded(response, forceRefresh, parseError);
				}
			});
		}else{
			this.getSwipeRefreshLayout().setRefreshing(false);
			this.showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
		}
	}

	/**
	 * Offline, a poll fails silently; a user-started load stops the spinner and shows dialog 89.
	 */
	private void loadBuses(BusLine line, boolean polling){
		if(Utils.isNetworkAvailable(this.context)){
			this.dataManager.loadBuses(polling, line, new BaseDataManager.OnDataDownloadedListener<BusLine>() {
				@Override
				public void onDataDownloaded(BusLine response, boolean forceRefresh, boolean parseError) {
					onLineBusesLoaded(response, forceRefresh, parseError);
				}
			});
		}else{
			if(!polling){
				this.getSwipeRefreshLayout().setRefreshing(false);
				this.showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
			}
		}
	}

	/**
	 * Removes every bus marker, stop pin and polyline, then requests routes and a non-polling bus
	 * load for the line.
	 */
	private void switchLine(BusLine line){
		for (Marker key : markerBusMap.keySet())
		{
			key.remove();
		}
		for(Marker marker : this.stopMarkers){
			marker.remove();
		}

		for(Polyline line2 : this.trainPolylines){
			line2.remove();
		}

		this.stopMarkers.clear();
		this.trainPolylines.clear();
		markerBusMap.clear();

		//load stops
		this.loadTrains(line);
		this.loadBuses(line, false);
	}

	/**
	 * Picks the colour band from getCapacity() / 60 with integer division: up to 10 green, up to
	 * 25 yellow, up to 45 orange, above that red. Example: 1559 / 60 = 25 gives yellow, and 1560 /
	 * 60 = 26 gives orange.
	 */
	private MarkerOptions createBusMarkerOptions(Bus bus, boolean selected){
		int capacityInMin = bus.getCapacity() / 60;
		int color;
		if(capacityInMin <= 10){
			color = R.color.colorAppBusLinesGreen;
		}else if(capacityInMin <= 25){
			color = R.color.colorAppBusLinesYellow;
		}else if(capacityInMin <= 45){
			color = R.color.colorAppBusLinesOrange;
		}else{
			color = R.color.colorAppBusLinesRed;
		}

		WorkspaceActivity.MarkerOptionsProperty property = new WorkspaceActivity.MarkerOptionsProperty(null,
				bus.getDirection(),
				new LatLng(bus.getLatitude(), bus.getLongitude()), R.color.colorAppWhite, R.color.colorAppBusLines, R.color.colorAppWhite, color, selected,
				this.getResources().getDimension(R.dimen.marker_oval_side_padding),
				bus.getOccupancy());

		return createMarkerOptions(property, false);
	}

	/**
	 * Takes pin options from the shared pin cache and sets this position on them.
	 */
	private MarkerOptions createStopMarkerOptions(LatLng position){
		final MarkerOptions options = mapPinCache.getMarkerOptions(0, 0, 0);
		options.position(position);
		return options;
	}

	/**
	 * Loads the routes of the given line and draws them on the map.
	 *
	 * @param line Bus line
	 */
	private void loadTrains(BusLine line){
		if(Utils.isNetworkAvailable(this.context)){
			this.dataManager.loadCrwsRoute(line, 35188667095296L, "1", "1", new BaseDataManager.OnDataDownloadedListener<ArrayList<CrwsTrainDataInfo>>() {
				@Override
				public void onDataDownloaded(ArrayList<CrwsTrainDataInfo> trains, boolean forceRefresh, boolean parseError) {
					onTrainsLoaded(trains, forceRefresh, parseError);
				}
			});
		}else{
			this.getSwipeRefreshLayout().setRefreshing(false);
			this.showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
		}
	}

	private void initBottomSheet2(){
		this.showSheet(this.workspaceHeader, this.workspaceContent, 100, this.bottomSheetChangeListener);
	}

	/**
	 * A null tap or a tap on the highlighted marker does nothing. If the old highlighted marker
	 * has lost its entry, which can happen after a poll, it is removed and the tapped marker stays
	 * unselected. Otherwise the old marker is redrawn plain and the tapped one highlighted, with
	 * each Bus moved to its new marker.
	 */
	public void onMarkerSelected(Marker marker){
		if(marker == null || marker.equals(selectedMarker)) //nothing selected or selected again - nothing happens here
			return;

		//old marker is no longer in the map - remove it and stop here
		if(this.selectedMarker != null && !isMarkerInMap(this.selectedMarker, markerBusMap)){
			this.selectedMarker.remove();
			this.selectedMarker = null;
			return;
		}

		if(this.selectedMarker != null){ //something has been selected before
			MarkerOptions options = createBusMarkerOptions(markerBusMap.get(this.selectedMarker), false);
			Marker deselectedMarker = getMap().addMarker(options);
			this.setMarkerVisibleAlpha(deselectedMarker, false);
			// remove returns the Bus, which is stored again under the new marker so the map keys
			// stay the markers that are on the map.
			markerBusMap.put(deselectedMarker, markerBusMap.remove(this.selectedMarker));
			this.selectedMarker.remove();
		}

		MarkerOptions selectedOptions = createBusMarkerOptions(markerBusMap.get(marker), true);
		this.selectedMarker = getMap().addMarker(selectedOptions);
		this.setMarkerVisibleAlpha(this.selectedMarker, true);
		markerBusMap.put(this.selectedMarker, markerBusMap.remove(marker));
		marker.remove();

		this.busMarkerHeader.setupData(markerBusMap.get(this.selectedMarker));
		this.busMarkerHeader.setupCallbacks(this.bottomSheetCallbacks);

		// If the marker sheet is already open, only its peek height is measured again; otherwise
		// it opens after the current sheet hides.
		if(this.getSheetId() == 101){ //marker sheet already shown
			evaluatePeekHeight(this.busMarkerHeader);
			this.collapseOrHideSheet();
		}else{
			this.openMarkerSheet();
		}
	}

	@Override
	public String getFeedbackContext() {
		return getString(R.string.title_bus_lines_long);
	}

	/**
	 * Returning true consumes every marker click, so the map's default click behaviour never runs;
	 * stop pins are ignored.
	 */
	@Override
	public boolean onMarkerClick(Marker marker) {
		if(this.markerBusMap.containsKey(marker)){
			onMarkerSelected(marker);
		}
		return true;
	}

	@Override
	public void onPoll() {
		if(this.selectedLine != null){
			this.loadBuses(this.selectedLine, true);
		}
	}

	/**
	 * Redraws the highlighted bus as a plain marker and keeps its Bus. If the marker has no entry,
	 * it is only removed.
	 */
	private void deselectMarker(){
		if(this.selectedMarker != null && this.getMap() != null){
			if(isMarkerInMap(this.selectedMarker, markerBusMap)){
				MarkerOptions options = createBusMarkerOptions(markerBusMap.get(this.selectedMarker), false);
				Marker marker = this.getMap().addMarker(options);
				markerBusMap.put(marker, markerBusMap.remove(this.selectedMarker));
			}

			this.selectedMarker.remove();
			this.selectedMarker = null;
		}
	}
}

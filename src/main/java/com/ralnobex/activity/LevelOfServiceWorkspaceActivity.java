/*
 * Shows level-of-service data on a styled traffic map with a bottom sheet. Once the map is ready
 * it makes a user load, which shows the refresh spinner. The first successful user load starts
 * polling with this activity as the listener, so later loads arrive through onPoll with polling
 * set to true. Polls skip the spinner, the no-network dialog and the no-data dialog. onStart
 * resumes polling only when DataManager reports a task, onStop stops it, and onDestroy cancels the
 * task and drops pending handler callbacks.
 */
package com.ralnobex.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.ralnobex.api.DataManager;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.utils.Utils;
import com.ralnobex.view.BottomSheetLevelOfServiceContent;
import com.ralnobex.zilina.R;

import timber.log.Timber;

public class LevelOfServiceWorkspaceActivity extends WorkspaceActivity implements OnMapReadyCallback, WorkspaceActivity.IPollingListener {

    private Context context;
    private Handler handler;
    private LevelOfServiceWorkspaceActivity activity;
    private DataManager dataManager;
    private LinearLayout headerView;
    private BottomSheetLevelOfServiceContent contentView;

    public static Intent createIntent(Context context) {
        return new Intent(context, LevelOfServiceWorkspaceActivity.class);
    }

    @Override
    public String getFeedbackContext() {
        return getString(R.string.title_level_of_service_workspace);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_level_of_service_workspace);
        addMapLayout(true);
        setupSwipeRefresh(R.color.colorAppLevelOfService, R.color.colorAppLevelOfService);
        context = this;
        activity = this;
        handler = new Handler();
        dataManager = DataManager.getInstance();
        setupToolbar(
                R.drawable.ic_back_icon_black, false,
                R.drawable.ic_workspace_tile_level_of_service,
                getString(R.string.title_level_of_service_workspace),
                R.color.colorAppWhite,
                R.drawable.ic_dashboard_icon_info_black, false,
                R.drawable.ic_workspace_btn_center_black, false,
                R.drawable.ic_workspace_btn_zoomout_black, false,
                -1, false,
                new IWorkspaceToolbarClickListener() {

                    @Override
                    public void onParkingClick() {
                        // DO NOTHING
                    }

                    @Override
                    public void onLocationClick() {
                        // The location button zooms to level 17 and the zoom-out button returns to
                        // the initial location at level 11; the parking button does nothing here.
                        moveToCurrentLocation(17);
                    }

                    @Override
                    public void onInfoClick() {
                        cycleSheetState();
                    }

                    @Override
                    public void onZoomOutClick() {
                        moveToInitialLocation(11);
                    }
                }
        );
        setupBottomSheet();
        // getMapAsync calls onMapReady later, and the first data load is started there, so nothing
        // loads before the map exists.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_map);
        mapFragment.getMapAsync(this);
    }

    private void setupBottomSheet() {
        headerView = (LinearLayout) getInflater().inflate(R.layout.layout_bts_level_of_service_header, null);
        contentView = (BottomSheetLevelOfServiceContent) getInflater().inflate(R.layout.layout_bts_level_of_service_content, null);
        // Filled with null data and null location so the sheet has content before any response
        // arrives; it is shown as sheet id 100.
        contentView.setupDataWithLocation(null, null);
        showSheet(headerView, contentView, 100, null);
    }

    private void loadLevelOfService(boolean polling) {
        // Without a network, a poll does nothing at all, while a user load stops the spinner and
        // shows the error dialog.
        if (Utils.isNetworkAvailable(context)) {
            if (!polling) {
                getSwipeRefreshLayout().setRefreshing(true);
            }
            dataManager.loadLevelOfService(polling, (levelOfService, forceRefresh, parseError) -> onLevelOfServiceLoaded(levelOfService, forceRefresh, parseError));
        } else {
            if (!polling) {
                getSwipeRefreshLayout().setRefreshing(false);
                showMessageDialog(getString(R.string.dialog_error), getString(R.string.err_no_internet_connection), 89);
            }
        }
    }

    private void onLevelOfServiceLoaded(final LevelOfServiceObject levelOfService, boolean polling, boolean parseError) {
        // The response can arrive after the activity starts finishing, so the UI is left untouched
        // then.
        if (!isFinishing()) {
            showLevelOfService(levelOfService, polling);
        }
    }

    private void showContentSheet() {
        collapseSheet();
        setSheetCollapsible(false);
    }

    private void finishRefresh() {
        getSwipeRefreshLayout().setRefreshing(false);
        // Clicking the zoom-out view runs its toolbar listener, resetting the camera as a tap
        // would.
        getZoomOutView().performClick();
    }

    private void showLevelOfService(LevelOfServiceObject levelOfService, boolean polling) {
        // Four cases: null from a poll is ignored; null from a user load shows the no-data dialog;
        // data from a user load starts polling and fills the sheet; data from a poll only
        // refreshes the sheet.
        if (levelOfService != null || !polling) {
            if (levelOfService == null) {
                // Show no data dialog.
                showMessageDialog(
                        getString(R.string.dialog_no_data_title),
                        getString(R.string.dialog_no_data_msg),
                        89);
            } else {
                if (!polling) {
                    startPollingWith(activity);
                    startPolling();
                    // The sheet is collapsed and locked 200 ms later, after polling has started.
                    handler.postDelayed(this::showContentSheet, 200L);
                }
                contentView.setupDataWithLocation(levelOfService, getLastLocation());
            }
        }
        // Only user loads end the refresh, 400 ms after the result. Polls never click the zoom-out
        // view, so the camera stays where the user left it.
        if (!polling) {
            handler.postDelayed(this::finishRefresh, 400L);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (dataManager != null) {
            if (dataManager.hasLevelOfServiceTask()) {
                startPolling();
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (dataManager != null) {
            dataManager.cancelLevelOfServiceTask();
        }
        // Drops any pending showContentSheet or finishRefresh so neither runs on a destroyed
        // activity.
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
            // A missing style resource is only logged, and the map keeps its default style.
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.level_of_service_map));
        } catch (Resources.NotFoundException e) {
            Timber.e(e);
        }
        getMap().setTrafficEnabled(true);
        loadLevelOfService(false);
    }

    @Override
    public void onPoll() {
        loadLevelOfService(true);
    }
}

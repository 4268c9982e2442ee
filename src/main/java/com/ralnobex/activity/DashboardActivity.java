/*
 * Shows a grid of dashboard tiles built from data loaded through DataManager, reloads it silently
 * every 30 seconds while the screen is active, and opens a feature screen or web page when a tile
 * is tapped. onResume calls loadData, whose DataManager callback goes through
 * handleDashboardResult into populateTiles, which rebuilds the tiles list shared with TileAdapter
 * and restarts PollingDataTask. When the device is offline, or a load brings no data and asks for
 * it, a connectivity BroadcastReceiver is registered; it triggers a visible reload once the
 * network returns and then unregisters itself. Polling stops in onPause and onStop, and the
 * receiver is released in onDestroy.
 */
package com.ralnobex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.ralnobex.activity.base.BaseActivityWithLocation;
import com.ralnobex.api.DataManager;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.DashboardTile;
import com.ralnobex.utils.Utils;
import com.ralnobex.utils.ViewUtils;
import com.ralnobex.view.ExpandableHeightGridView;
import com.ralnobex.zilina.R;

import java.util.ArrayList;
import java.util.List;

public class DashboardActivity extends BaseActivityWithLocation implements BaseActivityWithLocation.ILocationListener {
    /**
     * Set to this activity in onCreate; TileAdapter and the connectivity receiver also read it
     * through DashboardActivity.this.context.
     */
    private Context context;
    private DataManager dataManager;
    /**
     * Created in onCreate and started from onResume or populateTiles; every lifecycle path that
     * leaves the foreground stops it.
     */
    private PollingDataTask pollingTask;
    private SharedPreferencesManager preferencesManager;
    private ExpandableHeightGridView tilesGrid;
    private TextView emptyText;
    /**
     * The same list object is handed to TileAdapter, so clearing and refilling it in populateTiles
     * changes what the grid shows once notifyDataSetChanged runs.
     */
    private ArrayList<DashboardTile> tiles;
    private TileAdapter tileAdapter;
    private LinearLayout feedbackLayout;
    private RelativeLayout toolbar;
    private ImageView infoButton;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Created in onCreate on the main thread, so the delayed spinner-hiding runnable runs on that
     * thread.
     */
    private Handler refreshHandler;
    /**
     * Non-null exactly while a receiver is registered: it is assigned just before registerReceiver
     * and cleared right after each unregisterReceiver.
     */
    private NetworkConnectionStateChangeReceiver connectionReceiver;

    /**
     * Checked in onActivityResult to react only to the result of the feedback screen.
     */
    private static final int REQUEST_CODE_FEEDBACK = 901;

    /**
     * Starts a dashboard load when online; silent is true for background polls and false for loads
     * the user should see with the spinner.
     */
    private void loadData(boolean silent) {
        if (Utils.isNetworkAvailable(context)) {
            if (!silent) {
                swipeRefreshLayout.setRefreshing(true);
            }

            // The callback's second and third booleans are passed on by position, and become
            // populateTiles' update and startListening flags.
            dataManager.loadDashboard(silent, (dashboard, forceRefresh, parseError) -> handleDashboardResult(dashboard, forceRefresh, parseError));
        } else {
            if (!silent) {
                showEmptyState();
            } else if (System.currentTimeMillis() - getPrefsManager().getLastDashboardDataTime() >= 300000L) {
                // offline and the last data is older than five minutes
                showEmptyState();
            } else {
                // Offline with recent data, for example last stored 240000 ms ago, the current
                // tiles stay on screen. Polling stops, and the receiver restarts loading when
                // connectivity returns. At 300000 ms or more, the branch above clears the grid
                // instead.
                registerConnectionReceiver();
                if (pollingTask != null) {
                    pollingTask.stop();
                }
            }
        }
    }

    /**
     * Returns the titles of the four tiles populateTiles can add, in the same order. Line breaks
     * in the string resources become spaces, so each entry is a single line of text.
     */
    public static List<String> getTileTitles(Context context) {
        List<String> tileTitles = new ArrayList<>();
        tileTitles.add(context.getString(R.string.title_traffic_information).replace("\n",
                " "));
        tileTitles.add(context.getString(R.string.dashboard_cameras).replace("\n",
                " "));
        tileTitles.add(context.getString(R.string.title_level_of_service).replace("\n",
                " "));
        tileTitles.add(context.getString(R.string.title_public_transport).replace("\n",
                " "));

        return tileTitles;
    }

    /**
     * The load callback can arrive after the activity has begun finishing; skipping it then keeps
     * populateTiles from touching views of a closing screen.
     */
    private void handleDashboardResult(Dashboard dashboard, boolean silent, boolean startListening) {
        if (!isFinishing()) {
            populateTiles(dashboard, silent, startListening);
        }
    }

    /**
     * Collapses the banner that onActivityResult expands after a successful feedback submission.
     */
    private void hideFeedback(View v) {
        ViewUtils.collapseView(feedbackLayout);
    }

    /**
     * Looks up the tapped tile by position in the activity's tiles list, which is the list the
     * adapter renders, so grid positions and list indexes agree. A type with no case does nothing.
     */
    private void onTileClicked(AdapterView<?> arg0, View arg1, int position, long arg3) {
        switch (tiles.get(position).getType()) {
            case DashboardTile.TYPE_DAI:
                startActivity(DAIWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_LEVEL_OF_SERVICE:
                startActivity(LevelOfServiceWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_PHARMACY:
                startActivity(PharmaciesWorkspaceActivity.createPharmaciesIntent(context));
                break;
            case DashboardTile.TYPE_WEATHER:
                startActivity(WeatherWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_PEDESTRIAN_ZONES:
                startActivity(PedestrianZoneWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_PUBLIC_TRANSPORT:
                startActivity(PublicTransportWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_CLOSURES:
                startActivity(ClosuresWorkspaceActivity.newIntent(context));
                break;
            case DashboardTile.TYPE_TRAFFIC_INFORMATION:
                startActivity(TrafficInformationWorkspaceActivity.newIntent(context));
                break;
            case DashboardTile.TYPE_PARKING:
                startActivity(ParkingWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_CAMERAS:
                startActivity(CamerasWorkspaceActivity.newIntent(context));
                break;
            case DashboardTile.TYPE_BUS_LINES:
                // With no bus line remembered in preferences, the user first picks one; otherwise
                // the workspace opens directly.
                if (preferencesManager.getLastSelectedBusLine() == null) startActivity(BusLinesChooseLineActivity.getStartIntent(context));
                else startActivity(BusLinesWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_CITY_INFORMATION:
                startActivity(CityInformationWorkspaceActivity.newIntent(context));
                break;
            case DashboardTile.TYPE_ENVIRONMENT:
                startActivity(EnvironmentWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_SMART_BINS:
                startActivity(SmartBinsWorkspaceActivity.createIntent(context));
                break;
            case DashboardTile.TYPE_AIR_QUALITY_HISTORY_MAP:
                // Opens a URL taken from a string resource instead of starting an activity.
                Utils.openUrl(this, getString(R.string.air_quality_history_map_url));
                break;
            case DashboardTile.TYPE_PUBLIC_TRANSPORT_TICKET:
                startActivity(PublicTransportTicketWorkspaceActivity.createPublicTransportTicketIntent(context));
                break;
            case DashboardTile.TYPE_PARKING_PAYMENT:
                Utils.openUrl(this, getString(R.string.parking_payment_url));
                break;
            case DashboardTile.TYPE_FEEDBACK:
                // Started for a result so that onActivityResult can show the feedback banner when
                // the screen returns RESULT_OK.
                startActivityForResult(FeedbackActivity.createIntent(this, "Customer",
                                null), REQUEST_CODE_FEEDBACK);
                break;
        }
    }

    private void openAbout(View v) {
        startActivity(AboutActivity.getStartIntent(context));
    }

    private void stopRefreshing() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The null check keeps at most one receiver registered. Registering a second one would
     * overwrite the field, and the first could then never be unregistered.
     */
    private void registerConnectionReceiver() {
        if (connectionReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

            connectionReceiver = new NetworkConnectionStateChangeReceiver();
            registerReceiver(connectionReceiver, filter);
        }
    }

    /**
     * Rebuilds the tiles from a loaded dashboard, or shows the empty message when there is none.
     * update true means a background refresh: polling is not restarted, and a missing dashboard
     * leaves the current tiles as they are.
     */
    private void populateTiles(Dashboard dashboard, boolean update, boolean startListening) {
        if (dashboard != null) {
            // Read by loadData's five-minute staleness check when a silent poll finds no network.
            preferencesManager.setLastDashboardDataTime(System.currentTimeMillis());

            // Cleared first so that every successful load replaces the tiles rather than appending
            // duplicates.
            tiles.clear();

            if (dashboard.getTrafficInformation() != null) {
                String trafficInformation = "";
                String trafficInformationText = null;
                // A count of Integer.MIN_VALUE marks a missing value: the tile then shows an empty
                // value and no subtitle. Any other count, for example 12, becomes the value "12"
                // plus the subtitle DashboardTile builds for 12.
                if (dashboard.getTrafficInformation().getCount() > Integer.MIN_VALUE) {
                    trafficInformation = String.valueOf(dashboard.getTrafficInformation().getCount());
                    trafficInformationText = DashboardTile.getTrafficInformationSubTitle(context, dashboard.getTrafficInformation().getCount());
                }
                // The types given to tiles here must match the cases in onTileClicked and in
                // TileAdapter.getView. Otherwise a tap opens the wrong screen and the tile gets the
                // wrong colour.
                tiles.add(new DashboardTile(DashboardTile.TYPE_TRAFFIC_INFORMATION, getString(R.string.title_traffic_information),
                        trafficInformation, null, trafficInformationText));
            }
    
            if (dashboard.getCameras() != null) {
                // Stays 0 when the count is missing, so the plural subtitle is chosen for 0 while
                // the value text stays empty.
                int camerasOnlineCount = 0;
                String camerasOnline = "";
                if (dashboard.getCameras().getCount() > Integer.MIN_VALUE) {
                    camerasOnlineCount = dashboard.getCameras().getCount();
                    camerasOnline = String.valueOf(camerasOnlineCount);
                }

                tiles.add(new DashboardTile(DashboardTile.TYPE_CAMERAS,
                        getString(R.string.dashboard_cameras), camerasOnline, null,
                        getResources().getQuantityString(R.plurals.cameras, camerasOnlineCount,
                                camerasOnlineCount)));
            }
            
            if (dashboard.getLevelOfService() != null) {
                String value = "";
                String subTitle = null;
    
                // Same Integer.MIN_VALUE rule as the traffic count: a missing level gives an empty
                // value and a null subtitle.
                if (dashboard.getLevelOfService().getLevel() > Integer.MIN_VALUE) {
                    value = String.valueOf(dashboard.getLevelOfService().getLevel());
                    subTitle = DashboardTile.getLevelOfServiceSubTitle(context, dashboard.getLevelOfService().getLevel());
                }
                
                tiles.add(new DashboardTile(DashboardTile.TYPE_LEVEL_OF_SERVICE,
                        getString(R.string.title_level_of_service), value, null, subTitle));
            }
    
            // Added on every successful load regardless of the dashboard's contents, with no
            // value, unit or subtitle.
            tiles.add(new DashboardTile(DashboardTile.TYPE_PUBLIC_TRANSPORT, getString(R.string.title_public_transport), null, null, null));
    
            // The adapter already holds this same list; notifyDataSetChanged makes the grid
            // re-bind every tile.
            tileAdapter.setTiles(tiles);
            tileAdapter.notifyDataSetChanged();
            tilesGrid.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);

            // Stopping first removes any pending post, so only one polling chain runs. After the
            // very first start, start calls loadData(true) straight away, so this restart also
            // fires an immediate silent reload.
            if (!update) {
                pollingTask.stop();
                pollingTask.start();
            }
        } else {
            // With update true and no dashboard, nothing changes here, and the last good tiles
            // stay visible.
            if (!update) {
                tilesGrid.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
                emptyText.setText(getString(R.string.task_data_empty));
                // The receiver is registered only when the callback's third flag asks for it;
                // otherwise the empty message stays until the next load.
                if (startListening) {
                    registerConnectionReceiver();
                }
            }
        }

        // Runs in every branch and hides the spinner 400 ms later, whether or not this load showed
        // it.
        refreshHandler.postDelayed(() -> stopRefreshing(), 400);
    }

    /**
     * Replaces the grid with the empty-data message and waits for connectivity, so that the
     * receiver reloads when the network comes back. Polling is left as it was.
     */
    private void showEmptyState() {
        swipeRefreshLayout.setRefreshing(false);
        tilesGrid.setVisibility(View.GONE);
        emptyText.setVisibility(View.VISIBLE);
        emptyText.setText(getString(R.string.task_data_empty));
        registerConnectionReceiver();
    }

    /**
     * Only a RESULT_OK from the feedback screen expands the banner; any other result leaves it
     * hidden.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_CODE_FEEDBACK) {
            if (resultCode == RESULT_OK) {
                ViewUtils.expandView(feedbackLayout);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        context = this;
        
        // Created on the main thread during onCreate, so posted runnables run there.
        refreshHandler = new Handler();
        
        preferencesManager = new SharedPreferencesManager(context);
        dataManager = DataManager.getInstance();

        toolbar = findViewById(R.id.rl_dashboard_toolbar);
        infoButton = toolbar.findViewById(R.id.iv_dashboard_info);
        tilesGrid = findViewById(R.id.gv_tiles);
        emptyText = findViewById(R.id.tv_data);
        feedbackLayout = findViewById(R.id.ll_feedback_send);
        ImageView feedbackClose = feedbackLayout.findViewById(R.id.iv_close);
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        // The pull gesture is disabled; the layout is used only as a progress indicator, driven by
        // setRefreshing in loadData, stopRefreshing and showEmptyState.
        swipeRefreshLayout.setEnabled(false);
        swipeRefreshLayout.setColorSchemeColors(
                ContextCompat.getColor(context, R.color.colorAppSplashscreen),
                ContextCompat.getColor(context, R.color.colorAppSplashscreen));
        // Moves the spinner down to the height given by swipe_refresh_layout_height.
        swipeRefreshLayout.setProgressViewOffset(false, 0, getResources().getDimensionPixelSize(R.dimen.swipe_refresh_layout_height));

        // Created but not started; the first start comes from onResume or from populateTiles after
        // a visible load.
        pollingTask = new PollingDataTask();

        tiles = new ArrayList<>();
        // The adapter shares the tiles list that populateTiles fills.
        tileAdapter = new TileAdapter(this, tiles);
    
        feedbackClose.setOnClickListener(v -> hideFeedback(v));
    
        tilesGrid.setAdapter(tileAdapter);
        tilesGrid.setExpanded(true);
    
        tilesGrid.setOnItemClickListener((parent, view, position, id) -> onTileClicked(parent, view, position, id));
    
        infoButton.setOnClickListener(v -> openAbout(v));

        addLocationListener(this);
    }

    /**
     * A self-rescheduling Runnable on its own Handler. Each run posts itself again 30000 ms later,
     * until stop clears running and removes the pending post.
     */
    public class PollingDataTask implements Runnable {
        public Handler handler = new Handler();
        /**
         * Checked at the top of run, so the chain ends once stop has cleared it.
         */
        public boolean running = false;
        /**
         * Set to false after the first run and never reset, so only the very first start skips
         * loading.
         */
        public boolean firstRun = true;

        public void start() {
            running = true;
            run();
        }

        /**
         * Can be called repeatedly: it only clears the flag and removes pending callbacks, as
         * onPause followed by onStop does.
         */
        public void stop() {
            running = false;
            handler.removeCallbacks(this);
        }

        @Override
        public void run() {
            if (running) {
                // the first run only schedules; later runs reload silently
                if (!firstRun) {
                    loadData(true);
                }
                firstRun = false;

                // Scheduled on the uptime clock. For example, at uptime 100000 ms the next run is
                // due at 130000 ms, and time in deep sleep does not count toward the 30000 ms.
                handler.postAtTime(this, SystemClock.uptimeMillis() + 30000L);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Unregisters a receiver still waiting for connectivity, and clears the field to keep the
        // null-means-unregistered rule.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
            connectionReceiver = null;
        }
    
        if (dataManager != null) {
            dataManager.cancelDashboardTask2();
        }
        
        super.onDestroy();
    }

    /**
     * Stops the polling chain and asks DataManager to cancel its dashboard load before the
     * activity leaves the foreground.
     */
    @Override
    protected void onPause() {

        if (pollingTask != null) {
            pollingTask.stop();
        }

        if (dataManager != null) {
            dataManager.cancelDashboardTask();
        }

        super.onPause();
    }

    /**
     * With no dashboard task reported by DataManager, a visible load runs; otherwise polling
     * restarts instead. pollingTask is set in onCreate, so the inner else only runs if it is null.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (dataManager != null && !dataManager.hasDashboardTask()) {
            loadData(false);
        } else {
            if (pollingTask != null) {
                pollingTask.start();
            } else {
                loadData(false);
            }
        }
    }

    /**
     * Stops polling again; after onPause has already stopped it, this has no further effect.
     */
    @Override
    public void onStop() {
        if (pollingTask != null) {
            pollingTask.stop();
        }
        
        super.onStop();
    }

    /**
     * Reacts only to a denied permission, showing a dialog. The location and the enabled flag are
     * not used here.
     */
    @Override
    public void onLocationResult(Location location, boolean permissionGranted, boolean enabled) {
        if (!permissionGranted) {
            showMessageDialog(getString(R.string.dialog_location_permission_title),
                    getString(R.string.dialog_location_permission_msg), -1);
        }
    }

    /**
     * Registered only while the dashboard is waiting for a network. It reloads visibly when the
     * network is back, and stays registered while broadcasts still report no network.
     */
    public class NetworkConnectionStateChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks reachability with the activity's context field, not the context passed to
            // onReceive.
            if (Utils.isNetworkAvailable(DashboardActivity.this.context)) {
                loadData(false);

                // Unregisters itself and clears the field, so a later offline state can register a
                // fresh receiver.
                unregisterReceiver(connectionReceiver);
                connectionReceiver = null;
            }
        }
    }

    /**
     * Caches a tile view's children so that getView finds them through the view's tag instead of
     * searching again on every bind.
     */
    class ViewHolder {
        TextView titleView;
        TextView subTitleView;
        TextView valueView;
        TextView valueUnitView;
        ImageView iconView;
        RelativeLayout rootLayout;
    }

    /**
     * Renders DashboardTile objects into grid cells, recycling convertView and choosing background
     * colour and icon by tile type.
     */
    public class TileAdapter extends BaseAdapter {

        private Context context;
        /**
         * Refers to the activity's tiles list, which is also the list setTiles receives, so
         * getCount and getView see every change made in populateTiles.
         */
        private ArrayList<DashboardTile> tiles;
        /**
         * Read once in the constructor and used as the default icon height on every bind.
         */
        private int iconSize;

        public TileAdapter(Context context, ArrayList<DashboardTile> tiles) {
            this.context = context;
            this.tiles = tiles;
            iconSize = context.getResources().getDimensionPixelSize(R.dimen.dashboard_tile_icon_side);
        }

        public void setTiles(ArrayList<DashboardTile> tiles) {
            this.tiles = tiles;
        }

        @Override
        public int getCount() {
            return tiles.size();
        }

        /**
         * Returns no item and id 0; the click handler reads tiles from the activity's list by
         * position instead.
         */
        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            ViewHolder holder = null;
            DashboardTile data = tiles.get(position);

            // A new cell is inflated only when there is no view to recycle; its holder is stored
            // in the tag for later binds.
            if (v == null) {
                v = getInflater().inflate(R.layout.layout_dashboard_tile, null);

                holder = new ViewHolder();
                holder.titleView = v.findViewById(R.id.tv_tile_title);
                holder.subTitleView = v.findViewById(R.id.tv_sub_title);
                holder.valueView = v.findViewById(R.id.tv_tile_value);
                holder.valueUnitView = v.findViewById(R.id.tv_tile_value_unit);
                holder.iconView = v.findViewById(R.id.iv_tile_icon);
                holder.rootLayout = v.findViewById(R.id.ll_root);


                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // If the tile at this position is null, the view is returned without re-binding.
            if (data != null) {
                holder.titleView.setText(data.getTitle());
                holder.valueView.setText(data.getValue());
                holder.valueUnitView.setText(data.getValueUnit());
                holder.subTitleView.setText(data.getSubTitle());

                // Reset to white on every bind, because a recycled view may still have the black
                // title set for some types below.
                holder.titleView.setTextColor(ContextCompat.getColor(DashboardActivity.this.context, R.color.colorAppWhite));

                // The unit and subtitle views are hidden when their text is null or empty, so
                // blank lines take no space.
                holder.valueUnitView.setVisibility(data.getValueUnit() == null || data.getValueUnit().isEmpty() ? View.GONE
                        : View.VISIBLE);
                holder.subTitleView.setVisibility(data.getSubTitle() == null || data.getSubTitle().isEmpty() ? View.GONE
                        : View.VISIBLE);

                ViewGroup.LayoutParams lp = holder.iconView.getLayoutParams();
                // Resets the icon to the default height each time, so a recycled view does not
                // keep the taller size set for the air-quality or ticket tiles.
                lp.height = iconSize;

                switch (data.getType()) {
                    case DashboardTile.TYPE_DAI:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppDAI), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_dai));
                        break;
                    case DashboardTile.TYPE_LEVEL_OF_SERVICE:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppLevelOfService), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_level_of_service));
                        break;
                    case DashboardTile.TYPE_PHARMACY:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppPharmacy), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_pharmacies));
                        break;
                    case DashboardTile.TYPE_WEATHER:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppWeather), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_weather));
                        break;
                    case DashboardTile.TYPE_PEDESTRIAN_ZONES:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppPedestrianZones), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_pedestrianzones));
                        break;
                    case DashboardTile.TYPE_PUBLIC_TRANSPORT:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppPublicTransport), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_searchconnections));
                        break;
                    case DashboardTile.TYPE_CLOSURES:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppClosures), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_closures));
                        break;
                    case DashboardTile.TYPE_TRAFFIC_INFORMATION:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppTrafficInformation), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_traffic_information));
                        break;
                    case DashboardTile.TYPE_PARKING:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppParking), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_parking));
                        break;
                    case DashboardTile.TYPE_CAMERAS:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppCamerasTile), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_cameras));
                        break;
                    case DashboardTile.TYPE_BUS_LINES:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppBusLinesTile), 1.0f));
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicn_buslines));
                        break;
                    case DashboardTile.TYPE_CITY_INFORMATION:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppCityInformationTile), 1.0f));
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_twitter));
                        holder.titleView.setTextColor(ContextCompat.getColor(DashboardActivity.this.context, R.color.colorAppBlack));
                        break;
                    case DashboardTile.TYPE_ENVIRONMENT:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppEnvironment), 1.0f));
                        break;
                    case DashboardTile.TYPE_SMART_BINS:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppSmartBins), 1.0f));
                        break;
                    case DashboardTile.TYPE_AIR_QUALITY_HISTORY_MAP:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppAirQualityHistoryMap), 1.0f));
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicns_vsb));
                        holder.titleView.setTextColor(ContextCompat.getColor(DashboardActivity.this.context, R.color.colorAppBlack));

                        // This tile's icon uses its own height, dashboard_tile_vsb_icon_height,
                        // instead of the default iconSize.
                        lp.height = context.getResources().getDimensionPixelSize(R.dimen.dashboard_tile_vsb_icon_height);
                        break;
                    case DashboardTile.TYPE_PUBLIC_TRANSPORT_TICKET:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppPublicTransportTicket), 1.0f));
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicn_dpmo));
                        holder.titleView.setTextColor(ContextCompat.getColor(DashboardActivity.this.context, R.color.colorAppBlack));

                        // This tile also overrides the default icon height, with
                        // dashboard_tile_dpmo_icon_height.
                        lp.height = context.getResources().getDimensionPixelSize(R.dimen.dashboard_tile_dpmo_icon_height);
                        break;
                    case DashboardTile.TYPE_PARKING_PAYMENT:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppParkingPayment), 1.0f));
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicn_parking_2020));
                        holder.titleView.setTextColor(ContextCompat.getColor(DashboardActivity.this.context, R.color.colorAppBlack));
                        break;
                    case DashboardTile.TYPE_FEEDBACK:
                        holder.rootLayout.setBackgroundColor(ViewUtils.withAlpha(ContextCompat.getColor(context,
                                R.color.colorAppFeedback), 1.0f));
                        holder.iconView.setVisibility(View.VISIBLE);
                        holder.iconView.setImageDrawable(ContextCompat.getDrawable(DashboardActivity.this.context, R.drawable.ic_dashboard_tileicn_suggestion));
                        // Sets white again explicitly, matching the reset made before the switch.
                        holder.titleView.setTextColor(ContextCompat.getColor(DashboardActivity.this.context, R.color.colorAppWhite));
                        break;
                }
            }

            return v;
        }
    }
}

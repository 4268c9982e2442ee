/*
 * Collects a journey query (start and destination, travel mode, departure or arrival time, vehicle
 * types, direct-only and minimum transfer time), stores each choice in shared preferences as it
 * changes and runs the search. In public transport mode (routeMode 0) startSearch hands a CRWS
 * connection query to the task fragment under the key "TASK_FIND_JOURNEYS", and onResult either
 * opens the results screen or sends the user back to StopsActivity to fix an ambiguous or unknown
 * place. In the other two modes a RouteByGoogleTask asks the Google directions API for one route
 * and opens RouteResultActivity. While the screen is resumed, a handler-driven runnable refreshes
 * the user's coordinates every locationRefreshMs, and the "my location" labels and the coordinate
 * strings sent to both back ends come from those coordinates.
 */
package com.ralnobex.public_transport.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SwitchCompat;

import com.google.common.collect.ImmutableList;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ralnobex.activity.WorkspaceActivity;
import com.ralnobex.api.GoogleApi;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.common.SharedPreferencesManager;
import com.ralnobex.model.Route;
import com.ralnobex.public_transport.crws.CrwsConnections;
import com.ralnobex.public_transport.crws.CrwsEnums;
import com.ralnobex.public_transport.crws.CrwsPlaces;
import com.ralnobex.public_transport.lib.dialog.ProgressDialog;
import com.ralnobex.public_transport.lib.location.GetLocationFragment;
import com.ralnobex.public_transport.lib.location.LocPointEx;
import com.ralnobex.public_transport.lib.task.TaskFragment;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.ActivityUtils;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.TimeAndDistanceUtils;
import com.ralnobex.public_transport.lib.utils.ViewUtils;
import com.ralnobex.utils.JsonUtils;
import com.ralnobex.view.public_transport.BottomSheetSearchTime;
import com.ralnobex.view.public_transport.BottomSheetVehicles;
import com.ralnobex.zilina.R;

import vendor.dialogs.simple.ui.fragment.AlertDialogFragment;

import java.util.HashSet;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import timber.log.Timber;

/**
 * Public transport activity
 */
public class SearchActivity extends WorkspaceActivity implements TaskInterfaces.ITaskResultListener,
        TaskFragment.ITaskFragmentActivity, ProgressDialog.OnProgressDialogCancel {

    /** Context */
    private Context context;
    /** Global context */
    private GlobalContext globalContext;
    /** Task fragment */
    private TaskFragment taskFragment;

    /**
     * Root view whose top padding is set once the toolbar has been laid out, so content starts
     * below the toolbar and the status bar.
     */
    private RelativeLayout rootLayout;

    /** Default preferences manager. */
    private SharedPreferencesManager preferences;

    /**
     * The three travel-mode selectors. setRouteMode shows the selected one at full opacity and the
     * others at half (0 public transport, 1 vehicle, 2 on foot).
     */
    private ImageView publicTransportIcon;
    private ImageView vehicleIcon;
    private ImageView footIcon;

    /** Starting point */
    private Button fromButton;
    /** Destination point */
    private Button toButton;

    /**
     * Icons that open StopsMapActivity (request code 1001) to pick the start or destination on a
     * map instead of from the stops list.
     */
    private ImageView mapFromIcon;
    private ImageView mapToIcon;

    /** Switch directions */
    private ImageView switchDirectionIcon;

    /** Layout with more search settings */
    private LinearLayout moreParamsLayout;
    /** Search time button */
    private Button searchTimeButton;
    /** Search time clear icon */
    private ImageView clearSearchTimeIcon;

    /** Vehicles layout */
    private LinearLayout vehiclesLayout;
    /** Bus icon */
    private ImageView busIcon;
    /** Tram icon */
    private ImageView tramIcon;
    /** Metro icon */
    private ImageView metroIcon;
    /** Ship icon */
    private ImageView shipIcon;
    /** Train icon */
    private ImageView trainIcon;
    /** Vehicles clear icon */
    private ImageView clearVehiclesIcon;

    /** Only direct connections field */
    private RelativeLayout onlyDirectLayout;
    /** Min time for transfer layout */
    private RelativeLayout mtftLayout;
    /** Min time for transfer */
    private TextView mtftValueView;
    /** Only direct connections switch */
    private SwitchCompat onlyDirectSwitch;
    /** Search button */
    private Button searchButton;

    /** Progress dialog instance */
    private ProgressDialog progressDialog;

    /** Animator. */
    private Animator animator;

    /** Handler */
    private Handler handler;

    /** Bottom sheet - search time */
    private BottomSheetSearchTime searchTimeSheet;
    /** Bottom sheet - vehicles */
    private BottomSheetVehicles vehiclesSheet;

    /** Active task */
    private RouteByGoogleTask routeTask;
    /** Route from point */
    private CrwsPlaces.CrwsObjectName fromPlace = CrwsPlaces.CrwsObjectName.empty;
    /** Route to point */
    private CrwsPlaces.CrwsObjectName toPlace = CrwsPlaces.CrwsObjectName.empty;
    /** Selected route mode */
    private int routeMode;
    /** Is departure? */
    private boolean departure = true;
    /** Search time */
    private DateTime searchTime = TimeAndDistanceUtils.zeroInterval;
    /** Vehicles */
    private HashSet<Integer> vehicleTypes = new HashSet<Integer>();
    /** Min time before transfer (minutes). */
    private int minutesBeforeTransport = -1;
    /** Is min time before transfer displayed in short format. */
    private boolean mtftShort = false;
    /** Period in ms for location refresh */
    private int locationRefreshMs = 5000;

    /**
     * Last known user coordinates. Zero in either one is read as "no position yet", so every check
     * needs both values to be non-zero before it builds a coordinate string from them.
     */
    private double userLatitude = 0;
    private double userLongitude = 0;

    /** Task for route by Google. */
    private class RouteByGoogleTask extends AsyncTask<Void, Void, Route> {
        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPreExecute() {
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected Route doInBackground(Void... params) {
            // Any parsing or network exception in the block is logged below and turned into a null
            // result, which onPostExecute reports as "route not found".
            try {
            String myLocation = getResources().getString(R.string.my_location);
            // If either endpoint is the user's own location but no coordinates are known yet,
            // there is nothing to send for that endpoint, so the task ends early with null.
            if (!(userLatitude != 0 && userLongitude != 0) && (fromPlace.getName().startsWith(myLocation) || toPlace.getName().startsWith(myLocation))) {
                return null;
            }
            // An endpoint labelled as the user's location is sent as "lat,lng" built from the
            // stored coordinates, and any other endpoint as its place name. Mode 2 requests
            // "walking" and passes null for the last two arguments; modes 0 and 1 request
            // "driving" with "now" and "pessimistic".
            JsonObject result = GoogleApi.getAdapter(0.0, 0.0, null, 0, fromPlace.getName().startsWith(myLocation) ? userLatitude +","+userLongitude : fromPlace.getName(), toPlace.getName().startsWith(myLocation) ? userLatitude +","+userLongitude : toPlace.getName(), String.valueOf(false), "TR", (routeMode == 2) ? "walking" : "driving" , (routeMode == 2) ? null : "now" , (routeMode == 2) ? null : "pessimistic").create(GoogleApi.GetRoute.class).getRoute();
                // A null response skips parsing and falls through to the final return null.
                if (result != null) {
                    String startAddress = null;
                    String endAddress = null;
                    LatLng startLocation = null;
                    LatLng endLocation = null;
                    int distance = 0;
                    int duration = 0;
                    LatLngBounds bounds = null;
                    String polyline = null;
                    String summary = null;
                    //routes
                    JsonArray routesArray = JsonUtils.getJsonArray(result, "routes");
                    // Only the first route and, below, its first leg are read. An empty routes
                    // array leaves all fields null or zero, and the Route built below then has a
                    // null summary.
                    if (routesArray.size() > 0) {
                        JsonObject route = routesArray.get(0).getAsJsonObject();
                        //legs
                        JsonArray legsArray = JsonUtils.getJsonArray(route, "legs");
                        // Addresses, endpoints, distance and duration come from the first leg
                        // only. Without a leg they stay null or zero while bounds, polyline and
                        // summary are still read from the route.
                        if (legsArray.size() > 0) {
                            JsonObject leg = legsArray.get(0).getAsJsonObject();
                            // getAsString on a missing member throws; the outer catch turns that
                            // into a null result instead of a crash.
                            startAddress = leg.get("start_address").getAsString();
                            endAddress = leg.get("end_address").getAsString();
                            //start location
                            JsonObject startLocationObject = JsonUtils.getJsonObject(leg, "start_location");
                            // Coordinates are read as floats and widened to double for LatLng, so
                            // they keep float precision.
                            startLocation = new LatLng(startLocationObject.get("lat").getAsFloat(), startLocationObject.get("lng").getAsFloat());
                            //end location
                            JsonObject endLocationObject = JsonUtils.getJsonObject(leg, "end_location");
                            endLocation = new LatLng(endLocationObject.get("lat").getAsFloat(), endLocationObject.get("lng").getAsFloat());
                            //distance
                            distance = JsonUtils.getJsonObject(leg, "distance").get("value").getAsInt();
                            //duration
                            duration = JsonUtils.getJsonObject(leg, "duration").get("value").getAsInt();
                        }
                        //bounds
                        JsonObject boundsObject = JsonUtils.getJsonObject(route, "bounds");
                        //northeast
                        JsonObject northeastObject = JsonUtils.getJsonObject(boundsObject, "northeast");
                        // LatLngBounds takes southwest first and then northeast, so both corners
                        // are built before the bounds object.
                        LatLng northeast = new LatLng(northeastObject.get("lat").getAsFloat(), northeastObject.get("lng").getAsFloat());
                        //southwest
                        JsonObject southwestObject = JsonUtils.getJsonObject(boundsObject, "southwest");
                        LatLng southwest = new LatLng(southwestObject.get("lat").getAsFloat(), southwestObject.get("lng").getAsFloat());
                        //lat lng bounds
                        bounds = new LatLngBounds(southwest, northeast);
                        //overview polyline
                        JsonObject overviewPolyline = JsonUtils.getJsonObject(route, "overview_polyline");
                        // The encoded overview polyline string is passed to Route unchanged;
                        // nothing here decodes it.
                        polyline = overviewPolyline.get("points").getAsString();
                        //summary
                        summary = route.get("summary").getAsString();
                    }
                    // Reached for every non-null response, including one with no routes. In that
                    // case the summary is null and onPostExecute shows the "route not found"
                    // dialog instead of opening the results.
                    return new Route(startAddress, endAddress, startLocation, endLocation, bounds, duration, distance, summary, polyline);
                }
            } catch (Exception e) {
                // Logs the failure; control then falls to the shared return null below.
                Timber.e(e);
            }
            // Null covers three cases: no usable location for a "my location" endpoint, a null
            // response and an exception.
            return null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        protected void onPostExecute(Route route) {
            // A stopped screen can show no dialog, so the answer waits until it resumes.
            if (keptUntilResumed(() -> onPostExecute(route))) {
                // Leaves without touching the dialog or the places; the same call runs again later
                // with the same route.
                return;
            }
            // Cleared in every case, because the search is over whether a route was found or not.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            // Start and destination are written to preferences only when a route came back, so a
            // failed lookup leaves the last stored pair unchanged.
            if(route != null) {
                //save actual setting
                preferences.setTransportFrom(fromPlace);
                preferences.setTransportTo(toPlace);
                //start results activity
                if(route.getSummary() != null && route.getSummary().length() > 0) {
                    // The flag routeMode == 1 tells the results screen that the route is a vehicle
                    // route rather than a walk, and the last flag tells it whether the start is
                    // the user's own location, judged by the prefix of the start name.
                    startActivity(RouteResultActivity.createIntent(context, route, routeMode == 1,  fromPlace.getName().startsWith(getResources().getString(R.string.my_location))));
                } else {
                    // An empty summary is treated the same as no route: a "route not found" error
                    // dialog with a single OK button.
                    AlertDialogFragment.Builder dialogBuilder = AlertDialogFragment.createBuilder(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
                    dialogBuilder.setTitle(R.string.dialog_error);
                    dialogBuilder.setMessage(SearchActivity.this.getResources().getString(R.string.route_no_found));
                    dialogBuilder.setPositiveButtonText(R.string.dialog_ok);
                    if (dialogBuilder != null) {
                        dialogBuilder.show();
                    }
                }
            } else {
                // Null route: early exit for a missing location, a null response or an exception.
                // All of them show the same "route not found" dialog.
                AlertDialogFragment.Builder dialogBuilder = AlertDialogFragment.createBuilder(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
                dialogBuilder.setTitle(R.string.dialog_error);
                dialogBuilder.setMessage(SearchActivity.this.getResources().getString(R.string.route_no_found));
                dialogBuilder.setPositiveButtonText(R.string.dialog_ok);
                if (dialogBuilder != null) {
                    dialogBuilder.show();
                }
            }
        }
    }

    /**
     * Start searching
     */
    private void startSearch() {
        // The button texts, not fromPlace and toPlace, decide whether a place has been chosen. An
        // empty text shows an alert and starts no search.
        if (fromButton.getText().toString().length() == 0) {
            //start from is empty
            AlertDialogFragment.Builder dialogBuilder = AlertDialogFragment.createBuilder(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
            dialogBuilder.setTitle(R.string.dialog_alert);
            dialogBuilder.setMessage(R.string.param_empty_from);
            dialogBuilder.setPositiveButtonText(R.string.dialog_ok);
            if (dialogBuilder != null) {
                dialogBuilder.show();
            }
        } else if (toButton.getText().toString().length() == 0) {
            //destination is empty
            AlertDialogFragment.Builder dialogBuilder = AlertDialogFragment.createBuilder(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
            dialogBuilder.setTitle(R.string.dialog_alert);
            dialogBuilder.setMessage(R.string.param_empty_to);
            dialogBuilder.setPositiveButtonText(R.string.dialog_ok);
            if (dialogBuilder != null) {
                dialogBuilder.show();
            }
        } else {
            // Mode 0 goes through the CRWS task fragment. Modes 1 and 2 go through
            // RouteByGoogleTask, which ignores the time, vehicle and transfer settings.
            if (routeMode == 0) {
                //use CRWS API
                ImmutableList.Builder builder = ImmutableList.builder();
                //use current coordinates for 'my location' places
                if(userLatitude != 0 && userLongitude != 0) {
                    // A "my location" start is rewritten in place as the locPrefix followed by
                    // latitude and longitude rounded to six decimals, for example 49.2234567
                    // becomes round(49223456.7) / 1e6 = 49.223457. When no position is known the
                    // name is left as it is.
                    if (fromButton.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                            fromPlace.setName(CrwsEnums.locPrefix + " " + Math.round(userLatitude*1000000) / 1000000.0 + " " + Math.round(userLongitude*1000000) / 1000000.0);
                    }
                    if (toButton.getText().toString().startsWith(getResources().getString(R.string.my_location))) {
                        toPlace.setName(CrwsEnums.locPrefix + " " + Math.round(userLatitude*1000000) / 1000000.0  + " " + Math.round(userLongitude*1000000) / 1000000.0);
                    }
                }

                // -1 in both values leaves the number of changes and the transfer time to the
                // search defaults. Only one of the two is ever set below.
                int changing = -1;
                int minTimeForChanging = -1;
                //vehicles
                for (Integer vType : vehicleTypes) {
                    // The selected vehicle type codes go into the query as they are. An empty set
                    // gives an empty list, which the rest of this screen treats as "all vehicles".
                    builder.add(vType.intValue());
                }
                //direct connections only
                if (onlyDirectSwitch.isChecked()) {
                    // Direct-only fixes the number of changes to 0 and leaves minTimeForChanging
                    // at -1, so the transfer-time setting is ignored while the switch is on.
                    changing = 0;
                } else {
                    //min time before transfer
                    minTimeForChanging = minutesBeforeTransport;
                }
                // searchTime may be TimeAndDistanceUtils.zeroInterval, which this screen displays
                // as "now".
                CrwsConnections.CrwsSearchConnectionsParam connectionsParam = new CrwsConnections.CrwsSearchConnectionsParam(fromPlace, toPlace,
                        searchTime, departure, changing, minTimeForChanging, builder.build());
                //show progress dialog
                progressDialog = ProgressDialog.showProgress(getSupportFragmentManager(), progressDialog, "dialogProgress", "dialogProgress",
                        getString(R.string.param_searching_journeys), true, true, null);
                //start task
                getTaskFragment().executeTask("TASK_FIND_JOURNEYS", connectionsParam, null, true, null);
            } else {
                //use Google directions
                progressDialog = ProgressDialog.showProgress(getSupportFragmentManager(), progressDialog, "dialogProgress", "dialogProgress",
                        getString(R.string.route_searching), true, true, null);
                // A new task is created for every search; only the latest is kept in routeTask and
                // cancelled in onDestroy or when the progress dialog is cancelled.
                routeTask = new RouteByGoogleTask();
                // Runs on the AsyncTask executor. The result arrives in onPostExecute on the main
                // thread.
                routeTask.execute(null, null, null);
            }
        }
    }

    /**
     * Check search params.
     *
     * @param refreshFlags Refresh flags.
     * @param checkFlags   Check flags.
     * @return Returns {@code true} when errors detected and this method will solve this errors.
     */
    private boolean checkSearchParams(final int refreshFlags, final int checkFlags) {

        // strResourceId stays 0 unless a place error is handled, and only then is the toast shown.
        int strResourceId = 0;
        boolean solved = false;
        boolean nonUnique = false;

        // checkFlags 0 means there is nothing to fix: the method returns false and starts no
        // search.
        if (checkFlags != 0) {
            // refreshFlags records how far the fixing has got: 0 from onResult, 1 after the start
            // was picked again, 3 after the destination was. With start and destination errors
            // both set, the calls go (0) start picker, then (1) destination picker, then (3)
            // search.
            if ((refreshFlags < 1) && ((checkFlags & 0x60) != 0)) {
                // error 'starting point not existing' or '...not unique' detected
                strResourceId = R.string.transport_from;
                // Picks the "not unique" toast over "not existing" when bit 0x40 is set.
                nonUnique = ((checkFlags & 0x40) != 0);

                // Opens the stops list prefilled with the rejected start text, passing the error
                // flags on. Its result comes back through onActivityResult and calls this method
                // again with refreshFlags 1.
                openStopsActivity(true, fromButton.getText().toString(), checkFlags);

                solved = true;

            } else if ((refreshFlags < 3) && ((checkFlags & 0xc00) != 0)) {
                // error 'destination point not existing' or '...not unique' detected
                strResourceId = R.string.transport_to;
                // Same choice as for the start, here based on bit 0x800.
                nonUnique = ((checkFlags & 0x800) != 0);

                // The destination picker returns through onActivityResult with refreshFlags 3,
                // which passes this test and reaches the search branch.
                openStopsActivity(false, toButton.getText().toString(), checkFlags);

                solved = true;

            } else if (refreshFlags >= 1) {
                // search journeys (everything is solved)
                solved = true;

                // Reached only from onActivityResult (refreshFlags 1 or 3) once no place error is
                // left, so the search restarts by itself after the user fixes the places.
                startSearch();

            } else {
                // refreshFlags 0 with no place error: the caller, onResult, then shows its own
                // error dialog for the mask.
                solved = false;
            }

            // Toast only for the place cases, where strResourceId was set.
            if (strResourceId != 0) {
                // The "^d^" placeholder in the message is replaced by the start or destination
                // label.
                Toast.makeText(globalContext.getAppContext(),
                        getString((nonUnique) ? R.string.param_err_place_not_unique
                                : R.string.param_err_place_not_existing).replace("^d^",
                                getString(strResourceId)),
                        Toast.LENGTH_LONG).show();
            }
        }

        // True means this method took over handling the error (picker opened or search restarted).
        return solved;
    }

    /**
     * Show search time bottom sheet
     */
    private void showSearchTimeSheet() {
        // Any open sheet is hidden first, and the new one is shown after a 200 ms delay on the
        // handler.
        hideSheet();

        // The delay lets the hide settle before showSheet is called for the new sheet.
        handler.postDelayed(new Runnable() { //need to post to be correctly inited
            @Override
            public void run() {
                // 102 is the id under which this sheet is shown. No state listener is given, so
                // time changes are saved by setSearchTime itself as they happen.
                showSheet(searchTimeSheet, null, 102, null);

                // Called right after showSheet, inside the same delayed runnable.
                collapseOrHideSheet();
            }
        }, 200L);
    }

    /**
     * Show vehicles bottom sheet
     */
    private void showVehiclesSheet() {
        // Same hide-then-delay sequence as showSearchTimeSheet.
        hideSheet();

        handler.postDelayed(new Runnable() { //need to post to be correctly inited
            @Override
            public void run() {
                // Shown with id 103 and with bottomSheetListener, so the vehicle choice is saved
                // only when this sheet is hidden.
                showSheet(vehiclesSheet, null, 103, bottomSheetListener);

                collapseOrHideSheet();
            }
        }, 200L);
    }

    /**
     * Listener for bottom sheet, saves vehicle types on state 200
     */
    private WorkspaceActivity.IWorkspaceBottomSheetChangeListener bottomSheetListener = new WorkspaceActivity.IWorkspaceBottomSheetChangeListener() {
        // Receives state changes of the vehicles sheet; only the hidden state is acted on.
        @Override
        public void onSheetStateChanged(int sheetId, int sheetState) {
            // Saving on hide rather than on every toggle writes the set once per visit to the
            // sheet.
            if (sheetState == BOTTOM_SHEET_HIDDEN) {
                // Stores the current field, which setVehicleTypes replaced with the set the sheet
                // reported last.
                preferences.setTransportVehicles(vehicleTypes);
            }
        }
    };


    /**
     * Set from stop
     *
     * @param stop Stop
     */
    private void setFromPlace(CrwsPlaces.CrwsObjectName stop) {

        // A null stop leaves both the field and the button unchanged.
        if (stop != null) {
            fromPlace = stop;

            // The position is read again here only to show its accuracy in the label.
            LocPointEx userLocation = GetLocationFragment.getLocation(SearchActivity.this);
            // -1 is a sentinel for "no valid fix", which drops the accuracy suffix from the label.
            float accuracy = -1;
            if (userLocation.isValid()) {
                accuracy =  userLocation.getAccuracy();
            }
            // Names with the locPrefix, which are coordinate strings, are shown as "my location"
            // plus the accuracy truncated to whole metres (12.7 gives "(±12 m)"). Any other name
            // is shown as it is.
            fromButton.setText(stop.getName().startsWith(CrwsEnums.locPrefix) ? getResources().getString(R.string.my_location) + (accuracy == -1 ? "" : " (±"+ (int)accuracy +" m)") : stop.getName());
        }
    }

    /**
     * Set min time for transfer.
     *
     * @param min    Minutes.
     * @param short_ Is MTFT displayed in short format?
     */
    private void setMtft(int min, boolean short_) {

        // Only a change of the minute value is saved. A change of format alone just redraws the
        // text.
        boolean changed = (min != minutesBeforeTransport);

        // Nothing is redrawn when neither the value nor the short flag has changed.
        if (changed || mtftShort != short_) {
            minutesBeforeTransport = min;
            mtftShort = short_;

            // A negative value means the standard transfer time and shows the long or short
            // standard label. 0 or more shows a plural "minutes" string, for example min 5 gives
            // the plural form for 5.
            mtftValueView.setText((min < 0) ?
                    getResources().getString(short_ ? R.string.transport_mtft_standard_short
                            : R.string.transport_mtft_standard) :
                    getResources().getQuantityString(R.plurals.minute_short, min, min));

            // Preferences are written only when the minutes changed, so switching to the short
            // label saves nothing.
            if (changed) {
                preferences.setTransportMinTimeForTransfer(min);
            }
        }
    }

    /**
     * Stores the travel mode and updates the views for it. The extra parameters apply only to mode
     * 0, so they are hidden in the other modes.
     */
    private void setRouteMode(int mode) {
        // Read by startSearch, by the pickers and by the Google task to choose the back end and
        // the route type.
        this.routeMode = mode;
        // Time, vehicles, direct-only and transfer time exist only for CRWS searches.
        moreParamsLayout.setVisibility((mode == 0) ? View.VISIBLE : View.GONE);
        // Selected mode at full opacity, the others at half.
        publicTransportIcon.setAlpha((mode == 0) ? 1.0f : 0.5f);
        vehicleIcon.setAlpha((mode == 1) ? 1.0f : 0.5f);
        footIcon.setAlpha((mode == 2) ? 1.0f : 0.5f);
    }

    /**
     * Set to stop
     *
     * @param stop Stop
     */
    private void setToPlace(CrwsPlaces.CrwsObjectName stop) {

        // Same display rules as setFromPlace, applied to the destination button.
        if (stop != null) {
            toPlace = stop;
            // Position read again only for the accuracy shown in the label.
            LocPointEx userLocation = GetLocationFragment.getLocation(SearchActivity.this);
            float accuracy = -1;
            if (userLocation.isValid()) {
                accuracy =  userLocation.getAccuracy();
            }
            // A locPrefix name shows as "my location" with accuracy; -1 means no suffix.
            toButton.setText(stop.getName().startsWith(CrwsEnums.locPrefix) ? getResources().getString(R.string.my_location) + (accuracy == -1 ? "" : " (±"+ (int)accuracy +" m)") : stop.getName());
        }
    }

    /**
     * Set searching time
     *
     * @param departure Is departure?
     * @param time      Time
     */
    private void setSearchTime(boolean departure, DateTime time) {

        // Both change flags are computed before the fields are overwritten, so each preference is
        // written only when its own value changed.
        boolean depArrUpdated = (this.departure != departure);
        // Compares milliseconds, so the same instant in another time zone counts as unchanged.
        boolean timeUpdated = (this.searchTime.getMillis() != time.getMillis());

        this.departure = departure;
        this.searchTime = time;

        StringBuilder buttonText = new StringBuilder(getString((departure) ? R.string.departure : R.string.arrival));
        buttonText.append(" ");

        // zeroInterval is the marker for "now": the label says now and the clear icon is hidden
        // because there is nothing to reset.
        if (EqualsUtils.objectsEqual(time, TimeAndDistanceUtils.zeroInterval)) {
            buttonText.append(getString(R.string.now));

            clearSearchTimeIcon.setVisibility(View.GONE);
        } else {
            // For an arrival the third argument is true; for a departure it is false.
            buttonText.append(com.ralnobex.utils.TimeAndDistanceUtils.formatDateTime(searchTimeButton.getContext(), time, !departure,
                    false, true, true));

            clearSearchTimeIcon.setVisibility(View.VISIBLE);
        }

        searchTimeButton.setText(buttonText.toString());

        // Writes the departure flag only when it changed.
        if (depArrUpdated) {
            preferences.setTransportIsDeparture(departure);
        }

        // Stores the time as epoch milliseconds; onCreate reads it back as a UTC DateTime.
        if (timeUpdated) {
            preferences.setTransportSearchTimeInMillis(time.getMillis());
        }
    }

    /**
     * Reset places
     */
    public void resetPlaces() {
        // Both places are set to the empty name and saved, so a changed travel mode starts with no
        // places chosen.
        CrwsPlaces.CrwsObjectName empty = CrwsPlaces.CrwsObjectName.empty;
        setFromPlace(empty);
        setToPlace(empty);
        preferences.setTransportFrom(empty);
        preferences.setTransportTo(empty);
    }

    /**
     * Show popup menu with standard and custom minutes.
     */
    private void showMtftMenu() {
        // Ten fixed choices. Each one is also used as its menu item id, so a click maps straight
        // back to its minute count.
        int[] minutes = new int[]{0, 1, 2, 3, 4, 5, 10, 20, 30, 60};

        // Anchored to the value text so the menu opens next to it.
        PopupMenu popup = new PopupMenu(mtftLayout.getContext(), mtftValueView);
        Menu menu = popup.getMenu();

        // add standard option
        int groupId = 0;
        int orderInGroup = 0;

        // Id of the "standard" item. It does not clash with any minute value, and a click on it
        // maps to -1.
        int standardItemId = 1000;

        // Standard item first, with the same order value as the minute items, so menu insertion
        // order decides the position.
        menu.add(0, standardItemId, orderInGroup,
                getResources().getString(R.string.transport_mtft_standard));

        // add more custom items
        Resources resources = getResources();
        // Labels come from the same plural resource as the value shown, for example "10" from min
        // 10.
        for (int min : minutes) {
            // Item id equals the minute count, so 0 minutes gets id 0.
            menu.add(groupId, min, orderInGroup,
                    resources.getQuantityString(R.plurals.minute_short, min, min));
        }

        // set click listener
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // The id is the minute count, or standardItemId for the standard choice.
                int itemId = item.getItemId();

                // Switches back to the long format; the line-count listener shortens it again if
                // it wraps.
                setMtft((itemId == standardItemId) ? -1 : itemId, false);
                return true;
            }
        });

        popup.show();
    }

    /**
     * Get text of 'from' button
     *
     * @return 'from' text
     */
    public String getFromText() {
        // Returns "" before onCreate has bound the button, so the location runnable can compare
        // prefixes without a null check.
        return (fromButton != null) ? fromButton.getText().toString() : "";
    }

    /**
     * Get text of 'to' button
     *
     * @return 'to' text
     */
    public String getToText() {
        // Same guard as getFromText, for the destination.
        return (toButton != null) ? toButton.getText().toString() : "";
    }

    /**
     * Get task fragment, created on first use.
     *
     * @return task fragment
     */
    public TaskFragment getTaskFragment() {
        // Cached after the first lookup; getOrAddFragment either reuses an attached fragment or
        // adds one.
        if (taskFragment == null) {
            taskFragment = TaskFragment.getOrAddFragment(this);
        }
        return taskFragment;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getFeedbackContext() {
        // Reports the public transport title as the screen's context.
        return getString(R.string.title_public_transport);
    }

    /**
     * Open stops activity
     *
     * @param from  is 'from' parameter?
     * @param name  name
     * @param flags flags
     */
    private void openStopsActivity(boolean from, String name, int flags) {
        //start activity with result
        int requestCode = 1000;
        // The destination picker also gets the current start text; the start picker gets "". The
        // last argument tells the picker whether the search is a CRWS one.
        StopsActivity.AcActivityParam param = new StopsActivity.AcActivityParam(from, name,
                (from) ? "" : fromButton.getText().toString(), flags, routeMode == 0);

        // Request code 1000 routes the result to the stops-list branch of onActivityResult.
        Intent intent = StopsActivity.createIntent(globalContext.getAppContext(), param);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Open stops map activity
     *
     * @param from  is 'from' parameter?
     * @param name  name
     * @param name2 place name
     */
    private void openStopsMapActivity(boolean from, String name, String name2) {
        //start activity with result
        int requestCode = 1001;

        // Request code 1001 routes the result to the map branch of onActivityResult. The last
        // argument again marks CRWS mode.
        StopsMapActivity.StopsMapActivityParam param = new StopsMapActivity.StopsMapActivityParam(from, false, name, name2, true, routeMode == 0);

        Intent intent = StopsMapActivity.createIntent(globalContext.getAppContext(), param);
        startActivityForResult(intent, requestCode);
    }

    /**
     * Animates the two place buttons past each other, then swaps fromPlace and toPlace and
     * rewrites both labels.
     */
    private void swapPlaces() {
        // Copied to a local so the field can be cleared before a new animation is stored.
        Animator anim = animator;

        // end() jumps a running swap to its end, which runs its end callback and completes that
        // swap, so two quick taps give two full swaps instead of a half-done one.
        if (anim != null) {
            anim.end();
            animator = null;
        }

        // Vertical distance between the buttons, for example from at y 100 and to at y 180 gives
        // 80: from moves down 80 and to moves up 80.
        final float targetY = toButton.getY() - fromButton.getY();

        // Both translations run together for 200 ms.
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(fromButton, View.TRANSLATION_Y, targetY),
                ObjectAnimator.ofFloat(toButton, View.TRANSLATION_Y, -targetY)
        );
        // Length of the swap animation in milliseconds.
        set.setDuration(200);
        // The real swap happens only when the animation ends; until then the places stay the same.
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);

                // Translations go back to zero because the labels are swapped next, which leaves
                // the buttons where the animation ended them.
                fromButton.setTranslationY(0);
                toButton.setTranslationY(0);

                // Saved first because setFromPlace overwrites fromPlace before setToPlace needs
                // the old value.
                CrwsPlaces.CrwsObjectName oldFromPlace = fromPlace;

                // Reuses the setters so "my location" labels and accuracy are rebuilt for their
                // new positions.
                setFromPlace(toPlace);
                setToPlace(oldFromPlace);

                // Cleared so a later swap does not end an animation that has already finished.
                animator = null;
            }
        });
        // Stored before start so a tap during the animation can end it.
        animator = set;
        set.start();
    }

    /**
     * Listener for action bar clicks
     */
    private IWorkspaceToolbarClickListener toolbarClickListener = new IWorkspaceToolbarClickListener() {
        @Override
        public void onInfoClick() {
        }

        @Override
        public void onLocationClick() {
        }

        @Override
        public void onParkingClick() {
        }

        @Override
        public void onZoomOutClick() {
        }
    };

    /**
     * Replaces the vehicle set and updates the icons. An empty set means no filter, so every icon
     * is shown and the clear icon is hidden.
     */
    public void setVehicleTypes(HashSet<Integer> vTypes) {
        this.vehicleTypes = vTypes;
        // With a set of {2, 3}, only the bus and tram icons stay visible.
        boolean isEmpty = vTypes.size() == 0;
        //setup vehicle icons
        busIcon.setVisibility(isEmpty || vTypes.contains(2) ? View.VISIBLE : View.GONE);
        // The other icons follow the same rule: tram 3, metro 5, ship 6, train 1.
        tramIcon.setVisibility(isEmpty || vTypes.contains(3) ? View.VISIBLE : View.GONE);
        metroIcon.setVisibility(isEmpty || vTypes.contains(5) ? View.VISIBLE : View.GONE);
        shipIcon.setVisibility(isEmpty || vTypes.contains(6) ? View.VISIBLE : View.GONE);
        trainIcon.setVisibility(isEmpty || vTypes.contains(1) ? View.VISIBLE : View.GONE);
        //clear icon
        clearVehiclesIcon.setVisibility(isEmpty ? View.GONE : View.VISIBLE);
    }

    /**
     * Builds the screen and restores the last saved choices from preferences: route mode, places,
     * time, vehicles, direct-only and transfer time. It also wires every control.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before setContentView and the view lookups.
        super.onCreate(savedInstanceState);

        //set layout
        setContentView(R.layout.activity_public_transport);


        //toolbar
        setupToolbar(
                R.drawable.ic_back_icon_black,
                false,
                R.drawable.ic_workspace_tile_searchconnections,
                getString(R.string.title_public_transport),
                R.color.colorAppWhite,
                -1,
                false,
                -1,
                false,
                -1,
                false,
                -1,
                false,
                toolbarClickListener);

        //hide all sheets
        hideSheet();

        //initialize global context
        context = this;
        // globalContext supplies the application context used for intents and toasts.
        globalContext = GlobalContext.getInstance();
        // Registers this screen for location updates, which the locationUpdater runnable reads
        // through GetLocationFragment.
        addLocationListener(this);

        //task fragment
        taskFragment = getTaskFragment();

        //init shared preferences
        preferences = SharedPreferencesManager.getInstance(context);

        //init views
        rootLayout = findViewById(R.id.activity_public_transport);

        // All views are looked up before any setter below runs, because setRouteMode, setFromPlace
        // and the others update these views.
        publicTransportIcon = findViewById(R.id.iv_by_publictransport);
        vehicleIcon = findViewById(R.id.iv_by_vehicle);
        footIcon = findViewById(R.id.iv_by_foot);

        fromButton = findViewById(R.id.btn_from);
        toButton = findViewById(R.id.btn_to);

        mapFromIcon = findViewById(R.id.iv_map_from);
        mapToIcon = findViewById(R.id.iv_map_to);

        switchDirectionIcon = findViewById(R.id.iv_switch_direction);
        moreParamsLayout = findViewById(R.id.ll_more_params);
        searchTimeButton = findViewById(R.id.btn_search_time);
        clearSearchTimeIcon = findViewById(R.id.iv_clear_search_time);
        vehiclesLayout = findViewById(R.id.ll_vehicles);
        busIcon = findViewById(R.id.iv_bus);
        tramIcon = findViewById(R.id.iv_tram);
        metroIcon = findViewById(R.id.iv_metro);
        shipIcon = findViewById(R.id.iv_ship);
        trainIcon = findViewById(R.id.iv_train);
        clearVehiclesIcon = findViewById(R.id.iv_clear_vehicles);
        onlyDirectLayout = findViewById(R.id.rl_only_direct_conn);
        mtftLayout = findViewById(R.id.rl_mtft);
        mtftValueView = findViewById(R.id.tv_mtft_value);
        onlyDirectSwitch = findViewById(R.id.sc_only_direct_conn);
        // The search button uses the same startSearch path as the automatic restart in
        // checkSearchParams.
        searchButton = findViewById(R.id.btn_search);

        //read last setting
        setRouteMode(preferences.getSearchBy());

        //check toolbar height
        ViewUtils.addOnGlobalLayoutListenerOnce(getToolbarLayout(), new ViewTreeObserver.OnGlobalLayoutListener() {
            // Runs once after the toolbar is laid out, when its height is known. Together with the
            // status bar height it gives the top padding, because the layout is drawn behind the
            // status bar.
            @Override
            public void onGlobalLayout() {
                //set top padding
                rootLayout.setPadding(
                        rootLayout.getPaddingStart(),
                        (int) getToolbarLayout().getHeight() + (int) getStatusBarHeight(),
                        rootLayout.getPaddingEnd(),
                        rootLayout.getPaddingBottom());
            }
        });


        //listeners
        publicTransportIcon.setOnClickListener(new View.OnClickListener() {
            // Each mode icon acts only when its mode is not already selected, so tapping the
            // current mode keeps the places.
            @Override
            public void onClick(View v) {
                // A new mode saves the choice and clears both places, since places picked for one
                // back end are not reused in another.
                if (routeMode != 0) {
                    setRouteMode(0);
                    preferences.setSearchBy(0);
                    //reset places
                    resetPlaces();
                }
            }
        });

        // Vehicle mode (1): same select, save and reset steps as public transport.
        vehicleIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeMode != 1) {
                    setRouteMode(1);
                    preferences.setSearchBy(1);
                    //reset places
                    resetPlaces();
                }
            }
        });

        // Walking mode (2): same steps.
        footIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (routeMode != 2) {
                    setRouteMode(2);
                    preferences.setSearchBy(2);
                    //reset places
                    resetPlaces();
                }
            }
        });

        // Restores the saved start. A locPrefix name shows as "my location".
        setFromPlace(preferences.getTransportFrom());

        // A tap opens the stops list with no prefill and no error flags, so the result normally
        // needs no fixing.
        fromButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStopsActivity(true, "", 0);
            }
        });

        // Restores the saved destination.
        setToPlace(preferences.getTransportTo());

        toButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openStopsActivity(false, "", 0);
            }
        });

        // Before the map opens, a "my location" start is turned into a coordinate string so the
        // map gets a real position.
        mapFromIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start activity with result
                if (userLatitude != 0 && userLongitude != 0 && fromPlace.getName().startsWith(getResources().getString(R.string.my_location))) {
                        // Same six-decimal rounding as in startSearch.
                        fromPlace.setName(CrwsEnums.locPrefix + " " + Math.round(userLatitude*1000000) / 1000000.0 + " " + Math.round(userLongitude*1000000) / 1000000.0);
                }
                // The map gets the "from" label and the current start name.
                openStopsMapActivity(true, getString(R.string.transport_from), fromPlace.getName());
            }
        });

        // Same conversion for the destination before the map opens.
        mapToIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //start activity with result
                if (userLatitude != 0 && userLongitude != 0 && toPlace.getName().startsWith(getResources().getString(R.string.my_location))) {
                    // Rounded to six decimals as for the start.
                    toPlace.setName(CrwsEnums.locPrefix + " " + Math.round(userLatitude*1000000) / 1000000.0 + " " + Math.round(userLongitude*1000000) / 1000000.0);
                }
                openStopsMapActivity(false, getString(R.string.transport_to), toPlace.getName());
            }
        });

        // Starts the animated swap of start and destination.
        switchDirectionIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                swapPlaces();
            }
        });

        // Inflates the time sheet on first use and binds it again on each tap, so it shows the
        // current values.
        searchTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //inflate bottom sheet
                if (searchTimeSheet == null) {
                    // Inflated without a parent; showSheet attaches it.
                    searchTimeSheet = (BottomSheetSearchTime) getInflater().inflate(R.layout.layout_bts_searchtime, null);
                }
                //bind
                searchTimeSheet.bind((TimeAndDistanceUtils.zeroInterval.equals(searchTime)) ? new DateTime() : searchTime,
                        departure, new BottomSheetSearchTime.IBottomSheetCallbacks() {
                            // Cancel only hides the sheet; the values set so far stay.
                            @Override
                            public void onCancel() {
                                hideSheet();
                            }

                            @Override
                            public void onTimeChanged(boolean departure, DateTime searchTime) {
                                // Each change goes straight through setSearchTime, which updates
                                // the label and saves what changed.
                                setSearchTime(departure, searchTime);
                            }
                        });

                //show
                showSearchTimeSheet();
            }
        });

        // The saved time is read as UTC milliseconds; a saved zeroInterval brings back the "now"
        // label.
        setSearchTime(preferences.isTransportDeparture(),
                new DateTime(preferences.getTransportSearchTimeInMillis(), DateTimeZone.UTC));

        // Resets the search to departure "now" and makes the sheet match.
        clearSearchTimeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //hide sheet
                hideSheet();

                //set default search time
                setSearchTime(true, TimeAndDistanceUtils.zeroInterval);

                //update existing sheet
                if (searchTimeSheet == null) {
                    // Inflated here if needed so selectDeparture below has a sheet to act on.
                    searchTimeSheet = (BottomSheetSearchTime) getInflater().inflate(R.layout.layout_bts_searchtime, null);
                }
                //change to departure if it is needed (at least animation will be okay)
                searchTimeSheet.selectDeparture();
            }
        });

        //init vehicles
        setVehicleTypes(preferences.getTransportVehicles());

        // Binds the vehicles sheet from the saved set rather than from the field; the sheet
        // reports changes through onVehiclesChanged.
        vehiclesLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //inflate bottom sheet
                if (vehiclesSheet == null) {
                    // Inflated once and reused on later taps.
                    vehiclesSheet = (BottomSheetVehicles) getInflater().inflate(R.layout.layout_bts_vehicles, null);
                }
                //bind
                vehiclesSheet.bind(preferences.getTransportVehicles(), new BottomSheetVehicles.IBottomSheetCallbacks() {
                    // Cancel only hides the sheet; the state listener then saves the current set.
                    @Override
                    public void onCancel() {
                        hideSheet();
                    }

                    @Override
                    public void onVehiclesChanged(HashSet<Integer> vTypes) {
                        // Updates the icons at once; saving waits until the sheet is hidden.
                        setVehicleTypes(vTypes);
                    }
                });

                //show
                showVehiclesSheet();
            }
        });

        // Clears the vehicle filter and saves the empty set at once, because no hide event follows
        // this path.
        clearVehiclesIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hides an open vehicles sheet first.
                hideSheet();
                //set default vehicles
                HashSet<Integer> empty = new HashSet<Integer>();
                // An empty set means all vehicles, so every icon reappears.
                setVehicleTypes(empty);
                // Saves the field that setVehicleTypes just replaced.
                preferences.setTransportVehicles(vehicleTypes);
            }
        });


        //direct connections
        onlyDirectSwitch.setChecked(preferences.isTransportOnlyDirectConn());

        // The whole row toggles the switch through performClick, so the change listener below
        // saves it.
        onlyDirectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the switch's own click handling, which fires the checked-change
                // listener.
                onlyDirectSwitch.performClick();
            }
        });

        // Saves every change of the direct-only switch.
        onlyDirectSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean onlyDirectConnections) {
                // startSearch reads the switch state, not this preference.
                preferences.setTransportOnlyDirectConn(onlyDirectConnections);
            }
        });

        //minutes before transfer
        mtftLayout.setOnClickListener(new View.OnClickListener() {
            // Opens the popup with the standard choice and fixed minute choices.
            @Override
            public void onClick(View v) {
                showMtftMenu();
            }
        });

        // Restores the saved minutes in the long format. -1 shows the standard label.
        setMtft(preferences.getTransportMinTimeForTransfer(), false);

        // Watches for the value wrapping onto more than one line.
        ViewUtils.setLineCountListener(mtftValueView, new ViewUtils.OnLineCountChangedListener() {
            @Override
            public void onLineCountChanged(TextView textView, int lines) {
                // The short label is used once the text wraps. mtftShort then stays true until a
                // menu choice resets it.
                if ((lines > 1) && (!mtftShort)) {
                    // set shorter standard description
                    setMtft(minutesBeforeTransport, true);
                }
            }
        });

        // Manual search with the current fields.
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows an alert if a place is empty.
                startSearch();
            }
        });

        //check if ProgressDialog is shown
        progressDialog = (ProgressDialog) getSupportFragmentManager().findFragmentByTag(ProgressDialog.FRAGMENT_TAG);

        //init handler
        handler = new Handler();

        // draw layout behind the status bar
        View decorView = getWindow().getDecorView();
        // Draws the layout behind the status bar. The top padding set in onGlobalLayout keeps
        // content clear of it.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // setStatusBarColor exists only from Lollipop on, hence the check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // set transparent statusBar
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
    }

    /**
     * This method allow you to register Result when finished.
     *
     * @param key      Unique identifier for retrieving task after configuration change.
     * @param result   Returned result.
     * @param progress Progress data.
     */
    @Override
    public void onResult(String key, TaskInterfaces.ITaskResult result, Bundle progress) {
        // Only the journey search task is handled here.
        if (key.equals("TASK_FIND_JOURNEYS")) {
            //dismiss progress dialog
            if (progressDialog != null) {
                // dismissAllowingStateLoss, because the result can come after the activity state
                // has been saved.
                progressDialog.dismissAllowingStateLoss();
                progressDialog = null;
            }
            // An unsuccessful task only closes the dialog; no message is shown.
            if (result.isSuccessful()) {
                // Known to be a connections result because only that task uses this key.
                CrwsConnections.CrwsSearchConnectionsResult journeysResult =
                        (CrwsConnections.CrwsSearchConnectionsResult) result;
                // 0 means connections were found.
                if (journeysResult.getSearchInfo().getResult() == 0) {
                    //set actual setting
                    preferences.setTransportFrom(fromPlace);
                    preferences.setTransportTo(toPlace);
                    //start activity
                    startActivity(ResultsActivity.createIntent(context, journeysResult,
                            journeysResult.getParam().getFromObject().getName(),
                            journeysResult.getParam().getToObject().getName()));
                } else {
                    // display error and solve something, if possible
                    if (!checkSearchParams(0, journeysResult.getSearchInfo().getResult())) {
                        // error is not solved - it is not some error concerning input parameters
                        int errorMask = journeysResult.getSearchInfo().getResult();
                        // The error text is chosen by checking bits in a fixed order, and the
                        // first match wins. A mask of 0x11 gives the overlap message because bit
                        // 0x10 is checked before bit 1.
                        String errorMsg;

                        // Overlap of start and destination is checked first.
                        if ((errorMask & 0x10) != 0) {
                            errorMsg = getString(R.string.param_err_from_to_overlap);
                        } else if ((errorMask & 2) != 0) {
                            errorMsg = getString(R.string.param_err_date_out_of_range);
                        } else if ((errorMask & 1) != 0) {
                            // For the not-found case, bit 0x1000000 chooses the timeout message
                            // over the plain one.
                            if ((errorMask & 0x1000000) != 0) {
                                errorMsg = getString(R.string.param_err_not_found_timeout);
                            } else {
                                errorMsg = getString(R.string.param_err_not_found_not_timeout);
                            }
                        } else if ((errorMask & 0x100) != 0) {
                            // The same template, with "^d^" filled with the start or destination
                            // label, covers bits 0x100 and 0x2000.
                            errorMsg = getString(R.string.param_err_no_stations_found)
                                    .replace("^d^", getString(R.string.transport_from));
                        } else if ((errorMask & 0x2000) != 0) {
                            errorMsg = getString(R.string.param_err_no_stations_found)
                                    .replace("^d^", getString(R.string.transport_to));
                        } else {
                            // Any mask without one of these bits gets the generic message.
                            errorMsg = getString(R.string.err_unknown_error);
                        }

                        // One OK button; nothing else happens after the dialog.
                        AlertDialogFragment.Builder dialogBuilder = AlertDialogFragment.createBuilder(SearchActivity.this, SearchActivity.this.getSupportFragmentManager());
                        dialogBuilder.setTitle(R.string.dialog_error);
                        dialogBuilder.setMessage(errorMsg);
                        dialogBuilder.setPositiveButtonText(R.string.dialog_ok);
                        if (dialogBuilder != null) {
                            dialogBuilder.show();
                        }
                    }
                }
            }
        }
    }

    /**
     * Result returned from activity
     *
     * @param requestCode Request code
     * @param resultCode  Result code
     * @param data        Data
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1000 comes from openStopsActivity.
        if (requestCode == 1000) {
            // Cancelled or empty results are ignored and the fields stay as they were.
            if (resultCode == RESULT_OK && data != null) {
                // The result class is fixed by the request code.
                StopsActivity.AcActivityResult result = (StopsActivity.AcActivityResult) ActivityUtils.getParcelable(data);
                if (result != null) {
                    if (result.isFrom) {
                        // Non-zero picker coordinates for the start replace the stored user
                        // position, which the next location refresh overwrites while a valid fix
                        // is available.
                        if(result.latitude != 0 && result.longitude != 0) {
                            userLatitude = result.latitude;
                            userLongitude = result.longitude;
                        }
                        //from
                        setFromPlace(result.objectName);
                        //check params
                        checkSearchParams(1, result.mode);
                    } else {
                        //to
                        setToPlace(result.objectName);
                        //check params
                        checkSearchParams(3, result.mode);
                    }
                }
            }
        } else if (requestCode == 1001) {
            // 1001 comes from openStopsMapActivity.
            if (resultCode == RESULT_OK && data != null) {
                StopsMapActivity.StopsMapActivityResult result = (StopsMapActivity.StopsMapActivityResult) ActivityUtils.getParcelable(data);
                if (result != null) {
                    // Only a start picked on the map updates the stored coordinates. coorX is used
                    // as latitude and coorY as longitude.
                    if (result.param.isStart) {
                        //from
                        if(result.objectName.getCoorX() != 0 && result.objectName.getCoorY() != 0) {
                            // Both values must be non-zero, the same "known" rule used throughout.
                            userLatitude = result.objectName.getCoorX();
                            userLongitude = result.objectName.getCoorY();
                        }
                        setFromPlace(result.objectName);
                    } else {
                        //to
                        setToPlace(result.objectName);
                    }
                }
            }
        }
    }

    /**
     * Task on destroy
     */
    @Override
    protected void onDestroy() {
        // A Google route task still pending or running is cancelled so it does not finish after
        // the screen is gone. CRWS tasks are left to the task fragment.
        super.onDestroy();
        // Finished tasks are skipped; only pending or running ones are cancelled.
        if (routeTask != null && (routeTask.getStatus() == AsyncTask.Status.PENDING ||
                routeTask.getStatus() == AsyncTask.Status.RUNNING)) {
            // true also interrupts the worker thread if it is blocked in the request.
            routeTask.cancel(true);
        }
    }

    /**
     * Task on pause
     */
    @Override
    protected void onPause() {
        // Removing the runnable stops the five-second refresh while the screen is not in front.
        super.onPause();
        //stop location updates
        stopLocationUpdates();
    }

    /**
     * Task on resume
     */
    @Override
    protected void onResume() {
        // Restarts the refresh: one immediate run, which reschedules itself.
        super.onResume();
        //start location updates
        startLocationUpdates();
    }

    /**
     * Task on stop
     */
    @Override
    public void onStop() {
        // The progress dialog is dropped on stop. A search result coming later finds
        // progressDialog null and skips the dismiss.
        super.onStop();
        // dismissAllowingStateLoss because state may already be saved at this point.
        if (progressDialog != null) {
            progressDialog.dismissAllowingStateLoss();
            progressDialog = null;
        }
    }

    /** Runnable for refreshing user location */
    Runnable locationUpdater = new Runnable(){
        // Each run updates the user coordinates and the "my location" labels, then schedules
        // itself again.
        public void run() {
            // The finally block below reschedules even if this run throws.
            try {
                // Reads the latest fix; its validity decides whether accuracy is shown.
                LocPointEx userLocation = GetLocationFragment.getLocation(SearchActivity.this);
                // A valid fix updates the stored coordinates and writes the accuracy into the
                // label, for example accuracy 8.4 gives "(±8 m)".
                if (userLocation.isValid()) {
                    // This name does not start with the locPrefix, so setFromPlace shows it
                    // exactly as built here.
                    String strMyLocation = getResources().getString(R.string.my_location) + " (±"+ (int)userLocation.getAccuracy() +" m)";
                    userLatitude = userLocation.getLocPoint().getLatitude();
                    userLongitude = userLocation.getLocPoint().getLongitude();
                    // Only a button already showing "my location" is refreshed; a stop chosen by
                    // the user is not replaced.
                    if(getFromText().startsWith(getResources().getString(R.string.my_location))) {
                        setFromPlace(new CrwsPlaces.CrwsObjectName(strMyLocation, false, 0, 0, true));
                    }
                    if(getToText().startsWith(getResources().getString(R.string.my_location))) {
                        setToPlace(new CrwsPlaces.CrwsObjectName(strMyLocation, false, 0, 0, true));
                    }
                } else {
                    // Without a valid fix the label drops the accuracy, and the stored coordinates
                    // keep their last values.
                    String strMyLocation = getResources().getString(R.string.my_location);
                    if(getFromText().startsWith(getResources().getString(R.string.my_location))) {
                        setFromPlace(new CrwsPlaces.CrwsObjectName(strMyLocation, false, 0, 0, true));
                    }
                    if(getToText().startsWith(getResources().getString(R.string.my_location))) {
                        setToPlace(new CrwsPlaces.CrwsObjectName(strMyLocation, false, 0, 0, true));
                    }
                }
            } finally {
                // Rescheduled every locationRefreshMs (5000 ms) until stopLocationUpdates removes
                // it.
                handler.postDelayed(locationUpdater, locationRefreshMs);
            }
        }
    };

    /** Stopping location updates */
    void stopLocationUpdates() {
        // Removes the pending runnable; a run already in progress still posts the next one.
        handler.removeCallbacks(locationUpdater);
    }

    /** Starting location updates */
    void startLocationUpdates() {
        // Runs once on the spot; from then on the run posts itself through the handler.
        locationUpdater.run();
    }

    /**
     * On negative button click
     *
     * @param dialogTag dialog tag
     * @param data      data
     */
    @Override
    public void onProgressDialogCancel(String dialogTag, Bundle data) {
        // Both dialogs use the tag "dialogProgress", so cancelling stops the CRWS task and any
        // Google task.
        if (dialogTag.equals("dialogProgress")) {
            //cancel task
            taskFragment.cancelTask("TASK_FIND_JOURNEYS", null);
            // routeTask holds only the latest Google task and stays null until the first Google
            // search.
            if (routeTask != null) {
                routeTask.cancel(true);
            }
        }
    }
}

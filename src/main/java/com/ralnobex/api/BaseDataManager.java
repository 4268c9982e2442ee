/*
 * Runs each kind of city data fetch (dashboard, parking, environment, pharmacies, cameras,
 * weather, buses, routes, traffic, stop and vehicle details, smart bins and others) off the main
 * thread and hands the result back through a listener. Subclasses supply the abstract fetch
 * methods, which do the blocking work. Each public load method creates a one-shot AsyncTask,
 * stores it in a per-kind field and executes it; the task calls the fetch method in doInBackground
 * and the listener in onPostExecute. Most loads are skipped while their previous task is pending
 * or running, but vehicle and stop detail loads cancel the old task and start a new one. Most
 * cancel methods also drop the stored reference, so the next load can start at once.
 */
package com.ralnobex.api;

import android.os.AsyncTask;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.model.Bus;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.DAIObject;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.DashboardResponse;
import com.ralnobex.model.EnvironmentObject;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.ParkingObject;
import com.ralnobex.model.PedestrianZoneObject;
import com.ralnobex.model.PharmacyObject;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.SmartBinsObject;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.model.WeatherObject;
import com.ralnobex.public_transport.crws.CrwsTrains.CrwsTrainDataInfo;

import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

/**
 * Base data manager class
 */
@SuppressWarnings("unused")
public abstract class BaseDataManager {

    /**
     * Callback shared by every load method, invoked on the main thread from onPostExecute.
     */
    public interface OnDataDownloadedListener<T> {
        /**
         * data is whatever the fetch produced, passed on with no null check. forceRefresh echoes
         * the flag the load was started with, or false for loads that take none. parseError is
         * true only for a dashboard response that reports failure.
         */
        void onDataDownloaded(T data, boolean forceRefresh, boolean parseError);
    }

    /**
     * Each field holds the most recent task started for its data kind. isIdle reads it to decide
     * whether a load may start, and the cancel and has methods act on it. The fields are read and
     * written without locking, so load and cancel calls belong on one thread: the main thread,
     * where AsyncTask.execute must be called.
     */
    private DashboardTask dashboardTask;
    private ParkingTask parkingTask;
    private EnvironmentTask environmentTask;
    private LevelOfServiceTask levelOfServiceTask;
    private PedestrianZoneTask pedestrianZoneTask;
    private PharmaciesTask pharmaciesTask;
    private CamerasTask camerasTask;
    private WeatherTask weatherTask;
    private DAITask daiTask;
    private BusLinesTask busLinesTask;
    private BusesTask busesTask;
    private CrwsRouteTask crwsRouteTask;
    private TrafficEventsTask trafficEventsTask;
    private ClosuresRoadworksTask closuresRoadworksTask;
    private PublicTransportTask publicTransportTask;
    private VehicleDetailTask vehicleDetailTask;
    private StopDetailTask stopDetailTask;
    private SmartBinsTask smartBinsTask;

    /**
     * && binds tighter than ||, so the test reads null || (not PENDING and not RUNNING), which
     * means idle is only null or FINISHED. Status becomes FINISHED only once AsyncTask has wrapped
     * the task up on the main thread, so a kept reference to a cancelled task can still count as
     * busy for a while.
     */
    private <A extends AsyncTask> boolean isIdle(A asyncTask) {
        return asyncTask == null || asyncTask.getStatus() != AsyncTask.Status.PENDING
                && asyncTask.getStatus() != AsyncTask.Status.RUNNING;
    }

    /**
     * Logs the server-supplied exceptionMessage at error level when the JSON object has that key;
     * a response without it is ignored silently. Nothing is thrown or returned, so callers still
     * decide what to hand back.
     */
    protected void reportServerError(JsonObject json) {
        JsonElement exMsgEl = json.get("exceptionMessage");
        if (exMsgEl != null)
            Timber.e(exMsgEl.getAsString());
    }

    /**
     * Wrapping the text in a new Exception makes Timber log a stack trace that points at the
     * caller. For example, reportNotImplemented("weather") logs "weather not implemented!!!" along
     * with the calling method.
     */
    protected void reportNotImplemented(String endpoint) {
        Timber.e(new Exception(endpoint + " not implemented!!!"));
    }

    public void cancelDaiTask() {
        // cancel(true) lets AsyncTask interrupt the worker thread, and a cancelled task gets
        // onCancelled instead of onPostExecute, so its listener is never called. Nulling the field
        // afterwards lets the next loadDai pass isIdle at once.
        if (daiTask != null) {
            daiTask.cancel(true);
            daiTask = null;
        }
    }

    public boolean hasDaiTask() {
        // Only checks for null, and a finished task is never cleared, so this stays true from the
        // first loadDai until cancelDaiTask runs. It tells whether a DAI load was started, not
        // whether one is running.
        return daiTask != null;
    }

    // Cancels the running dashboard task but keeps the reference to it
    public void cancelDashboardTask() {
        // With the reference kept, loadDashboard still consults this task's status and
        // hasDashboardTask keeps returning true; cancelDashboardTask2 is the variant that also
        // clears it.
        if (dashboardTask != null) {
            dashboardTask.cancel(true);
        }
    }

    public boolean hasDashboardTask() {
        // A finished or cancelled-but-kept dashboard task still counts here.
        return dashboardTask != null;
    }

    /**
     * The fetch methods below run on the AsyncTask worker thread, so implementations may block on
     * network I/O. DashboardTask.onPostExecute reads this response without a null check, so it
     * must be non-null and carry both the dashboard and its success flag.
     */
    protected abstract DashboardResponse fetchDashboard();

    protected abstract ParkingObject fetchParking();

    protected abstract EnvironmentObject fetchEnvironment();

    protected abstract LevelOfServiceObject fetchLevelOfService();

    protected abstract PedestrianZoneObject fetchPedestrianZone();

    protected abstract PharmacyObject fetchPharmacies();

    protected abstract CamerasObject fetchCameras();

    /**
     * BusesTask stores the returned list on the given line; returning null makes the listener
     * receive null instead of the line.
     */
    protected abstract List<Bus> fetchBuses(BusLine busLine);

    protected abstract DAIObject fetchDai();

    protected abstract WeatherObject fetchWeather();

    protected abstract BusLinesObject fetchBusLines();

    /**
     * The route is never null here, because CrwsRouteTask skips this call for a null route. The
     * start time and stop names come from fields stored on the task.
     */
    protected abstract ArrayList<CrwsTrainDataInfo> fetchCrwsRoute(BusLine route,
                                                                    long startTime, String firstStopName, String lastStopName);

    protected abstract TrafficEventsObject fetchTrafficEvents();

    protected abstract ClosuresRoadworksObject fetchClosuresRoadworks();

    protected abstract PublicTransportObject fetchPublicTransport();

    /**
     * Receives the exact request object passed to loadVehicleDetail, on the worker thread.
     */
    protected abstract Vehicle fetchVehicleDetail(VehicleDetailRequest vehicleDetailRequest);

    protected abstract Stop fetchStopDetail(StopDetailRequest stopDetailRequest);

    protected abstract SmartBinsObject fetchSmartBins();

    public void loadDashboard(boolean forceRefresh, OnDataDownloadedListener
            <Dashboard> onDataDownloadedListener) {
        // A new task is built on each start because an AsyncTask instance can execute only once.
        // While the previous dashboard task is pending or running, the call is dropped together
        // with its listener, so that caller hears nothing for this request.
        if (isIdle(dashboardTask)) {
            dashboardTask = new DashboardTask(onDataDownloadedListener);
            dashboardTask.execute(forceRefresh);
        }

    }

    public void cancelDashboardTask2() {
        // Same as cancelDashboardTask, but it also drops the reference, so isIdle sees null and
        // hasDashboardTask turns false.
        if (dashboardTask != null) {
            dashboardTask.cancel(true);
            dashboardTask = null;
        }
    }

    public void loadParking(boolean forceRefresh, OnDataDownloadedListener
            <ParkingObject> onDataDownloadedListener) {
        // forceRefresh is not passed to fetchParking; the task only records it and hands it back
        // to the listener.
        if (isIdle(parkingTask)) {
            parkingTask = new ParkingTask(onDataDownloadedListener);
            parkingTask.execute(forceRefresh);
        }
    }

    public void cancelParkingTask() {
        if (parkingTask != null) {
            parkingTask.cancel(true);
            // Clearing the field lets an immediate loadParking start even if the cancelled task
            // has not wound down yet.
            parkingTask = null;
        }
    }

    public boolean hasParkingTask() {
        return parkingTask != null;
    }

    public void loadEnvironment(boolean forceRefresh, OnDataDownloadedListener
            <EnvironmentObject> onDataDownloadedListener) {
        if (isIdle(environmentTask)) {
            environmentTask = new EnvironmentTask(onDataDownloadedListener);
            // execute() uses AsyncTask's default serial executor, so this task waits behind any
            // other task started from this class. For example, a slow parking fetch started first
            // delays this environment fetch.
            environmentTask.execute(forceRefresh);
        }
    }

    public void cancelEnvironmentTask() {
        if (environmentTask != null) {
            environmentTask.cancel(true);
            environmentTask = null;
        }
    }

    public boolean hasEnvironmentTask() {
        return environmentTask != null;
    }

    public void loadLevelOfService(boolean forceRefresh, OnDataDownloadedListener
            <LevelOfServiceObject> onDataDownloadedListener) {
        // Same start rule as the other loads: a call made while a level-of-service task is pending
        // or running is ignored.
        if (isIdle(levelOfServiceTask)) {
            levelOfServiceTask = new LevelOfServiceTask(onDataDownloadedListener);
            levelOfServiceTask.execute(forceRefresh);
        }
    }

    public void cancelLevelOfServiceTask() {
        if (levelOfServiceTask != null) {
            levelOfServiceTask.cancel(true);
            levelOfServiceTask = null;
        }
    }

    public boolean hasLevelOfServiceTask() {
        return levelOfServiceTask != null;
    }

    public void loadPedestrianZone(boolean forceRefresh, OnDataDownloadedListener
            <PedestrianZoneObject> onDataDownloadedListener) {
        if (isIdle(pedestrianZoneTask)) {
            pedestrianZoneTask = new PedestrianZoneTask(onDataDownloadedListener);
            // The Boolean is autoboxed into the single varargs element that doInBackground reads
            // as params[0].
            pedestrianZoneTask.execute(forceRefresh);
        }
    }

    public void cancelPedestrianZoneTask() {
        if (pedestrianZoneTask != null) {
            pedestrianZoneTask.cancel(true);
            pedestrianZoneTask = null;
        }
    }

    public boolean hasPedestrianZoneTask() {
        return pedestrianZoneTask != null;
    }

    public void loadPharmacies(boolean forceRefresh, OnDataDownloadedListener
            <PharmacyObject> onDataDownloadedListener) {
        if (isIdle(pharmaciesTask)) {
            pharmaciesTask = new PharmaciesTask(onDataDownloadedListener);
            pharmaciesTask.execute(forceRefresh);
        }
    }

    public void cancelPharmaciesTask() {
        if (pharmaciesTask != null) {
            pharmaciesTask.cancel(true);
            pharmaciesTask = null;
        }
    }

    public boolean hasPharmaciesTask() {
        return pharmaciesTask != null;
    }

    public void loadCameras(OnDataDownloadedListener<CamerasObject>
                                    onDataDownloadedListener) {
        // Takes no refresh flag: execute() with no arguments matches CamerasTask's Void parameter,
        // and the listener always gets forceRefresh false.
        if (isIdle(camerasTask)) {
            camerasTask = new CamerasTask(onDataDownloadedListener);
            camerasTask.execute();
        }
    }

    public void cancelCamerasTask() {
        if (camerasTask != null) {
            camerasTask.cancel(true);
            camerasTask = null;
        }
    }

    public void loadWeather(boolean forceRefresh, OnDataDownloadedListener
            <WeatherObject> onDataDownloadedListener) {
        if (isIdle(weatherTask)) {
            weatherTask = new WeatherTask(onDataDownloadedListener);
            weatherTask.execute(forceRefresh);
        }
    }

    public void cancelWeatherTask() {
        if (weatherTask != null) {
            weatherTask.cancel(true);
            weatherTask = null;
        }
    }

    public boolean hasWeatherTask() {
        return weatherTask != null;
    }

    public void loadDai(boolean forceRefresh, OnDataDownloadedListener
            <DAIObject> onDataDownloadedListener) {
        // The task created here is the one cancelDaiTask and hasDaiTask act on.
        if (isIdle(daiTask)) {
            daiTask = new DAITask(onDataDownloadedListener);
            daiTask.execute(forceRefresh);
        }
    }


    public void loadBusLines(boolean forceRefresh, OnDataDownloadedListener
            <BusLinesObject> onDataDownloadedListener) {
        // Ignored while a bus lines task is pending or running, with the same dropped-listener
        // effect as the other guarded loads.
        if (isIdle(busLinesTask)) {
            busLinesTask = new BusLinesTask(onDataDownloadedListener);
            busLinesTask.execute(forceRefresh);
        }
    }

    public void cancelBusLinesTask() {
        if (busLinesTask != null) {
            busLinesTask.cancel(true);
            busLinesTask = null;
        }
    }

    public boolean hasBusLinesTask() {
        return busLinesTask != null;
    }

    public void loadBuses(boolean forceRefresh, BusLine busLine,
                          OnDataDownloadedListener<BusLine> onDataDownloadedListener) {
        // The guard covers all bus lines: a loadBuses for another line is dropped while one is
        // running, even though its line differs.
        if (isIdle(busesTask)) {
            // The caller's busLine is filled in place on the worker thread, so its buses should
            // not be read or changed until the listener fires. The listener then receives that
            // same instance or null.
            busesTask = new BusesTask(busLine, onDataDownloadedListener);
            busesTask.execute(forceRefresh);
        }
    }

    public void cancelBusesTask() {
        if (busesTask != null) {
            busesTask.cancel(true);
            busesTask = null;
        }
    }

    public void loadCrwsRoute(BusLine route, long startTime, String firstStopName,
                              String lastStopName,
                              OnDataDownloadedListener<ArrayList<CrwsTrainDataInfo>>
                                      onDataDownloadedListener) {
        if (isIdle(crwsRouteTask)) {
            // The start time and stop names go in through the constructor, while the route goes in
            // through execute as the task parameter.
            crwsRouteTask = new CrwsRouteTask(startTime, firstStopName, lastStopName,
                    onDataDownloadedListener);
            crwsRouteTask.execute(route);
        }
    }

    public void cancelCrwsRouteTask() {
        if (crwsRouteTask != null) {
            crwsRouteTask.cancel(true);
            crwsRouteTask = null;
        }
    }

    public void loadTrafficEvents(boolean forceRefresh,
                                  OnDataDownloadedListener<TrafficEventsObject> onDataDownloadedListener) {
        // Same start rule as the other loads; forceRefresh is only echoed back to the listener.
        if (isIdle(trafficEventsTask)) {
            trafficEventsTask = new TrafficEventsTask(onDataDownloadedListener);
            trafficEventsTask.execute(forceRefresh);
        }
    }

    public void cancelTrafficEventsTask() {
        if (trafficEventsTask != null) {
            trafficEventsTask.cancel(true);
            trafficEventsTask = null;
        }
    }

    public boolean hasTrafficEventsTask() {
        return trafficEventsTask != null;
    }

    public void loadClosuresRoadworks(boolean forceRefresh,
                                      OnDataDownloadedListener<ClosuresRoadworksObject>
                                              onDataDownloadedListener) {
        if (isIdle(closuresRoadworksTask)) {
            closuresRoadworksTask = new ClosuresRoadworksTask(onDataDownloadedListener);
            closuresRoadworksTask.execute(forceRefresh);
        }
    }

    public void cancelClosuresRoadworksTask() {
        if (closuresRoadworksTask != null) {
            closuresRoadworksTask.cancel(true);
            closuresRoadworksTask = null;
        }
    }

    public boolean hasClosuresRoadworksTask() {
        return closuresRoadworksTask != null;
    }

    public void loadPublicTransport(boolean forceRefresh,
                                    OnDataDownloadedListener<PublicTransportObject> onDataDownloadedListener) {
        // Same start rule as the other loads; forceRefresh is only echoed back to the listener.
        if (isIdle(publicTransportTask)) {
            publicTransportTask = new PublicTransportTask(onDataDownloadedListener);
            publicTransportTask.execute(forceRefresh);
        }
    }

    public void cancelPublicTransportTask() {
        if (publicTransportTask != null) {
            publicTransportTask.cancel(true);
            publicTransportTask = null;
        }
    }

    public boolean hasPublicTransportTask() {
        return publicTransportTask != null;
    }

    public void loadSmartBins(boolean forceRefresh,
                              OnDataDownloadedListener<SmartBinsObject>
                                      onDataDownloadedListener) {
        // Like the other guarded loads, a second call while a smart bins task is pending or
        // running is silently ignored.
        if (isIdle(smartBinsTask)) {
            smartBinsTask = new SmartBinsTask(onDataDownloadedListener);
            smartBinsTask.execute(forceRefresh);
        }
    }

    public void cancelSmartBinsTask() {
        if (smartBinsTask != null) {
            smartBinsTask.cancel(true);
            smartBinsTask = null;
        }
    }

    public boolean hasSmartBinsTask() {
        return smartBinsTask != null;
    }

    public void loadVehicleDetail(VehicleDetailRequest vehicleDetailRequest,
                                  OnDataDownloadedListener<Vehicle>
                                          onDataDownloadedListener) {
        // Unlike most loads, the newest request wins: a pending or running detail task is
        // cancelled first, so its listener is never called, and a fresh task always starts. For
        // example, asking for vehicle A and then quickly for vehicle B delivers only B's detail,
        // unless A had already finished.
        if (!isIdle(vehicleDetailTask))
            cancelVehicleDetailTask();
        vehicleDetailTask = new VehicleDetailTask(vehicleDetailRequest,
                onDataDownloadedListener);
        // No arguments are passed; VehicleDetailTask ignores its Boolean varargs.
        vehicleDetailTask.execute();
    }

    public void cancelVehicleDetailTask() {
        if (vehicleDetailTask != null) {
            vehicleDetailTask.cancel(true);
            vehicleDetailTask = null;
        }
    }

    public void loadStopDetail(StopDetailRequest stopCode,
                               OnDataDownloadedListener<Stop> onDataDownloadedListener) {
        // Same newest-wins rule as loadVehicleDetail. Despite its name, stopCode is the whole
        // StopDetailRequest.
        if (!isIdle(stopDetailTask))
            cancelStopDetailTask();
        stopDetailTask = new StopDetailTask(stopCode, onDataDownloadedListener);
        stopDetailTask.execute();
    }

    public void cancelStopDetailTask() {
        if (stopDetailTask != null) {
            stopDetailTask.cancel(true);
            stopDetailTask = null;
        }
    }

    /**
     * Pattern shared by most tasks below: doInBackground stores the flag and calls the matching
     * fetch method, and onPostExecute passes the result, the flag and parseError false to the
     * listener on the main thread.
     */
    private class PharmaciesTask extends AsyncTask<Boolean, Void, PharmacyObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<PharmacyObject> onDataDownloadedListener;

        PharmaciesTask(OnDataDownloadedListener<PharmacyObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected PharmacyObject doInBackground(Boolean... params) {
            // params[0] is the single Boolean from execute(forceRefresh). AsyncTask runs
            // doInBackground before onPostExecute, so this field is set by the time the listener
            // reads it.
            this.forceRefresh = params[0];
            return fetchPharmacies();
        }

        @Override
        protected void onPostExecute(PharmacyObject result) {
            // A null listener is allowed; the fetch still runs and its result is simply dropped.
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Same pattern as PharmaciesTask, fetching through fetchDai for loadDai.
     */
    private class DAITask extends AsyncTask<Boolean, Void, DAIObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<DAIObject> onDataDownloadedListener;

        DAITask(OnDataDownloadedListener<DAIObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected DAIObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchDai();
        }

        @Override
        protected void onPostExecute(DAIObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Same pattern as PharmaciesTask, delivering fetchWeather's result.
     */
    private class WeatherTask extends AsyncTask<Boolean, Void, WeatherObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<WeatherObject> onDataDownloadedListener;

        WeatherTask(OnDataDownloadedListener<WeatherObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected WeatherObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchWeather();
        }

        @Override
        protected void onPostExecute(WeatherObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Same pattern as PharmaciesTask, fetching through fetchPedestrianZone.
     */
    private class PedestrianZoneTask extends AsyncTask<Boolean, Void, PedestrianZoneObject> {

        private boolean forceRefresh = false;
        private OnDataDownloadedListener<PedestrianZoneObject> onDataDownloadedListener;

        PedestrianZoneTask(OnDataDownloadedListener<PedestrianZoneObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected PedestrianZoneObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchPedestrianZone();
        }

        @Override
        protected void onPostExecute(PedestrianZoneObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Same pattern as PharmaciesTask, fetching through fetchLevelOfService.
     */
    private class LevelOfServiceTask
            extends AsyncTask<Boolean, Void, LevelOfServiceObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<LevelOfServiceObject> onDataDownloadedListener;

        LevelOfServiceTask(OnDataDownloadedListener<LevelOfServiceObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected LevelOfServiceObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchLevelOfService();
        }

        @Override
        protected void onPostExecute(LevelOfServiceObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }


    /**
     * Same pattern as PharmaciesTask, fetching through fetchEnvironment.
     */
    private class EnvironmentTask extends AsyncTask<Boolean, Void, EnvironmentObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<EnvironmentObject> onDataDownloadedListener;

        public EnvironmentTask(OnDataDownloadedListener<EnvironmentObject>
                                onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected EnvironmentObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchEnvironment();
        }

        @Override
        protected void onPostExecute(EnvironmentObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Same pattern as PharmaciesTask, fetching through fetchParking.
     */
    private class ParkingTask extends AsyncTask<Boolean, Void, ParkingObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<ParkingObject> onDataDownloadedListener;

        ParkingTask(OnDataDownloadedListener<ParkingObject>
                            onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected ParkingObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchParking();
        }

        @Override
        protected void onPostExecute(ParkingObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }


    /**
     * The result type differs from the listener type: the task yields the whole DashboardResponse
     * and unwraps it only at delivery.
     */
    private class DashboardTask extends AsyncTask<Boolean, Void, DashboardResponse> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<Dashboard> onDataDownloadedListener;

        DashboardTask(OnDataDownloadedListener<Dashboard> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected DashboardResponse doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchDashboard();
        }

        @Override
        protected void onPostExecute(DashboardResponse result) {
            // getDashboard() becomes data and !isSuccess() becomes parseError. For example, a
            // response whose isSuccess() is false reaches the listener with parseError true, the
            // only path where that flag can be true.
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result.getDashboard(), forceRefresh,
                        !result.isSuccess());
        }
    }


    /**
     * Traffic Cameras
     */
    private class CamerasTask extends AsyncTask<Void, Void, CamerasObject> {
        /**
         * There is no forceRefresh field because camera loads carry no flag.
         */
        private OnDataDownloadedListener<CamerasObject> onDataDownloadedListener;

        CamerasTask(OnDataDownloadedListener<CamerasObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected CamerasObject doInBackground(Void... params) {
            return fetchCameras();
        }

        @Override
        protected void onPostExecute(CamerasObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, false, false);
        }
    }

    private class BusLinesTask extends AsyncTask<Boolean, Void, BusLinesObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<BusLinesObject> onDataDownloadedListener;

        BusLinesTask(OnDataDownloadedListener<BusLinesObject> onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected BusLinesObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchBusLines();
        }

        @Override
        protected void onPostExecute(BusLinesObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Buses task
     */
    private class BusesTask extends AsyncTask<Boolean, Void, BusLine> {
        private boolean forceRefresh = false;
        /**
         * This is the caller's own object; doInBackground updates it and returns it rather than
         * building a copy.
         */
        private BusLine busLine;
        private OnDataDownloadedListener<BusLine> onDataDownloadedListener;

        BusesTask(BusLine busLine, OnDataDownloadedListener<BusLine> onDataDownloadedListener) {
            this.busLine = busLine;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected BusLine doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            // A null line skips the fetch entirely and is returned as null.
            if (this.busLine != null) {
                List<Bus> buses = fetchBuses(busLine);
                // A null list from fetchBuses makes the listener receive null rather than the
                // line, and the line's buses are left as they were.
                if (buses == null) {
                    return null;
                }
                // Otherwise the fetched list is stored on the line through setBuses. For example,
                // a fetch of 3 buses is set on the line, and that same line goes to the listener.
                this.busLine.setBuses(buses);
            }
            return this.busLine;
        }

        @Override
        protected void onPostExecute(BusLine result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    private class CrwsRouteTask
            extends AsyncTask<BusLine, Void, ArrayList<CrwsTrainDataInfo>> {

        /**
         * Captured at construction for use on the worker thread; only the route arrives through
         * execute.
         */
        private long startTime;
        private String firstStopName;
        private String lastStopName;
        private OnDataDownloadedListener<ArrayList<CrwsTrainDataInfo>>
                onDataDownloadedListener;

        CrwsRouteTask(long startTime, String firstStopName, String lastStopName,
                      OnDataDownloadedListener<ArrayList<CrwsTrainDataInfo>> onDataDownloadedListener) {
            this.startTime = startTime;
            this.firstStopName = firstStopName;
            this.lastStopName = lastStopName;
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected ArrayList<CrwsTrainDataInfo> doInBackground(BusLine... params) {
            // A null route skips fetchCrwsRoute and delivers null to the listener.
            if (params[0] != null) {
                return fetchCrwsRoute(params[0], this.startTime, this.firstStopName,
                        this.lastStopName);
            }
            return null;
        }

        @Override
        protected void onPostExecute(ArrayList<CrwsTrainDataInfo> result) {
            // Both flags are false because route loads have no refresh option and no parse check.
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, false, false);
        }
    }

    /**
     * Traffic Events
     */
    private class TrafficEventsTask extends AsyncTask<Boolean, Void, TrafficEventsObject> {
        /**
         * Same pattern as PharmaciesTask, fetching through fetchTrafficEvents.
         */
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<TrafficEventsObject> onDataDownloadedListener;

        TrafficEventsTask(OnDataDownloadedListener<TrafficEventsObject>
                                  onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected TrafficEventsObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchTrafficEvents();
        }

        @Override
        protected void onPostExecute(TrafficEventsObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Closures and Roadworks
     */
    private class ClosuresRoadworksTask extends AsyncTask<Boolean, Void,
            ClosuresRoadworksObject> {
        /**
         * Same pattern as PharmaciesTask, fetching through fetchClosuresRoadworks.
         */
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<ClosuresRoadworksObject> onDataDownloadedListener;

        ClosuresRoadworksTask(OnDataDownloadedListener<ClosuresRoadworksObject>
                                      onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected ClosuresRoadworksObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchClosuresRoadworks();
        }

        @Override
        protected void onPostExecute(ClosuresRoadworksObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    /**
     * Public transport
     */
    private class PublicTransportTask extends AsyncTask<Boolean, Void,
            PublicTransportObject> {
        /**
         * Same pattern as PharmaciesTask, fetching through fetchPublicTransport.
         */
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<PublicTransportObject> onDataDownloadedListener;

        PublicTransportTask(OnDataDownloadedListener<PublicTransportObject>
                                    onDataDownloadedListener) {
            this.onDataDownloadedListener = onDataDownloadedListener;
        }

        @Override
        protected PublicTransportObject doInBackground(Boolean... params) {
            this.forceRefresh = params[0];
            return fetchPublicTransport();
        }

        @Override
        protected void onPostExecute(PublicTransportObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

    private class StopDetailTask extends AsyncTask<Boolean, Void, Stop> {
        /**
         * Set once at construction; a newer loadStopDetail builds a new task instead of changing
         * this one.
         */
        private StopDetailRequest stopCode;
        private OnDataDownloadedListener<Stop> onDataDownloadedListener;

        StopDetailTask(StopDetailRequest stopCode, OnDataDownloadedListener<Stop> listener) {
            this.stopCode = stopCode;
            onDataDownloadedListener = listener;
        }

        @Override
        protected Stop doInBackground(Boolean... params) {
            // The Boolean varargs is unused, since loadStopDetail calls execute with no arguments.
            return fetchStopDetail(stopCode);
        }

        @Override
        protected void onPostExecute(Stop result) {
            // Only reached when the task was not cancelled, so a stop task replaced by a newer
            // loadStopDetail never calls its listener.
            if (onDataDownloadedListener != null) {
                onDataDownloadedListener.onDataDownloaded(result, false,
                        false);
            }
        }
    }

    private class VehicleDetailTask extends AsyncTask<Boolean, Void, Vehicle> {
        private VehicleDetailRequest vehicleDetailRequest;
        private OnDataDownloadedListener<Vehicle> vehicleOnDataDownloadedListener;

        VehicleDetailTask(VehicleDetailRequest vehicleDetailRequest,
                          OnDataDownloadedListener<Vehicle> listener) {
            this.vehicleDetailRequest = vehicleDetailRequest;
            vehicleOnDataDownloadedListener = listener;
        }

        @Override
        protected Vehicle doInBackground(Boolean... params) {
            // Runs with the request captured at construction; the empty params are ignored.
            return fetchVehicleDetail(vehicleDetailRequest);
        }

        @Override
        protected void onPostExecute(Vehicle result) {
            // Not called for a task cancelled by a newer loadVehicleDetail, because AsyncTask
            // routes cancelled tasks to onCancelled.
            if (vehicleOnDataDownloadedListener != null) {
                vehicleOnDataDownloadedListener.onDataDownloaded(result, false,
                        false);
            }
        }
    }

    private class SmartBinsTask extends AsyncTask<Boolean, Void, SmartBinsObject> {
        private boolean forceRefresh = false;
        private OnDataDownloadedListener<SmartBinsObject> onDataDownloadedListener;

        public SmartBinsTask(OnDataDownloadedListener<SmartBinsObject> listener) {
            onDataDownloadedListener = listener;
        }

        @Override
        protected SmartBinsObject doInBackground(Boolean... params) {
            // Stored here and read in onPostExecute, as in PharmaciesTask, then echoed to the
            // smart bins listener.
            forceRefresh = params[0];
            return fetchSmartBins();
        }

        @Override
        protected void onPostExecute(SmartBinsObject result) {
            if (onDataDownloadedListener != null)
                onDataDownloadedListener.onDataDownloaded(result, forceRefresh, false);
        }
    }

}

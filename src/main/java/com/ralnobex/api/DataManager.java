/*
 * Supplies the data layer's fetch hooks: each implemented hook builds a Retrofit adapter through
 * BackendApi, calls one endpoint, turns the returned Gson JSON into model objects, and logs any
 * exception with Timber instead of throwing it. Nine hooks only report that they are not
 * implemented and return null. The class is a lazily created singleton reached through
 * getInstance, and the hooks keep no state between calls, so they can be called in any order.
 */
package com.ralnobex.api;

import android.text.TextUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ralnobex.model.Bus;
import com.ralnobex.model.BusLine;
import com.ralnobex.model.BusLinesObject;
import com.ralnobex.model.Camera;
import com.ralnobex.model.CamerasObject;
import com.ralnobex.model.Closure;
import com.ralnobex.model.ClosuresObject;
import com.ralnobex.model.ClosuresRoadworksObject;
import com.ralnobex.model.DAIObject;
import com.ralnobex.model.Dashboard;
import com.ralnobex.model.DashboardResponse;
import com.ralnobex.model.EnvironmentObject;
import com.ralnobex.model.LevelOfServiceObject;
import com.ralnobex.model.LevelOfServiceTimeObject;
import com.ralnobex.model.ParkingObject;
import com.ralnobex.model.PedestrianZoneObject;
import com.ralnobex.model.PharmacyObject;
import com.ralnobex.model.PublicTransportObject;
import com.ralnobex.model.Roadwork;
import com.ralnobex.model.RoadworksObject;
import com.ralnobex.model.SmartBinsObject;
import com.ralnobex.model.Stop;
import com.ralnobex.model.StopDetailRequest;
import com.ralnobex.model.TrafficEvent;
import com.ralnobex.model.TrafficEventsObject;
import com.ralnobex.model.TrafficInformation;
import com.ralnobex.model.TrafficInformationObject;
import com.ralnobex.model.Vehicle;
import com.ralnobex.model.VehicleDetailRequest;
import com.ralnobex.model.WeatherObject;
import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.crws.CrwsTrains;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit.RestAdapter;
import timber.log.Timber;

public class DataManager extends BaseDataManager {

	/**
	 * Creates the single instance on the first call and returns that same object afterwards; the
	 * private constructor stops other code from making more.
	 */
	public static DataManager getInstance() {
		if (instance == null) {
			instance = new DataManager();
		}
		return instance;
	}

	/* ---------------------------------------------------------------------------------------------
	 * -------------------- Private attributes, constructors and initialization --------------------
	 * --------------------------------------------------------------------------------------------- */

	private static DataManager instance;

	private DataManager() {}

	/* ---------------------------------------------------------------------------------------------
	 * ---------------------------- BaseDataManager implementation abstract methods ----------------
	 * --------------------------------------------------------------------------------------------- */

	@Override
	protected PedestrianZoneObject fetchPedestrianZone() {
		reportNotImplemented("downloadPedestrianZonesImpl");
		return null;
	}

	@Override
	protected PharmacyObject fetchPharmacies() {
		reportNotImplemented("downloadPharmaciesImpl");
		return null;
	}

	@Override
	protected PublicTransportObject fetchPublicTransport() {
		// Vehicles and stops come from two independent requests, so if one fails its list stays
		// null while the other can still be filled, and PublicTransportObject gets whatever was
		// obtained.
		List<Vehicle> vehicles = null;
		List<Stop> stops = null;
		RestAdapter adapter =  BackendApi.getQueryAdapter(null);
		JsonArray a;

		try {
			a = adapter.create(BackendApi.GetPublicTransport.class).getVehicles();
			if (a != null) {
				// The list is created before parsing starts, so an element that fails to convert
				// leaves a partly filled list, and that list is still returned.
				vehicles = new ArrayList<Vehicle>();
				for (JsonElement e : a) {
					Vehicle v = new Vehicle(e.getAsJsonObject());
					vehicles.add(v);
				}
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}

		try {
			a = adapter.create(BackendApi.GetPublicTransport.class).getStops();
			if (a != null) {
				stops = new ArrayList<Stop>();
				for (JsonElement e : a) {
					Stop s = new Stop(e.getAsJsonObject());
					stops.add(s);
				}
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}

		return new PublicTransportObject(vehicles, stops);
	}

	@Override
	protected SmartBinsObject fetchSmartBins() {
		reportNotImplemented("downloadSmartBinsImpl");
		return null;
	}

	@Override
	protected Stop fetchStopDetail(StopDetailRequest req) {

		Stop stop = null;

		if (req != null) {
			try {
				RestAdapter adapter = BackendApi.getQueryAdapter(null);
				// Only the first element of the reply is used; an empty array makes get(0) throw,
				// the catch logs it, and null is returned, as it is for a null request.
				JsonArray a = adapter.create(BackendApi.GetPublicTransport.class).getStopDetail(req);
				if (a != null) {
					stop = new Stop(a.get(0).getAsJsonObject());
				}
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		return stop;
	}

	@Override
	protected TrafficEventsObject fetchTrafficEvents() {
		TrafficInformationObject di = null;
		ClosuresObject c = null;
		RoadworksObject or = null;
		try {
			RestAdapter adapter =  BackendApi.getQueryAdapter(null);
			JsonElement e = adapter.create(BackendApi.GetTrafficEvents.class).getTrafficEventsList();
			if (e != null) {
				List<TrafficInformation> tis = new ArrayList<TrafficInformation>();
				List<Closure> cs = new ArrayList<Closure>();
				List<Roadwork> orws = new ArrayList<Roadwork>();
				// Events are sorted by their exact, case-sensitive type string: Accident becomes
				// traffic information, Closure a closure and Roadworks a roadwork, and events with
				// any other or an empty type are dropped.
				for (JsonElement o : e.getAsJsonArray()) {
					TrafficEvent te = new TrafficEvent(o.getAsJsonObject());
					if (!TextUtils.isEmpty(te.getType())) {
						switch (te.getType()) {
							case "Accident":
								TrafficInformation ti = TrafficInformation.fromTrafficEvent(te);
								tis.add(ti);
								break;
							case "Closure":
								Closure cl = Closure.fromTrafficEvent(te);
								cs.add(cl);
								break;
							case "Roadworks":
								Roadwork rw = Roadwork.fromTrafficEvent(te);
								orws.add(rw);
								break;
						}
					}
				}
				// The three wrappers are built only after the whole array has been read, so an
				// exception part way through leaves all three null, and TrafficEventsObject
				// receives nulls rather than partial lists.
				di = new TrafficInformationObject(0, tis);
				c = new ClosuresObject(0, cs);
				or = new RoadworksObject(0, orws);
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}
		return new TrafficEventsObject(di, c, or);
	}

	@Override
	protected Vehicle fetchVehicleDetail(VehicleDetailRequest req) {

		Vehicle vehicle = null;

		if (req != null) {
			try {
				RestAdapter adapter = BackendApi.getQueryAdapter(null);
				// As with stops, only the first array element is used, and an empty, null or
				// failed reply yields null.
				JsonArray a = adapter.create(BackendApi.GetPublicTransport.class).getVehicleDetail(req);
				if (a != null) {
					vehicle = new Vehicle(a.get(0).getAsJsonObject());
				}
			} catch (Exception ex) {
				Timber.e(ex);
			}
		}

		return vehicle;
	}

	@Override
	protected WeatherObject fetchWeather() {
		reportNotImplemented("downloadWeatherImpl");
		return null;
	}

	@Override
	protected BusLinesObject fetchBusLines() {
		reportNotImplemented("downloadBusLinesImpl");
		return null;
	}

	@Override
	protected List<Bus> fetchBuses(BusLine bl) {
		reportNotImplemented("downloadBusesImpl");
		return null;
	}

	@Override
	protected CamerasObject fetchCameras() {
		try {
			RestAdapter adapter =  BackendApi.getQueryAdapter(null);
			JsonElement e = adapter.create(BackendApi.GetCameras.class).getCameras();
			ArrayList<Camera> cameras = new ArrayList<Camera>();
			// A null reply, like an exception, makes the method return null rather than an empty
			// CamerasObject, while an empty array returns a CamerasObject with no cameras.
			if (e != null) {
				for (JsonElement o : e.getAsJsonArray()) {
					Camera c = new Camera(o.getAsJsonObject());
					cameras.add(c);
				}
				return new CamerasObject(0, cameras);
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}
		return null;
	}

	@Override
	protected ClosuresRoadworksObject fetchClosuresRoadworks() {
		ClosuresObject c = null;
		RoadworksObject or = null;
		try {
			RestAdapter adapter =  BackendApi.getQueryAdapter(null);
			// Reads the same event list as fetchTrafficEvents but keeps only closures and
			// roadworks, so accidents are ignored here.
			JsonElement e = adapter.create(BackendApi.GetTrafficEvents.class).getTrafficEventsList();
			if (e != null) {
				List<Closure> cs = new ArrayList<Closure>();
				List<Roadwork> orws = new ArrayList<Roadwork>();
				for (JsonElement o : e.getAsJsonArray()) {
					TrafficEvent te = new TrafficEvent(o.getAsJsonObject());
					if (!TextUtils.isEmpty(te.getType())) {
						switch (te.getType()) {
							case "Closure":
								Closure cl = Closure.fromTrafficEvent(te);
								cs.add(cl);
								break;
							case "Roadworks":
								Roadwork rw = Roadwork.fromTrafficEvent(te);
								orws.add(rw);
								break;
						}
					}
				}
				c = new ClosuresObject(0, cs);
				or = new RoadworksObject(0, orws);
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}
		return new ClosuresRoadworksObject(c, or);
	}

	@Override
	protected ArrayList<CrwsTrains.CrwsTrainDataInfo> fetchCrwsRoute(BusLine bl, long ttDetails, String maxCount, String route) {
		try {
			// A null BusLine throws inside the try, which ends in a logged exception and a null
			// result.
			JsonObject result = BackendApi.getTransportAdapter(bl.getName(), ttDetails, CrwsBase.ICrwsParam.userId, maxCount).create(BackendApi.GetBuses.class).getBusesRoute(route);
			if (result != null) {
				ArrayList<CrwsTrains.CrwsTrainDataInfo> list = new ArrayList<>();
				// The route is parsed only when data is present, is not JSON null, and the reply
				// has no exceptionCode; otherwise the whole reply is reported as a server error
				// and null is returned.
				if (result.get("data") != null && !result.get("data").isJsonNull() && result.get("exceptionCode") == null) {
					for (JsonElement buses : result.getAsJsonArray("data")) {
						try {
							// Each Gson element is turned back into text and parsed as an org.json
							// JSONObject because CrwsTrainDataInfo takes that type. An element
							// that fails is logged and reported, and the loop goes on, so the
							// returned list can be missing entries.
							JSONObject bus = new JSONObject(buses.toString());
							CrwsTrains.CrwsTrainDataInfo trainData = new CrwsTrains.CrwsTrainDataInfo(bus, PassthroughTrainDataCallback.instance, false, -1, -1);
							list.add(trainData);
						} catch (JSONException je) {
							Timber.e(je);
							reportServerError(result);
						}
					}
					return list;
				} else {
					reportServerError(result);
				}
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}
		return null;
	}

	@Override
	protected DAIObject fetchDai() {
		reportNotImplemented("downloadDAIImpl");
		return null;
	}

	@Override
	protected DashboardResponse fetchDashboard() {
		boolean success = false;
		// The dashboard is filled in three steps, first the traffic events tile, then cameras,
		// then level of service, and each later step runs only while d is still non-null.
		Dashboard d = new Dashboard();
		RestAdapter adapter =  BackendApi.getQueryAdapter(null);

		try {
			JsonObject o = adapter.create(BackendApi.GetTrafficEvents.class).getTrafficEventsTile();
			// A null tile sets d to null, yet success is still set to true just below; only an
			// exception in one of the steps sets success to false.
			if (o != null) {
				d.setTrafficInformation(new TrafficInformationObject(o));
			} else {
				d = null;
			}
			success = true;
		} catch (Exception e) {
			Timber.e(e);
			d = null;
			success = false;
		}

		if (d != null) {
			try {
				JsonArray a = adapter.create(BackendApi.GetCameras.class).getCameras();
				if (a != null) {
					d.setCameras(new CamerasObject(a));
					success = true;
				} else {
					// A null camera or level-of-service reply also drops the dashboard but leaves
					// success as the earlier step set it.
					d = null;
				}
			} catch (Exception e) {
				Timber.e(e);
				d = null;
				success = false;
			}
		}

		if (d != null) {
			try {
				JsonObject o = adapter.create(BackendApi.GetLevelOfServices.class).getLevelOfServicesTile();
				if (o != null) {
					d.setLevelOfService(new LevelOfServiceObject(o));
				} else {
					d = null;
				}
			} catch (Exception e) {
				Timber.e(e);
				d = null;
				success = false;
			}
		}

		return new DashboardResponse(d, success);
	}

	@Override
	protected EnvironmentObject fetchEnvironment() {
		reportNotImplemented("downloadEnvironmentImpl");
		return null;
	}

	@Override
	protected LevelOfServiceObject fetchLevelOfService() {
		try {
			RestAdapter adapter =  BackendApi.getQueryAdapter(null);
			JsonElement e = adapter.create(BackendApi.GetLevelOfServices.class).getLevelOfServicesList();
			ArrayList<LevelOfServiceTimeObject> levelOfServiceTimes  = new ArrayList<>();
			// Works like fetchCameras: a null reply or an exception returns null, and an empty
			// array returns an object with no entries.
			if (e != null) {
				for (JsonElement o : e.getAsJsonArray()) {
					LevelOfServiceTimeObject t = new LevelOfServiceTimeObject(o.getAsJsonObject());
					levelOfServiceTimes.add(t);
				}
				return new LevelOfServiceObject(0, levelOfServiceTimes);
			}
		} catch (Exception ex) {
			Timber.e(ex);
		}
		return null;
	}

	@Override
	protected ParkingObject fetchParking() {
		reportNotImplemented("downloadParkingImpl");
		return null;
	}

}

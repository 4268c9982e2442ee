/*
 * Models the connection data returned by a JSON timetable service, and the request and response
 * pairs that search for connections, page through them, load one connection or one train leg, and
 * fetch or map an auxiliary description. Every model can be built in two ways: from a JSONObject,
 * or from an ApiDataInput stream that must read fields in exactly the order its save method writes
 * them. Each CrwsParam subclass adds URL path segments and query parameters, and then builds its
 * matching result, through parseResult for returned JSON or through createErrorResult for a
 * failure. Each result constructor and save call first defers to CrwsResult, then reads or writes
 * its body only when isSuccessful() is true. The data nests as search info, then connection list,
 * then connection, then train legs and prices, then price sections, then subsection prices.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.crws.CrwsBase.CrwsParam;
import com.ralnobex.public_transport.crws.CrwsBase.CrwsResult;
import com.ralnobex.public_transport.crws.CrwsBase.ICrwsContext;
import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.JSONUtils;
import com.ralnobex.public_transport.lib.utils.LogUtils;
import com.ralnobex.public_transport.lib.utils.TimeAndDistanceUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves only as a namespace: every type is a static nested class, and the outer class holds no
 * state.
 */
public class CrwsConnections {
	/**
	 * One connection option: its summary strings, prices, remarks, train legs, restrictions
	 * derived from the remarks, an optional legend and an alert level, all kept immutable after
	 * construction.
	 */
	public static class CrwsConnectionInfo extends ApiBase.ApiParcelable {
		private final String combId;
		private final int id;
		private final String distance;
		private final String timeLength;
		private final String price;
		private final ImmutableList<CrwsPriceInfo> prices;
		private final CrwsTrains.CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsConnectionTrainInfo> trains;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final ImmutableList<CrwsTrains.CrwsLegend> legend;
		private final int alertLevel; // 0: no alert remark, 1: alert remark, 2: alert remark and a non-standard train

		/**
		 * Stream factory used by readImmutableList and readObject; create delegates to the
		 * ApiDataInput constructor, and newArray only allocates an empty typed array.
		 */
		public static final ApiCreator<CrwsConnectionInfo> CREATOR = new ApiCreator<CrwsConnectionInfo>() {
			@Override
			public CrwsConnectionInfo create(ApiDataInput source) {
				return new CrwsConnectionInfo(source);
			}

			@Override
			public CrwsConnectionInfo[] newArray(int size) {
				return new CrwsConnectionInfo[size];
			}
		};

		/**
		 * Parses one connection object; includeLegend decides whether the legend is gathered from
		 * the train legs or left empty.
		 */
		public CrwsConnectionInfo(JSONObject object, boolean includeLegend) throws JSONException {
			combId = JSONUtils.optString(object, "combId");
			id = object.optInt("id");
			distance = JSONUtils.optString(object, "distance");
			timeLength = JSONUtils.optString(object, "timeLength");
			price = JSONUtils.optString(object, "price");

			ImmutableList.Builder<CrwsPriceInfo> pricesBuilder = new ImmutableList.Builder<>();
			// The items variable is reused for the trains array below, so each loop reads only the
			// array assigned just before it.
			JSONArray items = JSONUtils.optArray(object, "prices");
			for (int i = 0; i < items.length(); i++) {
				pricesBuilder.add(new CrwsPriceInfo(items.getJSONObject(i)));
			}
			prices = pricesBuilder.build();

			remarks = new CrwsTrains.CrwsRemarksInfo(JSONUtils.optObject(object, "remarks"));

			ImmutableList.Builder<CrwsConnectionTrainInfo> connTrainsBuilder = new ImmutableList.Builder<>();
			items = JSONUtils.optArray(object, "trains");
			for (int i = 0; i < items.length(); i++) {
				// Legs inside a connection are parsed without train-data details; single-leg
				// requests pass true instead.
				connTrainsBuilder.add(new CrwsConnectionTrainInfo(items.getJSONObject(i), false));
			}
			trains = connTrainsBuilder.build();

			// Each remark either marks the extended alert or may become a restriction; a remark
			// never does both.
			ImmutableList.Builder<CrwsRestrictions.CrwsRestriction> restrictionsBuilder = ImmutableList.builder();
			boolean extendedAlert = false;
			for (CrwsTrains.CrwsRemarkInfo remarkInfo : remarks.getRemarks()) {
				// Remarks of this type only switch on extendedAlert and are skipped before
				// fromRemarkInfo is called, so they never appear in restrictions.
				if (remarkInfo.getType() == 0x800000) {
					extendedAlert = true;
					continue;
				}

				// fromRemarkInfo may return null, and such remarks are dropped, so restrictions
				// can be shorter than the remark list.
				CrwsRestrictions.CrwsRestriction restriction = CrwsRestrictions.CrwsRestriction.fromRemarkInfo(remarkInfo);

				if (restriction != null) {
					restrictionsBuilder.add(restriction);
				}
			}
			restrictions = restrictionsBuilder.build();

			// The legend is collected into a HashSet, so a legend shared by several legs appears
			// once before sortLegends orders it.
			if (includeLegend) {
				Set<CrwsTrains.CrwsLegend> legends = new HashSet<>();
				// This must come after trains is assigned, because collectLegends iterates over
				// that field.
				collectLegends(legends);
				legend = CrwsTrains.CrwsLegend.sortLegends(legends);
			}
			else {
				legend = ImmutableList.of();
			}

			// Example: with an extended-alert remark and three legs whose second leg's info is not
			// standard, the loop stops at that leg and alertLevel is 2; with all legs standard it
			// is 1; without the remark it is 0 and no leg is inspected.
			if (extendedAlert) {
				boolean nonStandard = false;
				for (CrwsConnectionTrainInfo train : trains) {
					if (!train.getTrainData2().getInfo().isStandard()) {
						nonStandard = true;
						break;
					}
				}

				alertLevel = nonStandard ? 2 : 1;
			}
			else {
				alertLevel = 0;
			}
		}

		/**
		 * Reads fields in exactly the order save writes them. Any field added, removed or
		 * reordered must change both places together, or every later field is misread.
		 */
		public CrwsConnectionInfo(ApiDataInput source) {
			combId = source.readString();
			id = source.readInt();
			distance = source.readString();
			timeLength = source.readString();
			price = source.readString();
			prices = source.readImmutableList(CrwsPriceInfo.CREATOR);
			remarks = source.readObject(CrwsTrains.CrwsRemarksInfo.CREATOR);
			trains = source.readImmutableList(CrwsConnectionTrainInfo.CREATOR);
			// Restrictions go through the generic list methods rather than a creator, so this
			// readImmutableListWithNames must stay paired with writeImmutableListWithNames in save.
			restrictions = source.readImmutableListWithNames();
			legend = source.readImmutableList(CrwsTrains.CrwsLegend.CREATOR);
			alertLevel = source.readInt();
		}

		/**
		 * Adds the legends of every leg into the caller's set, passing true for details; each leg
		 * contributes only legends in its own fromIndex to toIndex range.
		 */
		public void collectLegends(Set<CrwsTrains.CrwsLegend> legends) {
			for (CrwsConnectionTrainInfo train : trains) {
				train.collectLegends(legends, true);
			}
		}

		public int getAlertLevel() {
			return alertLevel;
		}

		public String getDistance() {
			return distance;
		}

		public int getId() {
			return id;
		}

		public ImmutableList<CrwsTrains.CrwsLegend> getLegend() {
			return legend;
		}

		public ImmutableList<CrwsPriceInfo> getPrices() {
			return prices;
		}

		public CrwsTrains.CrwsRemarksInfo getRemarks() {
			return remarks;
		}

		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions() {
			return restrictions;
		}

		public String getTimeLength() {
			return timeLength;
		}

		public ImmutableList<CrwsConnectionTrainInfo> getTrains() {
			return trains;
		}

		/**
		 * The write order here is the contract for the stream constructor above; restrictions use
		 * the named-list writer because they are written without a creator.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeString(combId);
			dest.writeInt(id);
			dest.writeString(distance);
			dest.writeString(timeLength);
			dest.writeString(price);
			dest.writeImmutableList(prices, flags);
			dest.writeObject(remarks, flags);
			dest.writeImmutableList(trains, flags);
			dest.writeImmutableListWithNames(restrictions, flags);
			dest.writeImmutableList(legend, flags);
			dest.writeInt(alertLevel);
		}
	}

	/**
	 * One page of connections, with flags telling whether an earlier or later page can be
	 * requested, a destination city string and a list-wide legend.
	 */
	public static class CrwsConnectionListInfo extends ApiBase.ApiParcelable {
		private final boolean allowPrev;
		private final boolean allowNext;
		private final String destCity;
		private final ImmutableList<CrwsConnectionInfo> connections;
		private final ImmutableList<CrwsTrains.CrwsFixedCodeInfo> legend;

		public static final ApiCreator<CrwsConnectionListInfo> CREATOR = new ApiCreator<CrwsConnectionListInfo>() {
			@Override
			public CrwsConnectionListInfo create(ApiDataInput source) {
				return new CrwsConnectionListInfo(source);
			}

			@Override
			public CrwsConnectionListInfo[] newArray(int size) {
				return new CrwsConnectionListInfo[size];
			}
		};

		/**
		 * Missing booleans default to false through optBoolean, so a response without them offers
		 * no paging in either direction.
		 */
		public CrwsConnectionListInfo(JSONObject object) throws JSONException {
			allowPrev = object.optBoolean("allowPrev");
			allowNext = object.optBoolean("allowNext");
			destCity = JSONUtils.optString(object, "destCity");

			ImmutableList.Builder<CrwsConnectionInfo> connectionsBuilder = new ImmutableList.Builder<>();
			JSONArray items = JSONUtils.optArray(object, "connections");
			for (int i = 0; i < items.length(); i++) {
				// Connections in a list are built with includeLegend true, so each one carries its
				// own legend besides the list-level legend read below.
				connectionsBuilder.add(new CrwsConnectionInfo(items.getJSONObject(i), true));
			}
			connections = connectionsBuilder.build();

			ImmutableList.Builder<CrwsTrains.CrwsFixedCodeInfo> legendBuilder = new ImmutableList.Builder<>();
			// This list-wide legend is read straight from JSON as fixed-code entries and has no
			// link to the per-connection legends.
			items = JSONUtils.optArray(object, "legend");
			for (int i = 0; i < items.length(); i++) {
				legendBuilder.add(new CrwsTrains.CrwsFixedCodeInfo(items.getJSONObject(i)));
			}
			legend = legendBuilder.build();
		}

		/**
		 * Order must match save.
		 */
		public CrwsConnectionListInfo(ApiDataInput source) {
			allowPrev = source.readBoolean();
			allowNext = source.readBoolean();
			destCity = source.readString();
			connections = source.readImmutableList(CrwsConnectionInfo.CREATOR);
			legend = source.readImmutableList(CrwsTrains.CrwsFixedCodeInfo.CREATOR);
		}

		public boolean isAllowNext() {
			return allowNext;
		}

		public boolean isAllowPrev() {
			return allowPrev;
		}

		public ImmutableList<CrwsConnectionInfo> getConnections() {
			return connections;
		}

		public String getDestCity() {
			return destCity;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeBoolean(allowPrev);
			dest.writeBoolean(allowNext);
			dest.writeString(destCity);
			dest.writeImmutableList(connections, flags);
			dest.writeImmutableList(legend, flags);
		}
	}

	/**
	 * Top level of a search response: identifiers, a result code, a handle, the resolved from, to
	 * and via objects, and the first page of connections.
	 */
	public static class CrwsSearchConnectionInfo extends ApiBase.ApiParcelable {
		private final String combId;
		private final int result;
		private final int handle;
		private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> fromObjects;
		private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> toObjects;
		private final ImmutableList<CrwsPlaces.CrwsObjectsInfo> viaObjects;
		private final CrwsConnectionListInfo connInfo;

		public static final ApiCreator<CrwsSearchConnectionInfo> CREATOR = new ApiCreator<CrwsSearchConnectionInfo>() {
			@Override
			public CrwsSearchConnectionInfo create(ApiDataInput source) {
				return new CrwsSearchConnectionInfo(source);
			}

			@Override
			public CrwsSearchConnectionInfo[] newArray(int size) {
				return new CrwsSearchConnectionInfo[size];
			}
		};

		/**
		 * The combId, result and handle ints default to 0 when absent, through optInt.
		 */
		public CrwsSearchConnectionInfo(JSONObject object) throws JSONException {
			combId = JSONUtils.optString(object, "combId");
			result = object.optInt("result");
			handle = object.optInt("handle");

			ImmutableList.Builder<CrwsPlaces.CrwsObjectsInfo> objectsBuilder = new ImmutableList.Builder<>();
			JSONArray items = JSONUtils.optArray(object, "fromObjects");
			for (int i = 0; i < items.length(); i++) {
				objectsBuilder.add(new CrwsPlaces.CrwsObjectsInfo(items.getJSONObject(i)));
			}
			fromObjects = objectsBuilder.build();

			// A new builder is needed here, because a Guava builder keeps what it already holds,
			// and reusing it would put every fromObjects entry at the head of toObjects.
			objectsBuilder = new ImmutableList.Builder<>();
			items = JSONUtils.optArray(object, "toObjects");
			for (int i = 0; i < items.length(); i++) {
				objectsBuilder.add(new CrwsPlaces.CrwsObjectsInfo(items.getJSONObject(i)));
			}
			toObjects = objectsBuilder.build();

			objectsBuilder = new ImmutableList.Builder<>();
			items = JSONUtils.optArray(object, "viaObjects");
			for (int i = 0; i < items.length(); i++) {
				objectsBuilder.add(new CrwsPlaces.CrwsObjectsInfo(items.getJSONObject(i)));
			}
			viaObjects = objectsBuilder.build();

			// The nested connection list is parsed by CrwsConnectionListInfo, so its connections
			// get legends as well.
			connInfo = new CrwsConnectionListInfo(JSONUtils.optObject(object, "connInfo"));
		}

		/**
		 * Order must match save.
		 */
		public CrwsSearchConnectionInfo(ApiDataInput source) {
			combId = source.readString();
			result = source.readInt();
			handle = source.readInt();
			fromObjects = source.readImmutableList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			toObjects = source.readImmutableList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			viaObjects = source.readImmutableList(CrwsPlaces.CrwsObjectsInfo.CREATOR);
			connInfo = source.readObject(CrwsConnectionListInfo.CREATOR);
		}

		public CrwsConnectionListInfo getConnInfo() {
			return connInfo;
		}

		public int getHandle() {
			return handle;
		}

		public int getResult() {
			return result;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeString(combId);
			dest.writeInt(result);
			dest.writeInt(handle);
			dest.writeImmutableList(fromObjects, flags);
			dest.writeImmutableList(toObjects, flags);
			dest.writeImmutableList(viaObjects, flags);
			dest.writeObject(connInfo, flags);
		}
	}

	/**
	 * One train leg of a connection: the train data, the stop range from fromIndex to toIndex
	 * within that train's routes, times, distances and delay fields; it also serves as a trip
	 * shown on a map.
	 */
	public static class CrwsConnectionTrainInfo extends ApiBase.ApiParcelable implements CrwsTrains.ICrwsTripForMap {
		private final CrwsTrains.CrwsTrainDataInfo trainData;
		private final int fromIndex;
		private final int toIndex;
		private final DateTime departure;
		private final DateTime arrival;
		private final int linkDistance;
		private final String distance;
		private final String timeLength;
		private final int delay;
		private final String delayText;
		private final boolean fromTable;
		private final String delayQuery;
		private final boolean hasPreReservation;

		public static final ApiCreator<CrwsConnectionTrainInfo> CREATOR = new ApiCreator<CrwsConnectionTrainInfo>() {
			@Override
			public CrwsConnectionTrainInfo create(ApiDataInput source) {
				return new CrwsConnectionTrainInfo(source);
			}

			@Override
			public CrwsConnectionTrainInfo[] newArray(int size) {
				return new CrwsConnectionTrainInfo[size];
			}
		};

		/**
		 * includeTrainDataDetails is passed on unchanged to CrwsTrainDataInfo.
		 */
		public CrwsConnectionTrainInfo(JSONObject object, boolean includeTrainDataDetails) throws JSONException {
			fromIndex = object.optInt("from");
			toIndex = object.optInt("to");
			// The two times use getString, so unlike the optional fields a missing dateTime1 or
			// dateTime2 throws JSONException and fails the whole enclosing parse.
			departure = CrwsUtils.parseDateTime(object.getString("dateTime1"));
			arrival = CrwsUtils.parseDateTime(object.getString("dateTime2"));
			linkDistance = object.optInt("linkDist");
			distance = JSONUtils.optString(object, "distance");
			timeLength = JSONUtils.optString(object, "timeLength");
			delay = object.optInt("delay");
			delayText = JSONUtils.optString(object, "delayText");
			fromTable = object.optBoolean("fromTable");
			delayQuery = JSONUtils.optString(object, "delayQuery");
			hasPreReservation = object.optBoolean("hasPreReservation");
			// The callback reads fromIndex and departure through this instance, so both are
			// assigned above before trainData; if CrwsTrainDataInfo calls filterRoutes during its
			// own construction, moving those assignments below would leave them at 0 and null.
			trainData = new CrwsTrains.CrwsTrainDataInfo(JSONUtils.optObject(object, "trainData"), new CrwsTrains.ICrwsTrainDataInfoCallback() {
				@Override
				public ImmutableList<CrwsTrains.CrwsTrainRouteInfo> filterRoutes(ImmutableList<CrwsTrains.CrwsTrainRouteInfo> routes) {
					// cycles are shifted relative to the cycle of the departure stop
					int origRefCycle = routes.get(fromIndex).getDepartureCycle();
					LocalDate refTime = departure.toLocalDate();

					ImmutableList.Builder<CrwsTrains.CrwsTrainRouteInfo> builder = ImmutableList.builder();
					for (CrwsTrains.CrwsTrainRouteInfo route : routes) {
						// Example: with the reference cycle at 3 and departure on day D, a route
						// with arrival cycle 5 gets D plus two days, cycle 3 gets D itself, and
						// cycle 2 gets D minus one day.
						LocalDate arr = route.getArrivalCycle() == origRefCycle ? refTime : refTime.plusDays(route.getArrivalCycle() - origRefCycle);
						LocalDate dep = route.getDepartureCycle() == origRefCycle ? refTime : refTime.plusDays(route.getDepartureCycle() - origRefCycle);
						// withTimes takes the arrival date first and the departure date second,
						// matching the arr and dep computed above.
						builder.add(route.withTimes(arr, dep));
					}

					return builder.build();
				}
			}, includeTrainDataDetails, -1, -1);
		}

		/**
		 * Order must match save exactly, starting with trainData.
		 */
		public CrwsConnectionTrainInfo(ApiDataInput source) {
			trainData = source.readObject(CrwsTrains.CrwsTrainDataInfo.CREATOR);
			fromIndex = source.readInt();
			toIndex = source.readInt();
			departure = source.readDateTime();
			arrival = source.readDateTime();
			linkDistance = source.readInt();
			distance = source.readString();
			timeLength = source.readString();
			delay = source.readInt();
			delayText = source.readString();
			fromTable = source.readBoolean();
			delayQuery = source.readString();
			hasPreReservation = source.readBoolean();
		}

		/**
		 * Passes this leg's own stop range, so only legends for the stops it travels over are
		 * added.
		 */
		public void collectLegends(Set<CrwsTrains.CrwsLegend> legends, boolean includeDetails) {
			trainData.addLegendsRange(legends, fromIndex, toIndex, includeDetails);
		}

		public DateTime getDeparture() {
			return departure;
		}

		public DateTime getArrival() {
			return arrival;
		}

		public int getDelay() {
			return delay;
		}

		public String getDelayText() {
			return delayText;
		}

		public boolean isFromTable() {
			return fromTable;
		}

		public int getLinkDistance() {
			return linkDistance;
		}

		/**
		 * Returns the same object as getTrainData, and CrwsConnectionInfo uses it when checking
		 * isStandard.
		 */
		public CrwsTrains.CrwsTrainDataInfo getTrainData2() {
			return trainData;
		}

		/**
		 * In its ICrwsTripForMap role the leg reports fromIndex as its index and toIndex as its
		 * code, and callers such as isTruncated treat that pair as an inclusive stop range.
		 */
		@Override
		public int getIndex() {
			return fromIndex;
		}

		/**
		 * The map label is the delayQuery string.
		 */
		@Override
		public String getLabel() {
			return delayQuery;
		}

		@Override
		public int getCode() {
			return toIndex;
		}

		@Override
		public CrwsTrains.CrwsTrainDataInfo getTrainData() {
			return trainData;
		}

		/**
		 * trainData is written first and the scalar fields follow, matching the read order of the
		 * stream constructor.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeObject(trainData, flags);
			dest.writeInt(fromIndex);
			dest.writeInt(toIndex);
			dest.writeDateTime(departure);
			dest.writeDateTime(arrival);
			dest.writeInt(linkDistance);
			dest.writeString(distance);
			dest.writeString(timeLength);
			dest.writeInt(delay);
			dest.writeString(delayText);
			dest.writeBoolean(fromTable);
			dest.writeString(delayQuery);
			dest.writeBoolean(hasPreReservation);
		}
	}

	/**
	 * One fare option with integer reduction and status codes, a price string and its per-section
	 * breakdown.
	 */
	public static class CrwsPriceInfo extends ApiBase.ApiParcelable {
		private final int reduction;
		private final int status;
		private final String price;
		private final ImmutableList<CrwsSectionPriceInfo> sections;

		public static final ApiCreator<CrwsPriceInfo> CREATOR = new ApiCreator<CrwsPriceInfo>() {
			@Override
			public CrwsPriceInfo create(ApiDataInput source) {
				return new CrwsPriceInfo(source);
			}

			@Override
			public CrwsPriceInfo[] newArray(int size) {
				return new CrwsPriceInfo[size];
			}
		};

		public CrwsPriceInfo(JSONObject object) throws JSONException {
			reduction = object.optInt("reduction");
			status = object.optInt("status");
			price = JSONUtils.optString(object, "price");

			ImmutableList.Builder<CrwsSectionPriceInfo> sectionsBuilder = new ImmutableList.Builder<>();
			JSONArray items = JSONUtils.optArray(object, "sections");
			for (int i = 0; i < items.length(); i++) {
				sectionsBuilder.add(new CrwsSectionPriceInfo(items.getJSONObject(i)));
			}
			sections = sectionsBuilder.build();
		}

		/**
		 * Reads the four fields in the order save writes them.
		 */
		public CrwsPriceInfo(ApiDataInput source) {
			reduction = source.readInt();
			status = source.readInt();
			price = source.readString();
			sections = source.readImmutableList(CrwsSectionPriceInfo.CREATOR);
		}

		public ImmutableList<CrwsSectionPriceInfo> getSections() {
			return sections;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeInt(reduction);
			dest.writeInt(status);
			dest.writeString(price);
			dest.writeImmutableList(sections, flags);
		}
	}

	/**
	 * Price for the stretch between two stations, split into subsection prices.
	 */
	public static class CrwsSectionPriceInfo extends ApiBase.ApiParcelable {
		private final String fromStation;
		private final String toStation;
		private final ImmutableList<CrwsSubsectionPriceInfo> subsectionPrices;

		public static final ApiCreator<CrwsSectionPriceInfo> CREATOR = new ApiCreator<CrwsSectionPriceInfo>() {
			@Override
			public CrwsSectionPriceInfo create(ApiDataInput source) {
				return new CrwsSectionPriceInfo(source);
			}

			@Override
			public CrwsSectionPriceInfo[] newArray(int size) {
				return new CrwsSectionPriceInfo[size];
			}
		};

		public CrwsSectionPriceInfo(JSONObject object) throws JSONException {
			// The JSON keys station1 and station2 map to fromStation and toStation.
			fromStation = JSONUtils.optString(object, "station1");
			toStation = JSONUtils.optString(object, "station2");

			ImmutableList.Builder<CrwsSubsectionPriceInfo> subsectionPricesBuilder = new ImmutableList.Builder<>();
			JSONArray items = JSONUtils.optArray(object, "prices");
			for (int i = 0; i < items.length(); i++) {
				subsectionPricesBuilder.add(new CrwsSubsectionPriceInfo(items.getJSONObject(i)));
			}
			subsectionPrices = subsectionPricesBuilder.build();
		}

		public CrwsSectionPriceInfo(ApiDataInput source) {
			fromStation = source.readString();
			toStation = source.readString();
			subsectionPrices = source.readImmutableList(CrwsSubsectionPriceInfo.CREATOR);
		}

		public ImmutableList<CrwsSubsectionPriceInfo> getSubsectionPrices() {
			return subsectionPrices;
		}

		public String getFromStation() {
			return fromStation;
		}

		public String getToStation() {
			return toStation;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeString(fromStation);
			dest.writeString(toStation);
			dest.writeImmutableList(subsectionPrices, flags);
		}
	}

	/**
	 * A leaf price entry made of three strings, read and written in the same order.
	 */
	public static class CrwsSubsectionPriceInfo extends ApiBase.ApiParcelable {
		private final String price;
		private final String priceDest;
		private final String priceInfo;

		public static final ApiCreator<CrwsSubsectionPriceInfo> CREATOR = new ApiCreator<CrwsSubsectionPriceInfo>() {
			@Override
			public CrwsSubsectionPriceInfo create(ApiDataInput source) {
				return new CrwsSubsectionPriceInfo(source);
			}

			@Override
			public CrwsSubsectionPriceInfo[] newArray(int size) {
				return new CrwsSubsectionPriceInfo[size];
			}
		};

		public CrwsSubsectionPriceInfo(JSONObject object) throws JSONException {
			price = JSONUtils.optString(object, "price");
			priceDest = JSONUtils.optString(object, "priceDest");
			priceInfo = JSONUtils.optString(object, "priceInfo");
		}

		public CrwsSubsectionPriceInfo(ApiDataInput source) {
			price = source.readString();
			priceDest = source.readString();
			priceInfo = source.readString();
		}

		public String getPrice() {
			return price;
		}

		public String getPriceDest() {
			return priceDest;
		}

		public String getPriceInfo() {
			return priceInfo;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeString(price);
			dest.writeString(priceDest);
			dest.writeString(priceInfo);
		}
	}

	/**
	 * Response to the map-description request: a connection list and an integer handle, both
	 * present only on success.
	 */
	public static class CrwsMapConnectionAuxDescResult extends CrwsResult<CrwsMapConnectionAuxDescParam> {
		private final CrwsConnectionListInfo connInfo;
		private final int handle;

		public static final ApiCreator<CrwsMapConnectionAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsMapConnectionAuxDescResult>() {
			@SuppressWarnings("NullableProblems")
			@Override
			public CrwsMapConnectionAuxDescResult create(ApiDataIO.ApiDataInput source) {
				return new CrwsMapConnectionAuxDescResult(source);
			}

			@Override
			public CrwsMapConnectionAuxDescResult[] newArray(int size) {
				return new CrwsMapConnectionAuxDescResult[size];
			}
		};

		/**
		 * Used by createErrorResult with a null connInfo and handle 0; save writes neither field
		 * when the result is not successful.
		 */
		public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param, TaskErrors.ITaskError error, CrwsConnectionListInfo connInfo, int handle) {
			super(param, error);
			this.connInfo = connInfo;
			this.handle = handle;
		}

		/**
		 * The base class reads the error state first. The body is present in the stream only for a
		 * successful result, mirroring save.
		 */
		public CrwsMapConnectionAuxDescResult(ApiDataInput source) {
			super(source);
			if (isSuccessful()) {
				connInfo = source.readObject(CrwsConnectionListInfo.CREATOR);
				handle = source.readInt();
			}
			else {
				connInfo = null;
				handle = 0;
			}
		}

		/**
		 * The base constructor sets the success state from the JSON before the branch below reads
		 * it.
		 */
		public CrwsMapConnectionAuxDescResult(CrwsMapConnectionAuxDescParam param, JSONObject object) throws JSONException {
			super(param, object);

			// Logs the whole response JSON under this class's simple name on every call, success
			// or not.
			LogUtils.log(CrwsMapConnectionAuxDescResult.class.getSimpleName(), object.toString());

			if (isSuccessful()) {
				// The whole response object, not a nested member, is parsed as the connection
				// list.
				connInfo = new CrwsConnectionListInfo(object);
				// The handle is taken from the destCity string; text that is not a decimal integer
				// makes Integer.parseInt throw NumberFormatException, which is not the
				// JSONException this constructor declares.
				handle = Integer.parseInt(connInfo.getDestCity());

				LogUtils.log(CrwsMapConnectionAuxDescResult.class.getSimpleName(), "handle: " + handle);
			}
			else {
				connInfo = null;
				handle = 0;
			}
		}

		/**
		 * After the base state, only a successful result writes connInfo and then handle, which
		 * the stream constructor reads back in that order.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);

			if (isSuccessful()) {
				dest.writeObject(connInfo, flags);
				dest.writeInt(handle);
			}
		}
	}

	/**
	 * Request that posts a description for one connection; in the code shown it is built only from
	 * a stream.
	 */
	public static class CrwsMapConnectionAuxDescParam extends CrwsParam {

		private final String connectionId;
		private final String description;

		public static final ApiCreator<CrwsMapConnectionAuxDescParam> CREATOR = new ApiCreator<CrwsMapConnectionAuxDescParam>() {
			@Override
			public CrwsMapConnectionAuxDescParam create(ApiDataInput source) {
				return new CrwsMapConnectionAuxDescParam(source);
			}

			@Override
			public CrwsMapConnectionAuxDescParam[] newArray(int size) {
				return new CrwsMapConnectionAuxDescParam[size];
			}
		};

		public CrwsMapConnectionAuxDescParam(ApiDataInput source) {
			connectionId = source.readString();
			description = source.readString();
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask cancellationSource, List<String> segments) {
			segments.add(connectionId);
			segments.add("connections");
			segments.add("desc");
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask cancellationSource, Map<String, String> params) {
			params.put("desc", description);
			params.put("remMask", String.valueOf(0));
			params.put("destHandle", "0");
		}

		@Override
		public CrwsMapConnectionAuxDescResult createErrorResult(ICrwsContext context, ITask cancellationSource, TaskErrors.ITaskError error) {
			return new CrwsMapConnectionAuxDescResult(this, error,null, 0);
		}

		@Override
		protected CrwsMapConnectionAuxDescResult parseResult(ICrwsContext context, ITask cancellationSource, JSONObject data) throws JSONException {
			return new CrwsMapConnectionAuxDescResult(this, data);
		}

		/**
		 * Equal when both the connection id and the description match, with null-aware comparison
		 * through EqualsUtils.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsMapConnectionAuxDescParam)) return false;

			CrwsMapConnectionAuxDescParam that = (CrwsMapConnectionAuxDescParam) o;

			return that != null &&
					EqualsUtils.objectsEqual(connectionId, that.connectionId) &&
					EqualsUtils.objectsEqual(description, that.description);
		}

		/**
		 * Uses seed 17 and multiplier 29 over the same two fields that equals compares, so equal
		 * params hash alike.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + EqualsUtils.hashOf(connectionId);
			result = 29 * result + EqualsUtils.hashOf(description);
			return result;
		}

		/**
		 * Writes the id and then the description, the order the stream constructor reads them.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {

			dest.writeString(connectionId);
			dest.writeString(description);
		}
	}

	/**
	 * Response holding one string body read from the JSON key data, set only on success.
	 */
	public static class CrwsGetConnectionAuxDescResult extends CrwsResult<CrwsGetConnectionAuxDescParam> {
		private final String data;

		public static final ApiCreator<CrwsGetConnectionAuxDescResult> CREATOR = new ApiBase.ApiCreator<CrwsGetConnectionAuxDescResult>() {
			@SuppressWarnings("NullableProblems")
			@Override
			public CrwsGetConnectionAuxDescResult create(ApiDataIO.ApiDataInput source) {
				return new CrwsGetConnectionAuxDescResult(source);
			}

			@Override
			public CrwsGetConnectionAuxDescResult[] newArray(int size) {
				return new CrwsGetConnectionAuxDescResult[size];
			}
		};

		public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, TaskErrors.ITaskError error, String data) {
			super(param, error);
			this.data = data;
		}

		public CrwsGetConnectionAuxDescResult(ApiDataInput source) {
			super(source);
			if (isSuccessful()) {
				data = source.readString();
			}
			else {
				data = null;
			}
		}

		/**
		 * Success is decided by the base constructor before data is read; on failure data stays
		 * null.
		 */
		public CrwsGetConnectionAuxDescResult(CrwsGetConnectionAuxDescParam param, JSONObject object) throws JSONException {
			super(param, object);
			if (isSuccessful()) {
				data = JSONUtils.optString(object, "data");
			}
			else {
				data = null;
			}
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);

			if (isSuccessful()) {
				dest.writeString(data);
			}
		}
	}

	/**
	 * Request for the description of a range of connections within a search.
	 */
	public static class CrwsGetConnectionAuxDescParam extends CrwsParam {

		private final String connectionId;
		private final int startIndex;
		private final int endIndex;

		public static final ApiCreator<CrwsGetConnectionAuxDescParam> CREATOR = new ApiCreator<CrwsGetConnectionAuxDescParam>() {
			@Override
			public CrwsGetConnectionAuxDescParam create(ApiDataInput source) {
				return new CrwsGetConnectionAuxDescParam(source);
			}

			@Override
			public CrwsGetConnectionAuxDescParam[] newArray(int size) {
				return new CrwsGetConnectionAuxDescParam[size];
			}
		};

		public CrwsGetConnectionAuxDescParam(ApiDataInput source) {
			connectionId = source.readString();
			startIndex = source.readInt();
			endIndex = source.readInt();
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask cancellationSource, List<String> segments) {
			segments.add(connectionId);
			segments.add("connections");
			segments.add(String.valueOf(startIndex));
			segments.add(String.valueOf(endIndex));
			segments.add("desc");
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask cancellationSource, Map<String, String> params) {

		}

		@Override
		public CrwsGetConnectionAuxDescResult createErrorResult(ICrwsContext context, ITask cancellationSource, TaskErrors.ITaskError error) {
			return new CrwsGetConnectionAuxDescResult(this, error,null);
		}

		@Override
		protected CrwsGetConnectionAuxDescResult parseResult(ICrwsContext context, ITask cancellationSource, JSONObject data) throws JSONException {
			return new CrwsGetConnectionAuxDescResult(this, data);
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsGetConnectionAuxDescParam)) return false;

			CrwsGetConnectionAuxDescParam that = (CrwsGetConnectionAuxDescParam) o;

			return that != null &&
					EqualsUtils.objectsEqual(connectionId, that.connectionId) &&
					startIndex == that.startIndex &&
					endIndex == that.endIndex;
		}

		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + EqualsUtils.hashOf(connectionId);
			result = 29 * result + startIndex;
			result = 29 * result + endIndex;
			return result;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {

			dest.writeString(connectionId);
			dest.writeInt(startIndex);
			dest.writeInt(endIndex);
		}
	}

	/**
	 * Response holding the legs returned for one train request; the first leg supplies the train
	 * data, index and code used by the trip and map interfaces.
	 */
	public static class CrwsGetConnectionTrainResult extends CrwsResult<CrwsGetConnectionTrainParam> implements CrwsTrains.ICrwsGetTripDetailResult, CrwsTrains.ICrwsGetJourneyForMapResult {
		private final ImmutableList<CrwsConnectionTrainInfo> connections;

		public static final ApiCreator<CrwsGetConnectionTrainResult> CREATOR = new ApiCreator<CrwsGetConnectionTrainResult>() {
			@Override
			public CrwsGetConnectionTrainResult create(ApiDataInput source) {
				return new CrwsGetConnectionTrainResult(source);
			}

			@Override
			public CrwsGetConnectionTrainResult[] newArray(int size) {
				return new CrwsGetConnectionTrainResult[size];
			}
		};

		public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam params, TaskErrors.ITaskError error, ImmutableList<CrwsConnectionTrainInfo> connections) {
			super(params, error);
			this.connections = connections;
		}

		/**
		 * Legs come from the JSON array data and are parsed with train-data details.
		 */
		public CrwsGetConnectionTrainResult(CrwsGetConnectionTrainParam params, JSONObject result) throws JSONException {
			super(params, result);
			if (isSuccessful()) {
				ImmutableList.Builder<CrwsConnectionTrainInfo> connectionsBuilder = new ImmutableList.Builder<>();
				JSONArray items = JSONUtils.optArray(result, "data");
				for (int i = 0; i < items.length(); i++) {
					connectionsBuilder.add(new CrwsConnectionTrainInfo(items.getJSONObject(i), true));
				}
				connections = connectionsBuilder.build();
			}
			else {
				connections = null;
			}
		}

		public CrwsGetConnectionTrainResult(ApiDataInput source) {
			super(source);
			if (isSuccessful()) {
				connections = source.readImmutableList(CrwsConnectionTrainInfo.CREATOR);
			}
			else {
				connections = null;
			}
		}

		/**
		 * Lazy cache for getTrips; it is not written by save, so a result read from a stream
		 * rebuilds it on first use.
		 */
		private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;

		@Override
		public ImmutableList<CrwsTrains.ICrwsTripForMap> getTrips() {
			if (tripsForMap == null) {
				tripsForMap = ImmutableList.of(
					new CrwsTrains.ICrwsTripForMap() {
						@Override
						public int getIndex() {
							return CrwsGetConnectionTrainResult.this.getIndex();
						}

						@Override
						public String getLabel() {
							return getParam().getTripId();
						}

						@Override
						public int getCode() {
							return CrwsGetConnectionTrainResult.this.getCode();
						}

						@Override
						public CrwsTrains.CrwsTrainDataInfo getTrainData() {
							return CrwsGetConnectionTrainResult.this.getTrainData();
						}
					}
				);
			}

			return tripsForMap;
		}

		/**
		 * These accessors read connections.get(0), so they need a successful result with at least
		 * one leg; a failed result has null connections, and an empty list makes get throw
		 * IndexOutOfBoundsException.
		 */
		@Override
		public int getIndex() {
			return connections.get(0).getIndex();
		}

		@Override
		public int getCode() {
			return connections.get(0).getCode();
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isSuccessful()) {
				dest.writeImmutableList(connections, flags);
			}
		}

		/**
		 * Checks every route of the first leg's train data; it returns false at the first station
		 * whose location is not valid, and true when all are valid or there are no routes.
		 */
		@Override
		public boolean isTruncated() {
			for (int i = 0; i < getTrainData().getRoutes().size(); i++) {
				if (getTrainData().getRoutes().get(i).getStation().getLocation().isValid()) {
					continue;
				}

				return false;
			}

			return true;
		}

		@Override
		public CrwsTrains.CrwsTrainDataInfo getTrainData() {
			return connections.get(0).getTrainData2();
		}
	}

	/**
	 * Request for one train leg of a connection, addressed by connection id and a stop range, with
	 * an optional timetable-details flag.
	 */
	public static class CrwsGetConnectionTrainParam extends CrwsParam implements CrwsTrains.ICrwsGetTripDetailParam, CrwsTrains.ICrwsGetJourneyForMapParam {
		private final int connectionId;
		private final int fromIndex;
		private final int toIndex;
		private final String tripId;
		private final boolean withDetails;

		public static final ApiCreator<CrwsGetConnectionTrainParam> CREATOR = new ApiCreator<CrwsGetConnectionTrainParam>() {
			@Override
			public CrwsGetConnectionTrainParam create(ApiDataInput source) {
				return new CrwsGetConnectionTrainParam(source);
			}

			@Override
			public CrwsGetConnectionTrainParam[] newArray(int size) {
				return new CrwsGetConnectionTrainParam[size];
			}
		};

		public CrwsGetConnectionTrainParam(int connectionId, int fromIndex, int toIndex, String tripId, boolean withDetails) {
			this.connectionId = connectionId;
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
			this.tripId = tripId;
			this.withDetails = withDetails;
		}

		public CrwsGetConnectionTrainParam(ApiDataInput source) {
			connectionId = source.readInt();
			fromIndex = source.readInt();
			toIndex = source.readInt();
			tripId = source.readString();
			withDetails = source.readBoolean();
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask cancellationSource, List<String> segments) {
			segments.add("connections");
			segments.add(String.valueOf(connectionId));
			segments.add(String.valueOf(fromIndex));
			segments.add(String.valueOf(toIndex));
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask cancellationSource, Map<String, String> params) {
			if (withDetails) {
				params.put("ttDetails", String.valueOf(864691128457271585L));
			}
		}

		/**
		 * Returns a new param that keeps every other field and changes only withDetails, since all
		 * fields are final.
		 */
		public CrwsGetConnectionTrainParam copyWithDetails(boolean withDetails) {
			return new CrwsGetConnectionTrainParam(connectionId, fromIndex, toIndex, tripId, withDetails);
		}

		@Override
		public CrwsGetConnectionTrainResult createErrorResult(ICrwsContext context, ITask cancellationSource, TaskErrors.ITaskError error) {
			return new CrwsGetConnectionTrainResult(this, error,null);
		}

		@Override
		protected CrwsGetConnectionTrainResult parseResult(ICrwsContext context, ITask cancellationSource, JSONObject data) throws JSONException {
			return new CrwsGetConnectionTrainResult(this, data);
		}

		/**
		 * withDetails takes part in equality, so the plain and detailed forms of the same request
		 * differ.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsGetConnectionTrainParam)) return false;

			CrwsGetConnectionTrainParam that = (CrwsGetConnectionTrainParam) o;

			return that != null &&
			       connectionId == that.connectionId &&
			       fromIndex == that.fromIndex &&
			       toIndex == that.toIndex &&
			       EqualsUtils.objectsEqual(tripId, that.tripId) &&
			       withDetails == that.withDetails;
		}

		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + connectionId;
			result = 29 * result + fromIndex;
			result = 29 * result + toIndex;
			result = 29 * result + EqualsUtils.hashOf(tripId);
			result = 29 * result + (withDetails ? 1 : 0);
			return result;
		}

		@Override
		public String getTripId() {
			return tripId;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeInt(connectionId);
			dest.writeInt(fromIndex);
			dest.writeInt(toIndex);
			dest.writeString(tripId);
			dest.writeBoolean(withDetails);
		}
	}

	/**
	 * Request for a whole connection, addressed by connection id and train index, with flags for
	 * detail and timetable details.
	 */
	public static class CrwsGetConnectionParam extends CrwsParam implements CrwsTrains.ICrwsGetJourneyForMapParam {
		private final int connectionId;
		private final int trainIndex;
		private final boolean detailed;
		private final boolean withTtDetails;

		public static final ApiCreator<CrwsGetConnectionParam> CREATOR = new ApiCreator<CrwsGetConnectionParam>() {
			@Override
			public CrwsGetConnectionParam create(ApiDataInput source) {
				return new CrwsGetConnectionParam(source);
			}

			@Override
			public CrwsGetConnectionParam[] newArray(int size) {
				return new CrwsGetConnectionParam[size];
			}
		};

		public CrwsGetConnectionParam(int connectionId, int trainIndex, boolean detailed, boolean withTtDetails) {
			this.connectionId = connectionId;
			this.trainIndex = trainIndex;
			this.detailed = detailed;
			this.withTtDetails = withTtDetails;
		}

		public CrwsGetConnectionParam(ApiDataInput source) {
			connectionId = source.readInt();
			trainIndex = source.readInt();
			detailed = source.readBoolean();
			withTtDetails = source.readBoolean();
		}

		/**
		 * detailed is kept, compared and saved but never used when building the request.
		 */
		@Override
		protected void addPathSegments(ICrwsContext context, ITask cancellationSource, List<String> segments) {
			segments.add("connections");
			segments.add(String.valueOf(connectionId));
			segments.add(String.valueOf(trainIndex));
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask cancellationSource, Map<String, String> params) {
			// Without timetable details remMask carries the same constant that CrwsConnectionInfo
			// treats as the extended-alert remark type; with them remMask is 0 and ttDetails is
			// added.
			params.put("remMask", String.valueOf(withTtDetails ? 0 : 0x800000));
			if (withTtDetails) {
				params.put("ttDetails", String.valueOf(864691128457271585L));
			}
		}

		@Override
		public CrwsGetConnectionResult createErrorResult(ICrwsContext context, ITask cancellationSource, TaskErrors.ITaskError error) {
			return new CrwsGetConnectionResult(this, error,null);
		}

		@Override
		protected CrwsGetConnectionResult parseResult(ICrwsContext context, ITask cancellationSource, JSONObject data) throws JSONException {
			return new CrwsGetConnectionResult(this, data);
		}

		public int getTrainIndex() {
			return trainIndex;
		}

		public int getConnectionId() {
			return connectionId;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CrwsGetConnectionParam)) return false;

			CrwsGetConnectionParam that = (CrwsGetConnectionParam) o;

			return that != null &&
			       connectionId == that.connectionId &&
			       trainIndex == that.trainIndex &&
			       detailed == that.detailed &&
			       withTtDetails == that.withTtDetails;
		}

		/**
		 * Example: connectionId 5, trainIndex 2, detailed true and withTtDetails false give
		 * 17*29+5=498, then 14444, then 418877, then 12147433.
		 */
		@Override
		public int hashCode() {
			int result = 17;
			result = 29 * result + connectionId;
			result = 29 * result + trainIndex;
			result = 29 * result + (detailed ? 1 : 0);
			result = 29 * result + (withTtDetails ? 1 : 0);
			return result;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeInt(connectionId);
			dest.writeInt(trainIndex);
			dest.writeBoolean(detailed);
			dest.writeBoolean(withTtDetails);
		}
	}

	/**
	 * Response holding one parsed connection, whose legs serve directly as the trips for the map.
	 */
	public static class CrwsGetConnectionResult extends CrwsResult<CrwsGetConnectionParam> implements CrwsTrains.ICrwsGetJourneyForMapResult {
		private final CrwsConnectionInfo connection;

		public static final ApiCreator<CrwsGetConnectionResult> CREATOR = new ApiCreator<CrwsGetConnectionResult>() {
			@Override
			public CrwsGetConnectionResult create(ApiDataInput source) {
				return new CrwsGetConnectionResult(source);
			}

			@Override
			public CrwsGetConnectionResult[] newArray(int size) {
				return new CrwsGetConnectionResult[size];
			}
		};

		public CrwsGetConnectionResult(CrwsGetConnectionParam params, TaskErrors.ITaskError error, CrwsConnectionInfo connection) {
			super(params, error);
			this.connection = connection;
		}

		public CrwsGetConnectionResult(CrwsGetConnectionParam params, JSONObject result) throws JSONException {
			super(params, result);
			if (isSuccessful()) {
				// The whole response object is parsed as the connection, with its legend gathered.
				connection = new CrwsConnectionInfo(result, true);
			}
			else {
				connection = null;
			}
		}

		/**
		 * The connection is read only when the base state is successful, mirroring save.
		 */
		public CrwsGetConnectionResult(ApiDataInput source) {
			super(source);
			if (isSuccessful()) {
				connection = source.readObject(CrwsConnectionInfo.CREATOR);
			}
			else {
				connection = null;
			}
		}

		private ImmutableList<CrwsTrains.ICrwsTripForMap> tripsForMap;

		/**
		 * Built once from the connection's legs in their order; it needs a successful result,
		 * since connection is null otherwise.
		 */
		@Override
		public ImmutableList<CrwsTrains.ICrwsTripForMap> getTrips() {
			if (tripsForMap == null) {
				ImmutableList.Builder<CrwsTrains.ICrwsTripForMap> builder = ImmutableList.builder();

				for (CrwsConnectionTrainInfo train : connection.getTrains()) {
					builder.add(train);
				}

				tripsForMap = builder.build();
			}

			return tripsForMap;
		}

		public CrwsConnectionInfo getConnection() {
			return connection;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isSuccessful()) {
				dest.writeObject(connection, flags);
			}
		}

		/**
		 * Returns false at the first stop, within any leg's inclusive range from getIndex to
		 * getCode, whose station location is not valid; otherwise true.
		 */
		@Override
		public boolean isTruncated() {
			for (CrwsConnectionTrainInfo train : connection.getTrains()) {
				// The range includes both ends, so a leg with index 2 and code 4 checks routes 2,
				// 3 and 4.
				for (int i = train.getIndex(); i <= train.getCode(); i++) {
					if (train.getTrainData2().getRoutes().get(i).getStation().getLocation().isValid()) {
						continue;
					}

					return false;
				}
			}

			return true;
		}
	}

	/**
	 * Request for another page of an existing search, addressed by its handle and anchored at a
	 * connection id.
	 */
	public static class CrwsGetConnectionsPageParam extends CrwsParam {
		private final int handle;
		private final int connectionId;
		private final int direction;
		private final int maxCount;

		public static final ApiCreator<CrwsGetConnectionsPageParam> CREATOR = new ApiCreator<CrwsGetConnectionsPageParam>() {
			@Override
			public CrwsGetConnectionsPageParam create(ApiDataInput source) {
				return new CrwsGetConnectionsPageParam(source);
			}

			@Override
			public CrwsGetConnectionsPageParam[] newArray(int size) {
				return new CrwsGetConnectionsPageParam[size];
			}
		};

		public CrwsGetConnectionsPageParam(int handle, int connectionId, int direction, int maxCount) {
			this.handle = handle;
			this.connectionId = connectionId;
			this.direction = direction;
			this.maxCount = maxCount;
		}

		public CrwsGetConnectionsPageParam(ApiDataInput source) {
			handle = source.readInt();
			connectionId = source.readInt();
			direction = source.readInt();
			maxCount = source.readInt();
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask cancellationSource, List<String> segments) {
			// The handle alone makes up the path after connections, for example connections/42.
			segments.add("connections");
			segments.add(String.valueOf(handle));
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask cancellationSource, Map<String, String> params) {
			params.put("connId", String.valueOf(connectionId));
			// Direction 0 asks for one listed connection, 1 sets prevConn to true and 2 sets it to
			// false; any other value adds none of these parameters.
			switch (direction) {
				case 0:
					params.put("listedConnCount", "1");
					break;

				case 1:
					// previous connections page
					params.put("prevConn", "true");
					break;

				case 2:
					// next connections page
					params.put("prevConn", "false");
					break;
			}

			// A non-positive maxCount falls back to 6, so 0 or -1 send 6, while 10 sends 10.
			params.put("maxCount", String.valueOf(maxCount > 0 ? maxCount : 6));
			// Page requests always send this remMask, the same value the single-connection request
			// sends without timetable details.
			params.put("remMask", String.valueOf(0x800000));
		}

		@Override
		public CrwsGetConnectionsPageResult createErrorResult(ICrwsContext context, ITask cancellationSource, TaskErrors.ITaskError error) {
			return new CrwsGetConnectionsPageResult(this, error,null);
		}

		@Override
		protected CrwsGetConnectionsPageResult parseResult(ICrwsContext context, ITask cancellationSource, JSONObject data) throws JSONException {
			return new CrwsGetConnectionsPageResult(this, data);
		}

		/**
		 * getClass comparison means a subclass instance never equals this class.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CrwsGetConnectionsPageParam that = (CrwsGetConnectionsPageParam) o;

			if (handle != that.handle) return false;
			if (connectionId != that.connectionId) return false;
			if (direction != that.direction) return false;
			return maxCount == that.maxCount;
		}

		/**
		 * Example: handle 1, connectionId 2, direction 0 and maxCount 0 give 1, then 33, then
		 * 1023, then 31713.
		 */
		@Override
		public int hashCode() {
			int result = handle;
			result = 31 * result + connectionId;
			result = 31 * result + direction;
			result = 31 * result + maxCount;
			return result;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeInt(handle);
			dest.writeInt(connectionId);
			dest.writeInt(direction);
			dest.writeInt(maxCount);
		}
	}

	/**
	 * Response carrying one page of connections, parsed from the whole response object on success.
	 */
	public static class CrwsGetConnectionsPageResult extends CrwsResult<CrwsGetConnectionsPageParam> {
		private final CrwsConnectionListInfo connList;

		public static final ApiCreator<CrwsGetConnectionsPageResult> CREATOR = new ApiCreator<CrwsGetConnectionsPageResult>() {
			@Override
			public CrwsGetConnectionsPageResult create(ApiDataInput source) {
				return new CrwsGetConnectionsPageResult(source);
			}

			@Override
			public CrwsGetConnectionsPageResult[] newArray(int size) {
				return new CrwsGetConnectionsPageResult[size];
			}
		};

		public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam params, TaskErrors.ITaskError error, CrwsConnectionListInfo connList) {
			super(params, error);
			this.connList = connList;
		}

		public CrwsGetConnectionsPageResult(CrwsGetConnectionsPageParam params, JSONObject result) throws JSONException {
			super(params, result);
			if (isSuccessful()) {
				connList = new CrwsConnectionListInfo(result);
			}
			else {
				connList = null;
			}
		}

		public CrwsGetConnectionsPageResult(ApiDataInput source) {
			super(source);
			if (isSuccessful()) {
				connList = source.readObject(CrwsConnectionListInfo.CREATOR);
			}
			else {
				connList = null;
			}
		}

		public CrwsConnectionListInfo getConnList() {
			return connList;
		}

		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isSuccessful()) {
				dest.writeObject(connList, flags);
			}
		}
	}

	/**
	 * Request for a new connection search between two named objects at a time, with optional
	 * limits and train-type filters.
	 */
	public static class CrwsSearchConnectionsParam extends CrwsParam {
		private final CrwsPlaces.CrwsObjectName fromObject;
		private final CrwsPlaces.CrwsObjectName toObject;
		private final DateTime dateTime;
		private final boolean departure;
		private final int maxChange;
		private final int minTime;
		private final ImmutableList<Integer> trainTypeIds;

		public static final ApiCreator<CrwsSearchConnectionsParam> CREATOR = new ApiCreator<CrwsSearchConnectionsParam>() {
			@Override
			public CrwsSearchConnectionsParam create(ApiDataInput source) {
				return new CrwsSearchConnectionsParam(source);
			}

			@Override
			public CrwsSearchConnectionsParam[] newArray(int size) {
				return new CrwsSearchConnectionsParam[size];
			}
		};

		public CrwsSearchConnectionsParam(CrwsPlaces.CrwsObjectName fromObject, CrwsPlaces.CrwsObjectName toObject, DateTime dateTime, boolean departure, int maxChange, int minTime, ImmutableList<Integer> trainTypeIds) {
			this.fromObject = fromObject;
			this.toObject = toObject;
			this.dateTime = dateTime;
			this.departure = departure;
			this.maxChange = maxChange;
			this.minTime = minTime;
			this.trainTypeIds = trainTypeIds;
		}

		/**
		 * Reads both objects, the time, the flags and the limits, then the integer list, the order
		 * save writes them.
		 */
		public CrwsSearchConnectionsParam(ApiDataInput source) {
			fromObject = source.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
			toObject = source.readObject(CrwsPlaces.CrwsObjectName.CREATOR);
			dateTime = source.readDateTime();
			departure = source.readBoolean();
			maxChange = source.readInt();
			minTime = source.readInt();
			trainTypeIds = source.readIntegers();
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask cancellationSource, List<String> segments) {
			segments.add("connections");
		}

		/**
		 * The from and to values are the display names of the objects, not any identifier they may
		 * hold.
		 */
		@Override
		protected void addQueryParams(ICrwsContext context, ITask cancellationSource, Map<String, String> params) {
			params.put("from", fromObject.getDisplayName());
			params.put("to", toObject.getDisplayName());
			// When dateTime equals TimeAndDistanceUtils.zeroInterval, no dateTime parameter is
			// sent at all.
			if (!EqualsUtils.objectsEqual(dateTime, TimeAndDistanceUtils.zeroInterval)) {
				params.put("dateTime", CrwsUtils.formatDateTime(dateTime));
			}
			params.put("isDep", String.valueOf(departure));
			// A negative maxChange or minTime leaves that parameter out, while 0 is sent as 0.
			if (maxChange >= 0) {
				params.put("maxChange", String.valueOf(maxChange));
			}
			if (minTime >= 0) {
				params.put("minTime", String.valueOf(minTime));
			}
			// Ids are joined with commas and no spaces, so [1, 5, 9] becomes 1,5,9; an empty list
			// sends no trTypeId.
			if (trainTypeIds.size() > 0) {
				StringBuilder typeIds = new StringBuilder();
				for (Integer typeId : trainTypeIds) {
					if (typeIds.length() > 0) {
						typeIds.append(',');
					}
					typeIds.append(typeId);
				}

				params.put("trTypeId", typeIds.toString());
			}
		}

		@Override
		public CrwsSearchConnectionsResult createErrorResult(ICrwsContext context, ITask cancellationSource, TaskErrors.ITaskError error) {
			return new CrwsSearchConnectionsResult(this, error,null);
		}

		@Override
		protected CrwsSearchConnectionsResult parseResult(ICrwsContext context, ITask cancellationSource, JSONObject data) throws JSONException {
			return new CrwsSearchConnectionsResult(this, data);
		}

		public DateTime getDateTime() {
			return dateTime;
		}

		public CrwsPlaces.CrwsObjectName getFromObject() {
			return fromObject;
		}

		public boolean isDeparture() {
			return departure;
		}

		public CrwsPlaces.CrwsObjectName getToObject() {
			return toObject;
		}

		/**
		 * Compares all seven fields, with null-aware checks on the object fields, and matches
		 * hashCode field for field.
		 */
		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CrwsSearchConnectionsParam that = (CrwsSearchConnectionsParam) o;

			if (departure != that.departure) return false;
			if (maxChange != that.maxChange) return false;
			if (minTime != that.minTime) return false;
			if (fromObject != null ? !fromObject.equals(that.fromObject) : that.fromObject != null) return false;
			if (toObject != null ? !toObject.equals(that.toObject) : that.toObject != null) return false;
			if (dateTime != null ? !dateTime.equals(that.dateTime) : that.dateTime != null) return false;
			return trainTypeIds != null ? trainTypeIds.equals(that.trainTypeIds) : that.trainTypeIds == null;
		}

		@Override
		public int hashCode() {
			int result = fromObject != null ? fromObject.hashCode() : 0;
			result = 31 * result + (toObject != null ? toObject.hashCode() : 0);
			result = 31 * result + (dateTime != null ? dateTime.hashCode() : 0);
			result = 31 * result + (departure ? 1 : 0);
			result = 31 * result + maxChange;
			result = 31 * result + minTime;
			result = 31 * result + (trainTypeIds != null ? trainTypeIds.hashCode() : 0);
			return result;
		}

		/**
		 * Writes fields in the order the stream constructor reads them, with the id list last.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			dest.writeObject(fromObject, flags);
			dest.writeObject(toObject, flags);
			dest.writeDateTime(dateTime);
			dest.writeBoolean(departure);
			dest.writeInt(maxChange);
			dest.writeInt(minTime);
			dest.writeIntegers(trainTypeIds);
		}
	}

	/**
	 * Response to a search, holding the search info on success and null otherwise.
	 */
	public static class CrwsSearchConnectionsResult extends CrwsResult<CrwsSearchConnectionsParam> {
		private final CrwsSearchConnectionInfo searchInfo;

		public static final ApiCreator<CrwsSearchConnectionsResult> CREATOR = new ApiCreator<CrwsSearchConnectionsResult>() {
			@SuppressWarnings("NullableProblems")
			@Override
			public CrwsSearchConnectionsResult create(ApiDataInput source) {
				return new CrwsSearchConnectionsResult(source);
			}

			@Override
			public CrwsSearchConnectionsResult[] newArray(int size) {
				return new CrwsSearchConnectionsResult[size];
			}
		};

		public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, TaskErrors.ITaskError error, CrwsSearchConnectionInfo searchInfo) {
			super(param, error);
			this.searchInfo = searchInfo;
		}

		/**
		 * The whole response object is parsed as the search info, which in turn parses its nested
		 * connection list.
		 */
		public CrwsSearchConnectionsResult(CrwsSearchConnectionsParam param, JSONObject result) throws JSONException {
			super(param, result);
			if (isSuccessful()) {
				searchInfo = new CrwsSearchConnectionInfo(result);
			}
			else {
				searchInfo = null;
			}
		}

		public CrwsSearchConnectionsResult(ApiDataInput source) {
			super(source);
			if (isSuccessful()) {
				searchInfo = source.readObject(CrwsSearchConnectionInfo.CREATOR);
			}
			else {
				searchInfo = null;
			}
		}

		public CrwsSearchConnectionInfo getSearchInfo() {
			return searchInfo;
		}

		/**
		 * After the base state, only a successful result writes its search info.
		 */
		@Override
		public void save(ApiDataOutput dest, int flags) {
			super.save(dest, flags);
			if (isSuccessful()) {
				dest.writeObject(searchInfo, flags);
			}
		}
	}
}

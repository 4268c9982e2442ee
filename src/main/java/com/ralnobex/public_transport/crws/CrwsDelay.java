/*
 * Models a delay query and the train-position data it returns. CrwsDelayQueryParam adds a "delays"
 * path segment and a "delayQuery" parameter to a request, and turns the JSON reply or an error
 * into a CrwsDelayQueryResult. On success that result holds one CrwsTrainPositionInfo, which holds
 * a list of CrwsTrainPositionCore records parsed from the reply's "info" array. Each class can be
 * written with save and rebuilt through its CREATOR, and every input constructor must read fields
 * in exactly the order save writes them.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.task.TaskErrors;
import com.ralnobex.public_transport.lib.task.TaskInterfaces;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import java.util.List;
import java.util.Map;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsDelay {
	public static class CrwsDelayQueryParam extends CrwsBase.CrwsParam {
		/**
		 * The raw query text and the only state of the param, so it alone decides equality,
		 * hashing and what is saved.
		 */
		private final String query;

		public CrwsDelayQueryParam(String query) {
			super();
			this.query = query;
		}

		@Override
		protected void addPathSegments(CrwsBase.ICrwsContext ctx,
				TaskInterfaces.ITask task, List<String> pathSegments) {
			// Appends one segment to the path list handed in by the caller rather than replacing
			// its contents.
			pathSegments.add("delays");
		}

		@Override
		protected void addQueryParams(CrwsBase.ICrwsContext ctx, TaskInterfaces.ITask task,
				Map<String, String> queryParams) {
			// The query is put under the "delayQuery" key as is; no null or empty check is made
			// here.
			queryParams.put("delayQuery", query);
		}

		@Override
		protected CrwsDelayQueryResult parseResult(CrwsBase.ICrwsContext ctx,
				TaskInterfaces.ITask task, JSONObject jResult) throws JSONException {
			// Receives the parsed reply; the result constructor decides from the base result's
			// state whether position data is read.
			return new CrwsDelayQueryResult(this, jResult);
		}

		@Override
		public CrwsDelayQueryResult createErrorResult(CrwsBase.ICrwsContext ctx,
				TaskInterfaces.ITask task, TaskErrors.ITaskError error) {
			// A failed request has no position data, so the info is null and readers must check
			// isSuccessful before using getTrainPositionInfo.
			return new CrwsDelayQueryResult(this, error, null);
		}

		@Override
		public boolean equals(Object obj) {
			// Two params are equal when their query strings match through
			// EqualsUtils.objectsEqual, so separate instances with the same text count as the same
			// request.
			if (this == obj)
				return true;
			if (!(obj instanceof CrwsDelayQueryParam))
				return false;
			CrwsDelayQueryParam that = (CrwsDelayQueryParam) obj;
			if (that == null)
				return false;
			if (!EqualsUtils.objectsEqual(this.query, that.query))
				return false;
			return true;
		}

		@Override
		public int hashCode() {
			// Seed 17 and multiplier 29 fold in the query's hash; a query hashing to 5 gives 29 *
			// 17 + 5 = 498. Like equals, it depends only on query, which keeps the two consistent.
			int hash = 17;
			hash = 29 * hash + EqualsUtils.hashOf(this.query);
			return hash;
		}

		public static final ApiBase.ApiCreator<CrwsDelayQueryParam> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryParam>() {
			@Override
			public CrwsDelayQueryParam create(ApiDataIO.ApiDataInput input) {
				return new CrwsDelayQueryParam(input);
			}

			@Override
			public CrwsDelayQueryParam[] newArray(int size) {
				return new CrwsDelayQueryParam[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Only the query is written, and the input constructor reads it back with one
			// readString, so the two must change together.
			output.writeString(query);
		}

		public CrwsDelayQueryParam(ApiDataIO.ApiDataInput input) {
			query = input.readString();
		}
	}

	public static class CrwsDelayQueryResult extends
			CrwsBase.CrwsResult<CrwsDelayQueryParam> {
		/**
		 * Null whenever the base result is not successful.
		 */
		private final CrwsTrainPositionInfo trainPositionInfo;

		public CrwsDelayQueryResult(CrwsDelayQueryParam param,
				JSONObject jResult) throws JSONException {
			super(param, jResult);
			// Positions are parsed only on success, so an error reply's body is never read as
			// position data.
			if (isSuccessful()) {
				trainPositionInfo = new CrwsTrainPositionInfo(jResult);
			} else {
				trainPositionInfo = null;
			}
		}

		public CrwsDelayQueryResult(CrwsDelayQueryParam param,
				TaskErrors.ITaskError error, CrwsTrainPositionInfo trainPositionInfo) {
			super(param, error);
			this.trainPositionInfo = trainPositionInfo;
		}

		public CrwsTrainPositionInfo getTrainPositionInfo() {
			return trainPositionInfo;
		}

		public static final ApiBase.ApiCreator<CrwsDelayQueryResult> CREATOR = new ApiBase.ApiCreator<CrwsDelayQueryResult>() {
			@Override
			public CrwsDelayQueryResult create(ApiDataIO.ApiDataInput input) {
				return new CrwsDelayQueryResult(input);
			}

			@Override
			public CrwsDelayQueryResult[] newArray(int size) {
				return new CrwsDelayQueryResult[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			super.save(output, typeCode);
			// Gated by the same check as the input constructor; if the two disagreed, the reader
			// would consume or skip data belonging to whatever follows in the stream.
			if (isSuccessful()) {
				output.writeObject(trainPositionInfo,
						typeCode);
			}
		}

		public CrwsDelayQueryResult(ApiDataIO.ApiDataInput input) {
			super(input);
			// This check works only because super(input) has already restored the success or error
			// state, which is why the super call comes first.
			if (isSuccessful()) {
				trainPositionInfo = input
						.readObject(CrwsTrainPositionInfo.CREATOR);
			} else {
				trainPositionInfo = null;
			}
		}
	}

	public static class CrwsTrainPositionInfo extends ApiBase.ApiParcelable {
		/**
		 * Read with optInt, so it is 0 when the key is missing or not numeric.
		 */
		private final int state;
		private final DateTime actualDateTime;
		private final String requested;
		private final ImmutableList<CrwsTrainPositionCore> positions;

		public CrwsTrainPositionInfo(JSONObject jtrainPositionInfo)
				throws JSONException {
			this.state = jtrainPositionInfo.optInt("state");
			// The timestamp text is converted by CrwsUtils.parseDateTime; what a missing value
			// becomes depends on that helper.
			this.actualDateTime = CrwsUtils.parseDateTime(JSONUtils.optString(jtrainPositionInfo,
					"actualDateTime"));
			this.requested = JSONUtils.optString(jtrainPositionInfo, "requested");
			ImmutableList.Builder<CrwsTrainPositionCore> bldr = new ImmutableList.Builder<CrwsTrainPositionCore>();
			JSONArray jInfos = JSONUtils.optArray(jtrainPositionInfo, "info");
			// Each element of "info" must be a JSON object, otherwise getJSONObject throws
			// JSONException, which escapes this constructor and the result's. Array order is kept
			// in positions.
			for (int i = 0; i < jInfos.length(); ++i) {
				bldr.add(new CrwsTrainPositionCore(jInfos.getJSONObject(i)));
			}
			this.positions = bldr.build();
		}

		public ImmutableList<CrwsTrainPositionCore> getPositions() {
			return positions;
		}

		public static final ApiBase.ApiCreator<CrwsTrainPositionInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionInfo>() {
			@Override
			public CrwsTrainPositionInfo create(ApiDataIO.ApiDataInput input) {
				return new CrwsTrainPositionInfo(input);
			}

			@Override
			public CrwsTrainPositionInfo[] newArray(int size) {
				return new CrwsTrainPositionInfo[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// The order here is the order the input constructor reads; a new field must be added
			// at the same place in both.
			output.writeInt(state);
			output.writeDateTime(actualDateTime);
			output.writeString(requested);
			output.writeImmutableList(positions, typeCode);
		}

		public CrwsTrainPositionInfo(ApiDataIO.ApiDataInput input) {
			this.state = input.readInt();
			this.actualDateTime = input.readDateTime();
			this.requested = input.readString();
			this.positions = input
					.readImmutableList(CrwsTrainPositionCore.CREATOR);
		}
	}

	public static class CrwsTrainPositionCore extends ApiBase.ApiParcelable {
		private final String requestedName;
		private final String trainNumber;
		private final String trainCategory;
		private final String trainName;
		private final boolean diversion;
		private final boolean nadFlag;
		private final boolean extraFlag;
		private final String direction;
		private final int directionKey;
		private final String position;
		private final int positionKey;
		private final String regularArrival;
		private final String actualArrival;
		private final String regularDeparture;
		private final String actualDeparture;
		private final String delay;
		private final String confirmedDelay;
		private final String comment;
		private final LocPoint coordinates;
		private final String description;

		public CrwsTrainPositionCore(JSONObject jtrainPositionCore)
				throws JSONException {
			this.requestedName = JSONUtils.optString(jtrainPositionCore, "requested");
			this.trainNumber = JSONUtils.optString(jtrainPositionCore, "number");
			this.trainCategory = JSONUtils.optString(jtrainPositionCore, "category");
			this.trainName = JSONUtils.optString(jtrainPositionCore, "name");
			// optBoolean yields false when a flag key is absent, so a missing flag and an explicit
			// false look the same.
			this.diversion = jtrainPositionCore.optBoolean("diversion");
			this.nadFlag = jtrainPositionCore.optBoolean("nad");
			this.extraFlag = jtrainPositionCore.optBoolean("extra");
			this.direction = JSONUtils.optString(jtrainPositionCore, "direction");
			// optInt yields 0 for a missing key, for both directionKey and positionKey.
			this.directionKey = jtrainPositionCore.optInt("directionKey");
			this.position = JSONUtils.optString(jtrainPositionCore, "position");
			this.positionKey = jtrainPositionCore.optInt("positionKey");
			this.regularArrival = JSONUtils.optString(jtrainPositionCore,
					"regularArr");
			this.actualArrival = JSONUtils.optString(jtrainPositionCore, "actualArr");
			this.regularDeparture = JSONUtils.optString(jtrainPositionCore,
					"regularDep");
			this.actualDeparture = JSONUtils.optString(jtrainPositionCore,
					"actualDep");
			this.delay = JSONUtils.optString(jtrainPositionCore, "delay");
			this.confirmedDelay = JSONUtils.optString(jtrainPositionCore,
					"confirmedDelay");
			this.comment = JSONUtils.optString(jtrainPositionCore, "comment");
			// optDouble yields NaN for a missing or non-numeric key, and no check is made before
			// the LocPoint is built, so coordinates may hold NaN.
			double coorX = jtrainPositionCore.optDouble("coorX");
			double coorY = jtrainPositionCore.optDouble("coorY");
			this.coordinates = new LocPoint(coorX, coorY);
			this.description = JSONUtils.optString(jtrainPositionCore, "desc");
		}

		public String getDelay() {
			return delay;
		}

		public String getPosition() {
			return position;
		}

		public static final ApiBase.ApiCreator<CrwsTrainPositionCore> CREATOR = new ApiBase.ApiCreator<CrwsTrainPositionCore>() {
			@Override
			public CrwsTrainPositionCore create(ApiDataIO.ApiDataInput input) {
				return new CrwsTrainPositionCore(input);
			}

			@Override
			public CrwsTrainPositionCore[] newArray(int size) {
				return new CrwsTrainPositionCore[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Write order must mirror the input constructor field for field; coordinates go as a
			// nested object with typeCode and come back through LocPoint.CREATOR.
			output.writeString(requestedName);
			output.writeString(trainNumber);
			output.writeString(trainCategory);
			output.writeString(trainName);
			output.writeBoolean(diversion);
			output.writeBoolean(nadFlag);
			output.writeBoolean(extraFlag);
			output.writeString(direction);
			output.writeInt(directionKey);
			output.writeString(position);
			output.writeInt(positionKey);
			output.writeString(regularArrival);
			output.writeString(actualArrival);
			output.writeString(regularDeparture);
			output.writeString(actualDeparture);
			output.writeString(delay);
			output.writeString(confirmedDelay);
			output.writeString(comment);
			output.writeObject(coordinates,
					typeCode);
			output.writeString(description);
		}

		public CrwsTrainPositionCore(ApiDataIO.ApiDataInput input) {
			this.requestedName = input.readString();
			this.trainNumber = input.readString();
			this.trainCategory = input.readString();
			this.trainName = input.readString();
			this.diversion = input.readBoolean();
			this.nadFlag = input.readBoolean();
			this.extraFlag = input.readBoolean();
			this.direction = input.readString();
			this.directionKey = input.readInt();
			this.position = input.readString();
			this.positionKey = input.readInt();
			this.regularArrival = input.readString();
			this.actualArrival = input.readString();
			this.regularDeparture = input.readString();
			this.actualDeparture = input.readString();
			this.delay = input.readString();
			this.confirmedDelay = input.readString();
			this.comment = input.readString();
			this.coordinates = input
					.readObject(LocPoint.CREATOR);
			this.description = input.readString();
		}
	}
}

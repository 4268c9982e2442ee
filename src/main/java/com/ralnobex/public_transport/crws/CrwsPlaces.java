/*
 * Models place data parsed from JSON replies, with a save method and an input constructor per
 * class for ApiDataIO. CrwsObjectsInfo wraps a list of CrwsGlobalListItemInfo masks plus one
 * CrwsTimetableObjectInfo, which in turn wraps a CrwsGlobalListItemInfo item with extra timetable
 * details. CrwsObjectName is a value-compared name with coordinates whose display form marks
 * inexact names. Each input constructor must read fields in the order save writes them, and
 * CrwsTimetableObjectInfo also checks the stored class version to accept older data that holds
 * only its item.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsPlaces {
	public static class CrwsObjectsInfo extends ApiBase.ApiParcelable {
		private final ImmutableList<CrwsGlobalListItemInfo> masks;
		private final CrwsTimetableObjectInfo timetableObject;
		private final int status;

		public CrwsObjectsInfo(JSONObject jobjectsInfo) throws JSONException {
			ImmutableList.Builder<CrwsGlobalListItemInfo> bldr = new ImmutableList.Builder<CrwsGlobalListItemInfo>();
			JSONArray jMaskArray = JSONUtils.optArray(jobjectsInfo, "masks");
			// Each mask element must be a JSON object; one that is not makes getJSONObject throw
			// and aborts the whole parse. Array order is kept.
			for (int i = 0; i < jMaskArray.length(); ++i) {
				bldr.add(new CrwsGlobalListItemInfo(jMaskArray
						.getJSONObject(i)));
			}
			this.masks = bldr.build();
			// The nested object comes through JSONUtils.optObject, and CrwsTimetableObjectInfo
			// reads all its own keys with opt-style calls.
			this.timetableObject = new CrwsTimetableObjectInfo(
					JSONUtils.optObject(jobjectsInfo, "timetableObject"));
			// optInt gives 0 when the key is missing.
			this.status = jobjectsInfo.optInt("status");
		}

		public static final ApiBase.ApiCreator<CrwsObjectsInfo> CREATOR = new ApiBase.ApiCreator<CrwsObjectsInfo>() {
			@Override
			public CrwsObjectsInfo create(ApiDataIO.ApiDataInput input) {
				return new CrwsObjectsInfo(input);
			}

			@Override
			public CrwsObjectsInfo[] newArray(int size) {
				return new CrwsObjectsInfo[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Written as masks, timetable object, status; the input constructor reads in the same
			// order.
			output.writeImmutableList(masks, typeCode);
			output.writeObject(timetableObject,
					typeCode);
			output.writeInt(status);
		}

		public CrwsObjectsInfo(ApiDataIO.ApiDataInput input) {
			this.masks = input
					.readImmutableList(CrwsGlobalListItemInfo.CREATOR);
			this.timetableObject = input
					.readObject(CrwsTimetableObjectInfo.CREATOR);
			this.status = input.readInt();
		}
	}

	public static class CrwsTimetableObjectInfo extends ApiBase.ApiParcelable {
		private final CrwsGlobalListItemInfo item;
		private final String lines;
		private final ImmutableList<Integer> trTypeIds;
		private final int stCount;
		private final double coorX;
		private final double coorY;
		private final String state;
		private final String region;
		private final boolean regionNeeded;
		private final String type;
		private final String trCategory;

		public CrwsTimetableObjectInfo(JSONObject jsonObject) throws JSONException {
			// The item is parsed first, then the timetable fields, all via opt-style lookups, so
			// missing keys get defaults rather than errors.
			item = new CrwsGlobalListItemInfo(JSONUtils.optObject(jsonObject, "item"));
			lines = JSONUtils.optString(jsonObject, "lines");
			ImmutableList.Builder<Integer> trTypeIdsBuilder = new ImmutableList.Builder<Integer>();
			JSONArray trTypeIdsJson = JSONUtils.optArray(jsonObject, "trTypeId");
			for (int i = 0; i < trTypeIdsJson.length(); ++i) {
				// getInt throws JSONException for an element that is not a number, so an array
				// like [1, "x"] fails at index 1 and aborts the parse.
				trTypeIdsBuilder.add(trTypeIdsJson.getInt(i));
			}
			trTypeIds = trTypeIdsBuilder.build();
			stCount = jsonObject.optInt("stCount");
			// optDouble gives NaN when a coordinate is missing; hasCoordinates filters that out.
			coorX = jsonObject.optDouble("coorX");
			coorY = jsonObject.optDouble("coorY");
			state = JSONUtils.optString(jsonObject, "state");
			region = JSONUtils.optString(jsonObject, "region");
			regionNeeded = jsonObject.optBoolean("regionNeeded");
			type = JSONUtils.optString(jsonObject, "type");
			trCategory = JSONUtils.optString(jsonObject, "trCategory");
		}

		public boolean hasCoordinates() {
			// Treats a position as absent when either axis is exactly 0.0 or NaN: (14.4, 0.0)
			// gives false, (14.4, 50.1) gives true. The explicit isNaN checks are needed because
			// NaN != 0.0 is true and would otherwise pass.
			final double c0 = 0.0;
			return getCoorX() != c0 && !Double.isNaN(getCoorX()) && getCoorY() != c0
					&& !Double.isNaN(getCoorY());
		}

		public double getCoorX() {
			return coorX;
		}

		public double getCoorY() {
			return coorY;
		}

		public CrwsGlobalListItemInfo getItem() {
			return item;
		}

		public static final ApiBase.ApiCreator<CrwsTimetableObjectInfo> CREATOR = new ApiBase.ApiCreator<CrwsTimetableObjectInfo>() {
			@Override
			public CrwsTimetableObjectInfo create(ApiDataIO.ApiDataInput input) {
				return new CrwsTimetableObjectInfo(input);
			}

			@Override
			public CrwsTimetableObjectInfo[] newArray(int size) {
				return new CrwsTimetableObjectInfo[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			output.writeObject(item, typeCode);
			// The optional strings use writeOptString, unlike the plain writeString in
			// CrwsGlobalListItemInfo, so each must be read back with readOptString in the same
			// position.
			output.writeOptString(lines);
			output.writeIntegers(trTypeIds);
			output.writeInt(stCount);
			output.writeDouble(coorX);
			output.writeDouble(coorY);
			output.writeOptString(state);
			output.writeOptString(region);
			output.writeBoolean(regionNeeded);
			output.writeOptString(type);
			output.writeOptString(trCategory);
		}

		public CrwsTimetableObjectInfo(ApiDataIO.ApiDataInput input) {
			item = input.readObject(CrwsGlobalListItemInfo.CREATOR);
			// data saved by version 1 holds only the item
			if (input.getClassVersion(CrwsTimetableObjectInfo.class.getName()) <= 1) {
				// Old data gets empty strings, an empty id list and zero coordinates, so
				// hasCoordinates returns false for such objects.
				lines = "";
				trTypeIds = ImmutableList.of();
				stCount = 0;
				coorX = 0.0;
				coorY = 0.0;
				state = "";
				region = "";
				regionNeeded = false;
				type = "";
				trCategory = "";
			} else {
				// From here on, fields must be read in the exact order save writes them after the
				// item.
				lines = input.readOptString();
				trTypeIds = input.readIntegers();
				stCount = input.readInt();
				coorX = input.readDouble();
				coorY = input.readDouble();
				state = input.readOptString();
				region = input.readOptString();
				regionNeeded = input.readBoolean();
				type = input.readOptString();
				trCategory = input.readOptString();
			}
		}
	}

	public static class CrwsGlobalListItemInfo extends ApiBase.ApiParcelable {
		private final int listId;
		private final int itemIndex;
		private final String name;
		private final double coorX;
		private final double coorY;

		public CrwsGlobalListItemInfo(JSONObject jsonObject) throws JSONException {
			listId = jsonObject.optInt("listId");
			// The JSON key "item" fills itemIndex; a missing key gives 0.
			itemIndex = jsonObject.optInt("item");
			name = JSONUtils.optString(jsonObject, "name");
			// NaN when missing; this class has no hasCoordinates, so callers of getCoorX and
			// getCoorY must check for it themselves.
			coorX = jsonObject.optDouble("coorX");
			coorY = jsonObject.optDouble("coorY");
		}

		public double getCoorX() {
			return coorX;
		}

		public double getCoorY() {
			return coorY;
		}

		public String getName() {
			return name;
		}

		public static final ApiBase.ApiCreator<CrwsGlobalListItemInfo> CREATOR = new ApiBase.ApiCreator<CrwsGlobalListItemInfo>() {
			@Override
			public CrwsGlobalListItemInfo create(ApiDataIO.ApiDataInput input) {
				return new CrwsGlobalListItemInfo(input);
			}

			@Override
			public CrwsGlobalListItemInfo[] newArray(int size) {
				return new CrwsGlobalListItemInfo[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Write order must match the input constructor: listId, itemIndex, name, coorX, coorY.
			output.writeInt(listId);
			output.writeInt(itemIndex);
			output.writeString(name);
			output.writeDouble(coorX);
			output.writeDouble(coorY);
		}

		public CrwsGlobalListItemInfo(ApiDataIO.ApiDataInput input) {
			listId = input.readInt();
			itemIndex = input.readInt();
			name = input.readString();
			coorX = input.readDouble();
			coorY = input.readDouble();
		}
	}

	public static class CrwsObjectName extends ApiBase.ApiParcelable {
		/**
		 * Not final: name can change through setName, while the other fields are set only by the
		 * constructors.
		 */
		private String name;
		private boolean exact;
		private double coorX;
		private double coorY;
		private boolean active;

		public CrwsObjectName(String name, boolean exact, double coorX, double coorY,
				boolean active) {
			this.name = name;
			// length() is called on name, so a null name throws NullPointerException here.
			if (name.length() <= 0) {
				this.exact = true; // an empty name always counts as exact
			} else {
				this.exact = exact;
			}
			this.coorX = coorX;
			this.coorY = coorY;
			this.active = active;
		}

		public String getName() {
			return name;
		}

		public String getDisplayName() {
			// A name with the "#loc:" prefix is shown with every '#' removed, so "#loc:1" becomes
			// "loc:1". Other names get a leading "!" when not exact, so an inexact "Abc" shows as
			// "!Abc". An empty name is always exact and shows as empty.
			if (name.startsWith("#loc:")) {
				return name.replace("#", "");
			} else {
				return new StringBuilder().append(exact ? "" : "!").append(name).toString();
			}
		}

		public void setName(String name) {
			// Changing the name changes equals and hashCode, so an instance must not be renamed
			// while held in a hash-based collection. The exact flag is not recomputed, so an empty
			// name set here keeps the earlier flag.
			this.name = name;
		}

		public double getCoorX() {
			return coorX;
		}

		public double getCoorY() {
			return coorY;
		}

		public static final ApiBase.ApiCreator<CrwsObjectName> CREATOR = new ApiBase.ApiCreator<CrwsObjectName>() {
			@Override
			public CrwsObjectName create(ApiDataIO.ApiDataInput input) {
				return new CrwsObjectName(input);
			}

			@Override
			public CrwsObjectName[] newArray(int size) {
				return new CrwsObjectName[size];
			}
		};

		/**
		 * Shared by every user; calling setName on it would change the name everywhere it is used.
		 */
		public static final CrwsObjectName empty = new CrwsObjectName("",
				true, 0.0, 0.0, true);

		@Override
		public boolean equals(Object o) {
			if (this == o)
				return true;
			if (o == null || getClass() != o.getClass())
				return false;

			CrwsObjectName that = (CrwsObjectName) o;

			if (exact != that.exact)
				return false;
			// Double.compare makes NaN equal to NaN and 0.0 different from -0.0, which matches the
			// doubleToLongBits values hashed below.
			if (Double.compare(that.coorX, coorX) != 0)
				return false;
			if (Double.compare(that.coorY, coorY) != 0)
				return false;
			if (active != that.active)
				return false;
			return !(name != null ? !name.equals(that.name) : that.name != null);

		}

		@Override
		public int hashCode() {
			int result;
			long temp;
			// Mixes the same five fields as equals, each with multiplier 31, and folds each
			// coordinate's 64 bits into 32 by xor-ing the high half into the low half.
			result = (name != null ? name.hashCode() : 0);
			result = 31 * result + (exact ? 1 : 0);
			temp = Double.doubleToLongBits(coorX);
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			temp = Double.doubleToLongBits(coorY);
			result = 31 * result + (int) (temp ^ (temp >>> 32));
			result = 31 * result + (active ? 1 : 0);
			return result;
		}

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Write order must match the input constructor: name, exact, coorX, coorY, active.
			output.writeString(name);
			output.writeBoolean(exact);
			output.writeDouble(coorX);
			output.writeDouble(coorY);
			output.writeBoolean(active);
		}

		public CrwsObjectName(ApiDataIO.ApiDataInput input) {
			name = input.readString();
			exact = input.readBoolean();
			coorX = input.readDouble();
			coorY = input.readDouble();
			active = input.readBoolean();
		}
	}
}

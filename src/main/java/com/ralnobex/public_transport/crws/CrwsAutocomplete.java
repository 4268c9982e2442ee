/*
 * Defines three request/response pairs for the CRWS service: searching timetable objects by a text
 * mask, resolving a coordinate to one global list item, and searching global list items by a mask.
 * Each Param appends its path segments and query parameters to the URI that
 * CrwsBase.CrwsParam.getUri builds. Each Param then hands the reply JSON to parseResult, which
 * constructs the matching Result, while createErrorResult builds a failed Result with null data.
 * Every Result lets CrwsError.parseError decide success before it reads the "data" field. Params
 * and Results are stored through save and rebuilt through an ApiDataInput constructor reached via
 * CREATOR, and the read order must match the write order.
 */
package com.ralnobex.public_transport.crws;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.crws.CrwsBase.ICrwsContext;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataInput;
import com.ralnobex.public_transport.lib.base.ApiDataIO.ApiDataOutput;
import com.ralnobex.public_transport.lib.task.TaskErrors.ITaskError;
import com.ralnobex.public_transport.lib.task.TaskInterfaces.ITask;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CrwsAutocomplete
{
	/**
	 * Request for timetable objects whose text matches mask; equals and hashCode cover all five
	 * fields, so two params built from the same values are interchangeable as keys.
	 */
	public static class CrwsSearchTimetableObjectParam extends CrwsBase.CrwsParam
	{
		/**
		 * Rebuilds a param from stored data through the ApiDataInput constructor; newArray only
		 * sizes typed arrays for the same mechanism.
		 */
		public static final ApiCreator<CrwsSearchTimetableObjectParam> CREATOR = new ApiCreator<CrwsSearchTimetableObjectParam>()
		{
			@Override
			public CrwsSearchTimetableObjectParam create(ApiDataInput input)
			{
				return new CrwsSearchTimetableObjectParam(input);
			}

			@Override
			public CrwsSearchTimetableObjectParam[] newArray(int size)
			{
				return new CrwsSearchTimetableObjectParam[size];
			}
		};

		/**
		 * Zero means no kind is given; addPathSegments then leaves the kind segment out of the
		 * path.
		 */
		private final int objectKind; // optional
		private final String mask;
		private final int searchMode;
		private final int ttInfoDetails;
		private final int maxCount;

		public CrwsSearchTimetableObjectParam(int objectKind, String mask, int searchMode, int ttInfoDetails, int maxCount)
		{
			this.objectKind = objectKind;
			this.mask = mask;
			this.searchMode = searchMode;
			this.ttInfoDetails = ttInfoDetails;
			this.maxCount = maxCount;
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask task, List<String> pathSegments)
		{
			// After the api and TR_Izmir segments from buildPathSegments, an objectKind of 0 ends
			// the path at timetableObjects, while 5 ends it at timetableObjects/5.
			pathSegments.add("timetableObjects");
			if (objectKind != 0)
			{
				pathSegments.add(String.valueOf(objectKind));
			}
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params)
		{
			// The mask is passed as is and the Uri builder in getUri encodes it; the three numeric
			// fields are always sent, even when zero.
			params.put("mask", mask);
			params.put("searchMode", String.valueOf(searchMode));
			params.put("ttInfoDetails", String.valueOf(ttInfoDetails));
			params.put("maxCount", String.valueOf(maxCount));
		}

		@Override
		public CrwsSearchTimetableObjectResult createErrorResult(ICrwsContext context, ITask task, ITaskError error)
		{
			// An error result carries no list, so getTimetableObjects returns null for it.
			return new CrwsSearchTimetableObjectResult(this, error, null);
		}

		@Override
		protected CrwsSearchTimetableObjectResult parseResult(ICrwsContext context, ITask task, JSONObject resultJsonObject) throws JSONException
		{
			// The result constructor checks the JSON for exceptionCode and exceptionMessage itself
			// before it touches data.
			return new CrwsSearchTimetableObjectResult(this, resultJsonObject);
		}

		public String getMask()
		{
			return mask;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CrwsSearchTimetableObjectParam that = (CrwsSearchTimetableObjectParam) o;

			if (objectKind != that.objectKind) return false;
			if (searchMode != that.searchMode) return false;
			if (ttInfoDetails != that.ttInfoDetails) return false;
			if (maxCount != that.maxCount) return false;
			// Mask is the only reference field; two null masks count as equal.
			return mask != null ? mask.equals(that.mask) : that.mask == null;

		}

		@Override
		public int hashCode()
		{
			// Combines the same fields as equals with multiplier 31, so params that are equal hash
			// alike.
			int result = objectKind;
			result = 31 * result + (mask != null ? mask.hashCode() : 0);
			result = 31 * result + searchMode;
			result = 31 * result + ttInfoDetails;
			result = 31 * result + maxCount;
			return result;
		}

		// Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			// The order objectKind, mask, searchMode, ttInfoDetails, maxCount must match the
			// ApiDataInput constructor exactly, or every later field is read from the wrong bytes.
			output.writeInt(objectKind);
			output.writeString(mask);
			output.writeInt(searchMode);
			output.writeInt(ttInfoDetails);
			output.writeInt(maxCount);
		}

		public CrwsSearchTimetableObjectParam(ApiDataInput input)
		{
			objectKind = input.readInt();
			mask = input.readString();
			searchMode = input.readInt();
			ttInfoDetails = input.readInt();
			maxCount = input.readInt();
		}
		// ENDOF Parcelable
	}

	/**
	 * Holds an immutable list of timetable objects after a successful reply, and null after any
	 * error.
	 */
	public static class CrwsSearchTimetableObjectResult extends CrwsBase.CrwsResult<CrwsSearchTimetableObjectParam>
	{
		public static final ApiCreator<CrwsSearchTimetableObjectResult> CREATOR = new ApiCreator<CrwsSearchTimetableObjectResult>()
		{
			@Override
			public CrwsSearchTimetableObjectResult create(ApiDataInput input)
			{
				return new CrwsSearchTimetableObjectResult(input);
			}

			@Override
			public CrwsSearchTimetableObjectResult[] newArray(int size)
			{
				return new CrwsSearchTimetableObjectResult[size];
			}
		};

		private final ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> timetableObjects;

		public CrwsSearchTimetableObjectResult(CrwsSearchTimetableObjectParam param, ITaskError error, ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> timetableObjects)
		{
			super(param, error);
			this.timetableObjects = timetableObjects;
		}

		public ImmutableList<CrwsPlaces.CrwsTimetableObjectInfo> getTimetableObjects()
		{
			return timetableObjects;
		}

		// Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			super.save(output, flags);
			// The list is written only on success; the reading constructor tests isSuccessful
			// after super has restored the error, so both sides agree on whether the list follows.
			if (this.isSuccessful())
			{
				output.writeImmutableList(timetableObjects, flags);
			}
		}

		/**
		 * Success is decided by CrwsError.parseError: a reply with neither exceptionCode nor
		 * exceptionMessage gives the OK error, and only then is data read.
		 */
		public CrwsSearchTimetableObjectResult(CrwsSearchTimetableObjectParam param, JSONObject resultJsonObject) throws JSONException
		{
			super(param, CrwsBase.CrwsError.parseError(resultJsonObject));
			if (this.isSuccessful())
			{
				ImmutableList.Builder<CrwsPlaces.CrwsTimetableObjectInfo> builder = new ImmutableList.Builder<CrwsPlaces.CrwsTimetableObjectInfo>();
				// Each element of data becomes one CrwsTimetableObjectInfo in the same order; an
				// element that is not an object makes getJSONObject throw JSONException out of
				// this constructor.
				JSONArray dataJsonArray = JSONUtils.getJSONArray(resultJsonObject, "data");
				for (int i = 0; i < dataJsonArray.length(); i++)
				{
					JSONObject timetableObjectJsonObject = dataJsonArray.getJSONObject(i);
					CrwsPlaces.CrwsTimetableObjectInfo timetableObject = new CrwsPlaces.CrwsTimetableObjectInfo(timetableObjectJsonObject);
					builder.add(timetableObject);
				}
				// An empty data array gives an empty list, not null, so callers can tell "no
				// matches" apart from a failure.
				this.timetableObjects = builder.build();
			}
			else
			{
				this.timetableObjects = null;
			}
		}

		public CrwsSearchTimetableObjectResult(ApiDataInput input)
		{
			// super reads the param, the error and the timestamp first, so isSuccessful already
			// reflects the stored error here.
			super(input);
			if (isSuccessful())
			{
				this.timetableObjects = input.readImmutableList(CrwsPlaces.CrwsTimetableObjectInfo.CREATOR);
			}
			else
			{
				this.timetableObjects = null;
			}
		}
		// ENDOF Parcelable
	}

	// --- CrwsPointToGlobalListItem
	public static class CrwsPointToGlobalListItemParam extends CrwsBase.CrwsParam
	{
		public static final ApiCreator<CrwsPointToGlobalListItemParam> CREATOR = new ApiCreator<CrwsPointToGlobalListItemParam>()
		{
			@Override
			public CrwsPointToGlobalListItemParam create(ApiDataInput input)
			{
				return new CrwsPointToGlobalListItemParam(input);
			}

			@Override
			public CrwsPointToGlobalListItemParam[] newArray(int size)
			{
				return new CrwsPointToGlobalListItemParam[size];
			}
		};

		/**
		 * Zero leaves the type segment out of the path.
		 */
		private final int pointType; // optional
		private final double coorX;
		private final double coorY;

		public CrwsPointToGlobalListItemParam(int pointType, double coorX, double coorY)
		{
			this.pointType = pointType;
			this.coorX = coorX;
			this.coorY = coorY;
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask task, List<String> pathSegments)
		{
			// The path ends at pointToGlobalListItem, or at pointToGlobalListItem/2 when pointType
			// is 2.
			pathSegments.add("pointToGlobalListItem");
			if (pointType != 0)
			{
				pathSegments.add(String.valueOf(pointType));
			}
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params)
		{
			// Locale.ENGLISH keeps a dot as the decimal separator, and %.06f fixes six decimals,
			// so 27.1428 is sent as 27.142800 and any finer digits are rounded away.
			params.put("coorX", String.format(Locale.ENGLISH, "%.06f", coorX));
			params.put("coorY", String.format(Locale.ENGLISH, "%.06f", coorY));
		}

		@Override
		public CrwsPointToGlobalListItemResult createErrorResult(ICrwsContext context, ITask task, ITaskError error)
		{
			return new CrwsPointToGlobalListItemResult(this, error, null);
		}

		@Override
		protected CrwsPointToGlobalListItemResult parseResult(ICrwsContext context, ITask task, JSONObject resultJsonObject) throws JSONException
		{
			return new CrwsPointToGlobalListItemResult(this, resultJsonObject);
		}

		public double getCoorX()
		{
			return coorX;
		}

		public double getCoorY()
		{
			return coorY;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o)
			{
				return true;
			}

			if (!(o instanceof CrwsPointToGlobalListItemParam))
			{
				return false;
			}

			CrwsPointToGlobalListItemParam other = (CrwsPointToGlobalListItemParam) o;
			// Coordinates are compared with exact double equality, so values that differ only in
			// the last bits are different params.
			return other != null && pointType == other.pointType && coorX == other.coorX && coorY == other.coorY;
		}

		@Override
		public int hashCode()
		{
			// Coordinates are scaled by 1e7 and truncated to int, so 27.1428 contributes
			// 271428000; equal doubles always give equal ints, which keeps the hash consistent
			// with equals.
			int prime = 29;
			int result = 17;
			result = result * 29 + pointType;
			result = result * prime + (int) (coorX * 1e7);
			result = result * prime + (int) (coorY * 1e7);
			return result;
		}

		// --- Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			// This order must match the ApiDataInput constructor: pointType, coorX, coorY.
			output.writeInt(pointType);
			output.writeDouble(coorX);
			output.writeDouble(coorY);
		}

		public CrwsPointToGlobalListItemParam(ApiDataInput input)
		{
			pointType = input.readInt();
			coorX = input.readDouble();
			coorY = input.readDouble();
		}
	}

	public static class CrwsPointToGlobalListItemResult extends CrwsBase.CrwsResult<CrwsPointToGlobalListItemParam>
	{
		public static final ApiCreator<CrwsPointToGlobalListItemResult> CREATOR = new ApiCreator<CrwsPointToGlobalListItemResult>()
		{
			@Override
			public CrwsPointToGlobalListItemResult create(ApiDataInput input)
			{
				return new CrwsPointToGlobalListItemResult(input);
			}

			@Override
			public CrwsPointToGlobalListItemResult[] newArray(int size)
			{
				return new CrwsPointToGlobalListItemResult[size];
			}
		};

		/**
		 * Null after an error, and also after a successful reply that had no data object.
		 */
		private final CrwsPlaces.CrwsGlobalListItemInfo globalListItem;

		public CrwsPointToGlobalListItemResult(CrwsPointToGlobalListItemParam param, ITaskError error, CrwsPlaces.CrwsGlobalListItemInfo globalListItem)
		{
			super(param, error);
			this.globalListItem = globalListItem;
		}

		public CrwsPlaces.CrwsGlobalListItemInfo getGlobalListItem()
		{
			return globalListItem;
		}

		// Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			super.save(output, flags);
			if (this.isSuccessful())
			{
				// writeOptional handles the null that a successful reply can leave, and
				// readOptional in the reading constructor mirrors it.
				output.writeOptional(globalListItem, flags);
			}
		}

		public CrwsPointToGlobalListItemResult(CrwsPointToGlobalListItemParam param, JSONObject resultJsonObject) throws JSONException
		{
			super(param, CrwsBase.CrwsError.parseError(resultJsonObject));
			if (this.isSuccessful())
			{
				// optJSONObject returns null when data is missing or not an object, so such a
				// reply becomes a successful result with a null item instead of throwing.
				JSONObject globalListItemObj = resultJsonObject.optJSONObject("data");
				if (globalListItemObj != null)
				{
					this.globalListItem = new CrwsPlaces.CrwsGlobalListItemInfo(globalListItemObj);
				}
				else
				{
					this.globalListItem = null;
				}
			}
			else
			{
				this.globalListItem = null;
			}
		}

		public CrwsPointToGlobalListItemResult(ApiDataInput input)
		{
			super(input);
			if (isSuccessful())
			{
				this.globalListItem = input.readOptional(CrwsPlaces.CrwsGlobalListItemInfo.CREATOR);
			}
			else
			{
				this.globalListItem = null;
			}
		}
		// ENDOF Parcelable
	}

	// --- CrwsSearchGlobalListItems
	public static class CrwsSearchGlobalListItemsParam extends CrwsBase.CrwsParam
	{
		public static final ApiCreator<CrwsSearchGlobalListItemsParam> CREATOR = new ApiCreator<CrwsSearchGlobalListItemsParam>()
		{
			@Override
			public CrwsSearchGlobalListItemsParam create(ApiDataInput input)
			{
				return new CrwsSearchGlobalListItemsParam(input);
			}

			@Override
			public CrwsSearchGlobalListItemsParam[] newArray(int size)
			{
				return new CrwsSearchGlobalListItemsParam[size];
			}
		};

		/**
		 * Zero leaves the type segment out of the path.
		 */
		private final int listItemType; // optional
		private final String mask;
		private final int maxCount;

		public CrwsSearchGlobalListItemsParam(String lang, int listItemType, String mask, int maxCount)
		{
			this.listItemType = listItemType;
			this.mask = mask;
			this.maxCount = maxCount;
		}

		@Override
		protected void addPathSegments(ICrwsContext context, ITask task, List<String> pathSegments)
		{
			// The path ends at globalListItems, or at globalListItems/4 when listItemType is 4.
			pathSegments.add("globalListItems");
			if (listItemType != 0)
			{
				pathSegments.add(String.valueOf(listItemType));
			}
		}

		@Override
		protected void addQueryParams(ICrwsContext context, ITask task, Map<String, String> params)
		{
			// Only mask and maxCount are added here; userId and lang come from getUri.
			params.put("mask", mask);
			params.put("maxCount", String.valueOf(maxCount));
		}

		@Override
		public CrwsSearchGlobalListItemsResult createErrorResult(ICrwsContext context, ITask task, ITaskError error)
		{
			return new CrwsSearchGlobalListItemsResult(this, error, null);
		}

		@Override
		protected CrwsSearchGlobalListItemsResult parseResult(ICrwsContext context, ITask task, JSONObject resultJsonObject) throws JSONException
		{
			return new CrwsSearchGlobalListItemsResult(this, resultJsonObject);
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			CrwsSearchGlobalListItemsParam that = (CrwsSearchGlobalListItemsParam) o;

			if (listItemType != that.listItemType) return false;
			if (maxCount != that.maxCount) return false;
			// Mask is the only reference field; two null masks count as equal.
			return mask != null ? mask.equals(that.mask) : that.mask == null;

		}

		@Override
		public int hashCode()
		{
			int result = listItemType;
			result = 31 * result + (mask != null ? mask.hashCode() : 0);
			result = 31 * result + maxCount;
			return result;
		}

		// Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			// This order must match the ApiDataInput constructor: listItemType, mask, maxCount.
			output.writeInt(listItemType);
			output.writeString(mask);
			output.writeInt(maxCount);
		}

		public CrwsSearchGlobalListItemsParam(ApiDataInput input)
		{
			listItemType = input.readInt();
			mask = input.readString();
			maxCount = input.readInt();
		}
		// ENDOF Parcelable
	}

	public static class CrwsSearchGlobalListItemsResult extends CrwsBase.CrwsResult<CrwsSearchGlobalListItemsParam>
	{
		public static final ApiCreator<CrwsSearchGlobalListItemsResult> CREATOR = new ApiCreator<CrwsSearchGlobalListItemsResult>()
		{
			@Override
			public CrwsSearchGlobalListItemsResult create(ApiDataInput input)
			{
				return new CrwsSearchGlobalListItemsResult(input);
			}

			@Override
			public CrwsSearchGlobalListItemsResult[] newArray(int size)
			{
				return new CrwsSearchGlobalListItemsResult[size];
			}
		};

		/**
		 * Immutable list on success, null after any error.
		 */
		private final ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> globalListItems;

		public CrwsSearchGlobalListItemsResult(CrwsSearchGlobalListItemsParam param, ITaskError error, ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> globalListItems)
		{
			super(param, error);
			this.globalListItems = globalListItems;
		}

		public ImmutableList<CrwsPlaces.CrwsGlobalListItemInfo> getGlobalListItems()
		{
			return globalListItems;
		}

		// Parcelable
		@Override
		public void save(ApiDataOutput output, int flags)
		{
			super.save(output, flags);
			if (this.isSuccessful())
			{
				// The list follows the base fields only on success, matching the check in the
				// reading constructor.
				output.writeImmutableList(globalListItems, flags);
			}
		}

		public CrwsSearchGlobalListItemsResult(CrwsSearchGlobalListItemsParam param, JSONObject resultJsonObject) throws JSONException
		{
			super(param, CrwsBase.CrwsError.parseError(resultJsonObject));
			if (this.isSuccessful())
			{
				ImmutableList.Builder<CrwsPlaces.CrwsGlobalListItemInfo> builder = new ImmutableList.Builder<CrwsPlaces.CrwsGlobalListItemInfo>();
				// Same parsing as the timetable search: one CrwsGlobalListItemInfo per data
				// element in order, and an empty array gives an empty list.
				JSONArray dataJsonArray = JSONUtils.getJSONArray(resultJsonObject, "data");
				for (int i = 0; i < dataJsonArray.length(); i++)
				{
					JSONObject globalListItemJsonObject = dataJsonArray.getJSONObject(i);
					CrwsPlaces.CrwsGlobalListItemInfo globalListItem = new CrwsPlaces.CrwsGlobalListItemInfo(globalListItemJsonObject);
					builder.add(globalListItem);
				}
				this.globalListItems = builder.build();
			}
			else
			{
				this.globalListItems = null;
			}
		}

		public CrwsSearchGlobalListItemsResult(ApiDataInput input)
		{
			super(input);
			if (isSuccessful())
			{
				// The error restored by super decides whether a list was written, so this read
				// stays aligned with save.
				this.globalListItems = input.readImmutableList(CrwsPlaces.CrwsGlobalListItemInfo.CREATOR);
			}
			else
			{
				this.globalListItems = null;
			}
		}
		// ENDOF Parcelable
	}
}

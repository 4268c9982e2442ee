/*
 * Builds an immutable model of one train's data from JSON: the train itself, its remarks, its
 * stops with times and coordinates, restrictions taken from the remarks, and an optional sorted
 * legend. CrwsTrainDataInfo is the root. Its JSON constructor parses the nested objects, lets a
 * caller-supplied callback filter the stops, and then gathers legends. Legends are gathered by
 * walking the fixed codes of the train, of each stop and of each stop's station into a Set, where
 * CrwsLegend equality removes duplicates, and the set is then sorted. Each parcelable class writes
 * its fields in save in exactly the order its ApiDataInput constructor reads them back, so the two
 * must change together.
 */
package com.ralnobex.public_transport.crws;

import android.text.TextUtils;

import com.google.common.collect.ImmutableList;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.public_transport.lib.location.LocPoint;
import com.ralnobex.public_transport.lib.utils.EqualsUtils;
import com.ralnobex.public_transport.lib.utils.JSONUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.joda.time.LocalDate;
import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holder for the nested model types and the request and result contracts that use them; it has no
 * state of its own.
 */
public class CrwsTrains {
	/**
	 * A legend entry keyed by its tooltip text, or by its text when the tooltip is empty, together
	 * with its description. Equality, hashing and ordering all use that key, so a HashSet of
	 * legends keeps one entry per key and description.
	 */
	public static class CrwsLegend extends ApiBase.ApiParcelable implements Comparable<CrwsLegend> {
		/**
		 * Rebuilds legends from serialized data; CrwsTrainDataInfo passes it to readImmutableList
		 * when it restores its legend list.
		 */
		public static final ApiBase.ApiCreator<CrwsLegend> CREATOR = new ApiBase.ApiCreator<CrwsLegend>() {
			@Override
			public CrwsLegend create(final ApiDataIO.ApiDataInput input) { return new CrwsLegend(input); }

			@Override
			public CrwsLegend[] newArray(final int size) { return new CrwsLegend[size]; }
		};

		private final String text;
		private final String tooltipText;
		private final String description;
		/**
		 * Cached Cp1250 bytes of tooltipText, filled lazily by compareTo on both compared objects.
		 * It is not saved, so a restored legend computes it again on its first comparison, and
		 * equals and hashCode ignore it.
		 */
		private byte[] sortKey;

		/**
		 * Values are stored as given. compareTo later calls compareTo on text and description, so
		 * those two must be non-null for any legend that gets sorted.
		 */
		public CrwsLegend(final String text, final String tooltipText, final String description) {
			this.text = text;
			this.tooltipText = tooltipText;
			this.description = description;
		}

		/**
		 * Copies into an ArrayList because Collections.sort needs a mutable list, then freezes the
		 * sorted copy. Empty input gives an empty list.
		 */
		public static ImmutableList<CrwsLegend> sortLegends(final Collection<CrwsLegend> legends) {
			final ArrayList<CrwsLegend> result = new ArrayList<CrwsLegend>(legends);
			Collections.sort(result);
			return ImmutableList.copyOf(result);
		}

		@Override
		public int compareTo(final CrwsLegend o) {
			// Only when both tooltips are empty does text decide. Equal texts fall through to the
			// description comparison at the end.
			if (TextUtils.isEmpty(tooltipText) && TextUtils.isEmpty(o.tooltipText)) {
				final int textCompare = text.compareTo(o.text);
				if (textCompare != 0) {
					return textCompare;
				}
			}
			else {
				// Exactly one tooltip is empty here, or neither is. The side with no tooltip sorts
				// first.
				if (TextUtils.isEmpty(tooltipText)) {
					return -1;
				}
				if (TextUtils.isEmpty(o.tooltipText)) {
					return 1;
				}

				// tooltip texts are compared by their Cp1250 bytes, a shorter prefix sorts first
				if (sortKey == null) {
					sortKey = tooltipText.getBytes(Charset.forName("Cp1250"));
				}
				if (o.sortKey == null) {
					o.sortKey = o.tooltipText.getBytes(Charset.forName("Cp1250"));
				}

				// The loop must stay within the shorter array. So first is made the shorter one,
				// and result records the answer for this legend from this legend's point of view.
				// For example, if this has "ab" and o has "abc", nothing is swapped and result is
				// -1. If this has "abc" and o has "ab", the arrays are swapped and result is 1.
				byte[] first = sortKey;
				byte[] second = o.sortKey;
				int result = -1;
				// Equal lengths also swap, so first becomes o's bytes and result becomes 1. The
				// sign logic in the loop takes this into account.
				if (first.length >= second.length) {
					first = o.sortKey;
					second = sortKey;
					result = 1;
				}

				for (int i = 0; i < first.length; i++) {
					// Masking with 0xFF compares the bytes as unsigned 0 to 255. Without it,
					// Cp1250 characters above 0x7F would be negative and would sort before ASCII.
					final int firstItem = first[i] & 0xFF;
					final int secondItem = second[i] & 0xFF;
					if (firstItem != secondItem) {
						// first holds o's bytes when result is 1. In that case a larger byte in
						// first means this is smaller, so -result gives -1. Trace with this "a"
						// and o "b": 0x62 >= 0x61 gives -1.
						if (firstItem >= secondItem) {
							return -result;
						}
						return result;
					}
				}

				// All shared bytes matched, so the shorter tooltip sorts first and result already
				// carries that answer for this. When the lengths are equal the tooltips are
				// identical and the description decides.
				if (sortKey.length != o.sortKey.length) {
					return result;
				}
			}

			return description.compareTo(o.description);
		}

		@Override
		public boolean equals(final Object o) {
			if (this == o) {
				return true;
			}
			if (!(o instanceof CrwsLegend)) {
				return false;
			}
			final CrwsLegend other = (CrwsLegend) o;
			return other != null && (
					TextUtils.isEmpty(tooltipText)
							? EqualsUtils.objectsEqual(text, other.text)
							: EqualsUtils.objectsEqual(tooltipText, other.tooltipText)) &&
					EqualsUtils.objectsEqual(description, other.description);
		}

		public String getDescription() { return description; }

		public String getText() { return text; }

		public String getTooltipText() { return tooltipText; }

		@Override
		public int hashCode() {
			// Hashes the same key that equals uses, so equal legends land in the same HashSet
			// bucket. The result is (493 + hash of key) * 29 + hash of description.
			return (493 + (TextUtils.isEmpty(tooltipText) ? EqualsUtils.hashOf(text) : EqualsUtils.hashOf(tooltipText))) * 29 +
					EqualsUtils.hashOf(description);
		}

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeString(text);
			output.writeString(tooltipText);
			output.writeString(description);
		}

		public CrwsLegend(final ApiDataIO.ApiDataInput input) {
			text = input.readString();
			tooltipText = input.readString();
			description = input.readString();
		}
	}

	/**
	 * One remark of a train: a numeric type and a text. CrwsTrainDataInfo turns each remark into a
	 * restriction when CrwsRestriction.fromRemarkInfo accepts it.
	 */
	public static class CrwsRemarkInfo extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<CrwsRemarkInfo> CREATOR = new ApiBase.ApiCreator<CrwsRemarkInfo>() {
			@Override
			public CrwsRemarkInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsRemarkInfo(input); }

			@Override
			public CrwsRemarkInfo[] newArray(final int size) { return new CrwsRemarkInfo[size]; }
		};

		private final int type;
		private final String text;

		public CrwsRemarkInfo(final JSONObject json) throws JSONException {
			// optInt yields 0 when "type" is missing or not numeric.
			this.type = json.optInt("type");
			this.text = JSONUtils.optString(json, "text");
		}

		public String getText() { return text; }

		public int getType() { return type; }

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeInt(type);
			output.writeString(text);
		}

		public CrwsRemarkInfo(final ApiDataIO.ApiDataInput input) {
			type = input.readInt();
			text = input.readString();
		}
	}

	/**
	 * The remarks of a train and the fixed codes that make up its legend. The legend list has no
	 * getter and is only saved and restored.
	 */
	public static class CrwsRemarksInfo extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<CrwsRemarksInfo> CREATOR = new ApiBase.ApiCreator<CrwsRemarksInfo>() {
			@Override
			public CrwsRemarksInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsRemarksInfo(input); }

			@Override
			public CrwsRemarksInfo[] newArray(final int size) { return new CrwsRemarksInfo[size]; }
		};

		private final ImmutableList<CrwsRemarkInfo> remarks;
		private final ImmutableList<CrwsFixedCodeInfo> legend;

		public CrwsRemarksInfo(final JSONObject json) throws JSONException {
			final ImmutableList.Builder<CrwsRemarkInfo> b = new ImmutableList.Builder<CrwsRemarkInfo>();

			final JSONArray remarks = JSONUtils.optArray(json, "remarks");
			// getJSONObject throws JSONException when an element is not an object, and that aborts
			// the whole parse.
			for (int i = 0; i < remarks.length(); i++) {
				b.add(new CrwsRemarkInfo(remarks.getJSONObject(i)));
			}
			this.remarks = b.build();

			final ImmutableList.Builder<CrwsFixedCodeInfo> legendBuilder = new ImmutableList.Builder<CrwsFixedCodeInfo>();

			final JSONArray legend = JSONUtils.optArray(json, "legend");
			for (int i = 0; i < legend.length(); i++) {
				legendBuilder.add(new CrwsFixedCodeInfo(legend.getJSONObject(i)));
			}
			this.legend = legendBuilder.build();
		}

		public ImmutableList<CrwsRemarkInfo> getRemarks() { return remarks; }

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeImmutableList(remarks, flags);
			output.writeImmutableList(legend, flags);
		}

		public CrwsRemarksInfo(final ApiDataIO.ApiDataInput input) {
			remarks = input.readImmutableList(CrwsRemarkInfo.CREATOR);
			legend = input.readImmutableList(CrwsFixedCodeInfo.CREATOR);
		}
	}

	/**
	 * One fixed code, meaning a symbol with a text, a tooltip, a description and an extended
	 * description. It can add itself to a legend set and can tell whether its description names a
	 * platform or track.
	 */
	public static class CrwsFixedCodeInfo extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<CrwsFixedCodeInfo> CREATOR = new ApiBase.ApiCreator<CrwsFixedCodeInfo>() {
			@Override
			public CrwsFixedCodeInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsFixedCodeInfo(input); }

			@Override
			public CrwsFixedCodeInfo[] newArray(final int size) { return new CrwsFixedCodeInfo[size]; }
		};

		private final String text;
		private final String tooltipText;
		private final String description;
		private final String descriptionExt;
		/**
		 * Memo for isPlatform: -1 means not yet computed, 0 means no, 1 means yes. The field
		 * initializer runs in both constructors, so a restored instance starts at -1 and computes
		 * the value again.
		 */
		private int platformFlag = -1;

		public CrwsFixedCodeInfo(final JSONObject json) throws JSONException {
			this.text = JSONUtils.optString(json, "text");
			this.tooltipText = JSONUtils.optString(json, "ttText");
			this.description = JSONUtils.optString(json, "desc");
			this.descriptionExt = JSONUtils.optString(json, "descExt");
		}

		/**
		 * True only for strings of at most 20 characters that contain one of three fixed words. A
		 * longer description never counts, even if it contains one of them. The input must be
		 * non-null.
		 */
		public static boolean isPlatformText(final String s) {
			// toLowerCase without arguments uses the default locale, and the length check runs on
			// this lowercased copy.
			final String check = s.toLowerCase();
			return check.length() <= 20 &&
					(check.contains("nástupiště") || check.contains("kolej") || check.contains("stanoviště"));
		}

		public void addLegend(final Set<CrwsLegend> set) {
			// Codes with neither text nor tooltip are skipped, because their legend key would be
			// empty. Duplicates are dropped by the Set through CrwsLegend equality.
			if (!(TextUtils.isEmpty(text) && TextUtils.isEmpty(tooltipText))) {
				set.add(new CrwsLegend(text, tooltipText, description));
			}
		}

		public String getText() { return text; }

		public String getTooltipText() { return tooltipText; }

		/**
		 * Evaluates the description once and serves the cached answer after that.
		 */
		public boolean isPlatform() {
			if (platformFlag == -1) {
				platformFlag = isPlatformText(description) ? 1 : 0;
			}

			return platformFlag == 1;
		}

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeString(text);
			output.writeString(tooltipText);
			output.writeString(description);
			output.writeString(descriptionExt);
		}

		public CrwsFixedCodeInfo(final ApiDataIO.ApiDataInput input) {
			text = input.readString();
			tooltipText = input.readString();
			description = input.readString();
			descriptionExt = input.readString();
		}
	}

	/**
	 * A station as the JSON describes it: id, name, fixed codes, keys, an info text, a coordinate
	 * point and a list of type ids.
	 */
	public static class CrwsStationInfo extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<CrwsStationInfo> CREATOR = new ApiBase.ApiCreator<CrwsStationInfo>() {
			@Override
			public CrwsStationInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsStationInfo(input); }

			@Override
			public CrwsStationInfo[] newArray(final int size) { return new CrwsStationInfo[size]; }
		};

		private final int station;
		private final String name;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final long key;
		private final long reservKey;
		private final LocPoint location;
		private final String infoFile;
		private final ImmutableList<Integer> trTypeIds;

		public CrwsStationInfo(final JSONObject json) throws JSONException {
			this.station = json.optInt("station");
			this.name = JSONUtils.optString(json, "name");

			final ImmutableList.Builder<CrwsFixedCodeInfo> b = new ImmutableList.Builder<CrwsFixedCodeInfo>();

			final JSONArray fixedCodes = JSONUtils.optArray(json, "fixedCodes");
			for (int i = 0; i < fixedCodes.length(); i++) {
				b.add(new CrwsFixedCodeInfo(fixedCodes.getJSONObject(i)));
			}
			this.fixedCodes = b.build();

			this.key = json.optLong("key");
			this.reservKey = json.optLong("reservKey");
			this.infoFile = JSONUtils.optString(json, "infoFile");

			// optDouble yields NaN for a missing coordinate, so such a station gets a LocPoint
			// built from NaN values.
			final double x = json.optDouble("coorX");
			final double y = json.optDouble("coorY");
			location = new LocPoint(x, y);

			final ImmutableList.Builder<Integer> typesBuilder = new ImmutableList.Builder<Integer>();

			final JSONArray types = JSONUtils.optArray(json, "trTypeId");
			for (int i = 0; i < types.length(); i++) {
				// getInt throws JSONException for an element that cannot be read as an int.
				typesBuilder.add(types.getInt(i));
			}
			this.trTypeIds = typesBuilder.build();
		}

		/**
		 * Adds a legend entry for each of the station's fixed codes that has text or a tooltip.
		 */
		public void addLegends(final Set<CrwsLegend> set) {
			for (final CrwsFixedCodeInfo fixedCode : fixedCodes) {
				fixedCode.addLegend(set);
			}
		}

		public LocPoint getLocation() { return location; }

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() { return fixedCodes; }

		public String getName() { return name; }

		/**
		 * The station's information text, sent as infoFile.
		 */
		public String getDescription() { return infoFile; }

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeInt(station);
			output.writeString(name);
			output.writeImmutableList(fixedCodes, flags);
			output.writeLong(key);
			output.writeLong(reservKey);
			// From here to the end, the write order must match the reads in the ApiDataInput
			// constructor.
			output.writeString(this.infoFile);
			output.writeObject(location, flags);
			output.writeIntegers(trTypeIds);
		}

		public CrwsStationInfo(final ApiDataIO.ApiDataInput input) {
			this.station = input.readInt();
			this.name = input.readString();
			this.fixedCodes = input.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			this.key = input.readLong();
			this.reservKey = input.readLong();
			this.infoFile = input.readString();
			this.location = input.readObject(LocPoint.CREATOR);
			this.trTypeIds = input.readIntegers();
		}
	}

	/**
	 * One stop on a train's route: its station, its own fixed codes, optional arrival and
	 * departure times, cycle values, flags, a distance string and a list of shape points.
	 */
	public static class CrwsTrainRouteInfo extends ApiBase.ApiParcelable {
		/**
		 * Fixed base instant in the default time zone. Parsed times become offsets from it, and
		 * withTimes later moves them onto real dates.
		 */
		private static final DateTime BASE_DATE = new DateTime(2000, 1, 1, 0, 0);

		public static final ApiBase.ApiCreator<CrwsTrainRouteInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainRouteInfo>() {
			@Override
			public CrwsTrainRouteInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsTrainRouteInfo(input); }

			@Override
			public CrwsTrainRouteInfo[] newArray(final int size) { return new CrwsTrainRouteInfo[size]; }
		};

		private final CrwsStationInfo station;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final DateTime arrivalTime;
		private final DateTime departureTime;
		private final int arrivalCycle;
		private final int departureCycle;
		private final int flags;
		private final String distance;
		private final ImmutableList<LocPoint> points;

		/**
		 * All-field constructor; withTimes uses it to copy a stop with new times.
		 */
		public CrwsTrainRouteInfo(final CrwsStationInfo station, final ImmutableList<CrwsFixedCodeInfo> fixedCodes,
				final DateTime arrivalTime, final DateTime departureTime, final int arrivalCycle, final int departureCycle,
				final int flags, final String distance, final ImmutableList<LocPoint> points) {
			this.station = station;
			this.fixedCodes = fixedCodes;
			this.arrivalTime = arrivalTime;
			this.departureTime = departureTime;
			this.arrivalCycle = arrivalCycle;
			this.departureCycle = departureCycle;
			this.flags = flags;
			this.distance = distance;
			this.points = points;
		}

		public CrwsTrainRouteInfo(final JSONObject json) throws JSONException {
			// The station comes from the nested "station" object and is parsed with the same JSON
			// constructor used elsewhere.
			this.station = new CrwsStationInfo(JSONUtils.optObject(json, "station"));

			final ImmutableList.Builder<CrwsFixedCodeInfo> b = new ImmutableList.Builder<CrwsFixedCodeInfo>();

			final JSONArray fixedCodes = JSONUtils.optArray(json, "fixedCodes");
			for (int i = 0; i < fixedCodes.length(); i++) {
				b.add(new CrwsFixedCodeInfo(fixedCodes.getJSONObject(i)));
			}
			this.fixedCodes = b.build();

			final String arrTime = JSONUtils.optString(json, "arrTime");
			final String depTime = JSONUtils.optString(json, "depTime");

			// A missing or empty time string leaves the time null. Otherwise the parsed value is
			// applied to BASE_DATE through plus.
			this.arrivalTime = TextUtils.isEmpty(arrTime) ? null : BASE_DATE.plus(CrwsUtils.parseTime(arrTime));
			this.departureTime = TextUtils.isEmpty(depTime) ? null : BASE_DATE.plus(CrwsUtils.parseTime(depTime));

			// Missing cycle or flag values become 0 through optInt.
			this.arrivalCycle = json.optInt("arrCycle");
			this.departureCycle = json.optInt("depCycle");
			this.flags = json.optInt("flags");
			this.distance = JSONUtils.optString(json, "dist");

			final ImmutableList.Builder<LocPoint> pointsBuilder = new ImmutableList.Builder<LocPoint>();

			// coorX and coorY are parallel arrays and each index forms one point. The loop follows
			// coorX, so coorY needs at least as many entries, or getDouble throws JSONException.
			final JSONArray coorX = JSONUtils.optArray(json, "coorX");
			final JSONArray coorY = JSONUtils.optArray(json, "coorY");
			for (int i = 0; i < coorX.length(); i++) {
				final double x = coorX.getDouble(i);
				final double y = coorY.getDouble(i);
				pointsBuilder.add(new LocPoint(x, y));
			}
			this.points = pointsBuilder.build();
		}

		/**
		 * Adds the legends of the station's fixed codes first, then those of this stop's own fixed
		 * codes, into the same set.
		 */
		public void addLegends(final Set<CrwsLegend> set) {
			station.addLegends(set);
			for (final CrwsFixedCodeInfo fixedCode : fixedCodes) {
				fixedCode.addLegend(set);
			}
		}

		// moves the arrival and departure to the given dates, keeping their time of day
		public CrwsTrainRouteInfo withTimes(final LocalDate arrTime, final LocalDate depTime) {
			// A null time stays null. Otherwise the year, month and day come from the given
			// LocalDate and the hour, minute and second come from the stored time, and the result
			// is built in the default zone. Milliseconds are dropped. A time of 08:15:30 with date
			// D becomes D at 08:15:30. Each date parameter must be non-null when its matching time
			// is set.
			return new CrwsTrainRouteInfo(
					station,
					fixedCodes,
					arrivalTime == null
							? arrivalTime
							: new DateTime(
									arrTime.getYear(), arrTime.getMonthOfYear(), arrTime.getDayOfMonth(),
									arrivalTime.getHourOfDay(), arrivalTime.getMinuteOfHour(), arrivalTime.getSecondOfMinute()),
					departureTime != null
							? new DateTime(
									depTime.getYear(), depTime.getMonthOfYear(), depTime.getDayOfMonth(),
									departureTime.getHourOfDay(), departureTime.getMinuteOfHour(), departureTime.getSecondOfMinute())
							: departureTime,
					arrivalCycle,
					departureCycle,
					flags,
					distance,
					points);
		}

		public int getArrivalCycle() { return arrivalCycle; }

		/**
		 * Falls back to departure for the first stop, which has no arrival. The result is null
		 * only when both times are missing.
		 */
		public DateTime getArrivalOrDepartureTime() { return arrivalTime == null ? departureTime : arrivalTime; }

		public ImmutableList<LocPoint> getPoints() { return points; }

		public int getDepartureCycle() { return departureCycle; }

		/**
		 * Mirror of the fallback above: uses the arrival when there is no departure, as at a final
		 * stop.
		 */
		public DateTime getDepartureOrArrivalTime() { return departureTime == null ? arrivalTime : departureTime; }

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() { return fixedCodes; }

		public DateTime getArrivalTime() { return arrivalTime; }

		public DateTime getDepartureTime() { return departureTime; }

		public CrwsStationInfo getStation() { return station; }

		public int getStopFlags() { return flags; }

		/**
		 * The flags parameter is the serialization flag and hides the field, which is why the stop
		 * flags are written through this.flags.
		 */
		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeObject(station, flags);
			output.writeImmutableList(fixedCodes, flags);
			output.writeDateTime(arrivalTime);
			output.writeDateTime(departureTime);
			output.writeInt(arrivalCycle);
			output.writeInt(departureCycle);
			output.writeInt(this.flags);
			output.writeString(distance);
			output.writeImmutableList(points, flags);
		}

		public CrwsTrainRouteInfo(final ApiDataIO.ApiDataInput input) {
			station = input.readObject(CrwsStationInfo.CREATOR);
			fixedCodes = input.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			arrivalTime = input.readDateTime();
			departureTime = input.readDateTime();
			arrivalCycle = input.readInt();
			departureCycle = input.readInt();
			flags = input.readInt();
			distance = input.readString();
			points = input.readImmutableList(LocPoint.CREATOR);
		}
	}

	/**
	 * The train itself: timetable index and train id, numbers, type, flags, a converted colour, a
	 * record id, fixed codes and an info text. The display name and the caron check are computed
	 * lazily from these.
	 */
	public static class CrwsTrainInfo extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<CrwsTrainInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainInfo>() {
			@Override
			public CrwsTrainInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsTrainInfo(input); }

			@Override
			public CrwsTrainInfo[] newArray(final int size) { return new CrwsTrainInfo[size]; }
		};

		/**
		 * Public and mutable, unlike the other fields. They are filled from JSON or input and
		 * saved like the rest.
		 */
		public int ttIndex;
		public int train;

		private final String num1;
		private final String num2;
		private final String type;
		private final String typeName;
		private final int flags;
		private final int color;
		private final int recordId;
		private final ImmutableList<CrwsFixedCodeInfo> fixedCodes;
		private final String info;

		/**
		 * Memo for hasCaron: -1 means not computed, 0 means no, 1 means yes. Neither this nor
		 * displayName is saved, so a restored instance computes them again.
		 */
		private int caronCache = -1;
		private String displayName;

		public CrwsTrainInfo(final JSONObject json) throws JSONException {
			ttIndex = json.optInt("ttIndex");
			train = json.optInt("train");

			num1 = JSONUtils.optString(json, "num1");
			num2 = JSONUtils.optString(json, "num2");
			type = JSONUtils.optString(json, "type");
			typeName = JSONUtils.optString(json, "typeName");

			flags = json.optInt("flags");
			// The colour is stored after convertColor. Because save writes this converted value
			// and the input constructor reads it back unchanged, it is never converted twice.
			color = CrwsUtils.convertColor(json.optInt("color"));
			recordId = json.optInt("id");

			final ImmutableList.Builder<CrwsFixedCodeInfo> b = new ImmutableList.Builder<CrwsFixedCodeInfo>();

			final JSONArray fixedCodes = JSONUtils.optArray(json, "fixedCodes");
			for (int i = 0; i < fixedCodes.length(); i++) {
				b.add(new CrwsFixedCodeInfo(fixedCodes.getJSONObject(i)));
			}
			this.fixedCodes = b.build();

			info = JSONUtils.optString(json, "info");
		}

		public void addLegends(final Set<CrwsLegend> set) {
			for (final CrwsFixedCodeInfo fixedCode : fixedCodes) {
				fixedCode.addLegend(set);
			}
		}

		/**
		 * True when any fixed code's tooltip equals a fixed one-character string. The scan runs
		 * once and its result is cached. Each tooltip must be non-null, or equals throws.
		 */
		public boolean hasCaron() {
			if (caronCache < 0) {
				for (final CrwsFixedCodeInfo fixedCode : fixedCodes) {
					if (fixedCode.getTooltipText().equals("ě")) {
						caronCache = 1;
						break;
					}
				}
				// Reached only when no fixed code matched, so the negative answer is cached as
				// well.
				if (caronCache < 0) {
					caronCache = 0;
				}
			}
			return caronCache == 1;
		}

		public int getColor() { return color; }

		public ImmutableList<CrwsFixedCodeInfo> getFixedCodes() { return fixedCodes; }

		/**
		 * Built once from type, num1 and num2 by CrwsUtils.formatTrainName and then reused.
		 */
		public String getDisplayName() {
			if (displayName == null) {
				displayName = CrwsUtils.formatTrainName(type, num1, num2);
			}
			return displayName;
		}

		public int getRecordId() { return recordId; }

		/**
		 * A train that runs as timetabled: no flag marks it as special.
		 */
		public boolean isStandard() { return flags == 0; }

		public String getNumber() { return num1; }

		/**
		 * The vehicle by its type: 2 bus, 3 tram, 5 metro, 6 ship; any other type is a train (1).
		 */
		public int getVehicleType() {
			// Locale.ROOT keeps the match independent of the device language, so "BUS" and "bus"
			// both give 2. A null type throws.
			switch (type.toLowerCase(Locale.ROOT)) {
				case "bus":
					return 2;
				case "tram":
					return 3;
				case "metro":
					return 5;
				case "ship":
					return 6;
				default:
					return 1;
			}
		}

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeInt(ttIndex);
			output.writeInt(train);
			output.writeString(num1);
			output.writeString(num2);
			output.writeString(type);
			output.writeString(typeName);
			output.writeInt(this.flags);
			output.writeInt(color);
			output.writeInt(recordId);
			output.writeImmutableList(fixedCodes, flags);
			output.writeString(info);
		}

		public CrwsTrainInfo(final ApiDataIO.ApiDataInput input) {
			this.ttIndex = input.readInt();
			this.train = input.readInt();
			this.num1 = input.readString();
			this.num2 = input.readString();
			this.type = input.readString();
			this.typeName = input.readString();
			this.flags = input.readInt();
			this.color = input.readInt();
			this.recordId = input.readInt();
			this.fixedCodes = input.readImmutableList(CrwsFixedCodeInfo.CREATOR);
			this.info = input.readString();
		}
	}

	/**
	 * All data for one train: its info, its remarks, its filtered stops, restrictions derived from
	 * the remarks, and a sorted legend that is filled only when asked for.
	 */
	public static class CrwsTrainDataInfo extends ApiBase.ApiParcelable {
		public static final ApiBase.ApiCreator<CrwsTrainDataInfo> CREATOR = new ApiBase.ApiCreator<CrwsTrainDataInfo>() {
			@Override
			public CrwsTrainDataInfo create(final ApiDataIO.ApiDataInput input) { return new CrwsTrainDataInfo(input); }

			@Override
			public CrwsTrainDataInfo[] newArray(final int size) { return new CrwsTrainDataInfo[size]; }
		};

		private final CrwsTrainInfo info;
		private final CrwsRemarksInfo remarks;
		private final ImmutableList<CrwsTrainRouteInfo> routes;
		private final ImmutableList<CrwsRestrictions.CrwsRestriction> restrictions;
		private final ImmutableList<CrwsLegend> legends;

		/**
		 * The steps run in a fixed order. The stops are filtered first, and the legend indices
		 * then count positions in the filtered list, not in the raw JSON array. The callback must
		 * be non-null.
		 */
		public CrwsTrainDataInfo(
				final JSONObject json, final ICrwsTrainDataInfoCallback callback,
				final boolean allRoutesLegends, final int trainLegendStartIndex, final int trainLegendEndIndex)
				throws JSONException {
			this.info = new CrwsTrainInfo(JSONUtils.optObject(json, "info"));
			this.remarks = new CrwsRemarksInfo(JSONUtils.optObject(json, "remarks"));

			final ImmutableList.Builder<CrwsTrainRouteInfo> b = new ImmutableList.Builder<CrwsTrainRouteInfo>();

			final JSONArray routes = JSONUtils.optArray(json, "route");
			for (int i = 0; i < routes.length(); i++) {
				b.add(new CrwsTrainRouteInfo(routes.getJSONObject(i)));
			}
			// The callback gets every parsed stop and returns the list that is kept. It may drop
			// stops, for example to keep only part of a journey.
			this.routes = callback.filterRoutes(b.build());

			final ImmutableList.Builder<CrwsRestrictions.CrwsRestriction> restrictionBuilder = ImmutableList.builder();

			// Remarks for which fromRemarkInfo returns null are skipped, so the restriction list
			// can be shorter than the remark list.
			for (final CrwsRemarkInfo remark : this.remarks.getRemarks()) {
				final CrwsRestrictions.CrwsRestriction restriction = CrwsRestrictions.CrwsRestriction.fromRemarkInfo(remark);
				if (restriction != null) {
					restrictionBuilder.add(restriction);
				}
			}

			this.restrictions = restrictionBuilder.build();

			// Without allRoutesLegends the legend list stays empty. Callers can still gather
			// legends later through addLegendsRange.
			if (allRoutesLegends) {
				final HashSet<CrwsLegend> legendsSet = new HashSet<CrwsLegend>();
				// A negative start means the first stop and a negative end means the last one.
				// With five stops and both indices at -1, legends come from stops 0 to 4. With no
				// stops, end is -1 and the loop adds only the train's own legends.
				final int start = trainLegendStartIndex >= 0 ? trainLegendStartIndex : 0;
				final int end = trainLegendEndIndex >= 0 ? trainLegendEndIndex : this.routes.size() - 1;
				addLegendsRange(legendsSet, start, end, false);
				this.legends = CrwsLegend.sortLegends(legendsSet);
			}
			else {
				this.legends = ImmutableList.of();
			}
		}

		/**
		 * Always adds the train's own legends. With quickLegend it adds only the legends of the
		 * stops at start and end. Otherwise it adds those of every stop from start to end, both
		 * included. Both indices must be valid positions in the filtered routes.
		 */
		public void addLegendsRange(final Set<CrwsLegend> set, final int start, final int end, final boolean quickLegend) {
			info.addLegends(set);

			if (quickLegend) {
				routes.get(start).addLegends(set);
				routes.get(end).addLegends(set);
			}
			else {
				for (int i = start; i <= end; i++) {
					routes.get(i).addLegends(set);
				}
			}
		}

		public CrwsTrainInfo getInfo() { return info; }

		public ImmutableList<CrwsLegend> getLegends() { return legends; }

		public CrwsRemarksInfo getRemarks() { return remarks; }

		public ImmutableList<CrwsRestrictions.CrwsRestriction> getRestrictions() { return restrictions; }

		public ImmutableList<CrwsTrainRouteInfo> getRoutes() { return routes; }

		@Override
		public void save(final ApiDataIO.ApiDataOutput output, final int flags) {
			output.writeObject(info, flags);
			output.writeObject(remarks, flags);
			output.writeImmutableList(routes, flags);
			// Restrictions are written with writeImmutableListWithNames and read back by
			// readImmutableListWithNames, which takes no creator, unlike the other lists here.
			output.writeImmutableListWithNames(restrictions, flags);
			output.writeImmutableList(legends, flags);
		}

		public CrwsTrainDataInfo(final ApiDataIO.ApiDataInput input) {
			info = input.readObject(CrwsTrainInfo.CREATOR);
			remarks = input.readObject(CrwsRemarksInfo.CREATOR);
			routes = input.readImmutableList(CrwsTrainRouteInfo.CREATOR);
			restrictions = input.readImmutableListWithNames();
			legends = input.readImmutableList(CrwsLegend.CREATOR);
		}
	}

	/**
	 * Lets the caller decide which parsed stops a CrwsTrainDataInfo keeps; it runs once, inside
	 * the JSON constructor.
	 */
	public interface ICrwsTrainDataInfoCallback {
		ImmutableList<CrwsTrainRouteInfo> filterRoutes(ImmutableList<CrwsTrainRouteInfo> routes);
	}

	public static interface ICrwsGetJourneyForMapParam extends CrwsBase.ICrwsParam {}

	/**
	 * Result of a map journey request: the trips to draw and whether the list was truncated.
	 */
	public static interface ICrwsGetJourneyForMapResult extends CrwsBase.ICrwsResult {
		public ImmutableList<ICrwsTripForMap> getTrips();

		public boolean isTruncated();
	}

	/**
	 * One trip on the map: a code, a label, an index and its full train data.
	 */
	public static interface ICrwsTripForMap {
		public int getCode();

		public String getLabel();

		public CrwsTrainDataInfo getTrainData();

		public int getIndex();
	}

	/**
	 * Parameters of a trip detail request, identified by a trip id string.
	 */
	public static interface ICrwsGetTripDetailParam extends CrwsBase.ICrwsParam {
		public String getTripId();
	}

	/**
	 * Result of a trip detail request: a code, an index and the train data of that trip.
	 */
	public static interface ICrwsGetTripDetailResult extends CrwsBase.ICrwsResult {
		public int getCode();

		public int getIndex();

		public CrwsTrainDataInfo getTrainData();
	}
}

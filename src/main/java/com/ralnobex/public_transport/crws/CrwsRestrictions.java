/*
 * Turns remark records into restriction objects that give a localized message and an optional info
 * link. fromRemarkInfo picks the subtype from bits in the remark type and passes the remark text
 * to the matching constructor, which splits it on '|' into positional fields. CrwsExclusion and
 * CrwsException each build their message from an Android string resource, chosen by a
 * before-section flag, followed by a space and the section name. Both can be saved and restored
 * through ApiDataIO.
 */
package com.ralnobex.public_transport.crws;

import android.util.Log;

import com.ralnobex.public_transport.lib.base.ApiBase;
import com.ralnobex.public_transport.lib.base.ApiDataIO;
import com.ralnobex.zilina.R;

public class CrwsRestrictions {
	public abstract static class CrwsRestriction extends ApiBase.ApiParcelable {
		public abstract String getMessage(CrwsBase.ICrwsContext ctx);

		public abstract String getInfoUrl(CrwsBase.ICrwsContext ctx);

		public static CrwsRestriction fromRemarkInfo(CrwsTrains.CrwsRemarkInfo remarkInfo) {
			try {
				// The exclusion bit is tested first, so a type with both bits set yields an
				// exclusion. Any exception, such as a text with too few '|' parts, is logged and
				// null is returned, as it also is when neither bit is set.
				if ((remarkInfo.getType() & 0x2000) != 0) {
					return new CrwsExclusion(remarkInfo.getText());
				} else if ((remarkInfo.getType() & 0x4000) != 0) {
					return new CrwsException(remarkInfo.getText());
				}
			} catch (Exception exception) {
				Log.e("CrwsRemarkInfo", "Exception while parsing remarkInfo", exception);
			}
			return null;
		}
	}

	public static class CrwsExclusion extends CrwsRestriction {
		private final String sectionName;
		private final String exclusionId;
		private final String validTime;
		private final String validDate;
		private final boolean beforeSection;

		public CrwsExclusion(String source) {
			// split takes a regex, so the pipe must be escaped. For "a|b|1|x|y|id,t,d": parts[1] =
			// "b" is the section, parts[2] = "1" sets beforeSection, and parts[5] splits into id
			// "id", time "t" and date "d".
			final String table = "\\|";
			String[] parts = source.split(table);
			String[] validity = parts[5].split(",");
			this.sectionName = parts[1];
			this.exclusionId = validity[0];
			this.validTime = validity[1];
			this.validDate = validity[2];
			this.beforeSection = parts[2].equals("1");
		}

		@Override
		public String getMessage(CrwsBase.ICrwsContext ctx) {
			return new StringBuilder().append(ctx.getAppContext().getString(beforeSection ? R.string.crws_exclusion_before_in_section : R.string.crws_exclusion_in_section)).append(" ").append(sectionName).toString();
		}

		@Override
		public String getInfoUrl(CrwsBase.ICrwsContext ctx) {
			// A link is built only when exclusionId carries the checked prefix; its three
			// characters are cut off before the id goes into the link. Any other id gives null.
			if (exclusionId.startsWith("CD:")) {
				return "http://m.cd.cz/aktualne/vyluka.html?id=" + exclusionId.substring(3) + "&ido=" + validTime + "&datum=" + validDate;
			}
			return null;
		}

		public static final ApiBase.ApiCreator<CrwsExclusion> CREATOR = new ApiBase.ApiCreator<CrwsExclusion>() {
			@Override
			public CrwsExclusion create(ApiDataIO.ApiDataInput input) {
				return new CrwsExclusion(input);
			}

			@Override
			public CrwsExclusion[] newArray(int size) {
				return new CrwsExclusion[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Write order must match the input constructor field for field.
			output.writeString(sectionName);
			output.writeString(exclusionId);
			output.writeString(validTime);
			output.writeString(validDate);
			output.writeBoolean(beforeSection);
		}

		public CrwsExclusion(ApiDataIO.ApiDataInput input) {
			sectionName = input.readString();
			exclusionId = input.readString();
			validTime = input.readString();
			validDate = input.readString();
			beforeSection = input.readBoolean();
		}
	}

	public static class CrwsException extends CrwsRestriction {
		private final String sectionName;
		private final String reference;
		private final String midCode;
		private final boolean beforeSection;

		public CrwsException(String source) {
			final String table = "\\|";
			// Needs at least ten parts, since index 9 supplies midCode; parts[6] equal to "1" sets
			// beforeSection, and reference is only kept and saved.
			String[] parts = source.split(table);
			this.sectionName = parts[1];
			this.reference = parts[2];
			this.midCode = parts[9];
			this.beforeSection = parts[6].equals("1");
		}

		@Override
		public String getMessage(CrwsBase.ICrwsContext ctx) {
			return new StringBuilder().append(ctx.getAppContext().getString(beforeSection ? R.string.crws_exception_before_in_section : R.string.crws_exception_in_section)).append(" ").append(sectionName).toString();
		}

		@Override
		public String getInfoUrl(CrwsBase.ICrwsContext ctx) {
			// A link is built only when midCode carries the checked prefix, with its three
			// characters cut off; otherwise null.
			if (midCode.startsWith("CD:")) {
				return "http://m.cd.cz/aktualne/mimoradnost.html?mid=" + midCode.substring(3);
			}
			return null;
		}

		public static final ApiBase.ApiCreator<CrwsException> CREATOR = new ApiBase.ApiCreator<CrwsException>() {
			@Override
			public CrwsException create(ApiDataIO.ApiDataInput input) {
				return new CrwsException(input);
			}

			@Override
			public CrwsException[] newArray(int size) {
				return new CrwsException[size];
			}
		};

		@Override
		public void save(ApiDataIO.ApiDataOutput output, int typeCode) {
			// Write order must match the input constructor: sectionName, reference, midCode,
			// beforeSection.
			output.writeString(sectionName);
			output.writeString(reference);
			output.writeString(midCode);
			output.writeBoolean(beforeSection);
		}

		public CrwsException(ApiDataIO.ApiDataInput input) {
			sectionName = input.readString();
			reference = input.readString();
			midCode = input.readString();
			beforeSection = input.readBoolean();
		}
	}
}

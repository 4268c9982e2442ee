/*
 * Wraps the platform absolute-size span, in pixels, as an IHtmlTagSpan, so CustomHtml's tag
 * handler can find its own spans by this class rather than the platform one. The parcel
 * constructor and the creator rebuild a span from a parcel through the superclass.
 */
package com.ralnobex.public_transport.style;

import android.os.Parcel;
import android.os.Parcelable;

class AbsoluteSizeSpan extends android.text.style.AbsoluteSizeSpan implements IHtmlTagSpan {
    AbsoluteSizeSpan(int sizePx) {
        super(sizePx);
    }

    private AbsoluteSizeSpan(Parcel in) {
        super(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<AbsoluteSizeSpan> CREATOR
            = new Parcelable.Creator<AbsoluteSizeSpan>() {
        @Override
        public AbsoluteSizeSpan createFromParcel(Parcel in) {
            return new AbsoluteSizeSpan(in);
        }

        @Override
        public AbsoluteSizeSpan[] newArray(int size) {
            return new AbsoluteSizeSpan[size];
        }
    };
}

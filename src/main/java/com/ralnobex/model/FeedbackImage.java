/*
 * Immutable pair of a MIME type and its encoded data that travels between Android components as a
 * Parcelable. writeToParcel writes mimeType and then data, and the Parcel constructor reads them
 * back in that same order; changing one order without the other would swap the two strings.
 */
package com.ralnobex.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.Keep;

/**
 * One attached photo of a Feedback, sent by Gson as {"mimeType", "data"} with data in Base64.
 */
@Keep
public class FeedbackImage implements Parcelable {
    private String mimeType;
    private String data;

    public FeedbackImage(String mimeType, String data) {
        this.mimeType = mimeType;
        this.data = data;
    }

    protected FeedbackImage(Parcel parcel) {
        this.mimeType = parcel.readString();
        this.data = parcel.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(this.mimeType);
        parcel.writeString(this.data);
    }

    /**
     * Parcel looks up this public static CREATOR field to rebuild instances and arrays.
     */
    public static final Parcelable.Creator<FeedbackImage> CREATOR = new Parcelable.Creator<FeedbackImage>() {
        @Override
        public FeedbackImage createFromParcel(Parcel parcel) {
            return new FeedbackImage(parcel);
        }

        @Override
        public FeedbackImage[] newArray(int i) {
            return new FeedbackImage[i];
        }
    };
}

package com.ralnobex.public_transport.lib.base;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Objects that save themselves to an ApiDataOutput and are rebuilt by their static CREATOR from an
 * ApiDataInput. The same code serves Android parcels (intent extras) and files.
 */
public class ApiBase {

    public interface IApiParcelable extends Parcelable {
        void save(ApiDataIO.ApiDataOutput output, int flags);
    }

    /**
     * Holds no instance fields, so subclasses can also be serialised by Gson.
     */
    public static abstract class ApiParcelable implements IApiParcelable {

        public static int defaultDescribeContents() {
            return 0;
        }

        public static void writeToParcel(IApiParcelable object, Parcel dest, int flags) {
            object.save(new ApiDataIO.ApiParcelOutput(dest), flags);
        }

        @Override
        public int describeContents() {
            return defaultDescribeContents();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            writeToParcel(this, dest, flags);
        }
    }

    public static abstract class ApiCreator<T> implements Parcelable.Creator<T> {

        public abstract T create(ApiDataIO.ApiDataInput input);

        @Override
        public T createFromParcel(Parcel source) {
            return create(new ApiDataIO.ApiDataInput(source));
        }
    }
}

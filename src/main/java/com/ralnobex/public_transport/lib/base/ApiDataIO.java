package com.ralnobex.public_transport.lib.base;

import android.os.Parcel;

import com.google.common.collect.ImmutableList;
import com.ralnobex.public_transport.lib.base.ApiBase.ApiCreator;
import com.ralnobex.public_transport.lib.base.ApiBase.IApiParcelable;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The streams ApiParcelable objects are written to and read from. Composite values are built on
 * the primitives, so a parcel and a file hold the same layout.
 */
public class ApiDataIO {

    /**
     * Marks the static description of a file of saved objects.
     */
    public interface ApiClassVersionsMapCreator {
    }

    public static abstract class ApiDataOutput {

        /**
         * Null is allowed.
         */
        public abstract void writeString(String value);

        public abstract void writeInt(int value);

        public abstract void writeLong(long value);

        public abstract void writeDouble(double value);

        public void writeBoolean(boolean value) {
            writeInt(value ? 1 : 0);
        }

        /**
         * Writes a presence flag, then the string; read back by readOptString.
         */
        public void writeOptString(String value) {
            writeBoolean(value != null);
            if (value != null)
                writeString(value);
        }

        /**
         * Null is allowed. The zone is kept, so a wall time kept in UTC comes back in UTC.
         */
        public void writeDateTime(DateTime value) {
            writeBoolean(value != null);
            if (value != null) {
                writeLong(value.getMillis());
                writeString(value.getZone().getID());
            }
        }

        public void writeIntegers(List<Integer> values) {
            writeInt(values.size());
            for (Integer value : values)
                writeInt(value);
        }

        /**
         * The object must not be null; the reader passes the creator of its class.
         */
        public void writeObject(IApiParcelable object, int flags) {
            object.save(this, flags);
        }

        public void writeOptional(IApiParcelable object, int flags) {
            writeBoolean(object != null);
            if (object != null)
                object.save(this, flags);
        }

        /**
         * Writes the class name before the object, so it is read back without knowing its class.
         */
        public void writeWithName(IApiParcelable object, int flags) {
            writeString(object == null ? null : object.getClass().getName());
            if (object != null)
                object.save(this, flags);
        }

        public void writeImmutableList(List<? extends IApiParcelable> list, int flags) {
            writeInt(list.size());
            for (IApiParcelable item : list)
                writeObject(item, flags);
        }

        public void writeImmutableListWithNames(List<? extends IApiParcelable> list, int flags) {
            writeInt(list.size());
            for (IApiParcelable item : list)
                writeWithName(item, flags);
        }
    }

    static class ApiParcelOutput extends ApiDataOutput {
        private final Parcel parcel;

        ApiParcelOutput(Parcel parcel) {
            this.parcel = parcel;
        }

        @Override
        public void writeString(String value) {
            parcel.writeString(value);
        }

        @Override
        public void writeInt(int value) {
            parcel.writeInt(value);
        }

        @Override
        public void writeLong(long value) {
            parcel.writeLong(value);
        }

        @Override
        public void writeDouble(double value) {
            parcel.writeDouble(value);
        }
    }

    /**
     * Writes to a file stream, which starts with the version of the saved data.
     */
    public static class ApiDataOutputStreamWrp extends ApiDataOutput {
        private final DataOutputStream stream;

        public ApiDataOutputStreamWrp(DataOutputStream stream, int version) {
            this.stream = stream;
            writeInt(version);
        }

        @Override
        public void writeString(String value) {
            writeBoolean(value != null);
            try {
                if (value != null)
                    stream.writeUTF(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeInt(int value) {
            try {
                stream.writeInt(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeLong(long value) {
            try {
                stream.writeLong(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void writeDouble(double value) {
            try {
                stream.writeDouble(value);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }

        public void closeQuietly() {
            try {
                stream.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    /**
     * Reads what an ApiDataOutput wrote to a parcel, in the same order.
     */
    public static class ApiDataInput {
        private final Parcel parcel;

        public ApiDataInput(Parcel parcel) {
            this.parcel = parcel;
        }

        /**
         * A parcel is always written by the running code, so it holds the current version of
         * every class.
         */
        public int getClassVersion(String className) {
            return Integer.MAX_VALUE;
        }

        public String readString() {
            return parcel.readString();
        }

        public int readInt() {
            return parcel.readInt();
        }

        public long readLong() {
            return parcel.readLong();
        }

        public double readDouble() {
            return parcel.readDouble();
        }

        public boolean readBoolean() {
            return readInt() != 0;
        }

        public String readOptString() {
            return readBoolean() ? readString() : null;
        }

        public DateTime readDateTime() {
            if (!readBoolean())
                return null;
            long millis = readLong();
            return new DateTime(millis, DateTimeZone.forID(readString()));
        }

        public ImmutableList<Integer> readIntegers() {
            ImmutableList.Builder<Integer> builder = ImmutableList.builder();
            for (int i = readInt(); i > 0; i--)
                builder.add(readInt());
            return builder.build();
        }

        public <T> T readObject(ApiCreator<T> creator) {
            return creator.create(this);
        }

        public <T> T readOptional(ApiCreator<T> creator) {
            return readBoolean() ? creator.create(this) : null;
        }

        /**
         * The class is found by the name written before the object and rebuilt by its CREATOR.
         */
        @SuppressWarnings("unchecked")
        public <T> T readWithName() {
            String className = readString();
            if (className == null)
                return null;
            try {
                ApiCreator<T> creator = (ApiCreator<T>) Class.forName(className).getField("CREATOR").get(null);
                return creator.create(this);
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("No CREATOR for " + className, e);
            }
        }

        public <T> ImmutableList<T> readImmutableList(ApiCreator<T> creator) {
            ImmutableList.Builder<T> builder = ImmutableList.builder();
            for (int i = readInt(); i > 0; i--)
                builder.add(creator.create(this));
            return builder.build();
        }

        public <T> ImmutableList<T> readImmutableListWithNames() {
            ImmutableList.Builder<T> builder = ImmutableList.builder();
            for (int i = readInt(); i > 0; i--)
                builder.add(this.<T>readWithName());
            return builder.build();
        }
    }
}

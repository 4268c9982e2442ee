package com.ralnobex.public_transport.lib.base;

import android.content.Context;

import java.util.Arrays;

public class CommonClasses {

    public interface IGlobalContext {
        /**
         * @return The application context.
         */
        Context getAppContext();
    }

    /**
     * A mutable int that anonymous classes can change.
     */
    public static class IntMutableWrp {
        public int value;

        public IntMutableWrp(int value) {
            this.value = value;
        }
    }

    /**
     * A hash kept as bytes, compared by value.
     */
    public static class LargeHash {
        private final byte[] bytes;

        public LargeHash(byte[] bytes) {
            this.bytes = bytes;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof LargeHash && Arrays.equals(bytes, ((LargeHash) o).bytes);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(bytes);
        }
    }

    /**
     * An icon identified by the hash of its image.
     */
    public static class CmnIcon {
        private final LargeHash hash;

        public CmnIcon(LargeHash hash) {
            this.hash = hash;
        }

        public LargeHash getHash() {
            return hash;
        }
    }
}

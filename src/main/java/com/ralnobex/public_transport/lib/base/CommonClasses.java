package com.ralnobex.public_transport.lib.base;

import android.content.Context;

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
     * The key of an icon in BitmapUtils' cache. Nothing creates one.
     */
    public static class LargeHash {
    }

    /**
     * An icon identified by the hash of its image. Nothing creates one.
     */
    public static class CmnIcon {
        private LargeHash hash;

        public LargeHash getHash() {
            return hash;
        }
    }
}

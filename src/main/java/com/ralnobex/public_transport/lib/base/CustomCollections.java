/*
 * Caches values by weak reference, with a wrapper whose get and put lock on the wrapper object.
 */
package com.ralnobex.public_transport.lib.base;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class CustomCollections {

    public interface ISynchronizedCache<K, V> {
        V get(K key);

        void put(K key, V value);
    }

    /**
     * Holds its values weakly, so a value no one else uses may be collected.
     */
    public static class CacheWeakRef<K, V> {
        private final HashMap<K, WeakReference<V>> map = new HashMap<>();

        public V get(K key) {
            WeakReference<V> ref = map.get(key);
            // A missing key and a value that has been collected both give null.
            return ref == null ? null : ref.get();
        }

        public void put(K key, V value) {
            map.put(key, new WeakReference<>(value));
        }

        /**
         * Each call returns a new wrapper with its own lock, so calls through one wrapper run one
         * at a time, while direct calls on this cache take no lock.
         */
        public ISynchronizedCache<K, V> synchronizedCache() {
            return new ISynchronizedCache<K, V>() {
                @Override
                public synchronized V get(K key) {
                    return CacheWeakRef.this.get(key);
                }

                @Override
                public synchronized void put(K key, V value) {
                    CacheWeakRef.this.put(key, value);
                }
            };
        }
    }
}

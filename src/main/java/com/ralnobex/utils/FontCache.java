package com.ralnobex.utils;

import android.content.Context;
import android.graphics.Typeface;

import timber.log.Timber;

import java.util.HashMap;

public class FontCache {

    /**
     * Static for the whole process; entries are never removed.
     */
    private static HashMap<String, Typeface> cache = new HashMap<>();

    /**
     * Failures go to Timber and return null without caching, so the next call retries the load.
     */
    public static Typeface getTypeface(String fontname, Context context) {
        Typeface typeface = cache.get(fontname);
        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontname);
            } catch (Exception e) {
                Timber.e(e);
                return null;
            }
            cache.put(fontname, typeface);
        }
        return typeface;
    }
}

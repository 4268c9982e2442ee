/*
 * Loads resource drawables ready to draw, and keeps icons in a shared synchronized cache keyed by
 * their LargeHash, so addIcon registers an icon and getIcon later looks it up by that hash.
 */
package com.ralnobex.public_transport.lib.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

import com.ralnobex.public_transport.lib.base.CommonClasses;
import com.ralnobex.public_transport.lib.base.CustomCollections;

public class BitmapUtils {
	private static final CustomCollections.ISynchronizedCache<CommonClasses.LargeHash, CommonClasses.CmnIcon> iconCache = new CustomCollections.CacheWeakRef<CommonClasses.LargeHash, CommonClasses.CmnIcon>().synchronizedCache();

	public static Drawable loadDrawable(Context context, int resId) {
		// mutate() gives this drawable its own state, so changing it here does not affect other
		// drawables loaded from the same resource.
		Drawable drawable = ContextCompat.getDrawable(context, resId).mutate();
		// Bounds are set to the intrinsic size so callers can draw it without setting bounds
		// first.
		drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
		return drawable;
	}

	public static void addIcon(CommonClasses.CmnIcon icon, boolean updateCache) {
		if (updateCache)
			throw new RuntimeException("Not implemented");
		
		iconCache.put(icon.getHash(), icon);
	}

	public static CommonClasses.CmnIcon getIcon(CommonClasses.LargeHash iconHash) {
		return iconCache.get(iconHash);
	}
}

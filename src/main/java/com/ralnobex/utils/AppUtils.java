/*
 * Small UI helpers: a filled anti-aliased Paint, a drawable id for each transport code, a fallback
 * to the string_na resource for empty text, and a color resource for a delay given in seconds.
 * Integer.MIN_VALUE means "no value" in createPaint and getDelayColor, which matches what
 * JsonUtils.getInt returns for a missing field.
 */
package com.ralnobex.utils;

import android.content.Context;
import android.graphics.Paint;

import com.ralnobex.zilina.R;

public class AppUtils {
    public static Paint createPaint(int eraseColor) {

        Paint paint = new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setAntiAlias(true);
        // Integer.MIN_VALUE leaves the Paint's default color; any other int, including 0, is
        // applied.
        if (eraseColor > Integer.MIN_VALUE) {
            paint.setColor(eraseColor);
        }
        return paint;
    }

    public static int getTransportIcon(int transportType) {
        switch (transportType) {
            case 1:
                return R.drawable.ic_publictransport_icn_train;
            case 2:
                return R.drawable.ic_publictransport_icn_bus;
            case 3:
                return R.drawable.ic_publictransport_icn_tram;
            case 5:
                return R.drawable.ic_publictransport_icn_metro;
            case 6:
                return R.drawable.ic_publictransport_icn_ship;
            // Code 4 and any code not listed give 0, so callers get no drawable id.
            default:
                return 0;
        }
    }

    public static String getTextOrNa(Context context, String text) {
        return (text == null || text.length() <= 0) ? context.getString(R.string.string_na) : text;
    }

    public static int getDelayColor(int secondsOfDelay) {
        if (secondsOfDelay == Integer.MIN_VALUE) {
            return R.color.colorNoDelay;
        }

        // Integer division truncates toward zero: 599 s gives 9 min and the no-delay color, and
        // 900 s gives 15 min and the small-delay color. Negative delays also get no-delay.
        int minutesDelay = secondsOfDelay / 60;

        if (minutesDelay < 10) {
            return R.color.colorNoDelay;
        } else if (minutesDelay < 25) {
            return R.color.colorSmallDelay;
        } else if (minutesDelay < 45) {
            return R.color.colorMediumDelay;
        } else {
            return R.color.colorLargeDelay;
        }
    }
}

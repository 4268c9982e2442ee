package com.ralnobex.public_transport.style;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.HashMap;

/**
 * Map pins, drawn once per kind and colour. A pin is a dot in its colour with a white rim; colour 0
 * gives the plain grey pin.
 */
public class MapPinCache {
    private final float density;
    private final HashMap<String, BitmapDescriptor> pins = new HashMap<>();

    public MapPinCache(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    /**
     * @return New options each time, so callers may set position and title.
     */
    public synchronized MarkerOptions getMarkerOptions(int type, int color, int variant) {
        String key = type + ":" + color + ":" + variant;
        BitmapDescriptor pin = pins.get(key);
        if (pin == null) {
            pin = BitmapDescriptorFactory.fromBitmap(drawPin(color == 0 ? Color.DKGRAY : color));
            pins.put(key, pin);
        }
        return new MarkerOptions().icon(pin).anchor(0.5f, 0.5f);
    }

    private Bitmap drawPin(int color) {
        int size = Math.round(14 * density);
        Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.WHITE);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        paint.setColor(color);
        canvas.drawCircle(size / 2f, size / 2f, size / 2f - 2 * density, paint);
        return bitmap;
    }
}

// Stand-in for Google Play services (maps), not the real library: a Fragment whose view is a
// plain, empty FrameLayout. getMapAsync hands its GoogleMap to the callback on the main looper
// once the fragment has its view. Declared in a layout, the fragment reads the map attributes
// cameraTargetLat, cameraTargetLng and cameraZoom (float attrs of the app) for the first camera.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private final List<OnMapReadyCallback> waitingCallbacks = new ArrayList<>();
    private float cameraTargetLat;
    private float cameraTargetLng;
    private float cameraZoom = 2.0f;
    private GoogleMap map;

    @Override
    public void onInflate(Context context, AttributeSet attrs, Bundle savedInstanceState) {
        super.onInflate(context, attrs, savedInstanceState);
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if (name.equals("cameraTargetLat")) cameraTargetLat = attrs.getAttributeFloatValue(i, 0f);
            if (name.equals("cameraTargetLng")) cameraTargetLng = attrs.getAttributeFloatValue(i, 0f);
            if (name.equals("cameraZoom")) cameraZoom = attrs.getAttributeFloatValue(i, cameraZoom);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        map = new GoogleMap(view, new CameraPosition(new LatLng(cameraTargetLat, cameraTargetLng), cameraZoom));
        for (OnMapReadyCallback callback : waitingCallbacks) {
            deliver(callback);
        }
        waitingCallbacks.clear();
    }

    @Override
    public void onDestroyView() {
        map.release();
        map = null;
        super.onDestroyView();
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        if (map == null) {
            waitingCallbacks.add(callback);
        } else {
            deliver(callback);
        }
    }

    private void deliver(OnMapReadyCallback callback) {
        GoogleMap readyMap = map;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == readyMap) {
                callback.onMapReady(readyMap);
                readyMap.scheduleCameraIdle();
            }
        });
    }
}

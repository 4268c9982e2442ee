/*
 * Keeps the latest position fix in a retained fragment with no view. getLocation attaches it on
 * first use, onCreate seeds the fix from the newest last-known location and subscribes to every
 * enabled provider, onLocationChanged replaces the fix, and onDestroy unsubscribes. Because the
 * fragment is retained, its fix and subscriptions last across configuration changes.
 */
package com.ralnobex.public_transport.lib.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.ralnobex.public_transport.lib.fragment.BaseRetainFragment;

/**
 * Headless fragment that follows the device's location providers while its activity lives and
 * keeps the latest fix.
 */
public class GetLocationFragment extends BaseRetainFragment implements LocationListener {
    private static final String FRAGMENT_TAG = GetLocationFragment.class.getName();

    private LocationManager locationManager;
    private LocPointEx location = LocPointEx.INVALID;

    /**
     * Adds the fragment to the activity on the first call. Never returns null: without a fix the
     * location is invalid.
     */
    public static LocPointEx getLocation(FragmentActivity activity) {
        FragmentManager fm = activity.getSupportFragmentManager();
        GetLocationFragment fragment = (GetLocationFragment) fm.findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            fragment = new GetLocationFragment();
            // Committed synchronously, so a following call finds the fragment by its tag instead
            // of adding a second one.
            fm.beginTransaction().add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        }
        return fragment.location;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is used because a retained fragment outlasts each activity
        // instance across configuration changes.
        locationManager = (LocationManager) requireContext().getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        try {
            Location last = null;
            for (String provider : locationManager.getProviders(true)) {
                Location known = locationManager.getLastKnownLocation(provider);
                // Keeps the fix with the latest time across providers: fixes at times 1000 and
                // 4000 keep the 4000 one.
                if (known != null && (last == null || known.getTime() > last.getTime()))
                    last = known;
                // Asks each provider for updates every 5000 ms with no minimum distance, all sent
                // to this listener.
                locationManager.requestLocationUpdates(provider, 5000, 0, this);
            }
            if (last != null)
                onLocationChanged(last);
        } catch (SecurityException e) {
            // no location permission: the location stays invalid
        }
    }

    @Override
    public void onDestroy() {
        // One call removes the subscriptions of every provider, since they all share this
        // listener.
        locationManager.removeUpdates(this);
        super.onDestroy();
    }

    @Override
    public void onLocationChanged(Location fix) {
        location = new LocPointEx(new LocPoint(fix.getLatitude(), fix.getLongitude()), fix.getAccuracy());
    }
}

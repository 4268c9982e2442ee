/*
 * Application-wide singleton that the application installs once at startup through setInstance.
 * getInstance reads it back by casting the shared instance held by GlobalContextLib. The class
 * lazily creates a map pin cache and a Google location API client, keeps each in a field, and
 * returns the stored one on later calls.
 */
package com.ralnobex.common;

import android.content.Context;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.ralnobex.public_transport.crws.CrwsBase;
import com.ralnobex.public_transport.lib.base.GlobalContextLib;
import com.ralnobex.public_transport.style.MapPinCache;
import com.ralnobex.utils.Utils;

import timber.log.Timber;

public class GlobalContext extends GlobalContextLib implements CrwsBase.ICrwsContext {

    private MapPinCache mapPinCache;
    public GoogleApiClient googleApiClient;

    public GlobalContext(Context context) {
        super(context);
    }

    public static GlobalContext getInstance() {
        return (GlobalContext) GlobalContextLib.getSharedInstance();
    }

    static void setInstance(GlobalContext globalContext) {
        GlobalContextLib.setSharedInstance(globalContext);
    }

    /**
     * Synchronized so that concurrent first calls build only one cache, which is created on the
     * application context.
     */
    public synchronized MapPinCache getMapPinCache() {
        if (mapPinCache == null) {
            mapPinCache = new MapPinCache(getAppContext());
        }
        return mapPinCache;
    }

    /**
     * The passed context must implement both ConnectionCallbacks and OnConnectionFailedListener,
     * or the casts below throw ClassCastException.
     */
    public GoogleApiClient getGoogleApiClient(Context context) {
        if (googleApiClient != null) return googleApiClient;

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
        builder.addApi(LocationServices.API);
        builder.addConnectionCallbacks((GoogleApiClient.ConnectionCallbacks) context);
        builder.addOnConnectionFailedListener((GoogleApiClient.OnConnectionFailedListener) context);
        googleApiClient = builder.build();

        // When Play Services is unavailable or connect throws, the method returns null, but the
        // built client stays in the field, so the next call returns that client without connecting
        // again.
        if (Utils.isPlayServicesAvailable(context)) {
            try {
                googleApiClient.connect();
            } catch (Exception exception) {
                Timber.e(exception);
                return null;
            }
        } else return null;

        return googleApiClient;
    }

}

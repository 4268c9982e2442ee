/*
 * Finds the device location for registered listeners through a Google API client taken from
 * GlobalContext. Adding a listener calls connectLocationClient. Once the client is connected and
 * fine-location permission is held, startLocationUpdates gives listeners the last known location.
 * If there is none, it watches provider changes, polls every 100 ms for up to 12 s, and asks the
 * settings API to have location turned on. Permission requests use code 12 and the settings dialog
 * uses 24; their results either re-enter connectLocationClient or end in a failure callback.
 */
package com.ralnobex.activity.base;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.ralnobex.common.GlobalContext;
import com.ralnobex.utils.Utils;
import com.ralnobex.zilina.R;

import timber.log.Timber;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class BaseActivityWithLocation extends BaseActivity implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener
{
	/**
	 * Null until connectLocationClient runs, and stays null if GlobalContext provides no client.
	 */
	private GoogleApiClient apiClient;
	private GlobalContext globalContext;
	/**
	 * Registered only while waiting for a first location; the field is not cleared after
	 * unregistering.
	 */
	private BaseActivityWithLocation.LocationStateBroadcastReceiver locationReceiver;
	private BaseActivityWithLocation.CheckLocationRunnable locationChecker;
	/**
	 * Created afresh on each fallback in startLocationUpdates, bound to the calling thread's
	 * looper.
	 */
	public Handler handler;
	/**
	 * Wall-clock start of the current 12 s poll.
	 */
	public long startTime;
	/**
	 * Each listener is stored once; this class only ever adds to the list.
	 */
	private ArrayList<BaseActivityWithLocation.ILocationListener> locationListeners = new ArrayList();
	/**
	 * Cached grant state passed to listeners. It is set when a check or request finds the
	 * permission granted, and cleared only when a request is denied.
	 */
	private boolean hasLocationPermission = false;

	/**
	 * Without a client, listeners hear (null, true, false) after a toast. With a connected client,
	 * it either requests permission, answered in onRequestPermissionsResult, or starts the lookup.
	 * A client that exists but is not yet connected is left alone here; onConnected takes the same
	 * permission-then-start step.
	 */
	private void connectLocationClient()
	{
		this.apiClient = this.globalContext.getGoogleApiClient(this);
		if (this.apiClient == null)
		{
			Toast.makeText(this, R.string.err_missing_google_play_services, Toast.LENGTH_LONG).show();
			this.notifyLocationUnavailable();
		}
		else if (this.apiClient.isConnected())
		{
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 12);
			}
			else
			{
				this.hasLocationPermission = true;
				this.startLocationUpdates();
			}
		}

	}

	/**
	 * Failure report that keeps the cached permission flag and never reports a timeout.
	 */
	private void notifyLocationFailed()
	{
		Iterator listenerIterator = this.locationListeners.iterator();

		while (listenerIterator.hasNext())
		{
			BaseActivityWithLocation.ILocationListener locationListener =
			        (BaseActivityWithLocation.ILocationListener) listenerIterator.next();
			locationListener.onLocationResult(null, this.hasLocationPermission,
			        false);
		}

	}

	/**
	 * Only the poll timeout reports timedOut as true.
	 */
	private void notifyLocationTimeout()
	{
		Iterator listenerIterator = this.locationListeners.iterator();

		while (listenerIterator.hasNext())
		{
			BaseActivityWithLocation.ILocationListener locationListener =
			        (BaseActivityWithLocation.ILocationListener) listenerIterator.next();
			locationListener.onLocationResult(null, true, true);
		}

	}

	private void notifyLocationUnavailable()
	{
		Iterator listenerIterator = this.locationListeners.iterator();

		while (listenerIterator.hasNext())
		{
			BaseActivityWithLocation.ILocationListener locationListener =
			        (BaseActivityWithLocation.ILocationListener) listenerIterator.next();
			locationListener.onLocationResult(null, true, false);
		}

	}

	/**
	 * Unregistering a receiver that is not registered throws IllegalArgumentException, ignored
	 * here because this runs before every lookup whether or not a receiver is registered.
	 */
	private void cancelLocationChecks()
	{
		if (this.locationReceiver != null)
		{
			try
			{
				this.unregisterReceiver(this.locationReceiver);
			}
			catch (IllegalArgumentException e)
			{
			}
		}

		if (this.handler != null && this.locationChecker != null)
		{
			this.handler.removeCallbacks(this.locationChecker);
		}
	}

	private void startLocationUpdates()
	{
		try
		{
			Location location = null;
			if (ContextCompat.checkSelfPermission(this,
			        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
			{
				location = LocationServices.FusedLocationApi.getLastLocation(this.apiClient);
			}

			// Cancelling first keeps a restart from the receiver or the poll from leaving a second
			// receiver or a second poll running.
			this.cancelLocationChecks();
			// A known location goes straight to every listener, with timedOut false.
			if (location != null)
			{
				Iterator listeners = this.locationListeners.iterator();

				while (listeners.hasNext())
				{
					BaseActivityWithLocation.ILocationListener locationListener =
					        (BaseActivityWithLocation.ILocationListener) listeners.next();
					locationListener.onLocationResult(location, this.hasLocationPermission,
					        false);
				}
			}
			else
			{
				this.locationReceiver =
				        new BaseActivityWithLocation.LocationStateBroadcastReceiver();
				IntentFilter intentFilter =
				        new IntentFilter("android.location.PROVIDERS_CHANGED");
				this.registerReceiver(this.locationReceiver, intentFilter);
				this.handler = new Handler();
				this.startTime = System.currentTimeMillis();
				this.locationChecker = new BaseActivityWithLocation.CheckLocationRunnable();
				// The first check runs at once on this thread; later checks are posted 100 ms
				// apart.
				this.locationChecker.run();
				// In parallel, asks Play services whether current settings allow a request with a
				// 30 s interval and 5 s fastest interval, so the user can be prompted to switch
				// location on.
				this.checkLocationSettings(this.apiClient, this);
			}
		}
		catch (Exception e)
		{
			// Any exception, such as new Handler on a thread without a Looper, is only logged, and
			// listeners then get no result.
			Timber.e(e);
		}

	}

	private void checkLocationSettings(GoogleApiClient googleApiClient, final Activity activity)
	{
		LocationRequest locationRequest = LocationRequest.create();
		locationRequest.setPriority(100);
		locationRequest.setInterval(30000L);
		locationRequest.setFastestInterval(5000L);
		LocationSettingsRequest.Builder builder =
		        new LocationSettingsRequest.Builder();
		builder.addLocationRequest(locationRequest);
		builder.setAlwaysShow(true);
		LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
			@Override
			public void onResult(LocationSettingsResult result)
			{
				Status status = result.getStatus();
				result.getLocationSettingsStates();
				int statusCode = status.getStatusCode();
				// 6 = vyzadovano rozhodnuti uzivatele o zapnuti polohy
				if (statusCode == LocationSettingsStatusCodes.RESOLUTION_REQUIRED)
				{
					try
					{
						status.startResolutionForResult(activity, 24);
					}
					catch (IntentSender.SendIntentException e)
					{
					}
				}

			}
		});
	}

	@Override
	public void onConnectionFailed(ConnectionResult result)
	{
		// Without permission, it requests it first and the result decides. With permission, the
		// failed connection is reported to listeners as a failure.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 12);
		}
		else
		{
			this.hasLocationPermission = true;
			this.notifyLocationFailed();
		}

	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
		// Same permission-then-start step that connectLocationClient takes for a connected client.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 12);
		}
		else
		{
			this.hasLocationPermission = true;
			this.startLocationUpdates();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Code 24 answers the settings dialog. RESULT_OK (-1) means location was turned on, so the
		// whole connect path runs again; any other result is reported as a failure.
		if (requestCode == 24)
		{
			if (resultCode == -1)
			{
				this.connectLocationClient();
			}
			else
			{
				this.notifyLocationFailed();
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstance)
	{
		super.onCreate(savedInstance);
		// connectLocationClient reads this, so listeners must be added after onCreate.
		this.globalContext = GlobalContext.getInstance();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
	        int[] grantResults)
	{
		switch (requestCode)
		{
			case 12:
				// An empty result, as when the request is interrupted, counts as a denial.
				if (grantResults.length > 0)
				{
					for (int i = 0; i < permissions.length; ++i)
					{
						// One granted fine-location entry is enough; connecting again then reaches
						// startLocationUpdates.
						if (permissions[i].equals("android.permission.ACCESS_FINE_LOCATION") && grantResults[i] == PackageManager.PERMISSION_GRANTED)
						{
							this.hasLocationPermission = true;
							this.connectLocationClient();
							return;
						}
					}
				}

				// On denial, every listener hears (null, false, false).
				this.hasLocationPermission = false;
				Iterator listenerIterator = this.locationListeners.iterator();

				while (listenerIterator.hasNext())
				{
					BaseActivityWithLocation.ILocationListener listener =
					        (BaseActivityWithLocation.ILocationListener) listenerIterator.next();
					listener.onLocationResult(null, this.hasLocationPermission,
					        false);
				}

			default:
		}
	}

	@Override
	public void onStop()
	{
		if (this.locationReceiver != null)
		{
			try
			{
				// The receiver field is never cleared, so it may already be unregistered by
				// cancelLocationChecks or an earlier onStop. That raises
				// IllegalArgumentException, which is caught here.
				this.unregisterReceiver(this.locationReceiver);
			}
			catch (IllegalArgumentException e)
			{
				Timber.e(e);
			}
		}

		if (this.handler != null && this.locationChecker != null)
		{
			// Stopping removes the pending poll, and nothing here restarts it on resume; only a
			// later connectLocationClient or onConnected does.
			this.handler.removeCallbacks(this.locationChecker);
		}

		super.onStop();
	}

	public Location getLastLocation()
	{
		// Null without permission or before a client has been obtained.
		return ContextCompat.checkSelfPermission(this,
		        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED && this.apiClient != null ? LocationServices.FusedLocationApi.getLastLocation(this.apiClient) : null;
	}

	@Override
	public void onConnectionSuspended(int i)
	{
		// A suspended connection is handled like a failed one.
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 12);
		}
		else
		{
			this.hasLocationPermission = true;
			this.notifyLocationFailed();
		}

	}

	/**
	 * Every call reconnects and repeats the lookup, even for a listener that is already stored, so
	 * all listeners may hear a result again.
	 */
	public void addLocationListener(BaseActivityWithLocation.ILocationListener listener)
	{
		if (!this.locationListeners.contains(listener))
		{
			this.locationListeners.add(listener);
		}

		this.connectLocationClient();
	}

	public interface ILocationListener
	{
		/**
		 * location is null on every failure path; permissionGranted is either the cached flag or
		 * true; timedOut is true only from the 12 s poll.
		 */
		void onLocationResult(Location location, boolean permissionGranted, boolean timedOut);
	}

	/**
	 * Restarts the lookup when a provider change leaves location enabled and a last location is
	 * known; other changes are ignored and the poll keeps going.
	 */
	private class LocationStateBroadcastReceiver extends BroadcastReceiver
	{
		private LocationStateBroadcastReceiver()
		{
		}

		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (intent.getAction().matches("android.location.PROVIDERS_CHANGED"))
			{
				Location location = null;
				if (ContextCompat.checkSelfPermission(BaseActivityWithLocation.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					location = LocationServices.FusedLocationApi.getLastLocation(BaseActivityWithLocation.this.apiClient);
				}

				boolean locationProviderActive = Utils.isLocationEnabled(BaseActivityWithLocation.this);
				if (locationProviderActive && location != null)
				{
					BaseActivityWithLocation.this.startLocationUpdates();
				}
			}

		}
	}

	/**
	 * Polls the last location every 100 ms on the uptime clock until one appears or 12 s of
	 * wall-clock time pass since startTime. Started at t, it checks at t, t+0.1 s and so on; the
	 * first check after t+12 s reports a timeout, so there are about 120 checks at most.
	 */
	private class CheckLocationRunnable implements Runnable
	{
		private CheckLocationRunnable()
		{
		}

		@Override
		public void run()
		{
			Location location =
			        ContextCompat.checkSelfPermission(BaseActivityWithLocation.this,
			                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ? LocationServices.FusedLocationApi.getLastLocation(BaseActivityWithLocation.this.apiClient) : null;
			if (location != null)
			{
				// startLocationUpdates delivers the location to the listeners and cancels the
				// receiver and the pending poll.
				BaseActivityWithLocation.this.startLocationUpdates();
				BaseActivityWithLocation.this.handler.removeCallbacks(BaseActivityWithLocation.this.locationChecker);
			}
			else
			{
				long endTime = System.currentTimeMillis();
				if (endTime > BaseActivityWithLocation.this.startTime + 12000L)
				{
					BaseActivityWithLocation.this.notifyLocationTimeout();
					BaseActivityWithLocation.this.handler.removeCallbacks(BaseActivityWithLocation.this.locationChecker);
				}
				else
				{
					BaseActivityWithLocation.this.handler.postAtTime(this, SystemClock.uptimeMillis() + 100L);
				}
			}

		}
	}
}

/*
 * Bridges the Google Play services location client to AnuLocationManager. It connects and
 * disconnects the client, builds a LocationRequest from an update criterion, and hands every fix
 * straight to the manager's onBestLocationChange, skipping the manager's isBetterLocation filter.
 * If updates are enabled before the client connects, only the flag and mode are stored;
 * onConnected then pushes the last known location and sends the request.
 */
package cz.telsavan.location;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import cz.telsavan.util.Log;

class AnuGMSLocationListener implements LocationListener, GooglePlayServicesClient.OnConnectionFailedListener,
		GooglePlayServicesClient.ConnectionCallbacks
{
	private static final String LOGTAG = "AnuGMSLocationListener";
	
	private Context mContext;
	/**
	 * Set by enableLocationUpdates and cleared by disableLocationUpdates; onConnected reads it to
	 * decide whether to start updates after a connect.
	 */
	private boolean mLocationUpdatesEnabled;
	private LocationClient mLocationClient;
	private LocationRequest mLocationRequest;
	private AnuLocationManager mLocationManager;
	private AnuLocationManager.LocationUpdateCriterion mLocationMode;
	
	public AnuGMSLocationListener(Context context, AnuLocationManager locationManager)
	{
		this.mContext = context;
		this.mLocationManager = locationManager;
		// The same object is registered for both connection callbacks and connection failures.
		mLocationClient = new LocationClient(mContext, this, this);
		mLocationRequest = LocationRequest.create();
	}
	
	void connect()
	{
		Log.i(LOGTAG, "Location client connecting");
		mLocationClient.connect();
	}
	
	void disconnect()
	{
		Log.i(LOGTAG, "Location client disconnecting");
		// Updates are removed before the client disconnects. This also clears the flag, so a later
		// connect does not resume updates until enableLocationUpdates is called again.
		if (mLocationUpdatesEnabled)
			disableLocationUpdates();
		
		mLocationClient.disconnect();
	}
	
	void enableLocationUpdates(final AnuLocationManager.LocationUpdateCriterion locationMode)
	{
		mLocationUpdatesEnabled = true;
		mLocationMode = locationMode;
		mLocationRequest.setPriority(locationMode.getUpdatePriority());
		mLocationRequest.setInterval(locationMode.getUpdateInterval());
		mLocationRequest.setSmallestDisplacement(locationMode.getMinDistance());
		mLocationRequest.setFastestInterval(locationMode.getFastestInterval());
		
		// While disconnected, the configured request is kept and sent later from onConnected.
		if(mLocationClient.isConnected())
		{
			Log.i(LOGTAG, "Enabling Location client updates: p=%d, i=%d fi=%d,d=%f", 
					locationMode.getUpdatePriority(), locationMode.getUpdateInterval(), 
					locationMode.getFastestInterval(), locationMode.getMinDistance());
			mLocationClient.requestLocationUpdates(mLocationRequest, this);
		}
	}
	
	void disableLocationUpdates()
	{
		mLocationUpdatesEnabled = false;
		
		if(mLocationClient.isConnected())
			mLocationClient.removeLocationUpdates(this);
	}
	
	@Override
	public void onLocationChanged(Location location)
	{
		mLocationManager.onBestLocationChange(location);
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		 Log.i(LOGTAG, "Location client connection failed");
	}

	@Override
	public void onConnected(Bundle dataBundle)
	{
		 Log.i(LOGTAG, "Location client connected");
		 // getLastLocation can return null; onBestLocationChange ignores a null location.
		 if(mLocationUpdatesEnabled)
		 {
			 // setLocation first with "last" location from google play services client
			 onLocationChanged(mLocationClient.getLastLocation());
			 // enable standard service approach
			 enableLocationUpdates(mLocationMode);
		 }
	}

	@Override
	public void onDisconnected()
	{
		 Log.i(LOGTAG, "Location client disconnected");
	}

	@SuppressWarnings("deprecation")
	public Location getLastKnownLocation()
	{
		// Returns null while the client is not connected.
		return mLocationClient.isConnected() ? mLocationClient.getLastLocation() : null;
	}
}

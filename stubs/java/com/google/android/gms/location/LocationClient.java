package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;

/**
 * Stand-in for the Google Play Services class of the same name (the old fused location client).
 * This build carries no Play services, so connect() reports the status of
 * GooglePlayServicesUtil to the failure listener and the client never becomes connected; the
 * calls that need a connection throw, as the real client does.
 */
public class LocationClient
{
	private final Context mContext;
	private final GooglePlayServicesClient.OnConnectionFailedListener mFailedListener;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
			GooglePlayServicesClient.OnConnectionFailedListener failedListener)
	{
		mContext = context;
		mFailedListener = failedListener;
	}

	public void connect()
	{
		mFailedListener.onConnectionFailed(new ConnectionResult(GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext)));
	}

	public void disconnect()
	{
	}

	public boolean isConnected()
	{
		return false;
	}

	public void requestLocationUpdates(LocationRequest request, LocationListener listener)
	{
		throw notConnected();
	}

	public void removeLocationUpdates(LocationListener listener)
	{
		throw notConnected();
	}

	public Location getLastLocation()
	{
		throw notConnected();
	}

	private static IllegalStateException notConnected()
	{
		return new IllegalStateException("Not connected. Call connect() and wait for onConnected() to be called.");
	}
}

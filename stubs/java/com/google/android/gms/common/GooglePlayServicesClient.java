package com.google.android.gms.common;

import android.os.Bundle;

/**
 * Stand-in for the Google Play Services interface of the same name: the connection callbacks of a
 * Play services client.
 */
public interface GooglePlayServicesClient
{
	public interface ConnectionCallbacks
	{
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}
}

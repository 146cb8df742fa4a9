package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Google Play Services class of the same name. This build carries no Play
 * services, so the check answers that the service is missing and callers take the platform path.
 */
public final class GooglePlayServicesUtil
{
	private GooglePlayServicesUtil()
	{
	}

	public static int isGooglePlayServicesAvailable(Context context)
	{
		return ConnectionResult.SERVICE_MISSING;
	}
}

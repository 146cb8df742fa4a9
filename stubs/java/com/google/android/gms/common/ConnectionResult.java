package com.google.android.gms.common;

/**
 * Stand-in for the Google Play Services class of the same name (old LocationClient API, which no
 * registry serves). Carries the status code of a connection attempt.
 */
public final class ConnectionResult
{
	public static final int SUCCESS = 0;
	public static final int SERVICE_MISSING = 1;

	private final int mStatusCode;

	public ConnectionResult(int statusCode)
	{
		mStatusCode = statusCode;
	}
}

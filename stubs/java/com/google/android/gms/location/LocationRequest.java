package com.google.android.gms.location;

/**
 * Stand-in for the Google Play Services class of the same name: the parameters of a location
 * update request.
 */
public final class LocationRequest
{
	private int mPriority;
	private long mInterval;
	private long mFastestInterval;
	private float mSmallestDisplacement;

	private LocationRequest()
	{
	}

	public static LocationRequest create()
	{
		return new LocationRequest();
	}

	public LocationRequest setPriority(int priority)
	{
		mPriority = priority;
		return this;
	}

	public LocationRequest setInterval(long millis)
	{
		mInterval = millis;
		return this;
	}

	public LocationRequest setFastestInterval(long millis)
	{
		mFastestInterval = millis;
		return this;
	}

	public LocationRequest setSmallestDisplacement(float meters)
	{
		mSmallestDisplacement = meters;
		return this;
	}
}

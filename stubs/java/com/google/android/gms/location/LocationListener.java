package com.google.android.gms.location;

import android.location.Location;

/**
 * Stand-in for the Google Play Services interface of the same name: receives fused location fixes.
 */
public interface LocationListener
{
	void onLocationChanged(Location location);
}

package cz.obrirel.firmy;

import android.location.Location;
import android.text.TextUtils;

import java.util.Arrays;

import cz.telsavan.location.AnuLocation;

/**
 * One history entry. Its toString output is the persisted form that createItem reads back.
 */
class LocationItem {
	String mLocationName;
	AnuLocation mLocation;

	public LocationItem(String pName, float pLatitude, float pLongitude) {
		mLocationName = pName;
		Location mLocationTmp = new Location("pref");
		mLocationTmp.setLongitude(pLongitude);
		mLocationTmp.setLatitude(pLatitude);
		mLocation = mLocationTmp != null ? AnuLocation.createLocationFromWGS(mLocationTmp.getLatitude(), mLocationTmp.getLongitude(), mLocationTmp.getAccuracy()) : null;
	}

	public LocationItem(String pName, AnuLocation pLocation) {
		mLocationName = pName;
		mLocation = pLocation;
	}

	@Override
	public String toString() {
		// Fields are joined with "#"; the last two parts are the coordinates, the rest is the name.
		return (mLocationName + "#" + String.valueOf(mLocation.getLatitude()) + "#" + String.valueOf(mLocation.getLongitude()));
	}

	/**
	 * Returns null unless the string splits into at least three "#"-separated parts. Coordinates
	 * are read back as float.
	 */
	static LocationItem createItem(String pItemString) {
		String[] mArray = pItemString.split("#");
		if (mArray.length < 3) {
			return null;
		}
		Float mLatitude = Float.parseFloat(mArray[mArray.length - 2]);
		Float mLongitude = Float.parseFloat(mArray[mArray.length - 1]);
		return new LocationItem(TextUtils.join("#", Arrays.copyOfRange(mArray, 0, mArray.length - 2)), mLatitude, mLongitude);
	}
}

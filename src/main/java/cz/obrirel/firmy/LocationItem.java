package cz.obrirel.firmy;

import android.location.Location;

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
		// Fields are joined with "#", so a stored name containing "#" would not split back into
		// three parts.
		return (mLocationName + "#" + String.valueOf(mLocation.getLatitude()) + "#" + String.valueOf(mLocation.getLongitude()));
	}

	/**
	 * Returns null unless the string splits into exactly three "#"-separated parts. Coordinates
	 * are read back as float.
	 */
	static LocationItem createItem(String pItemString) {
		String[] mArray = pItemString.split("#");
		if (mArray.length != 3) {
			return null;
		}
		Float mLatitude = Float.parseFloat(mArray[1]);
		Float mLongitude = Float.parseFloat(mArray[2]);
		return new LocationItem(mArray[0], mLatitude, mLongitude);
	}
}

package cz.telsavan.location;

/**
 * interface for communicating location changed by LocationService
 *
 */
public interface AnuLocationChangeListener {

	/**
	 * Best map location found. Note that this method could be called maybe hundreds times per second,
	 * do not perform resource expensive operations (like e.g. location to address resolving) in here!
	 * @param newLocation
	 */
	public void onBestMapLocationChanged(AnuLocation newLocation);
	
	/**
	 * Sent by AnuLocationManager from the platform provider callbacks, while it holds its own
	 * lock.
	 */
	public void onMapLocationProviderDisabled(String provider);

	public void onMapLocationProviderEnabled(String provider);

	public void onMapPositionResolved(String formatedPosition);
}

package cz.telsavan.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import cz.telsavan.util.Log;

import java.util.LinkedList;
import java.util.List;

/**
 * Location provider that provides best location fix to client listeners. Choosing best location uses some heuristics
 * to guess if new location is better than the previous one.
 * 
 * 
 *         Criteria: more accurate - always use; not significantly less accurate
 *         and from same provider - use
 * 
 */
public final class AnuLocationManager implements LocationListener
{
	// For multiprovider locations
	// this class also plays role of resolver a location and hosts some heuristics
	// algorithm

	private static final int TWO_MINUTES = 1000 * 60 * 2;

	public static final String LOGTAG = "Location";

	public static final String UNKNOWN_PROVIDER = "UNKNOWN";

	/**
	 * Stays empty until onResume, so every capability and provider-enabled check returns false
	 * before then.
	 */
	private String[] mProviders = {};

	/**
	 * Assigned only in the constructor and updated in place afterwards. It is never null, and
	 * getCurrentLocation hands out copies of it.
	 */
	private AnuLocation mCurrentLocation;

	private LinkedList<AnuLocationChangeListener> mOnMapLocationChangeListeners;
	private Context mContext;
	private LocationManager mLocationManager;
	
	private boolean mLocationUpdatesRequested;
	private LocationUpdateCriterion mLocationUpdateCriterion = LocationMode.Standard;
	private AnuGMSLocationListener mGMSLocationListener;

	private LocationServiceProvider mLocationServiceProvider;
	
	/**
	 * Constructor sets default(empty) current location
	 */
	public AnuLocationManager(Context context)
	{
		mOnMapLocationChangeListeners = new LinkedList<AnuLocationChangeListener>();
		mContext = context;
		// initialize current location to have a proper value
		mCurrentLocation = AnuLocation.createEmptyLocation();
	}

	/**
	 * Play services is used whenever it is available, but the platform manager is still fetched
	 * because the provider checks need it. Each call builds and connects a new GMS listener.
	 */
	public void onResume(final Context context)
	{
		mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		
		List<String> providers = mLocationManager.getAllProviders();
		mProviders = providers.toArray(new String[providers.size()]);

		// use GMS if available
		if(hasGooglePlayServices())
		{
			Log.i(LOGTAG, "Using Google play services Location");
			mLocationServiceProvider = LocationServiceProvider.LP_Google_Play_Services;
			mGMSLocationListener = new AnuGMSLocationListener(mContext, this);
			mGMSLocationListener.connect();
		}
		else
		{
			Log.i(LOGTAG, "Google play services Location no available! Using platform location manager.");
			mLocationServiceProvider = LocationServiceProvider.LP_Platform;
			if(mLocationUpdatesRequested)
			{
				enableLocationUpdates();
			}
		}
	}
	
	public void onPause()
	{
		if(mGMSLocationListener != null)
		{
			// remove everything
			mGMSLocationListener.disconnect();
		}

		if(mLocationManager != null)
		{
			mLocationManager.removeUpdates(this);
		}

		// After this point the platform branches of enable, disable and getLastKnownLocation only
		// log a warning.
		mLocationManager = null;
	}
	/**
	 * Part of interface used for updating location
	 * 
	 * @param location
	 */
	@Override
	public final synchronized void onLocationChanged(final Location location)
	{
		// Only the platform path is filtered here; the GMS listener calls onBestLocationChange
		// directly.
		if (isBetterLocation(location, mCurrentLocation))
				onBestLocationChange(location);
	}

	synchronized void onBestLocationChange(Location location)
	{
		if (location != null) {
			// Set current location
			mCurrentLocation.setLocation(location);
			// Listeners all receive this one new instance, not mCurrentLocation itself, so they
			// cannot change the stored location. Callbacks run under the manager lock.
			AnuLocation newLocation = new AnuLocation(location);

			for (AnuLocationChangeListener listener : mOnMapLocationChangeListeners)
			{
				listener.onBestMapLocationChanged(newLocation);
			}

		}
	}

	/**
	 * Part of interface used for updating location
	 * 
	 * @param provider
	 */
	@Override
	public final synchronized void onProviderDisabled(final String provider)
	{
		// Propagate event to GUI
		for (AnuLocationChangeListener listener : mOnMapLocationChangeListeners)
		{
			listener.onMapLocationProviderDisabled(provider);
		}
	}

	/**
	 * Part of interface used for updating location
	 * 
	 * @param provider
	 */
	@Override
	public final synchronized void onProviderEnabled(final String provider)
	{
		// Propagate event to GUI
		for (AnuLocationChangeListener listener : mOnMapLocationChangeListeners)
		{
			listener.onMapLocationProviderEnabled(provider);
		}
	}

	/**
	 * Part of interface used for updating location
	 * 
	 * @param provider
	 * @param status
	 * @param extras
	 */
	@Override
	public void onStatusChanged(final String provider, final int status, final Bundle extras)
	{
		// Nothing is done here, everything happens on onLocationChanged instead
	}
	
	/**
	 * Enables location updates in current setup.<br><br>
	 * 
	 * Note that disabling and enabling updates again should be used for changing
	 * tracking or navigation behavior as intervals of updating are changed programmatically
	 */
	public synchronized void enableLocationUpdates()
	{
		
		mLocationUpdatesRequested = true;
		if(mGMSLocationListener != null)
		{
			Log.i(LOGTAG, "Enabling GMS location updates");
			mGMSLocationListener.enableLocationUpdates(mLocationUpdateCriterion);
		}
		else if (mLocationManager != null)
		{
			if (isNetworkLocationCapable())
			{
				Log.i(LOGTAG, "Enabling network locations");
				// Min distance is passed as 0 here. setLocationUpdateCriterion passes the
				// criterion's min distance instead.
				mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, mLocationUpdateCriterion.getUpdateInterval(), 0, this);
			}
			if(isGpsLocationCapable())
			{
				Log.i(LOGTAG, "Enabling gps locations");
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, mLocationUpdateCriterion.getUpdateInterval(), 0, this);
			}
		}
		else
		{
			Log.w(LOGTAG, "LocationManager is null when enabling location updates!!");
		}
		
	}
	
	/**
	 * Disabling the location update from providers
	 */
	public synchronized void disableLocationUpdates()
	{
		if(mGMSLocationListener != null)
		{
			mGMSLocationListener.disableLocationUpdates();
		}
		else if (mLocationManager != null)
		{
			Log.w(LOGTAG, "Disabling locations.");
			mLocationManager.removeUpdates(this);
		}
		else
		{
			Log.w(LOGTAG, "LocationManager is null when disabling location updates!!");
		}
		
		mLocationUpdatesRequested = false;
	}
	
	/**
	 * Checks for existence of the provider
	 * 
	 * @param provider
	 * @return true if exists
	 */
	public boolean existsProvider(final String provider)
	{
		for (String p : mProviders)
		{
			if (p.equals(provider))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns copy of current location. {@link} cz.telsavan.location.AnuLocation
	 * 
	 * @return copy of location.
	 */
	public synchronized AnuLocation getCurrentLocation()
	{
		return new AnuLocation(mCurrentLocation);
	}

	
	/**
	 * Add listeners for receiving map changes
	 * 
	 * @param listener
	 */
	public synchronized void addOnMapLocationChangeListener(AnuLocationChangeListener listener)
	{
		mOnMapLocationChangeListeners.add(listener);
	}

	/**
	 * Remove listeners for receiving map changes
	 * 
	 * @param listener
	 */
	public synchronized void removeOnMapLocationChangeListener(AnuLocationChangeListener listener)
	{
		mOnMapLocationChangeListeners.remove(listener);
	}

	/**
	 * Checks if network provider is enabled
	 * 
	 * @return
	 */
	public boolean isNetworkProviderEnabled()
	{
		if(mLocationManager != null)
			return existsProvider(LocationManager.NETWORK_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		Log.w(LOGTAG, "Location manager is null when checking network enabled");
		return false;
	}

	/**
	 * Checks if gps provider is enabled
	 * 
	 * @return
	 */
	public boolean isGpsProviderEnabled()
	{
		if(mLocationManager != null)
			return existsProvider(LocationManager.GPS_PROVIDER) && mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		
		Log.w(LOGTAG, "Location manager is null when checking gps enabled");
		return false;
	}

	/**
	 * Checks if some location providing service if enabled - network or gps. <br>
	 * <i>see also {@link LocationServiceProvider}</i>
	 * @return
	 */
	public boolean isLocationProvidingEnabled()
	{
		return isNetworkProviderEnabled() || isGpsProviderEnabled();
	}

	/**
	 * Checks if some location providing service  - network or gps - exists on device. <br>
	 * <i>see also {@link LocationServiceProvider}</i>
	 * @return
	 */
	public boolean isLocationProvidingCapable()
	{
		return existsProvider(LocationManager.NETWORK_PROVIDER) || existsProvider(LocationManager.GPS_PROVIDER);
	}

	public boolean isNetworkLocationCapable()
	{
		return existsProvider(LocationManager.NETWORK_PROVIDER);
	}

	public boolean isGpsLocationCapable()
	{
		return existsProvider(LocationManager.GPS_PROVIDER);
	}

	/**
	 * Determines whether one Location reading is better than the current Location fix
	 * 
	 * @param location
	 *            The new Location that you want to evaluate
	 * @param currentBestLocation
	 *            The current Location fix, to which you want to compare the new one
	 */
	protected boolean isBetterLocation(Location location, Location currentBestLocation)
	{
		boolean locationBetter = false;

		// An accepted fix always replaces the stored location, so the stored location keeps the
		// time and accuracy of the last accepted fix.
		if (currentBestLocation == null)
		{
			// A new location is always better than no location
			locationBetter = true;
		}
		else
		{
			// Check whether the new location fix is newer or older
			long timeDelta = location.getTime() - currentBestLocation.getTime();
			// TWO_MINUTES is 120000 ms. A fix more than that much newer wins whatever its
			// accuracy, and one that much older always loses.
			boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
			boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
			boolean isNewer = timeDelta > 0;

			if (isSignificantlyNewer)
			{
				locationBetter = true;
				// the time diff is higher than few minutes, do not
				// respect more next criteria
			}
			else if (isSignificantlyOlder)
			{
				locationBetter = false;
				// the time diff is also noticeable lower, than few
				// minutes, do not respect more next criteria
			}
			else
			{
				// Check accuracy related data
				int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
				boolean isLessAccurate = accuracyDelta > 0;
				boolean isMoreAccurate = accuracyDelta < 0;
				// For example, 250 against 30 gives 220, which is rejected even from the same
				// provider. 150 against 30 gives 120, which is accepted if newer and from the same
				// provider.
				boolean isSignificantlyLessAccurate = accuracyDelta > 200;

				// Check if the old and new location are from the same
				// provider
				boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

				// Determine location quality using a combination of timeliness and accuracy
				if (isMoreAccurate)
				{
					locationBetter = true;
				}
				else if (isNewer && !isLessAccurate)
				{
					locationBetter = true;
				}
				else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider)
				{
					locationBetter = true;
				}
				else
				{
					locationBetter = false;
				}
			}
		}
		return locationBetter;
	}

	/**
	 * Checks whether two providers are the same
	 */
	private boolean isSameProvider(String provider1, String provider2)
	{
		// Two null providers count as the same.
		if (provider1 == null)
		{
			return provider2 == null;
		}
		return provider1.equals(provider2);
	}

	/**
	 * Method that is called before destruction to make sure everything that is needed to be cleared is cleared
	 */
	public void onDestroy()
	{
		// Must run before onPause, because onPause clears mLocationManager, which is needed to
		// remove platform updates.
		disableLocationUpdates();
		onPause();
	}

	//region Location update mode
	
	/**
	 * Criterion used by location update enablers as location provider criterion
	 *
	 * {@link AnuLocationManager.LocationUpdateCriterion}
	 */
	public interface LocationUpdateCriterion
	{
		/**
		 * Gets update desired update interval in ms. 
		 */
		long getUpdateInterval();
		
		/**
		 * Gets minimum desired distance change for update. Used as LocationRequest.setSmallestDisplacement(float)
		 */
		float getMinDistance();
		/**
		 * Smallest delta between two updates 
		 */
		int getFastestInterval();
		
		/**
		 * Value of GMS priority parameter
		 */
		int getUpdatePriority();
	}
	
	/**
	 * Mode used by location updates
	 */
	public enum LocationMode implements LocationUpdateCriterion
	{
		/**
		 * The arguments are update interval in ms, GMS priority and min distance. Standard asks
		 * every 3000 ms and Navigation every 500 ms.
		 */
		Standard(3000, 100, 0),
		Navigation(500, 100, 0);

		public final int updateInterval;
		public final int updatePriority;
		public final float minDistance;
		public final int fastestInterval;

		@Override
		public int getUpdatePriority()
		{
			return updatePriority;
		}

		@Override
		public float getMinDistance()
		{
			return minDistance;
		}

		@Override
		public long getUpdateInterval()
		{
			return updateInterval;
		}

		@Override
		public int getFastestInterval()
		{
			return fastestInterval;
		}
		private LocationMode(int updateInterval, int priority, int minDistance)
		{
			this.updateInterval = updateInterval;
			this.updatePriority = priority;
			this.minDistance = minDistance;
			// The fastest interval always equals the update interval, so GMS gets no faster rate
			// than it was asked for.
			this.fastestInterval = updateInterval;
		}
	}
	
	/**
	 * Sets location update mode, changes the update interval, 
	 * @deprecated use {@link AnuLocationManager#setLocationUpdateCriterion(LocationUpdateCriterion) }
	 */
	@Deprecated
	public void setLocationMode(LocationMode mode)
	{
		setLocationUpdateCriterion(mode);
	}
	
	/**
	 * Sets location update criterion, changes the update interval and other properties
	 */
	public void setLocationUpdateCriterion(LocationUpdateCriterion criterion)
	{
		mLocationUpdateCriterion = criterion;
		
		if(mLocationUpdatesRequested)
		{
			if(mGMSLocationListener != null)
			{
				mGMSLocationListener.disableLocationUpdates();
				mGMSLocationListener.enableLocationUpdates(criterion);
			}
			else if (mLocationManager != null)
			{
				if(isGpsLocationCapable())
				{
				// Platform updates are removed only in the GPS branch, before both providers are
				// requested again.
				mLocationManager.removeUpdates(this);
				mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 
						mLocationUpdateCriterion.getUpdateInterval(), mLocationUpdateCriterion.getMinDistance(), this);
				}
				if(isNetworkLocationCapable())
				{
					mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 
							mLocationUpdateCriterion.getUpdateInterval(), mLocationUpdateCriterion.getMinDistance(), this);
				}
			}
		}
	}
	
	/**
	 * Returns the last known location, or null if there is none
	 * @return
	 */
	public AnuLocation getLastKnownLocation()
	{
		Location lastLocation = null;
		
		if (mGMSLocationListener != null)
		{
			lastLocation = mGMSLocationListener.getLastKnownLocation();
		}
		else if(mLocationManager != null)
		{
			// The platform path reads only the network provider's last fix. It returns null when
			// there is none or after onPause.
			lastLocation = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		
		return lastLocation != null ? new AnuLocation(lastLocation) : null;
	}
	//endregion
	
	//region Location service provider API
	public enum LocationServiceProvider
	{
		LP_Platform,
		LP_Google_Play_Services
	}
	
	public LocationServiceProvider getLocationServiceProvider()
	{
		return mLocationServiceProvider;
	}
	
	//region Google play services and GMS
	private boolean hasGooglePlayServices(){
		// Any result other than SUCCESS, including a service that only needs an update, selects
		// the platform manager.
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext) == ConnectionResult.SUCCESS;
	}
	//endregion
	
	//endregion
}

package cz.telsavan.location;

import android.location.Location;
import cz.obrirel.libmapy.util.MapMath;

import java.util.Locale;

/**
 * Wrapper of android Location. Makes simpler work with location on the map.
 * 
 * <br>
 * {@link} android.location.Location
 */
public class AnuLocation extends Location
{

	public static final String LOGTAG = "MapLocation";
	
	// Local space offsets
	private static final int X_OFFSET_LOCALSPACE = 4128334;
	/**
	 * Example: xFromVasekSpace(8256668) gives 8256668 / 2 - 4128334 = 0.
	 */
	private static final int Y_OFFSET_LOCALSPACE = 4239110;
	/**
	 * Current zoom level of active map, -1 means no zoom set(or the map is not active)
	 */
	private int mZoom = -1;

	/**
	 * PPx coordinate of location
	 */
	private int mPPx;
	/**
	 * Ppy coordinate of location
	 */
	private int mPPy;
	
	private int mLocalMapSpaceX;
	private int mLocalMapSpaceY;
	
	/**
	 * Title, non significant and as convenience for programmer
	 */
	private String title;
	/**
	 * Subtitle, non significant and as convenience for programmer
	 */
	private String subtitle;

	/**
	 * Sets the provider to "UNKNOWN", the same value as AnuLocationManager.UNKNOWN_PROVIDER. The
	 * PP and local map space values are derived here, so they always match the given WGS pair.
	 */
	private AnuLocation(double latitude, double longitude, float accuracy)
	{
		super("UNKNOWN");
		
		setLongitude(longitude);
		setLatitude(latitude);
		int[] pp = MapMath.wgs2pp(latitude, longitude);
		mPPx = pp[0];
		mPPy = pp[1];
		
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
		setAccuracy(accuracy);
	}
	
	/**
	 * pp2wgs returns latitude at index 0 and longitude at index 1.
	 */
	private AnuLocation(int px, int py, float accuracy) {
		super("UNKNOWN");
		double[] wgs = MapMath.pp2wgs(px, py);
		mPPx = px;
		mPPy = py;
		
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
		
		setLatitude(wgs[0]);
		setLongitude(wgs[1]);
		setAccuracy(accuracy);
	}
	
	/**
	 * Creates location as a copy of the given android location
	 * 
	 * @param location
	 *            android.location.Location to copy, may be null
	 */
	AnuLocation(Location location)
	{
		// A null source leaves PP at 0 and accuracy at -1, the same state as createEmptyLocation,
		// so isValidLocation returns false.
		super(location != null ? location : new Location(AnuLocationManager.UNKNOWN_PROVIDER));
		if (location != null) {
			int[] pp = MapMath.wgs2pp(this.getLatitude(), this.getLongitude());
			mPPx = pp[0];
			mPPy = pp[1];
		}
		else
		{
			mPPx = 0;
			mPPy = 0;
			setAccuracy(-1);
		}
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
	}

	/**
	 * Creates empty location
	 * @param locationProvider name of the provider
	 */
	private AnuLocation(String locationProvider)
	{
		super(locationProvider);
		mPPx = 0;
		mPPy = 0;
		
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
		setAccuracy(-1);		
	}
	/**
	 * Creates location with specified Local map space coordinates
	 * @param lmsX
	 * @param lmsY
	 * @param accuracy
	 * @return
	 */
	public static AnuLocation createLocationFromLMS(int lmsX, int lmsY, float accuracy)
	{
		int ppx = MapMath.localMapSpaceXtoPPX(lmsX);
		int ppy = MapMath.localMapSpaceYtoPPY(lmsY);
		
		return new AnuLocation(ppx, ppy, accuracy);
	}
	
	/**
	 * Creates location with specified WGS coordinates - just alias to constructor 
	 * @param latitude
	 * @param longitude
	 * @param accuracy
	 * @return
	 */
	public static AnuLocation createLocationFromWGS(double latitude, double longitude, float accuracy)
	{
		return new AnuLocation(latitude, longitude, accuracy);
	}
	/**
	 * Creates location from PP coordinates
	 * @param ppx
	 * @param ppy
	 * @param accuracy
	 * @return
	 */
	public static AnuLocation createLocationFromPP(int ppx, int ppy, float accuracy)
	{
		return new AnuLocation(ppx, ppy, accuracy);
	}
	/**
	 * Creates empty(but valid) AnuLocation
	 * @return
	 */
	public static AnuLocation createEmptyLocation()
	{
		// Time is 0 and accuracy is -1. Because of this, the first real fix in
		// AnuLocationManager.isBetterLocation counts as significantly newer.
		return new AnuLocation(AnuLocationManager.UNKNOWN_PROVIDER);
	}
	
	/**
	 * Returns title.
	 * 
	 * @return title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * Sets title.
	 * 
	 * @param title
	 */
	public void setTitle(String title)
	{
		this.title = title;
	}
	/**
	 * Returns Subtitle of the MapLocation
	 * @return
	 */
	public String getSubtitle()
	{
		return subtitle;
	}
	/**
	 * Set subTitle of the MapLocation
	 * @param subTitle
	 */
	public void setSubTitle(String subTitle)
	{
		this.subtitle = subTitle;
	}
	/**
	 * Set  location to new WGS coordinates and recalculates corresponding ppx and ppy.
	 */
	public synchronized void setWgsLocation(double longitude, double latitude, float accuracy)
	{
		setLongitude(longitude);
		setLatitude(latitude);
		setAccuracy(accuracy);
		
		int[] pp = MapMath.wgs2pp(latitude, longitude);
		mPPx = pp[0];
		mPPy = pp[1];
		
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
	}

	/**
	 * Set location to new PP coordinates and recalculates corresponding WGS coordinates
	 * 
	 * @param ppx
	 * @param ppy
	 */
	public void setPPLocation(int ppx, int ppy, float accuracy)
	{
		mPPx = ppx;
		mPPy = ppy;
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
		
		double[] wgs = MapMath.pp2wgs(ppx, ppy);
		
		this.setLatitude(wgs[0]);
		this.setLongitude(wgs[1]);
		setAccuracy(accuracy);
	}

	/**
	 * Sets new WGS location, updates PP location and local map space location. To keep consistency between wgs and pp location
	 * 
	 * @param location
	 *            newLocation
	 */
	public synchronized void setLocation(Location location)
	{
		set(location != null ? location : new Location(AnuLocationManager.UNKNOWN_PROVIDER));
		
		if (location != null) {
			int[] pp = MapMath.wgs2pp(this.getLatitude(), this.getLongitude());
			mPPx = pp[0];
			mPPy = pp[1];
		}
		else
		{
			mPPx = 0;
			mPPy = 0;
			setAccuracy(-1);
		}
		
		mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
	}
	/**
	 * Gets X in PP
	 * 
	 * @return
	 */
	public int getPPx()
	{
		return mPPx;
	}

	/**
	 * Gets Y in PP
	 * 
	 * @return
	 */
	public int getPPy()
	{
		return mPPy;
	}
	/**
	 * Converts Location coordinates into localMapSpace coordinates
	 * @return X in local map space
	 */
	public int getLocalMapSpaceX()
	{
		return mLocalMapSpaceX;
	}
	/**
	 * Converts Location coordinates into localMapSpace coordinates
	 * @return Y in local map space
	 */
	public int getLocalMapSpaceY()
	{
		return mLocalMapSpaceY;
	}
	/**
	 * Gets X in VS
	 */
	public int getVSX()
	{
		return MapMath.PPXtoVSX(this.mPPx);
	}
	/**
	 * Gets Y in VS
	 */
	public int getVSY()
	{
		return MapMath.PPYtoVSY(this.mPPy);
	}
	/**
	 * Checks if location is valid geographical location
	 * 
	 * @return boolean value if location is geographically valid
	 */
	public boolean isValidLocation()
	{
		// Both PP coordinates must be positive and neither WGS coordinate may be exactly 0. The
		// empty (0,0) state therefore counts as invalid.
		return ((mPPx > 0) && (mPPy > 0) && (this.getLatitude() != 0) && (this.getLongitude() != 0));

	}

	public static float xFromVasekSpace(int x)
	{
		return (x / 2f) - X_OFFSET_LOCALSPACE;
	}

	public static float yFromVasekSpace(int y)
	{
		return (y / 2f) - Y_OFFSET_LOCALSPACE;
	}
 


	///////////////////////////////////////////////////////////
	// Overriding part originated from android.location.Location
	///////////////////////////////////////////////////////////
	/**
	 * Resets address to (0,0) coordinates and other data to default values
	 */
	@Override
	public void reset()
	{
		super.reset();
		
		this.mPPx = 0;
		this.mPPy = 0;
		this.mLocalMapSpaceX = MapMath.ppxToLocalMapSpaceX(mPPx);
		this.mLocalMapSpaceY = MapMath.ppyToLocalMapSpaceY(mPPy);
		this.subtitle = "";
		this.title = "";
		this.setAccuracy(-1);
	}
	/**
	 * Sets the current zoom level of current active map
	 * @param zoom
	 */
	public void setZoom(int zoom)
	{
		this.mZoom = zoom;
	}
	/**
	 * Gets the current zoom level of current active map
	 * @return -1 if location has no zoom set, value otherwise
	 */
	public int getZoom()
	{
		return mZoom;
	}
	
	/**
	 * Returns literal string representation of Location
	 */
	public String toString(){
		return String.format(Locale.US, "Location lon: %f, lat: %f, acc: %f, bear: %f; tit: %s; sub: %s; tim=%d", 
				getLongitude(),
				getLatitude(),
				getAccuracy(),
				getBearing(),
				title,
				subtitle,
				getTime());
	}

	/**
	 * Converts the location to GPS string coordinates with seconds
	 * 
	 * @return GPS formatted String
	 */
	public String getGPSStringInSeconds()
	{
		// Example: latitude 50.0875 gives 50 degrees, 5.25 minutes and 15.0 seconds, printed as
		// 50°5'15.000"N. The casts truncate toward zero and the letters are always N and E, so a
		// negative input keeps its sign in the numbers.
		double latitude = this.getLatitude();
		int lad = (int) latitude;
		double lam = (latitude - lad) * 60;
		double las = (lam - (int) lam) * 60;
		double longitude = this.getLongitude();
		int lod = (int) longitude;
		double lom = (longitude - lod) * 60;
		double los = (lom - (int) lom) * 60;

		return String.format(Locale.ENGLISH, "%d\u00B0%d'%2.3f\"N %d\u00B0%d'%2.3f\"E", lad, (int) lam, las, lod, (int) lom, los);
	}

	/**
	 * Converts the location to GPS string coordinates in decimal degrees format
	 * 
	 * @return GPS formatted String
	 */
	public String getGPSStringInDegrees()
	{
		return String.format(Locale.ENGLISH, "%.5fN %.5fE ", this.getLatitude(), this.getLongitude());
	}

	/**
	 * Converts the location to GPS string coordinates with degree, decimal minutes (without seconds) format
	 * 
	 * @return GPS formatted String
	 */
	public String getGPSStringInMinutes()
	{
		// Example: 50.0875 gives 50 degrees and 5.25000 minutes.
		double latitude = this.getLatitude();
		int lad = (int) latitude;
		double lam = (latitude - lad) * 60;
		double longitude = this.getLongitude();
		int lod = (int) longitude;
		double lom = (longitude - lod) * 60;

		return String.format(Locale.ENGLISH, "N %d\u00B0%.5f' E %d\u00B0%.5f'", lad, lam, lod, lom);
	}

	/**
	 * Values above 999 are shown in whole kilometres, truncated, so 2750 gives "2km". Lower values
	 * are shown in whole metres, so 999 gives "999m".
	 */
	public static final String distanceToStr(float distance)
    {
        String tmp;
        if(distance > 999)
            tmp = Integer.toString((int) (distance / 1000)) + "km";
        else
            tmp = Integer.toString((int) distance) + "m";
        
        return tmp;
    }

}

/*
 * Forwards app lifecycle calls and events to up to three statistics back ends: Flurry, the batched
 * SOS queue and web analytics. onStart and onStop share a single static instance that counts open
 * sessions. The first onStart while the count is zero logs a session-start event. Each onStop
 * schedules a task three seconds later that logs a session-end event and flushes SOS and web
 * analytics, but only if no onStart has raised the count again by then. logEvent sends each event
 * to every back end for which it returns a non-null id, and the static helpers supply the device
 * details attached to events.
 */
package cz.obrirel.stats;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.DisplayMetrics;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.flurry.FlurryStats;
import cz.obrirel.stats.sos.SOSStats;
import cz.obrirel.stats.webanalytics.WebAnalyticStats;
import cz.obrirel.stats.webanalytics.WebAnalyticsConfig;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;


public class SznStats 
{
	public static final String LOGTAG = "AppStats";
	
	public static final String PLATFORM = "android";
	
	public static final String EVENT_PV_SESSION_START = "pvSessionStart";
	public static final String EVENT_PV_SESSION_END = "pvSessionEnd";
	
 	public static final String KEY_OS_VERSION = "osVersion";
 	public static final String KEY_APP_VERSION = "appVersion";
	public static final String KEY_DEVICE_TYPE = "deviceType";
	public static final String KEY_DEVICE_MODEL = "deviceModel";
	public static final String KEY_DISPLAY_RESOLUTION = "screen";
	
 	public static final String KEY_DEVICE_ID = "did";
 	public static final String KEY_RUS = "rus";
 	
	public static final String DEVICE_PHONE = "phone";
	public static final String DEVICE_TABLET_7 = "tablet_7";
	public static final String DEVICE_TABLET_10 = "tablet_10";

	/**
	 * Created lazily by the first onStart; onStop and RemindTask do nothing with it while it is
	 * null.
	 */
	private static SznStats sMyself = null;

	/**
	 * Pending delayed-stop timer; onStart cancels it so that a quick stop-then-start does not end
	 * the session.
	 */
	private Timer mTimer = null;
	/**
	 * Open sessions: raised in onStart, lowered in onStop, read by RemindTask; access goes through
	 * synchronized methods.
	 */
	private int mSessionCount = 0;

	// singleton
	private SznStats() { }
	
	public static void onStart(Context context, String flurryApiKey)
	{
		onStart(context, flurryApiKey, null, null);
	}
	
	/**
	 * Each back end is set up only when its key or config is non-null. SOSStats keeps only its
	 * first config, so repeated calls do not reconfigure it.
	 */
	public static void onStart(Context context, String flurryApiKey, AnucConfig sosFrpcConfig, WebAnalyticsConfig webAnalyticsConfig)
	{		
		if(flurryApiKey != null)
		{
			FlurryStats.onStart(context, flurryApiKey);
		}		
		
		if(sosFrpcConfig != null)
		{
			SOSStats.setConfig(sosFrpcConfig, getOsVersion(), getAppVersion(context), getDeviceType(context), getDeviceModel());
		}
		
		if(webAnalyticsConfig != null)
		{
			WebAnalyticStats.onStart(context, webAnalyticsConfig, getDeviceId(context), getOsVersion(), getAppVersion(context), getDeviceType(context), getDeviceModel());
		}
		
		if(sMyself == null)
		{
			sMyself = new SznStats();
		}

		// Checked before incSessions, so the start event is logged only when no session is open,
		// for example on the first start or after a completed stop.
		if(sMyself.getSessionCount() == 0)
		{
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			StatsEvent se = createPvStartSession(getOsVersion(), getAppVersion(context), getDeviceType(context), getDeviceModel(), getDeviceId(context), dm.widthPixels, dm.heightPixels);
			// PvSessionStart returns only a web analytics id, so this reaches WebAnalyticStats
			// alone.
			logEvent(se);
		}
		
		if(sMyself.mTimer != null) {
			sMyself.mTimer.cancel();
			sMyself.mTimer = null;		
		}
		
		sMyself.incSessions();
		
		if (isAppPreinstalled(context)) {
			logEvent(new PreinstalledAppStartEvent());
		}
	}

	/**
	 * Flurry is stopped at once, but the session-end work is delayed by 3000 ms so that a
	 * following onStart can cancel it.
	 */
	public static void onStop(Context context)
	{
		FlurryStats.onStop(context);
		if(sMyself != null) {
			sMyself.decSessions();
			// Replaces any earlier pending task so that only the most recent stop can fire.
			if(sMyself.mTimer != null) {
				sMyself.mTimer.cancel();
			}
			sMyself.mTimer = new Timer();
			sMyself.mTimer.schedule(sMyself.new RemindTask(context), 3 * 1000);
		}
	}
	
	public static void onResume(Context context)
	{
		FlurryStats.onResume(context);
		WebAnalyticStats.onResume(context);
	}

	public static void onPause(Context context)
	{
		FlurryStats.onPause(context);
		WebAnalyticStats.onPause(context);
	}
	
	/**
	 * Runs only from RemindTask once the session count is zero. The end event is logged before
	 * SOSStats.onStop, so the flush does not leave it behind.
	 */
	private static void stop(Context context)
	{
		StatsEvent se = createPvStopSession();
		logEvent(se);
		SOSStats.onStop();
		
		WebAnalyticStats.onStop(context);
	}
	
	public class RemindTask extends TimerTask {

		private Context context;
		
		public RemindTask(Context context) {
			super();
			this.context = context;
		}

	    /**
	     * Runs on the Timer thread. The timer is cancelled after one run, whether or not the stop
	     * happened.
	     */
	    public void run() {
	      if(sMyself != null && sMyself.getSessionCount() == 0) {
	    	  SznStats.stop(context);
	      }
	      if(SznStats.this.mTimer != null)
	      {
	    	  SznStats.this.mTimer.cancel();
	      }
	    }
	}


	/**
	 * Routing is decided per back end. An event with several non-null ids goes to each of them,
	 * and one with all ids null goes nowhere.
	 */
	public static void logEvent(StatsEvent event) {
    
		if(event.getFlurryId() != null) {
			FlurryStats.logEvent(event);
		}

		if(event.getSznId() != null) {
			SOSStats.logEvent(event);
		}
		
		if(event.getWebAnalyticsId() != null) {
			WebAnalyticStats.logEvent(event);
		}		
	}
	

	/**
	 * Rebuilds the current time from its fields down to the minute, so seconds and milliseconds
	 * are zero; for example, 14:05:37.250 becomes 14:05:00.000.
	 */
	public static GregorianCalendar getActualDate() {
		Calendar c1 = Calendar.getInstance();
		GregorianCalendar gr = new GregorianCalendar(c1.get(Calendar.YEAR), 
				c1.get(Calendar.MONTH), 
				c1.get(Calendar.DAY_OF_MONTH), 
				c1.get(Calendar.HOUR_OF_DAY), 
				c1.get(Calendar.MINUTE));
		return gr;
	}
	
	/**
	 * Falls back to "-1.-1.-1" when the package manager cannot find this package.
	 */
	public static String getAppVersion(Context context)
	{
		String versionName = "-1.-1.-1";
		try {
			versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// nic, nastavime defaultni
		}
		return versionName;
	}
		
	/**
	 * Replaces a null or empty ANDROID_ID with "unknownDeviceId", so callers always get a
	 * non-empty string.
	 */
	public static String getDeviceId(Context context)
	{
		String deviceId = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
		if(deviceId == null || "".equals(deviceId))
		{
			deviceId = "unknownDeviceId";
		}
		
		return deviceId;
	}
	
	public static String getOsVersion()
	{
		return "Android_"+android.os.Build.VERSION.RELEASE;
	}
	
	public static String getDeviceModel()
	{
		return android.os.Build.BRAND + "_" + android.os.Build.MODEL;
	}
	
	static String sDeviceId;
	private static String sDeviceType;
	
	/**
	 * The result is cached in a static field, so the first Context decides the type for the rest
	 * of the process.
	 */
	public static String getDeviceType(Context context)
	{
		if(sDeviceType == null) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();

			// Converts pixels to density-independent units. For example, 1080x1920 at density 3.0
			// gives 360x640, and a minimum of 360 means phone.
			float pixelWidth = metrics.widthPixels / metrics.density;
			float pixelHeight = metrics.heightPixels / metrics.density;
			float minDimension = Math.min(pixelWidth, pixelHeight);
			
			if(minDimension > 500) {
				float dpiX = metrics.xdpi;
				float dpiY = metrics.ydpi;

				// Physical size uses the real dpi. For example, 1600x2560 at density 2.0 gives a
				// minimum of 800, which is over 500; at 320 dpi that is 5x8 inches, a diagonal of
				// about 9.43, so tablet_10.
				float widthInches = metrics.widthPixels / dpiX;
				float heightInches = metrics.heightPixels / dpiY;
				double diagonalInches = Math.sqrt((widthInches * widthInches) + (heightInches * heightInches));
								

				if (diagonalInches >= 9) {
					sDeviceType = DEVICE_TABLET_10;
				} else {
					// 7palcovy
					sDeviceType = DEVICE_TABLET_7;
				}
			} else {
				// telefon
				sDeviceType = DEVICE_PHONE;
			}
		}
		return sDeviceType;
	}
	
	/**
	 * Treats the app as preinstalled when it is a system app or an updated system app. Returns
	 * false if the package lookup fails.
	 */
	public static boolean isAppPreinstalled(Context context) {
	    boolean ret = false;
	    try {
	        PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	        ret = 
	            (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM)) 
	            || 
	            (0 != (pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP));
	        
            if (!ret) {
                @SuppressWarnings("unused")
				String installerPackageName = context.getPackageManager().getInstallerPackageName(pi.packageName);
            }
	    } catch (PackageManager.NameNotFoundException e) {
	    }

	    return ret;
	}
	
	private synchronized void incSessions()
	{
		mSessionCount++;
	}
	
	private synchronized void decSessions()
	{
		mSessionCount--;
	}

	private synchronized int getSessionCount()
	{
		return mSessionCount;
	}

	
	private static String sRus = null;
	/**
	 * A null value clears sRus. Otherwise it stores what CryptoUtils.strToSHA1 returns, and
	 * PvSessionStart adds that under "rus".
	 */
	public static synchronized void setRus(String rus)
	{
		sRus = (rus == null) ? null : CryptoUtils.strToSHA1(rus);
	}
	public static synchronized String getRus()
	{
		return sRus;
	}
	
	/**
	 * Its parameters are exposed through getFlurryParams, but only the web analytics id is
	 * non-null, so logEvent delivers it to WebAnalyticStats alone.
	 */
	private static class PvSessionStart extends StatsEvent
	{
		private Map<String, String> mParams = null;
		
		public PvSessionStart(
				String osVersion, 
				String appVersion, 
				String deviceType, 
				String deviceModel, 
				String deviceId,
				int screenWidth, 
				int screenHeight) {
			mParams = new HashMap<String, String>();
			mParams.put(SznStats.KEY_OS_VERSION, osVersion);
			mParams.put(SznStats.KEY_APP_VERSION, appVersion);
			mParams.put(SznStats.KEY_DEVICE_TYPE, deviceType);
			mParams.put(SznStats.KEY_DEVICE_MODEL, deviceModel);
			mParams.put(SznStats.KEY_DISPLAY_RESOLUTION, screenWidth + "x" + screenHeight);
			mParams.put(SznStats.KEY_DEVICE_ID, deviceId);
			// sRus is read when the event is built, so setRus must be called before the onStart
			// that opens the session for it to be included.
			if(sRus != null) {
				mParams.put(SznStats.KEY_RUS, sRus);
			}
		}
		
		@Override
		public Map<String, String> getFlurryParams() {
			return mParams;
		}
		
		@Override
		public String getFlurryId() {
			return null;
		}
		
		@Override
		public String getSznId() {
			return null;
		}		
		
		@Override
		public String getWebAnalyticsId() {
			return EVENT_PV_SESSION_START;
		}
	}
	
	/**
	 * Carries no parameters; getFlurryParams returns null. Like the start event, it is routed only
	 * to web analytics.
	 */
	private static class PvStopSession extends StatsEvent
	{
		private Map<String, String> mParams = null;
		
		public PvStopSession() {
		}
		
		@Override
		public Map<String, String> getFlurryParams() {
			return mParams;
		}
		
		@Override
		public String getFlurryId() {
			return null;
		}
		
		@Override
		public String getSznId() {
			return null;
		}
		
		@Override
		public String getWebAnalyticsId() {
			return EVENT_PV_SESSION_END;
		}
		
	}

	private static StatsEvent createPvStartSession(
			String osVersion, 
			String appVersion,
			String deviceType,
			String deviceModel,
			String deviceId, 
			int screenWidth, 
			int screenHeight)
	{
		return new PvSessionStart(osVersion, appVersion, deviceType, deviceModel, deviceId, screenWidth, screenHeight);
	}
	
	private static StatsEvent createPvStopSession()
	{
		return new PvStopSession();
	}
	
	/**
	 * Has Flurry and web analytics ids but no SOS id, so logEvent sends it to those two back ends.
	 * Spaces in manufacturer and model become underscores.
	 */
	private static class PreinstalledAppStartEvent extends StatsEvent {

        @Override
        public String getFlurryId() {
            return "preinstalledAppStart";
        }

        @Override
        public String getSznId() {
            return null;
        }

        public PreinstalledAppStartEvent() {
            addFlurryParam("manufacturer", android.os.Build.MANUFACTURER.replace(" ", "_"));
            addFlurryParam("model", android.os.Build.MODEL.replace(" ", "_"));
            addFlurryParam("product", android.os.Build.PRODUCT);
            addFlurryParam("brand", android.os.Build.BRAND);
        }

		@Override
		public String getWebAnalyticsId() {
			return getFlurryId();
		}
	    
	};
	
}

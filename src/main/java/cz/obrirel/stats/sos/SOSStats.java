/*
 * Queues events in a single instance and sends them as one remote batch through BatchStat.
 * setConfig creates that instance once, from the first non-null config, and later calls are
 * ignored. Until then logEvent and onStop do nothing. The queue is sent when it grows past ten
 * events, or when onStop is called while it holds any event. Each event's own data is combined
 * with device fields fixed at setup.
 */
package cz.obrirel.stats.sos;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.stats.StatsEvent;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SOSStats 
{
	private static final int EVENTS_IN_BATCH = 10;
	private static String ANDROID_PLATFORM = "and";
	private static String ANDROID_OS = "Android";
	
	private static SOSStats mMyself = null;
	private AnucConfig mConfig;
	private List<SOSStatEvent> mList = new ArrayList<SOSStatEvent>();
	
	private String mOsVersion;
	private String mAppVersion;
	private String mDeviceModel;
	private String mDeviceType;
	
	private SOSStats(AnucConfig config, String osVersion, String appVersion, String deviceType, String deviceModel) {
		mConfig = config;
		mOsVersion = osVersion;
		mAppVersion = appVersion;
		mDeviceModel = deviceModel;
		mDeviceType = deviceType;
	}
	
	public static void setConfig(AnucConfig config, String osVersion, String appVersion, String deviceType, String deviceModel)
	{
		if(config != null && mMyself == null) {
			mMyself = new SOSStats(config, osVersion, appVersion, deviceType, deviceModel);
		}
		else
		{
			// nastaveni konfigurace pri opakovanem volani je zakazano
			return;
		}
	}
	
	public static void logEvent(StatsEvent event) {
		if(mMyself != null)
		{
			mMyself.addEvent(event);
		}
	}
	
	public static void onStop() {
		if(mMyself != null)
		{
			if(mMyself.mList.size() > 0) {
				mMyself.sendEvents();
			}
		}
	}
	
	private void addEvent(StatsEvent event) {
		mList.add(new SOSStatEvent(event, getActualDate()));
		// Uses ">", so a batch is sent on the eleventh event. For example, ten queued events wait,
		// and the next add sends all eleven.
		if(mList.size() > EVENTS_IN_BATCH) {
			sendEvents();
		}		
	}
	
	public static GregorianCalendar getActualDate() {
		Calendar c1 = Calendar.getInstance();
		GregorianCalendar gr = new GregorianCalendar(c1.get(Calendar.YEAR), 
				c1.get(Calendar.MONTH), 
				c1.get(Calendar.DAY_OF_MONTH), 
				c1.get(Calendar.HOUR_OF_DAY), 
				c1.get(Calendar.MINUTE));
		return gr;
	}

	
	private void sendEvents() {
		BatchStat task = new BatchStat(mConfig);
		
		Object[] arrayParams = new Object[mList.size()];
		for(int i = 0; i < mList.size(); i++) {
			SOSStatEvent sos = mList.get(i);
			Map<String, ? extends Object> flurry = sos.event.getFlurryParams();
			Map<String, Object> params = new HashMap<String, Object>();
			// Flurry params are copied after these keys, so a parameter named "eventId" or "date"
			// overwrites them.
			params.put("eventId", sos.event.getSznId());						
			params.put("date", sos.date);
			
			if(flurry != null)
			{
				for(Map.Entry<String, ? extends Object> entry : flurry.entrySet()) {
					params.put(entry.getKey(), entry.getValue());
				}
			}
			arrayParams[i] = params;
		}
		
		
		Map<String, Object> mainParams = new HashMap<String, Object>();		
		
		mainParams.put("platform", ANDROID_PLATFORM);
		mainParams.put("os", ANDROID_OS);
		mainParams.put("osVersion", mOsVersion);
		mainParams.put("version", mAppVersion);
		mainParams.put("deviceType", mDeviceType);
		mainParams.put("deviceModel", mDeviceModel);
		
		// The queue is emptied before the task runs, so events added meanwhile start a new batch
		// and are never sent twice.
		mList.clear();
		task.executeMethod(mainParams, arrayParams);
	}
}

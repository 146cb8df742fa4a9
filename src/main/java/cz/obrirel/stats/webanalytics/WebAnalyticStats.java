/*
 * Keeps one process-wide instance that passes stats events to a background web analytics client,
 * driven by static lifecycle calls. onStart builds the instance once and starts the client thread.
 * onStop finishes the client and drops the instance, so a later onStart builds a new one. onPause
 * and onResume tear down and rebuild a connectivity monitor. When the config enables connectivity
 * logging, each change to a connection type other than none is logged as a connection-change
 * event. Events logged while no instance or client exists are dropped.
 */
package cz.obrirel.stats.webanalytics;

import android.content.Context;
import android.content.SharedPreferences;

import cz.obrirel.stats.Connectivity;
import cz.obrirel.stats.StatsEvent;

public class WebAnalyticStats {
	private static final String LOGTAG = "WebAnalyticsStats";

	private static final String PREFERENCE_WEB_ANAL = "webAnalPrefs";
	private WebAnalyticsConfig mConfig;
	private Connectivity mConnectivity;
	private String mDeviceId;

	private OnConnectivityChangeListener mConnectivityChangeListener;
	/**
	 * Last type seen by the listener; it starts null, so the first reported type always counts as
	 * a change.
	 */
	private Connectivity.ConnectionType mCurrentConnectionType;
	/**
	 * Set only by onStart and cleared by onStop; every static entry point does nothing while it is
	 * null.
	 */
	private static WebAnalyticStats sMyself = null;
	private WebAnalyticsClient mClient = null;

	private WebAnalyticStats(WebAnalyticsConfig config, String deviceID) {
		mDeviceId = deviceID;
		mConfig = config;

	}

	private class OnConnectivityChangeListener implements
	Connectivity.OnNetworkChangedListener {

		@Override
		public void onPhoneCellLocationChanged(int lac, int cid) {
		}

		@Override
		public void onNetworkTypeChanged(int networkType) {
		}

		@Override
		public void onDataConnectionChange(
				Connectivity.ConnectionType connectionType) {
			// Only transitions are reported, so wifi, wifi, cellular gives two checks, not three.
			// Going to none stores the type but logs nothing, so a later return to wifi is logged
			// again.
			if (mCurrentConnectionType != connectionType) {
				mCurrentConnectionType = connectionType;
				if (connectionType != Connectivity.ConnectionType.none) {
					log(createEConnectionChangeEvent());
				}
			}
		}
	};

	private void stop(Context context) {
		if (mClient != null) {
			mClient.finish();
		}
		mClient = null;
	}

	/**
	 * The client is reused if it already exists; nothing happens at all without a config.
	 */
	private void start(Context context) {
		if (mConfig != null) {
			SharedPreferences pref = context.getSharedPreferences(
					PREFERENCE_WEB_ANAL, Context.MODE_PRIVATE);
			if (mClient == null) {
				mClient = new WebAnalyticsClient(mConfig, pref);
			}
			mClient.start();
		}
	}

	private void pause(Context context) {
		if (mConnectivityChangeListener != null) {
			// The listener exists only when resume registered it, so monitoring is stopped only
			// then; the Connectivity object is dropped either way.
			mConnectivity.onStop(context);
			mConnectivity.onPause();
			mConnectivity
			.unregisterNetworkChangeListener(mConnectivityChangeListener);

			mConnectivityChangeListener = null;
		}
		mConnectivity = null;
	}

	private void resume(Context context) {
		// A fresh monitor is made on every resume; without logConnectivity it is never started and
		// has no listener.
		mConnectivity = new Connectivity(context, false);
		if (mConfig.logConnectivity) {
			mConnectivityChangeListener = new OnConnectivityChangeListener();
			mConnectivity
			.registerNetworkChangeListener(mConnectivityChangeListener);
			mConnectivity.onStart(context);
			mConnectivity.onResume();
		}

	}

	public static void onStart(Context context, WebAnalyticsConfig config,
			String deviceID, String osVersion,
			String appVersion, String deviceType, String deviceModel) {
		// Repeated onStart calls while an instance exists are ignored, including any new config
		// passed in.
		if (sMyself == null) {
			// Stored on the shared config before the client is built, because hit reads it for the
			// v parameter.
			config.appVersion = appVersion;
			sMyself = new WebAnalyticStats(config, deviceID);
			sMyself.start(context);
		}
	}

	public static void onStop(Context context) {
		if (sMyself != null) {
			sMyself.stop(context);
			// Clearing the singleton lets the next onStart create a fresh instance and client.
			sMyself = null;
		}
	}

	public static void onPause(Context context) {
		if (sMyself != null) {
			sMyself.pause(context);
		}
	}

	public static void onResume(Context context) {
		if (sMyself != null) {
			sMyself.resume(context);
		}
	}

	public static void logEvent(StatsEvent event) {
		if (sMyself != null) {
			sMyself.log(event);
		}
	}

	/**
	 * Turns the event into a request and queues it on the client thread, so the HTTP hit happens
	 * later and off the caller's thread.
	 */
	private void log(StatsEvent event) {
		if (mClient != null) {
			WebAnalyticsRequest request = WebAnalyticsRequest
					.createRequest(event);

			mClient.addRequest(request);
		}

	}

	private static class EConnectionChangeEvent extends StatsEvent {
		@Override
		public String getFlurryId() {
			return null;
		}

		@Override
		public String getWebAnalyticsId() {
			return "eConnectionChange";
		}

		@Override
		public String getSznId() {
			return null;
		}
	}

	/**
	 * Reads the current type from the monitor rather than from the listener argument. Wifi adds
	 * connectionType "wifi". Cellular adds e.g. "cellular/" plus the network type string, and the
	 * operator id. Any other type gives an event with no parameters.
	 */
	private EConnectionChangeEvent createEConnectionChangeEvent() {
		Connectivity.ConnectionType connectionType = mConnectivity
				.getCurrentConnectionType();
		EConnectionChangeEvent event = new EConnectionChangeEvent();

		if (connectionType == Connectivity.ConnectionType.wifi) {
			event.addFlurryParam("connectionType", connectionType.name());
		} else if (connectionType == Connectivity.ConnectionType.cellular) {
			String ct = connectionType.name()
					+ "/"
					+ Connectivity.networkTypeToString(mConnectivity
							.getNetworkType());
			String cr = mConnectivity.getOperatorId();

			event.addFlurryParam("connectionType", ct);
			event.addFlurryParam("operator", cr);
		}
		return event;
	}

}

package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

/**
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent): the seven static calls
 * the app makes. No analytics service is rebuilt; each call writes what it is given to the log
 * (tag "FlurryAgent"), events only while a session runs and event logging is on.
 */
public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private static boolean sLogEnabled;
	private static boolean sLogEvents;
	private static String sUserId;
	private static String sApiKey;
	private static int sSessions;

	private FlurryAgent() {
	}

	public static synchronized void setLogEnabled(boolean enabled) {
		sLogEnabled = enabled;
	}

	public static synchronized void setLogEvents(boolean logEvents) {
		sLogEvents = logEvents;
	}

	public static synchronized void setUserId(String userId) {
		sUserId = userId;
		log("userId " + userId);
	}

	public static synchronized void onStartSession(Context context, String apiKey) {
		sApiKey = apiKey;
		sSessions++;
		log("session start key=" + apiKey + " user=" + sUserId + " (" + sSessions + " open)");
	}

	public static synchronized void onEndSession(Context context) {
		if (sSessions > 0) {
			sSessions--;
		}
		log("session end key=" + sApiKey + " (" + sSessions + " open)");
	}

	public static synchronized void logEvent(String eventId) {
		logEvent(eventId, null);
	}

	public static synchronized void logEvent(String eventId, Map<String, String> parameters) {
		if (sLogEvents && sSessions > 0) {
			log("event " + eventId + (parameters != null ? " " + parameters : ""));
		}
	}

	private static void log(String message) {
		if (sLogEnabled) {
			Log.i(TAG, message);
		}
	}

}

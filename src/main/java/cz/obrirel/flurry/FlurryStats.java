/*
 * Forwards app analytics events to the Flurry agent. onStart stores the API key and opens a
 * session, logEvent sends events only after a key has been stored, and onStop ends the session.
 * Event parameters are converted to string-valued maps before they are sent.
 */
package cz.obrirel.flurry;

import android.content.Context;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class FlurryStats {

    public static void onStart(Context context, String apiKey){
        // The stored key also gates logEvent, so any event sent before onStart is dropped.
        sFlurryApiKey = apiKey;

        // make sure AsyncTask class is loaded
        try {
            Class.forName("android.os.AsyncTask");
        } catch (ClassNotFoundException e) {
            // A failure here only prints the trace, and the session below still starts.
            e.printStackTrace();
        }
        FlurryAgent.setLogEnabled(true);
        FlurryAgent.setLogEvents(true);
        // The user id sent to the agent is the device-type string from SznStats, so it is the same
        // for every user of the same device type.
        FlurryAgent.setUserId(SznStats.getDeviceType(context));
        FlurryAgent.onStartSession(context, sFlurryApiKey);
    }

    public static void onStop(Context context){
        FlurryAgent.onEndSession(context);
    }

    public static void onResume(Context context){
    }

    public static void onPause(Context context){
    }

    public static void logEvent(StatsEvent statsEvent){
        // With no key stored, the event is skipped silently and nothing is logged.
        if ( sFlurryApiKey != null ) {
            Log.d("Flurry", "event: " + statsEvent.getFlurryId() );

            if ( statsEvent.getFlurryParams() != null ) {
                FlurryAgent.logEvent(statsEvent.getFlurryId(), convertMap(statsEvent.getFlurryParams()));
            } else {
                FlurryAgent.logEvent(statsEvent.getFlurryId());
            }
        }
    }

    private static String sFlurryApiKey;

    /**
     * Copies each entry into a new HashMap, using toString() for non-null values and keeping null
     * values as null. For example, {"count": 3, "x": null} becomes {"count": "3", "x": null}.
     */
    private static Map<String, String> convertMap(Map<String, ? extends Object> origMap) {
        Set<? extends Map.Entry<String, ?>> values = origMap.entrySet();
        HashMap<String, String> newValues = new HashMap<String, String>();

        Iterator<? extends Map.Entry<String, ?>> iter = values.iterator();
        while ( iter.hasNext() ) {
            Map.Entry<String, ?> entry = iter.next();
            String tmp = null;

            if ( entry.getValue() != null ) {
                tmp = entry.getValue().toString();
            }
            newValues.put(entry.getKey(), tmp);
            Log.d("FlurryParams", String.format("%s:%s", entry.getKey(), tmp ));
        }
        return newValues;
    }
}

/*
 * Base for a statistics event: subclasses supply its identifiers, and both addFlurryParam
 * overloads put into one lazily created map. getFlurryParams returns null until a parameter is
 * added, and the web analytics action is impress unless a subclass overrides it.
 */
package cz.obrirel.stats;

import java.util.HashMap;
import java.util.Map;

public abstract class StatsEvent {

    // web analytics event actions
    public static final String WEB_ANAL_EVENT = "event";
    public static final String WEB_ANAL_IMPRESS = "impress";


    private HashMap<String, Object> mFlurryParams;

    public abstract String getFlurryId();

    public abstract String getSznId();

    public abstract String getWebAnalyticsId();

    public Map<String, ? extends Object> getFlurryParams() {
        return mFlurryParams;
    }

    public void addFlurryParam(String key, String value) {
        // The map is created on the first add; adding an existing key replaces its earlier value.
        if (mFlurryParams == null ) {
            mFlurryParams = new HashMap<String, Object>();
        }
        mFlurryParams.put(key, value);
    }

    public void addFlurryParam(String key, Object value) {
        if (mFlurryParams == null ) {
            mFlurryParams = new HashMap<String, Object>();
        }
        mFlurryParams.put(key, value);
    }

    public String getWebAnalyticsAction() {
        return WEB_ANAL_IMPRESS;
    }
}

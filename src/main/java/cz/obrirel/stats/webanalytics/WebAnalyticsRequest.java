/*
 * Turns a StatsEvent into a WebAnalytics hit. The action is copied unencoded, while the event id
 * and each Flurry parameter are URL-encoded into a query tail. The private constructor leaves
 * createRequest as the only way to build one.
 */
package cz.obrirel.stats.webanalytics;

import cz.obrirel.stats.StatsEvent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * Jeden WebAnalytics hit: akce (parametr a=) a zbytek query - id udalosti (e=) a jeji parametry,
 * URL-encoded.
 */
public class WebAnalyticsRequest {

    private static final String E_PARAMETER = "&e=";                //Event id parametr

    public String action;

    private String mQuery;

    private WebAnalyticsRequest() {
    }

    public static WebAnalyticsRequest createRequest(StatsEvent event) {
        WebAnalyticsRequest request = new WebAnalyticsRequest();
        request.action = event.getWebAnalyticsAction();

        StringBuilder query = new StringBuilder();
        // The tail starts with '&' so it can follow other parameters. For example, id "a b" with
        // the params {x=1} gives "&e=a+b&x=1"; parameters follow the map's iteration order.
        query.append(E_PARAMETER).append(encode(event.getWebAnalyticsId()));
        Map<String, ? extends Object> params = event.getFlurryParams();
        if (params != null) {
            for (Map.Entry<String, ? extends Object> param : params.entrySet()) {
                Object value = param.getValue();
                // A null value still writes its key, as "&key=".
                query.append('&').append(encode(param.getKey())).append('=')
                        .append(value != null ? encode(value.toString()) : "");
            }
        }
        request.mQuery = query.toString();
        return request;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 je vzdy podporovano
            return value;
        }
    }

    /**
     * @return zbytek query hitu: "&e=<id>&<klic>=<hodnota>..."
     */
    @Override
    public String toString() {
        return mQuery;
    }

}

/*
 * Mutable settings read by the stats entry point and client: timeouts in milliseconds, headers,
 * scheme, the site parameter, and the fake and connectivity switches; onStart sets appVersion.
 */
package cz.obrirel.stats.webanalytics;

public class WebAnalyticsConfig {
    public int connectionTimeout = 3000;
    public int readTimeout       = 3000;
    public int attempts          = 3;
    public boolean keepAlive     = true;
    public String userAgent      = "";
    public boolean useSSL        = false;
    public String  a             = "";
    public String  s             = "";
    public boolean logConnectivity = false;
    public boolean fake          = false;
    String      appVersion  = null;
}

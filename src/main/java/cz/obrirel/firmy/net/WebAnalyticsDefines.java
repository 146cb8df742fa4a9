/*
 * Creates one WebAnalyticsConfig on the first getConfig call, fills its fields and the AnucClient
 * user agent, and returns that same instance afterwards.
 */
package cz.obrirel.firmy.net;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.stats.webanalytics.WebAnalyticsConfig;

public class WebAnalyticsDefines {
	private static WebAnalyticsConfig mWebConfig;

	public static WebAnalyticsConfig getConfig() {
		if (mWebConfig == null) {
			mWebConfig = new WebAnalyticsConfig();
			mWebConfig.a = "impress";
			mWebConfig.s = "firmy";
			mWebConfig.userAgent = AnucClient.getUserAgent();
		}
		return mWebConfig;
	}
}

package cz.obrirel.auth.anuc;

import cz.obrirel.anuc.AnucConfig;

public class AnucAuthorizedUtils {
	/**
	 * Built once, on first use, from the host current at that moment.
	 */
	private static AnucConfig sDefaultRusConfig;
	private static FrpcHost sDefaultHost = FrpcHost.FH_Prod;
	
	/**
	 * Possible hosts.
	 */
	public enum FrpcHost {
		FH_Devel("auth-devel.example", 443),
		FH_Prod("auth.example", 443),
		FH_Test("auth-test.example", 443);
		
		final String host;
		final int port;
		
		FrpcHost(String url, int port) {
			this.host = url;
			this.port = port;
		}
	}
	
	/**
	 * Set default frpc url. If not set its production.
	 * 
	 * @param host one of FrpcHost
	 */
	public static void setDefaultFrpcHost(FrpcHost host) {
		// Takes effect only if called before the first getDefaultRusFrpcConfig, because the config
		// is cached after that.
		sDefaultHost = host;
	}
	
	/**
	 * Get default frpc host.
	 */
	public static FrpcHost getDefaultHost() {
		return sDefaultHost;
	}
	
	/**
	 * Rus config for set default endpoint.
	 * 
	 * @see FrpcHost
	 * @see #setDefaultFrpcHost(FrpcHost) 
	 */
	public static AnucConfig getDefaultRusFrpcConfig() {
		if ( sDefaultRusConfig == null ) {
        	sDefaultRusConfig = new AnucConfig(sDefaultHost.host, sDefaultHost.port, "/");
        	sDefaultRusConfig.setUseSSL(true);
		}

		return sDefaultRusConfig;
	}
}

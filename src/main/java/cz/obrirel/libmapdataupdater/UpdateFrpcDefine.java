/*
 * Holds the field names used in update RPC structs, the selectable server endpoints and the shared
 * client configuration built from them. setFrpcHost records the chosen endpoint and rebuilds the
 * static frpcConfig. getDefaultFrpcConfig selects the production endpoint on first use if none was
 * set. The remaining helpers build the device model and OS strings that are sent with each
 * request.
 */
package cz.obrirel.libmapdataupdater;

import android.os.Build;

import cz.obrirel.anuc.AnucConfig;

public class UpdateFrpcDefine {
	
	/** FRPC struct identity definitions*/
	/** Update struct*/
	static public final String UPDATES = "updates";
	static public final String NAME = "name";
	static public final String ACTUALVERSION = "actualVersion";
	static public final String SIZE = "size";
	static public final String AVAILABLE = "available";
	static public final String DATA = "data";
	static public final String BASEPATH = "basePath";
	static public final String PATH = "path";
	static public final String HASH = "hash";
	static public final String FILES = "files";
	static public final String PREFIX = "prefix";
	/** Result of call*/
	static public final String STATUS = "status";
	static public final String STATUSMESSAGE = "statusMessage";
	/** Device info*/
	static public final String DPI = "dpi";
	static public final String DEVICEMODEL = "deviceModel";
	static public final String OS = "OS";
	static public final String APPVERSION = "appVersion";
	static public final String DEVICEID = "deviceID";
	/** Version info*/
	static public final String CURRENTMAP = "currentMap";
	static public final String CURRENTPOI = "currentPoi";
	static public final String STYLESETS = "styleSets";
	static public final String STYLE = "style";
	static public final String CURRENTONLINEMAPSTYLE = "currentOnlineMapStyle";
	static public final String CURRENTONLINEPOISTYLE = "currentOnlinePoiStyle";
	
	
	/**
	 * Each endpoint pairs a host with an RPC path and a port. Only the entry on port 443 gets TLS
	 * when createFrpcConfig builds its configuration.
	 */
	public enum FrpcHost {
		FH_Production("update-rpc.example", "/RPC2/", 443), 
		FH_ProductionBeta("beta.update-rpc.example", "/RPC2/", 80),
		FH_Devel("devel.update-rpc.example", "/RPC2/", 80),
		FH_Testing("testing.update-rpc.example", "/RPC2/", 80),
		FH_Gigabyte("local-test.example", "/", 3115);
		
		public final String host;
		public final String path;
		public final int port;

	    private FrpcHost(String host, String path, int port) {
	    	this.host = host;
	    	this.path = path;
	    	this.port = port;
	    }
	};
	
	/**
	 * Shared by every caller of getDefaultFrpcConfig and replaced whenever setFrpcHost is called,
	 * so tasks created afterwards use the new endpoint.
	 */
	static public AnucConfig frpcConfig;
	static private FrpcHost frpcHost; 

	/**
	 * Sets frpcHost before building the configuration, so both static fields always describe the
	 * same endpoint.
	 */
	static public void setFrpcHost(FrpcHost host) {
		frpcHost = host;
		frpcConfig = createFrpcConfig(host); 
	}
	

	
	static public AnucConfig getDefaultFrpcConfig() {
		if (frpcConfig == null) {
			setFrpcHost(FrpcHost.FH_Production);
		}
		return frpcConfig; 
	}

	static public AnucConfig createFrpcConfig(FrpcHost host) {
		// A null argument falls back to the host last set through setFrpcHost.
		FrpcHost source = (host != null ? host : frpcHost);
		AnucConfig frpcConfig = new AnucConfig();
		frpcConfig.setHost(source.host);
		frpcConfig.setPort(source.port);
		frpcConfig.setPath(source.path);
		// A host on port 443 is reached over TLS.
		frpcConfig.setUseSSL(source.port == 443);
		// Chunked transfer is turned off for every endpoint.
		frpcConfig.setUseChunkedData(false);
		return frpcConfig;
	}

	
	static public String getDeviceModel() {
		// Joins brand and model with an underscore; for example, brand B and model M give B_M.
		return Build.BRAND + "_" + Build.MODEL;
	}
	
	static public String getOS() {
		// For example, release 13 gives Android_13.
		return "Android" + "_" + Build.VERSION.RELEASE;
	}
	
}

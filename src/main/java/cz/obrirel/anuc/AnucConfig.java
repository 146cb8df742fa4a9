/*
 * Holds the settings for a call: target host, port and path, HTTP method, transport and response
 * unmarschaller choice, attempt count, buffer size and timeouts. buildUrl turns host, port, path
 * and an extra suffix into the request URL, choosing https or http by the SSL flag. Some options
 * are public fields set directly, others are private with setters. The defaults give FRPC over
 * POST on port 80 with path "/".
 */
package cz.obrirel.anuc;

import cz.obrirel.anuc.connectionwrapper.AbstractConnectionWrapper;
import cz.obrirel.anuc.unmarschaller.AbstractDataUnmarschaller;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * Konfigurace klienta: cil volani (host, port, cesta), zpusob prenosu a typ
 * unmarschalleru odpovedi. Vychozi nastaveni je FRPC pres POST.
 */
public class AnucConfig {

	public enum RequestMethod {
		GET, POST, PUT, DELETE
	}

	public enum ConnectionWrapper {
		Frpc, GeneralHttp, Custom
	}

	public enum DataUnmarschaller {
		Frpc, Json, PlainText, Custom
	}

	public ConnectionWrapper mConnectionWrapper = ConnectionWrapper.Frpc;
	public AbstractConnectionWrapper mCustomConncetionWrapper;

	public DataUnmarschaller mDataUnmarschaller = DataUnmarschaller.Frpc;
	public AbstractDataUnmarschaller mCustomDataUnmarschaller;

	public RequestMethod mRequestMethod = RequestMethod.POST;

	// 0 = vychozi velikost bufferu
	public int mBufferSize = 0;
	public int mAttempts = 3;
	public boolean mKeepAlive = true;

	private String mHost;
	private int mPort = 80;
	private String mPath = "/";
	private boolean mUseSSL = false;
	private boolean mUseChunkedData = false;

	// ms
	private int mConnectionTimeout = 5000;
	private int mReadTimeout = 10000;

	public AnucConfig() {
	}

	/**
	 * Leaves every other option at its default, so SSL stays off even when the port given is 443.
	 */
	public AnucConfig(String host, int port, String path) {
		mHost = host;
		mPort = port;
		mPath = path;
	}

	/**
	 * Sestavi URL scheme://host:port + cesta + suffix, pri chybe vraci null.
	 */
	public static URL buildUrl(AnucConfig config, String suffix) {
		try {
			// A null path or suffix counts as empty, so path "/api" with suffix "/x" gives file
			// "/api/x", and a null path with suffix "" gives an empty file.
			String file = (config.mPath != null ? config.mPath : "")
					+ (suffix != null ? suffix : "");
			return new URL(config.mUseSSL ? "https" : "http", config.mHost,
					config.mPort, file);
		} catch (MalformedURLException e) {
			// Callers get null instead of an exception, so they must check the result before
			// opening a connection.
			return null;
		}
	}

	public boolean useSSL() {
		return mUseSSL;
	}

	public RequestMethod getRequestMethod() {
		return mRequestMethod;
	}

	public boolean useChunkedData() {
		return mUseChunkedData;
	}

	public int getConnectionTimeout() {
		return mConnectionTimeout;
	}

	public int getReadTimeout() {
		return mReadTimeout;
	}

	public void setHost(String host) {
		mHost = host;
	}

	public void setPort(int port) {
		mPort = port;
	}

	public void setPath(String path) {
		mPath = path;
	}

	public void setUseSSL(boolean useSSL) {
		mUseSSL = useSSL;
	}

	public void setUseChunkedData(boolean useChunkedData) {
		mUseChunkedData = useChunkedData;
	}

	public void setConnectionWrapper(ConnectionWrapper connectionWrapper) {
		mConnectionWrapper = connectionWrapper;
	}

	public void setDataUnmarschaller(DataUnmarschaller dataUnmarschaller) {
		mDataUnmarschaller = dataUnmarschaller;
	}

}

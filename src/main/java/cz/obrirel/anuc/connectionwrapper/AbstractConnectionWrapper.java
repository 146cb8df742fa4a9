/*
 * Base for objects that turn a remote method name and its parameters into an HTTP request.
 * prepareConnection asks prepareUrl for the address, opens the connection and configures it from
 * the shared AnucConfig, and flush writes the body. Subclasses can build the URL and headers from
 * packed parameters, so prepareParams has to run before prepareConnection. The status and
 * content-type checks accept everything here and are left for subclasses to narrow.
 */
package cz.obrirel.anuc.connectionwrapper;

import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucConnectionException;
import cz.obrirel.anuc.AnucDataException;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

public abstract class AbstractConnectionWrapper {
	
	protected String mMethodName;
	
	protected Object[] mParams;
	
	protected AnucConfig mConfiguration;
	
	public AbstractConnectionWrapper(AnucConfig config, String methodName, Object[] params) {
		mMethodName = methodName;
		mParams = params;
		mConfiguration = config;
	}
	
	/**
	 * Hook for packing mParams before the connection is built; it does nothing here.
	 */
	public void prepareParams() throws AnucDataException {}
	
	public URL prepareUrl() {
		return AnucConfig.buildUrl(mConfiguration, mMethodName);
	}
	
	public HttpURLConnection prepareConnection() throws AnucConnectionException {
		HttpURLConnection connection;
		try {
			connection = null;
			URL url = prepareUrl();
			
			// A null URL is reported as AnucConnectionException instead of failing later on
			// openConnection.
			if (url == null) {
				throw new AnucConnectionException("Frpc url is null! Check your FrpcConfig.", null);
			}
			
			if (mConfiguration.useSSL()) {
				HttpsURLConnection sslCon = (HttpsURLConnection) url.openConnection();
				connection = sslCon;
			} else {
				connection = (HttpURLConnection) url.openConnection();
			}
			
			connection.setDoInput(true);
		    connection.setRequestMethod(mConfiguration.getRequestMethod().name());
		    // Only POST and PUT send a request body, so only they enable output; other methods
		    // must carry their data elsewhere, such as in the URL.
		    if (mConfiguration.getRequestMethod() == AnucConfig.RequestMethod.POST || mConfiguration.getRequestMethod() == AnucConfig.RequestMethod.PUT) {
		    	connection.setDoOutput(true);
		    }
		    if (mConfiguration.useChunkedData()) {
		    	// A chunk length of 0 lets HttpURLConnection choose its default chunk size, so the
		    	// body streams without a preset Content-Length.
		    	connection.setChunkedStreamingMode(0);
		    }
		    connection.setConnectTimeout(mConfiguration.getConnectionTimeout());
		    connection.setReadTimeout(mConfiguration.getReadTimeout());
		} catch (MalformedURLException mue) {
			throw new AnucConnectionException(mue.toString(), mue);
		} catch (IOException ioe) {
			throw new AnucConnectionException(ioe.toString(), ioe);
		}
		return connection;
	}
	
	/**
	 * Hook that accepts any status code.
	 */
	public boolean checkHttpStatus(int status, String statusMessage) {
		return true;
	}
	
	/**
	 * Hook that accepts any content type.
	 */
	public boolean checkContentType(String contentType) {
		return true;
	}
	
	/**
	 * Writes the request body to the connection's output stream; each subclass decides the body's
	 * format.
	 */
	public abstract void flush(OutputStream os) throws IOException, AnucDataException;
	
}

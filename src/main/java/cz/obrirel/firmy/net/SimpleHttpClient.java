/*
 * Wraps HttpURLConnection to open a request, optionally send form or binary POST data, and return
 * the response body stream. Each get call rebuilds mUrl and mConnection from the current settings,
 * so getConnection exposes only the most recent request. The method must be chosen with
 * setHttpMethod before get is called. Errors from getInputStream are printed and leave the
 * returned stream null, and the getAsString variants hand that stream to StringUtils for reading.
 */
package cz.obrirel.firmy.net;

import cz.telsavan.util.StringUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SimpleHttpClient {

    protected URL mUrl;
    protected HttpURLConnection mConnection;
    protected boolean mUseChunk = false;
    /**
     * Both timeouts are in milliseconds, 10 seconds each by default, and prepareConnection applies
     * them.
     */
    protected int mConnectionTimeout = 10000;
    protected int mReadTimeout = 10000;
    protected boolean mAcceptGzip = false;
    protected HttpMethod mHttpMethod = HttpMethod.GET;


    /**
     * Returns null for a malformed address after printing the exception.
     */
    protected URL prepareURL(String url) {
        URL result = null;
        try {
            result = new URL(url);
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return result;
    }

    public void setHttpMethod(HttpMethod method) {
        mHttpMethod = method;
    }

    public HttpURLConnection getConnection() {
        return mConnection;
    }

    public InputStream get(String urlAddress) {
        mUrl = prepareURL(urlAddress);
        InputStream is = null;
        if (mUrl == null)
            return null;
        try {
            // Here mHttpMethod only sets the verb; no body is written even for POST.
            mConnection = prepareConnection((HttpURLConnection) mUrl.openConnection());
            mConnection.setRequestMethod(mHttpMethod.name());
            is = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    public InputStream get(String urlAddress, HashMap<String, String> params, boolean encodeParamsUtf) {
        String uriParams = buildUrlParamsString(params, encodeParamsUtf);
        // For GET the parameters go into the query string, so {q=pizza} gives urlAddress +
        // "?q=pizza". For POST the URL stays bare and the same string is sent as the form body.
        mUrl = prepareURL(mHttpMethod == HttpMethod.GET ? urlAddress + '?' + uriParams : urlAddress);

        try {
            mConnection = prepareConnection((HttpURLConnection) mUrl.openConnection());
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        // The body has to be written before getInputStream, because reading the response sends the
        // request.
        if (mHttpMethod == HttpMethod.POST)
            sendPostData(mConnection, uriParams);

        InputStream is = null;
        try {
            is = mConnection.getInputStream();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return is;
    }

    public InputStream get(String urlAddress, HashMap<String, String> params, byte[] payload, boolean encodeParamsUtf) {
        String uriParams = buildUrlParamsString(params, encodeParamsUtf);
        // Here the parameters are always appended to the URL, and a POST body carries the raw
        // payload bytes instead.
        urlAddress += '?' + uriParams;
        mUrl = prepareURL(urlAddress);
        try {
            mConnection = prepareConnection((HttpURLConnection) mUrl.openConnection());
        } catch (IOException e1) {
            e1.printStackTrace();
        }

        if (mHttpMethod == HttpMethod.POST)
            sendPostData(mConnection, payload);

        InputStream is = null;
        try {
            is = mConnection.getInputStream();
        } catch (IOException e) {            
            e.printStackTrace();
        }
        return is;
    }

    public String getAsString(String urlAddress) {
        InputStream is = get(urlAddress);
        return StringUtils.stringFromInputStream(is);
    }

    public String getAsString(String urlAddress, HashMap<String, String> params, boolean encodeParamsUtf) {
        InputStream is = get(urlAddress, params, encodeParamsUtf);
        return StringUtils.stringFromInputStream(is);
    }

    protected HttpURLConnection prepareConnection(HttpURLConnection connection) {
        // Chunk length 0 lets HttpURLConnection choose its default chunk size.
        if (mUseChunk)
            connection.setChunkedStreamingMode(0);
        connection.setConnectTimeout(mConnectionTimeout);
        connection.setReadTimeout(mReadTimeout);
        if (mAcceptGzip) {
            // This only announces gzip support; the returned stream is passed back as received, so
            // callers reading it must handle a gzip body.
            connection.setRequestProperty("Accept-encoding", "gzip");
        }

        return connection;
    }

    private static boolean sendPostData(HttpURLConnection con, String postData) {
        boolean result = false;
        try {
            con.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return false;
        }

        con.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
        // getBytes uses the platform default charset. Content-Length is that byte count, which
        // matches the fixed-length streaming mode set below.
        byte[] postBytes = postData.getBytes();
        int postDataLength = postBytes.length;
        con.setRequestProperty("Content-Length", "" + Integer.toString(postDataLength));
        con.setRequestProperty("Content-Language", "en-US");
        // Fixed-length mode requires exactly postDataLength bytes to be written, or the request
        // fails.
        con.setFixedLengthStreamingMode(postDataLength);
        con.setUseCaches (false);
        con.setDoInput (true);
        con.setDoOutput (true);

        DataOutputStream wr;
        try {
            wr = new DataOutputStream(con.getOutputStream());
            wr.write(postBytes);
            wr.flush();
            wr.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    protected static boolean sendPostData(HttpURLConnection con, byte[] postData) {
        boolean result = false;
        try {
            con.setRequestMethod("POST");
        } catch (ProtocolException e) {
            e.printStackTrace();
            return result;
        }

        con.setRequestProperty("Content-Type","application/octet-stream");
        int postDataLength = postData.length;
        con.setRequestProperty("Content-Length", "" + Integer.toString(postDataLength));
        con.setRequestProperty("Content-Language", "en-US");
        // The binary body is streamed in chunks of the default size.
        con.setChunkedStreamingMode(0);
        con.setUseCaches (false);
        con.setDoInput (true);
        con.setDoOutput (true);

        OutputStream wr;
        try {
            wr = new BufferedOutputStream(con.getOutputStream());
            wr.write(postData);
            wr.flush();
            wr.close();
            result = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Joins params as key=value pairs separated by '&', in HashMap iteration order, which is not
     * defined. With encodeUtf only the values are URL-encoded, so {q="a b"} gives q=a+b while keys
     * pass unchanged. params must not be null, and an empty map gives an empty string.
     */
    public static String buildUrlParamsString(HashMap<String, String> params, boolean encodeUtf) {
        StringBuilder uriParamsBuilder = new StringBuilder();
        Set<Map.Entry<String, String>> entrySet = params.entrySet();
        try {
            int i = 0;
            for (Map.Entry<String, String> entry : entrySet) {
                if(i > 0)
                    uriParamsBuilder.append('&');

                if(encodeUtf)
                    uriParamsBuilder.append(entry.getKey()).append('=').append( URLEncoder.encode(entry.getValue(), "UTF-8"));
                else 
                    uriParamsBuilder.append(entry.getKey()).append('=').append(entry.getValue());
                
                i++;
            }
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }

        return uriParamsBuilder.toString();
    }

    public enum HttpMethod {
        GET, POST
    }
}

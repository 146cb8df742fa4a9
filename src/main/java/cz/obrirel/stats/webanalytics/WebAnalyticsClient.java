/*
 * Background thread that sends queued analytics requests one at a time as HTTP GET hits.
 * addRequest appends under the object's lock and wakes the thread. run waits while the queue is
 * empty, polls one request and calls hit outside the lock, so network I/O never blocks producers.
 * Each hit builds a URL from the config plus a timestamp-and-random id, sends the stored cookie
 * and keeps the first segment of any Set-Cookie reply. The cookie is loaded from preferences in
 * the constructor and saved by finish, so it outlives each client.
 */
package cz.obrirel.stats.webanalytics;

import android.content.SharedPreferences;
import android.util.Log;

import cz.obrirel.stats.SznStats;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Random;

/**
 * WebAnalytics klient 
 */
public class WebAnalyticsClient extends Thread {

    private static final String PREFERENCE_COOKIE   = "webAnalCookie";

    private static final String HOST        = "://stats.example/hit/?";

    private static final String A_PARAMETER = "&a=";                //Action parametr
    private static final String S_PARAMETER = "&s=";                //Site parametr
    private static final String ID_PARAMETER = "&id=";              //ID parametr
    private static final String V_PARAMETR = "&v=";                 //Version parametr
    private static final String V_FORMAT = "APP_AND_";              //Version format

    private WebAnalyticsConfig mConfig;
    private boolean mRunning;
    private SharedPreferences mPreferences;

    private Queue<WebAnalyticsRequest> mQueue = new LinkedList<>();

    private HttpURLConnection mConnection;

    private URL mUrl;
    /**
     * Holds only the name=value part of the last Set-Cookie and is sent with every hit.
     */
    private String mCookie = "";
    private Random mRandom = new Random();
    private SimpleDateFormat mDateFormat = new SimpleDateFormat("ddMMyyyyHHmmss");

    public WebAnalyticsClient(WebAnalyticsConfig config, SharedPreferences preferences){
        super();
        mRunning = false;
        mConfig  = config;
        mPreferences = preferences;
        mCookie  = loadCookie();
    }

    private String loadCookie(){
        return mPreferences.getString(PREFERENCE_COOKIE, "");
    }

    private void saveCookie(String cookie){
        // commit writes synchronously, so finish blocks its caller until the cookie is stored.
        mPreferences.edit().putString(PREFERENCE_COOKIE, cookie).commit();
    }

    @Override
    public void run() {

        mRunning = true;
        while(mRunning){
            synchronized (this){
                // mRunning is rechecked under the lock so that a finish arriving before wait is
                // not missed. The queue check avoids waiting while requests are pending, and an
                // interrupt just loops around.
                if( mRunning && mQueue.isEmpty() ){
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }

            // If finish woke the thread with an empty queue, this is null and the loop then exits.
            WebAnalyticsRequest request = getRequest();
            if( request != null ){
                hit(request);
            }

        }

    }

    /**
     * Synchronized because notifyAll needs the lock, and it reaches a thread waiting on the same
     * monitor.
     */
    public synchronized void finish(){
        saveCookie(mCookie);
        mRunning = false;
        notifyAll();
    }

    public void cancel(){

    }

    public synchronized void addRequest(WebAnalyticsRequest request){
        mQueue.add(request);
        notifyAll();
    }


    /**
     * Synchronized because LinkedList is not thread-safe and addRequest runs on other threads.
     */
    private synchronized WebAnalyticsRequest getRequest(){
        WebAnalyticsRequest request = mQueue.poll();
        return request;
    }


    private void hit(WebAnalyticsRequest request){

        // Any URL, I/O or security failure is swallowed; the request is dropped without retry and
        // the cookie stays unchanged.
        try {
            String time = mDateFormat.format(new Date());
            // The id is the ddMMyyyyHHmmss timestamp, a dot, and a random int in [0,
            // Integer.MAX_VALUE).
            String id = time + "." + mRandom.nextInt(Integer.MAX_VALUE);
            // E.g. useSSL false, action "x", s "y" and appVersion "1.0" give "http" + HOST +
            // "&a=x&s=y&id=<id>&v=APP_AND_1.0".
            String path = (mConfig.useSSL ? "https" : "http") + HOST + A_PARAMETER + request.action
                    + S_PARAMETER + mConfig.s + ID_PARAMETER + id + V_PARAMETR + V_FORMAT + mConfig.appVersion;

            String rus = SznStats.getRus();
            if( rus != null ){
                path += "&rus="+rus;
            }

            // Whatever request.toString() returns is appended verbatim.
            path += request.toString();
            mUrl = new URL(path);

            // Fake mode only logs the URL; no connection is opened.
            if( !mConfig.fake ){
                if (mUrl != null) {

                    mConnection = (HttpURLConnection) mUrl.openConnection();
                    mConnection.setConnectTimeout(mConfig.connectionTimeout);
                    mConnection.setReadTimeout(mConfig.readTimeout);

                    mConnection.setRequestProperty("Accept-encoding", "gzip");
                    mConnection.setRequestProperty("Content-Type", "text/plain");
                    mConnection.setRequestProperty("Accept", "image/gif");
                    mConnection.setRequestProperty("User-Agent", mConfig.userAgent);
                    mConnection.setRequestProperty("Cookie", mCookie);

                    if (mConfig.keepAlive) {
                        mConnection.setRequestProperty("Connection", "keep-alive");
                    }

                    // This sends the request; an error status raises IOException, which is caught
                    // below.
                    InputStream response   = mConnection.getInputStream();

                    BufferedReader r = new BufferedReader(new InputStreamReader(response));
                    StringBuilder total = new StringBuilder();
                    try {
                        // The body is read to the end and discarded, which lets a keep-alive
                        // connection be reused.
                        for (String line; (line = r.readLine()) != null; ) {
                            total.append(line);
                        }
                    } finally {
                        r.close();
                    }

                    String cookie = mConnection.getHeaderField("Set-Cookie");
                    if( cookie != null ){
                        // "sid=abc; Path=/" keeps "sid=abc". Only a header made of nothing but
                        // semicolons splits to an empty array and clears the cookie.
                        String[] temp = cookie.split(";");
                        if( temp.length != 0 ){
                            mCookie = temp[0];
                        }else{
                            mCookie = "";
                        }
                    }
                }
            }else{
                Log.d("WebAnalytics", String.format("WebAnalytics hit %s", path));
            }

        } catch (MalformedURLException e) {
        } catch (IOException e) {
        } catch (SecurityException e){
        } finally {
            // With keepAlive the connection is left open in the field; otherwise it is
            // disconnected and cleared.
            if (mConnection != null && !mConfig.keepAlive) {
                mConnection.disconnect();
                mConnection = null;
            }
        }
    }

}

package cz.obrirel.auth.anuc;

import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucHttpException;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountAuthenticator;

import java.io.IOException;
import java.util.HashMap;

/**
 * Generic class to run Seznam Authenticator authorized frpc method. 
 *
 * @param <T> result type.
 */
public abstract class AnucAuthorizedAsyncTask<T> extends AsyncTask<Object, Void, AnucAuthorizedResult<T>> {
	/**
	 * Cookie name that carries the session id on requests and is read back from responses.
	 * AnucAuthorizedMethodExecutor uses it too.
	 */
	final static String SESSION_COOKIE = "ds";

    private Context mContext;
	private SznAccount mSznAccount;
    private String mSznServiceId;
    private AnucClient mClient;
    private CallResult mFrpcResult;

    private String mMethod;
    private Object[] mParams;
    private AccountManager mAccountManager;

	public AnucAuthorizedAsyncTask(Context context, SznAccount account, String serviceId) {
        mContext = context;
        mSznAccount = account;
        mSznServiceId = serviceId;
        
        mAccountManager = AccountManager.get(mContext);
    }
    
    /**
     * From Honeycomb on, plain execute() runs tasks one at a time on a single thread. Using the
     * thread pool lets several authorized calls run in parallel, as execute() already does on
     * older versions.
     */
    @SuppressLint("NewApi")
	public final void executeMethod(Object... params) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else{
            execute(params);
        }
    }

    /**
     * Runs the call at most twice. A body status of 402 or an HTTP 403 invalidates the cached
     * token and retries once with a fresh one. A second rejection is stored as code + 1000 so
     * onPostExecute can tell it apart from authenticator failures.
     */
    @Override
    protected final AnucAuthorizedResult<T> doInBackground(Object... params) {    	
    	
    	AnucConfig config = getConfig();
		
		mMethod = getMethod();
		mClient = new AnucClient(config);
		
		mParams = params;
		boolean retry = false;
		AnucAuthorizedResult<T> result = null;
		CallResult localCallResult;
		
		do {
			result = getAuthorizedResult();
			// Authenticator failures return before any call is made, so mFrpcResult stays null.
			if ( result.authenticatorStatus != AnucAuthorizedResult.AUTHENTICATOR_STATUS_OK ) {
				return result;
			}
			
			localCallResult = callFrpcMethod(result.getSessionId());
			
			if ( localCallResult.status == CallResult.CallResultStatus.ResultOk && localCallResult.data != null
					&& localCallResult.data.getInt("status") == 402 ) { // not authorized
				if ( !retry ) {
					// Invalidating makes the next getAuthToken fetch a new token instead of
					// returning the rejected one.
					mAccountManager.invalidateAuthToken(SznAccountAuthenticator.sAccountType, result.getSessionId());
					retry = true;
				} else {
					// already retry - mark as error
					result.setAuthorizationError(402+1000, localCallResult.data.getString("statusMessage"));
					retry = false;
				}
			} else if ( localCallResult.status == CallResult.CallResultStatus.ResultHttpError ) { 
				// This cast relies on a ResultHttpError always carrying an AnucHttpException.
				AnucHttpException e = (AnucHttpException) localCallResult.errorSource;
				if ( e.getHttpStatus() == 403 ) { // not authorized by HTTP code
					if ( !retry ) {
						mAccountManager.invalidateAuthToken(SznAccountAuthenticator.sAccountType, result.getSessionId());
						retry = true;
					} else {
						// already retry - mark as error
						result.setAuthorizationError(403+1000, e.getHttpStatusMessage());
						retry = false;
					}
				} else {
					// Other HTTP errors end the loop with the status still OK and no result set,
					// so onResult receives null.
					retry = false;
				}
			} else if ( localCallResult.status != CallResult.CallResultStatus.ResultOk ) {
				// propagate call result
				result.setFrpcResult(localCallResult);
				retry = false;
			} else {
				// Runs on the worker thread. The default implementation throws, so subclasses must
				// override it.
				T data = handleResult(localCallResult);
				
				result.setResult(data);
				result.setFrpcResult(localCallResult);
				retry = false;
			}
		} while ( retry );
		
		// store it in private variable to allow access it later (see getResult)
		mFrpcResult = localCallResult;
		
		// return operation result
        return result;
    }
    
	/**
	 * future.getResult() blocks, so this must run off the main thread. Every AccountManager
	 * exception becomes status 500.
	 */
	private AnucAuthorizedResult<T> getAuthorizedResult() {
    	AccountManagerFuture<Bundle> future = mAccountManager.getAuthToken(mSznAccount, mSznServiceId, false, null, null);
		AnucAuthorizedResult<T> result;
		
		try {
			Bundle bundle = future.getResult();
			if ( bundle.containsKey(AccountManager.KEY_AUTHTOKEN) ) {
				String sessionId = bundle.getString(AccountManager.KEY_AUTHTOKEN);				
				result = new AnucAuthorizedResult<T>(AnucAuthorizedResult.AUTHENTICATOR_STATUS_OK, AnucAuthorizedResult.AUTHENTICATOR_STATUS_MESSAGE_OK);
				result.setSessionId(sessionId);
			} else {
				// Bundle.getInt returns 0 when no error code is present.
				int errorCode = bundle.getInt(AccountManager.KEY_ERROR_CODE);
				String errorMessage = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
				result = new AnucAuthorizedResult<T>(errorCode, errorMessage);
			}
		} catch (OperationCanceledException e1) {
			result = new AnucAuthorizedResult<T>(500, e1.toString());
		} catch (AuthenticatorException e1) {
			result = new AnucAuthorizedResult<T>(500, e1.toString());
		} catch (IOException e1) {
			result = new AnucAuthorizedResult<T>(500, e1.toString());
		}
		
		return result;
    }
    
    private CallResult callFrpcMethod(String sessionId) {
    	// Clears cookies from the previous attempt, so a retry sends only the new session id and
    	// does not read back a stale rotated token.
    	mClient.clearRequestCookies();
    	mClient.clearResponseCookies();
		HashMap<String, String> cookies = new HashMap<String, String>();
		cookies.put(SESSION_COOKIE, sessionId);
		mClient.setRequestCookies(cookies);
		
		// allow user to set any property before call
		onPreAuthorizedMethodCallCheck(mSznAccount, mClient);
		CallResult result = mClient.callAsResult(mMethod, mParams);
		
		// get new auth token if any
		HashMap<String, String> respCookies = mClient.getResponseCookies();
		// The server may rotate the session. Storing the new cookie makes later calls use it.
		if ( respCookies != null ) {
			String authToken = respCookies.get(SESSION_COOKIE);
			if ( authToken != null ) {
				mAccountManager.setAuthToken(mSznAccount, mSznServiceId, authToken);
			}
		}
		
		return result;
	}
    
    /**
     * Override this to manipulate with result in same worker thread. This method is
     * called if response status is OK. And must return result object.
     * 
     * @param frpcResult the result object returned by callAsResult method
     * @return the result object to be used in {@link #onResult(Object data)} later
     * on in UI thread.  
     */
    protected T handleResult(CallResult frpcResult) {
    	throw new AssertionError("Not implemented");
    }
	
    @Override
    protected final void onPostExecute(AnucAuthorizedResult<T> result) {
    	// Values above 1000 mark a repeated 402/403. Any other non-OK value is an authenticator
    	// failure.
    	if ( result.authenticatorStatus > 1000 ) {
    		onMethodNotAuthorized(result.authenticatorStatus - 1000, result.authenticatorStatusMessage);
    		return;
    	} else if (result.authenticatorStatus != AnucAuthorizedResult.AUTHENTICATOR_STATUS_OK) {
    		onAuthorizationFailed(result.authenticatorStatus, result.authenticatorStatusMessage);
    		return;
    	}
    	
    	onResult(result.getResult());
   	
    }
    
    /**
     * Called when result is successfully received.
     * 
     * @param data resuult object
     */
    protected void onResult(T data) {}
    
    /**
     * Called when authorization failed by authenticator.
     * 
     * @param status SznAuthenticator status code
     * @param statusMessage status message
     */
    protected void onAuthorizationFailed(int status, String statusMessage) {}
    
    /**
     * Called if method not authorized - there is no access to method for particular user.
     * 
     * @param status status code
     * @param statusMessage status message
     */
    protected void onMethodNotAuthorized(int status, String statusMessage) {}
    
    /**
     * Called before method called with expected Anuc client. Set any property to Anuc client
     * before call.
     * 
     * @param uc user account
     * @param client anuc client
     * @return status code
     */
    protected int onPreAuthorizedMethodCallCheck(SznAccount uc, AnucClient client) { 
    	// Default passes the check. This task ignores the value.
    	return 200; 
    }
    
    /**
     * Get params passed to executeMethod. Do not alter them.
     * @return frpc method params
     */
    public Object[] getParams() {
    	return mParams;
    }
    
    /**
     * Get account used for the call.
     * 
     * @return SznAccount
     */
    public SznAccount getAccount() {
    	return mSznAccount;
    }
    
    /**
     * Get local call result or null if error happened before Frpc call.
     * 
     * @return CallResult.
     */
    public CallResult getResult() {
    	return mFrpcResult;
    }

	/**
	 * Return frpc config to be used for connect to frpc service.
	 * 
	 * @return AnucConfig.
	 */
	abstract protected AnucConfig getConfig();

	/**
	 * Return frpc method to be called.
	 */
	abstract protected String getMethod();
}

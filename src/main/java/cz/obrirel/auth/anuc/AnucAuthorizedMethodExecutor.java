/*
 * Runs a remote method for an Android account, sending the account's auth token as the session
 * cookie. executeMethod gets a token through getSessionId, retrying failed fetches up to the
 * configured count. callFrpcMethod then sends the call and stores any renewed session cookie back
 * as the token. If the server rejects the session (status 402 in the response data, or HTTP 403),
 * the token is invalidated and the sequence runs once more; a second rejection throws. An optional
 * AuthorizationCheckInterface can veto each call just before it is sent.
 */
package cz.obrirel.auth.anuc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.content.Context;
import android.util.Log;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.AnucHttpException;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.SznAccountAuthenticator;

import java.io.IOException;
import java.util.HashMap;

public class AnucAuthorizedMethodExecutor {
	/**
	 * Values that AuthorizationCheckInterface may return; any value other than 600 or 601 lets the
	 * call go ahead.
	 */
	public static final int AUTHORIZATION_CHECK_OK = 200;
	public static final int ERROR_POST_AUTHORIZATION = 600;
	public static final int ERROR_POST_AUTHORIZATION_OTHER = 601;
	
	private AccountManager mAccountManager;
	private AnucClient mClient;
	private AnucConfig mFrpcConfig;
	private String mSznServiceId;
	/**
	 * Extra token fetches after the first failure, so the default of 3 allows four attempts in
	 * all.
	 */
	private int mAuthorizationRetryCount = 3;
	private AuthorizationCheckInterface mAuthorizationCheckInterface;

	public AnucAuthorizedMethodExecutor(Context context, String sznServiceId, AnucConfig config) {
		mSznServiceId = sznServiceId;
		mFrpcConfig = config;
		mAccountManager = AccountManager.get(context);
		mClient = new AnucClient(mFrpcConfig);
	}
	
	/**
	 * Monitors auth token expiration and retry operation again if unauthorized.
	 * 
	 * @param account account used to authorize the call
	 * @param method frpc method name
	 * @param params method params
	 * @return call result
	 * @throws SznAuthorizationException
	 * @throws SznPostAuthorizationException 
	 */
	public CallResult executeMethod(Account account, String method, Object...params) throws SznAuthorizationException, SznPostAuthorizationException {
		CallResult localCallResult;
		
		boolean retry = false;
		// The outer loop runs at most twice, because a second session rejection throws instead of
		// setting retry again.
		do {
			String sessionId;
			// The counter resets on each outer pass, so the pass after an invalidated token gets
			// the full fetch budget again.
			int authorizationRetry = 0;
			
			// retry gathering session id as it can fail from different reasons
			// network connectivity, password etc.
			do {
				try {
					sessionId = getSessionId(account);
					break;
				} catch (SznAuthorizationException e) {
					// With count 3, failures leave the counter at 1, 2 and 3, and the fourth
					// failure throws; a negative count throws on the first failure.
					if ( authorizationRetry >= mAuthorizationRetryCount ) {
						throw e;
					}
					
					authorizationRetry++;
					Log.w("FrpcAuthorizedMethodExecutor", "Get sessionId failed, retry: " + authorizationRetry);
				}
			} while ( true );
			
			// Exceptions thrown by the check inside callFrpcMethod leave executeMethod directly
			// and are not retried.
			localCallResult = callFrpcMethod(account, sessionId, method, params);
			
			if ( localCallResult.status == CallResult.CallResultStatus.ResultOk && localCallResult.data != null
					&& localCallResult.data.getInt("status") == 402 ) { // not authorized
				if ( retry ) {
					// already retry - mark as error
					throw new SznAuthorizationException(402, localCallResult.data.getString("statusMessage"), null);
				}
				
				retry = true;
				// Invalidating the rejected token makes the next getSessionId ask the
				// authenticator for a fresh one instead of returning the cached value.
				mAccountManager.invalidateAuthToken(SznAccountAuthenticator.sAccountType, sessionId);
			} else if ( localCallResult.status == CallResult.CallResultStatus.ResultHttpError ) { 
				AnucHttpException e = (AnucHttpException) localCallResult.errorSource;
				if ( e.getHttpStatus() == 403 ) { // not authorized by HTTP code
					if ( retry ) {
						// already retry - mark as error
						throw new SznAuthorizationException(403, e.getHttpStatusMessage(), null);
					}
					
					retry = true;
					mAccountManager.invalidateAuthToken(SznAccountAuthenticator.sAccountType, sessionId);
				} else {
					retry = false;
				}
			} else {
				// Any other outcome, including non-OK call statuses that are not HTTP errors, goes
				// back to the caller without an exception.
				retry = false;
			}
			
		} while ( retry );
		
		return localCallResult;
	}
	
	/**
	 * blockingGetAuthToken blocks, so executeMethod must run off the main thread; all three
	 * checked exceptions become code 500 with the cause attached.
	 */
	private String getSessionId(Account account) throws SznAuthorizationException {
    	String sessionId;
    	
		try {
			sessionId = mAccountManager.blockingGetAuthToken(account, mSznServiceId, false);
		} catch (OperationCanceledException e) {
			throw new SznAuthorizationException(500, e.toString(), e);
		} catch (AuthenticatorException e) {
			throw new SznAuthorizationException(500, e.toString(), e);
		} catch (IOException e) {
			throw new SznAuthorizationException(500, e.toString(), e);
		}
    	
    	return sessionId;
    }
	
	private CallResult callFrpcMethod(Account account, String sessionId, String method, Object...params) throws SznAuthorizationException, SznPostAuthorizationException {
		// Clearing both cookie sets stops a session cookie from an earlier call being read back
		// below as a renewed token.
		mClient.clearRequestCookies();
		mClient.clearResponseCookies();
		HashMap<String, String> cookies = new HashMap<String, String>();
		cookies.put(AnucAuthorizedAsyncTask.SESSION_COOKIE, sessionId);
		mClient.setRequestCookies(cookies);
		
		// authorization check
		if ( mAuthorizationCheckInterface != null ) {
			int status = mAuthorizationCheckInterface.onPreAuthorizedMethodCallCheck(account, mClient);
			// Code 600 becomes SznAuthorizationException, while 601 becomes
			// SznPostAuthorizationException, so callers can tell them apart.
			if ( status == ERROR_POST_AUTHORIZATION ) {
				throw new SznAuthorizationException(ERROR_POST_AUTHORIZATION, "Post authorization failed: " + status, null);
			}
			if ( status == ERROR_POST_AUTHORIZATION_OTHER ) {
				throw new SznPostAuthorizationException("Post authorization failes: " + status);
			}
		}

		CallResult result = mClient.callAsResult(method, params);
		
		// get new auth token if any
		HashMap<String, String> respCookies = mClient.getResponseCookies();
		// A session cookie in the response replaces the stored token, so the next fetch returns
		// the renewed session.
		if ( respCookies != null ) {
			String authToken = respCookies.get(AnucAuthorizedAsyncTask.SESSION_COOKIE);
			if ( authToken != null ) {
				mAccountManager.setAuthToken(account, mSznServiceId, authToken);
			}
		}
		
		return result;
	}
	
	public void setAuthorizationCheckInterface(AuthorizationCheckInterface checkInterfrace) {
		mAuthorizationCheckInterface = checkInterfrace;
	}
	
	public void setAuhorizationRetryCount(int count) {
		mAuthorizationRetryCount = count;
	}
	
	/**
	 * Allows validating authorization before an authorized method call.
	 */
	public interface AuthorizationCheckInterface {
		
		/**
		 * Called after the session cookie is set and before the method call.
		 * 
		 * @param account used to authorize FRPC call
		 * @param client currently used by executor
		 * @return AUTHORIZATION_CHECK_OK, ERROR_POST_AUTHORIZATION or ERROR_POST_AUTHORIZATION_OTHER
		 */
		int onPreAuthorizedMethodCallCheck(Account account, AnucClient client);
	}
	
	/**
	 * Codes used are 500 for token fetch failures, 402 or 403 for a repeated rejection and 600
	 * from the check; the code and message are kept only in these fields, since no detail is
	 * passed to Exception.
	 */
	public static class SznAuthorizationException extends Exception {
		public final int errorCode;
		public final String errorMessage;
		public final Exception origException;		
		
		private static final long serialVersionUID = 1390919064037924892L;

		public SznAuthorizationException(int code, String message, Exception orig) {
			errorCode = code;
			errorMessage = message;
			origException = orig;
		}
	}
	
	public static class SznPostAuthorizationException extends Exception {

		private static final long serialVersionUID = 1L;
		
		public SznPostAuthorizationException(String detailMessage) {
            super(detailMessage);
        }
		
		public SznPostAuthorizationException(Throwable wrapped) {
            super(wrapped);
        }
		
		public SznPostAuthorizationException(String msg, Throwable wrapped) {
            super(msg, wrapped);
        }

		
	}
}

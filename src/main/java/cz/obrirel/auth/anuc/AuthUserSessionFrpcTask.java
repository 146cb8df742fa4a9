/*
 * Logs a user in by calling authUserSession with username, domain and password hash on the default
 * host config, then turns the response status into one of three listener callbacks. login stores
 * the credentials so onPostExecute can build a UserInfo from them together with the returned
 * userId and session.
 */
package cz.obrirel.auth.anuc;

import cz.obrirel.anuc.AnucAsyncTask;
import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;

import java.util.HashMap;

public class AuthUserSessionFrpcTask extends AnucAsyncTask<CallResult> {
	public static final String PARAM_USERID = "userId";
	public static final String PARAM_SESSION = "session";
	public static final String PARAM_CLIENT_IP = "clientIp";
	public static final String PARAM_USER_AGENT = "userAgent";
	public static final String PARAM_STATUSMESSAGE = "statusMessage";
	public static final String PARAM_STATUS = "status";
	public static final String PARAM_SERVICE_ID = "serviceId";
	public static final String METHOD = "authUserSession";
	private OnAuthUserSessionListener mOnAuthUserSessionListener;
	private String mUsername;
	private String mDomain;
	private String mPasswdHash;
	private String mServiceId;
	private String mUserAgent;
	
	/**
	 * Stored fields outlive the call; onPostExecute reads username, domain and hash from them on
	 * success.
	 */
	public void login(String username, String domain, String passwdHash, String serviceId) {
		mUsername = username;
		mDomain = domain;
		mPasswdHash = passwdHash;
		mServiceId = serviceId;
		mUserAgent = AnucClient.getUserAgent();
		
		HashMap<String, Object> attributes = new HashMap<String, Object>();
		attributes.put(PARAM_SERVICE_ID, mServiceId);
		attributes.put(PARAM_USER_AGENT, mUserAgent);
		
		// Sent as four positional params: username, domain, hash and a map holding serviceId and
		// userAgent.
		executeMethod(mUsername, mDomain, mPasswdHash, attributes);
	}

	@Override
	protected String getMethod() {
		return METHOD;
	}

	@Override
	protected AnucConfig getConfig() {
		return AnucAuthorizedUtils.getDefaultRusFrpcConfig();
	}

	/**
	 * Returns the raw result unchanged so onPostExecute can read status, userId and session from
	 * it.
	 */
	@Override
	protected CallResult handleResult(CallResult result) {
		return result;
	}
	
	/**
	 * Status 200 gives onUserAuthorized; any 4xx gives onUserAuthorizationError; other statuses
	 * such as 500 give onError; a failed call gives onError with 505 and the call status name.
	 * Nothing is reported when no listener is set.
	 */
	@Override
	protected void onPostExecute(CallResult result) {
		if ( result.status == CallResult.CallResultStatus.ResultOk && result.data != null ) {
			int status = result.data.getInt(PARAM_STATUS);
			if ( status == 200 ) {
				int userId = result.data.getInt(PARAM_USERID);
				String session = result.data.getString(PARAM_SESSION);
				
				UserInfo userInfo = new UserInfo(mUsername, mDomain, userId, mPasswdHash, session);
				if ( mOnAuthUserSessionListener != null ) {
					mOnAuthUserSessionListener.onUserAuthorized(userInfo);
				}
			} else if ( (status/100) == 4 ) {
				if ( mOnAuthUserSessionListener != null ) {
					mOnAuthUserSessionListener.onUserAuthorizationError(status, result.data.getString(PARAM_STATUSMESSAGE));
				}
			} else if ( mOnAuthUserSessionListener != null ) {
				mOnAuthUserSessionListener.onError(status, result.data.getString(PARAM_STATUSMESSAGE));
			}
		} else {
			if ( mOnAuthUserSessionListener != null ) {
				mOnAuthUserSessionListener.onError(505, result.status.toString());
			}
		}
	}
	
	public void setOnAuthUserSessionListener(OnAuthUserSessionListener onAuthUserSessionListener) {
		this.mOnAuthUserSessionListener = onAuthUserSessionListener;
	}
	
	public interface OnAuthUserSessionListener {
		public void onUserAuthorized(UserInfo userInfo);
		public void onUserAuthorizationError(int status, String statusMessage);
		public void onError(int status, String statusMessage);
	}
	
	@Override
	protected void onPreMethodCallCheck(AnucClient client) {
		// The user agent also goes in the attributes map built by login, so the server gets it
		// both as a header and as a param.
		client.addRequestProperty("User-Agent", AnucClient.getUserAgent());
	}
}

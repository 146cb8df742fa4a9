/*
 * Android account authenticator for this account type. addAccount returns an intent for
 * SznAccountActivity only when the options mark the request as coming from the application, and
 * otherwise posts a toast and returns null. getAuthToken exchanges the stored password for a
 * session through SznAuthorizationUtils.obtainAuthTokenFromServer and reports either the session
 * as the auth token or an error code and message. The account type is a static field that
 * setAccountType must fill before use. The remaining five callbacks return null.
 */
package cz.obrirel.auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.NetworkErrorException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.app.SznAccountActivity;

public class SznAccountAuthenticator extends AbstractAccountAuthenticator {
	// Constants
	public static final String EXTRA_SZN_SERVICE = "sznService";
	/**
	 * These keys serve both as intent or bundle extras and as AccountManager user-data keys.
	 * SznAuthorizationUtils reads username, domain and user id from user data, and getAuthToken
	 * writes EXTRA_LAST_RUS_LOGIN.
	 */
	public static final String EXTRA_SZN_USERNAME = "sznUsername";
	public static final String EXTRA_SZN_DOMAIN = "sznDomain";
	public static final String EXTRA_SZN_USERID = "sznUserId";
	public static final String EXTRA_SZN_SESSION = "sznSession";
	public static final String EXTRA_SZN_APP_CALL = "sznAppCall";
	public static final String EXTRA_LAST_RUS_LOGIN = "sznLastRusLogin";
	
	public static final String DEFAULT_SZN_SERVICE = "email";
	
	/**
	 * getAuthToken compares the server's "status" with STATUS_OK. It produces STATUS_NETWORK_ERROR
	 * and STATUS_NO_PASSWORD itself as error codes.
	 */
	public static final int STATUS_OK = 200;
	public static final int STATUS_BAD_PASSWORD = 402;
	public static final int STATUS_USER_NOT_ALLOWED = 405;
	public static final int STATUS_ACCOUNT_BLOCKED = 408;
	public static final int STATUS_USER_NO_EXIST = 404;
	public static final int STATUS_NO_PASSWORD = 506;
	public static final int STATUS_NETWORK_ERROR = 505;
	
	public static final String STATUS_NO_PASSWORD_MESSAGE = "Account has no password. Maybe user singed out?";
	
	/**
	 * SznAccountHandler compares Message.what with SZN_ACCOUNT_CREATED. Any other value is treated
	 * as a login.
	 */
	public static final int SZN_ACCOUNT_CREATED = 0;
	public static final int SZN_ACCOUNT_LOGGED_IN = 1;
	/**
	 * Filled by SznAuthorizedApplication.onCreate from manifest meta-data. getAuthToken,
	 * SznAuthorizationUtils.getAccounts and the deprecated SznAccount constructor all read it.
	 */
	public static String sAccountType;
	
	/**
	 * A no-argument Handler binds to the looper of the thread that constructs the authenticator,
	 * and addAccount uses it to show the toast on that thread.
	 */
	private final Handler mHandler = new Handler();
	private Context mContext;
	
	public static final String[] SZN_DOMAINS = {"obrirel.cz","email.cz","post.cz","spoluzaci.cz","stream.cz","firmy.cz"};
	public static final String[] SZN_DOMAINS_DEV = {"seznam.dev","email.dev","post.dev","spoluzaci.dev","stream.dev","firmy.dev"};
	public static final String[] SZN_DOMAINS_TEST = {"seznam.test","email.test","post.test","spoluzaci.test","stream.test","firmy.test"};
	
	
	public SznAccountAuthenticator(Context context) {
		super(context);
		mContext = context;
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response,
			String accountType, String authTokenType,
			String[] requiredFeatures, Bundle options)
			throws NetworkErrorException {

		Bundle extras = null;
		// Only requests whose options carry EXTRA_SZN_APP_CALL set to true get the account screen.
		boolean callFromApplication = options.getBoolean(EXTRA_SZN_APP_CALL);
		if(! callFromApplication) {
			// Accounts may only be created from within the application
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(mContext, R.string.notification_only_app_create_account, Toast.LENGTH_LONG).show();
				}
			});
		}
		else {
			// The response travels inside the intent so that SznAccountActivity can answer the
			// AccountManager request once the user finishes.
			Intent i = new Intent(mContext, SznAccountActivity.class);
			i.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);
			extras = new Bundle();
			extras.putParcelable(AccountManager.KEY_INTENT, i);
		}

		// This is null when the request was refused and holds a KEY_INTENT bundle otherwise.
		return extras;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response,
			Account account, Bundle options) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response,
			String accountType) {
		return null;
	}

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {

		Bundle result = null;

		AccountManager am = AccountManager.get(mContext);
		String pass = am.getPassword(account);
		// A null or empty token type falls back to DEFAULT_SZN_SERVICE, so the server always
		// receives a service id.
		if(authTokenType == null || authTokenType.isEmpty())
			authTokenType = DEFAULT_SZN_SERVICE;

		result = new Bundle();
		// Without a stored password, for example after clearAccountPassword, no server call is
		// made and STATUS_NO_PASSWORD is returned.
		if(pass != null) {
			CallResult callResult = SznAuthorizationUtils.obtainAuthTokenFromServer(mContext, account, authTokenType);
			// The request must have completed and returned data before its own "status" is
			// checked. Otherwise the CallResult status name is reported under
			// STATUS_NETWORK_ERROR.
			if(callResult.status == CallResult.CallResultStatus.ResultOk && callResult.data != null) {
				int status = callResult.data.getInt("status");
				if(status == STATUS_OK) {
					String sessionId = callResult.data.getString("session");
					int sznUserId = callResult.data.getInt("userId");
					result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
					// The account type comes from the static sAccountType, not from account.type.
					result.putString(AccountManager.KEY_ACCOUNT_TYPE, sAccountType);
					result.putString(AccountManager.KEY_AUTHTOKEN, sessionId);
					result.putInt(EXTRA_SZN_USERID, sznUserId);
					// The login time is stored in epoch milliseconds as a string, and
					// SznAuthorizationUtils.getLastRealLoginTime parses it back.
					am.setUserData(account, EXTRA_LAST_RUS_LOGIN, Long.toString(System.currentTimeMillis()));
				}
				else {
					// The server's status code and message are passed through unchanged, so
					// SznAuthorizationUtils.obtainAuthToken can report them.
					result.putString(AccountManager.KEY_ERROR_MESSAGE, callResult.data.getString("statusMessage"));
					result.putInt(AccountManager.KEY_ERROR_CODE, status);
				}
			}
			else {
				result.putString(AccountManager.KEY_ERROR_MESSAGE, callResult.status.toString());
				result.putInt(AccountManager.KEY_ERROR_CODE, STATUS_NETWORK_ERROR);
			}
		}
		else {
			result.putString(AccountManager.KEY_ERROR_MESSAGE, STATUS_NO_PASSWORD_MESSAGE);
			result.putInt(AccountManager.KEY_ERROR_CODE, STATUS_NO_PASSWORD);
		}

		return result;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response,
			Account account, String[] features) throws NetworkErrorException {
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response,
			Account account, String authTokenType, Bundle options)
			throws NetworkErrorException {
		return null;
	}
	
	public static void setAccountType(String at) {
		sAccountType = at;
	}
}

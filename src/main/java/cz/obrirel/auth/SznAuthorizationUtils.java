/*
 * Static helpers around the account type set in SznAccountAuthenticator. They list accounts by
 * rebuilding SznAccount objects from stored user data, and they launch SznAccountActivity for
 * creating, logging into or selecting an account. Each launch passes a Messenger that wraps
 * SznAccountHandler, so results come back to the given listener. They also read stored user data
 * and obtain session tokens. obtainAuthToken goes through AccountManager.getAuthToken, and the
 * authenticator's getAuthToken in turn calls obtainAuthTokenFromServer with the stored password.
 */
package cz.obrirel.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Messenger;
import android.util.Log;

import cz.obrirel.anuc.AnucClient;
import cz.obrirel.anuc.AnucConfig;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.anuc.AnucAuthorizedMethodExecutor;
import cz.obrirel.auth.anuc.AnucAuthorizedUtils;
import cz.obrirel.auth.app.SznAccountActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class SznAuthorizationUtils {
	
	/**
	 * Returns list of all user's accounts.
	 * 
	 * @param context Context
	 * @return Array with {@link SznAccount} for each account on device
	 * 
	 * Vrac seznam vech uivatelskch et. Kad prvek reprezentuje jeden z uivatelovch et.
	 * @param context Context
	 * @return SznAccounts
	 */
	@Deprecated
	public static SznAccount[] listAccounts(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(SznAccountAuthenticator.sAccountType);
		// The array is sized for every account, and count advances only for accounts that convert.
		// For example, with three accounts where one has no stored user id, parseInt(null) throws
		// NumberFormatException, count ends at 2, and copyOf trims the array to two elements.
		SznAccount[] sznAccounts = new SznAccount[accounts.length];
		int count = 0;
		for(int i = 0; i < accounts.length; i++) {
			Account acc = accounts[i];
			
			try {
				String usr = am.getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_USERNAME);
				String dom = am.getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_DOMAIN);
				int id = Integer.parseInt(am.getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_USERID));
				sznAccounts[count++] = new SznAccount(usr, dom, id);
			}
			catch (NumberFormatException e) {
				// no user id, weird case why we are even listing it here...
				Log.w(SznAuthorizationUtils.class.getSimpleName(), "Has no userId for account " + acc.toString());
			}
			catch (SecurityException e) {
				// A SecurityException from getUserData skips only that account, and listing
				// continues with the next one.
				Log.w(SznAuthorizationUtils.class.getSimpleName(), "Security exc. for account: " + acc.toString() + " - " + SznAccountAuthenticator.sAccountType);
				Log.w(SznAuthorizationUtils.class.getSimpleName(), e.toString());
			}
		}
		
		return Arrays.copyOf(sznAccounts, count);
	}
	
	/**
	 * ENG:
	 * Returns all user's SZN accounts from AccountManager
	 * @param context Context
	 * @return User's accounts
	 * 
	 * CZ:
	 * Vrac list vech eskch et z AccountManageru
	 * @param context Aktuln context
	 * @return et uivatele
	 */
	public static ArrayList<SznAccount> getAccounts(Context context) {
		AccountManager am = AccountManager.get(context);
		Account[] accounts = am.getAccountsByType(SznAccountAuthenticator.sAccountType);
		// This works like listAccounts, but it collects into a list, so no trimming is needed.
		// Accounts without a numeric user id, or whose data cannot be read, are logged and left
		// out.
		ArrayList<SznAccount> sznAccounts = new ArrayList<SznAccount>();
		for(int i = 0; i < accounts.length; i++) {
			Account acc = accounts[i];
			
			try {
				String usr = am.getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_USERNAME);
				String dom = am.getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_DOMAIN);
				int id = Integer.parseInt(am.getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_USERID));
				sznAccounts.add(new SznAccount(usr, dom, id));
			}
			catch (NumberFormatException e) {
				// no user id, weird case why we are even listing it here...
				Log.w(SznAuthorizationUtils.class.getSimpleName(), "Has no userId for account " + acc.toString());
			}
			catch (SecurityException e) {
				Log.w(SznAuthorizationUtils.class.getSimpleName(), "Security exc. for account: " + acc.toString() + " - " + SznAccountAuthenticator.sAccountType);
				Log.w(SznAuthorizationUtils.class.getSimpleName(), e.toString());
			}
		}
		
		return sznAccounts;
	}
	
	/**
	 * Only createAccount sets EXTRA_SZN_APP_CALL among the launchers. The activity is started
	 * without expecting a result, so the outcome arrives only through the Messenger and its
	 * SznAccountHandler.
	 */
	public static void createAccount(Activity activity, String sznService, SznAccountListener listener, int loginScreenLayoutRes) {
		Messenger messenger = new Messenger(new SznAccountHandler(listener));
		
		Intent intent = new Intent(activity, SznAccountActivity.class);
		intent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, sznService);
		intent.putExtra("sznAuthenticatorResponse", messenger);
		intent.putExtra("sznSelectAccount", false);
		intent.putExtra("sznLoginScreenLayout", loginScreenLayoutRes);
		intent.putExtra(SznAccountAuthenticator.EXTRA_SZN_APP_CALL, true);
		activity.startActivity(intent);
	}
	
	/**
	 * The account's full name is passed as KEY_ACCOUNT_NAME so the activity knows which account to
	 * log in.
	 */
	public static void logInAccount(Activity activity, SznAccount acc, String sznService, SznAccountListener listener, int loginScreenLayoutRes) {
		Messenger messenger = new Messenger(new SznAccountHandler(listener));

		Intent intent = new Intent(activity, SznAccountActivity.class);
		intent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, sznService);
		intent.putExtra("sznAuthenticatorResponse", messenger);
		intent.putExtra("sznSelectAccount", false);
		intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, acc.name);
		intent.putExtra("sznLoginScreenLayout", loginScreenLayoutRes);
		activity.startActivity(intent);
	}
	
	/**
	 * The sznSelectAccount extra is true only here. The layout resource ids are forwarded to the
	 * activity as they are given.
	 */
	public static void selectAccount(Activity activity, String sznService, SznAccountListener listener, int loginScreenLayoutRes, int selectScreenLayout, int selectItemLayoutRes) {
		Messenger messenger = new Messenger(new SznAccountHandler(listener));

		Intent intent = new Intent(activity, SznAccountActivity.class);
		intent.putExtra(SznAccountAuthenticator.EXTRA_SZN_SERVICE, sznService);
		intent.putExtra("sznAuthenticatorResponse", messenger);
		intent.putExtra("sznSelectAccount", true);
		intent.putExtra("sznLoginScreenLayout", loginScreenLayoutRes);
		intent.putExtra("sznSelectScreenLayout", selectScreenLayout);
		intent.putExtra("sznSelectItemLayout", selectItemLayoutRes);
		activity.startActivity(intent);
	}
	
	public static void selectAccount(Activity activity, String sznService, SznAccountListener listener) {
		// Passes 0 for each of the three layout resources.
		selectAccount(activity, sznService, listener, 0, 0, 0);
	}
	
	/**
	 * Returns 0 when no user id is stored. A stored value that is not numeric makes parseInt throw
	 * NumberFormatException.
	 */
	public static int getSznUserId(Context context, Account acc) {
		int res = 0;
		String resString = AccountManager.get(context).getUserData(acc, SznAccountAuthenticator.EXTRA_SZN_USERID);
		if(resString != null)
			res = Integer.parseInt(resString);
		
		return res;
	}
	
	/**
	 * Reads the epoch milliseconds that getAuthToken stores after a successful server login, or
	 * returns 0 if none was stored.
	 */
	public static long getLastRealLoginTime(Context context, Account acc) {
		long res = 0;
		String resString = AccountManager.get(context).getUserData(acc, SznAccountAuthenticator.EXTRA_LAST_RUS_LOGIN);
		if(resString != null)
			res = Long.parseLong(resString);
		
		return res;
	}
	
	/**
	 * After the password is cleared, getAuthToken returns STATUS_NO_PASSWORD for this account
	 * until a new password is stored.
	 */
	public static void clearAccountPassword(Context context, SznAccount account) {
		AccountManager am = AccountManager.get(context);
		am.clearPassword(account);
	}
	
	public static void logoutAccount(SznAuthorizedApplication app, Account account) {		
		AccountManager am = AccountManager.get(app);
		// removeAccount is asynchronous and is not waited on here, so the saved default account is
		// cleared right away whether or not removal has finished.
		am.removeAccount(account, null, null);
		app.saveAccount(null);
	}

	public static CallResult obtainAuthTokenFromServer(Context context, Account account, String sznService) {
		// Uses the default config from AnucAuthorizedUtils.
		return obtainAuthTokenFromServer(context, account, sznService, AnucAuthorizedUtils.getDefaultRusFrpcConfig());
	}

	public static CallResult obtainAuthTokenFromServer(Context context, Account account, String sznService, AnucConfig config) {
		// Get email and password
		AccountManager am = AccountManager.get(context);
		String pass = am.getPassword(account);
		String[] emailArr = account.name.split("@");

		HashMap<String, Object> clientDetails = new HashMap<String, Object>();
		clientDetails.put("clientIp", "10.0.0.1");
		clientDetails.put("userAgent", AnucClient.getUserAgent());
		clientDetails.put("serviceId", sznService);

		// RUS call: authUserSession(USERNAME_STRING, DOMAIN_STRING, PASSWORD_STRING, DETAILS_STRUCT)
		Object[] params = new Object[] {emailArr[0], emailArr[1], pass, clientDetails};
		AnucClient anuc = new AnucClient(config);
		// The call's outcome is returned unchanged, and SznAccountAuthenticator.getAuthToken
		// interprets its status and data.
		CallResult rusResult = anuc.callAsResult("authUserSession", params);
		
		return rusResult;
	}
	
	public static String obtainAuthToken(Context context, Account account, String sznService) throws AnucAuthorizedMethodExecutor.SznAuthorizationException {
		AccountManager am = AccountManager.get(context);
		// notifyAuthFailure is false and no callback is given, so the caller has to read the
		// future directly.
		AccountManagerFuture<Bundle> mgrResult = am.getAuthToken(account, sznService, false, null, null);

		String token;
		try {
			// getResult blocks until the authenticator answers, so this method has to run off the
			// main thread.
			Bundle bundle = mgrResult.getResult();

			if(bundle.containsKey(AccountManager.KEY_AUTHTOKEN)) {
				token = bundle.getString(AccountManager.KEY_AUTHTOKEN);
			}
			else {
				// This branch reads the error code and message that
				// SznAccountAuthenticator.getAuthToken puts in the bundle. If they are missing,
				// code is 0 and message is null.
				int code = bundle.getInt(AccountManager.KEY_ERROR_CODE);
				String message = bundle.getString(AccountManager.KEY_ERROR_MESSAGE);
				throw new AnucAuthorizedMethodExecutor.SznAuthorizationException(code, message, null);
			}
		} catch (OperationCanceledException e) {
			// Cancellation, authenticator errors and I/O errors are all reported as code 500, with
			// the exception text as the message.
			throw new AnucAuthorizedMethodExecutor.SznAuthorizationException(500, e.toString(), e);
		} catch (AuthenticatorException e) {
			throw new AnucAuthorizedMethodExecutor.SznAuthorizationException(500, e.toString(), e);
		} catch (IOException e) {
			throw new AnucAuthorizedMethodExecutor.SznAuthorizationException(500, e.toString(), e);
		}
		return token;
	}
}

package cz.obrirel.auth.app;

import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;

import cz.obrirel.auth.R;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.anuc.UserInfo;

/**
 * Selects an account (AccountListFragment) or logs one in (LoginFragment), stores it in the
 * AccountManager and replies through the caller's Messenger and/or AccountAuthenticatorResponse.
 * Finishing without a reply (back, close) reports a cancel.
 */
public class SznAccountActivity extends ActionBarActivity {
	private Messenger mMessenger;
	private AccountAuthenticatorResponse mAuthenticatorResponse;
	private String mService;
	private String mAccountName;
	private int mLoginLayout;
	private boolean mReplied = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_szn_account);

		Bundle extras = getIntent().getExtras();
		if ( extras == null ) {
			extras = new Bundle();
		}
		mMessenger = extras.getParcelable("sznAuthenticatorResponse");
		mAuthenticatorResponse = extras.getParcelable(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE);
		mService = extras.getString(SznAccountAuthenticator.EXTRA_SZN_SERVICE);
		if ( mService == null ) {
			mService = SznAccountAuthenticator.DEFAULT_SZN_SERVICE;
		}
		mAccountName = extras.getString(AccountManager.KEY_ACCOUNT_NAME);
		mLoginLayout = extras.getInt("sznLoginScreenLayout", 0);

		if ( savedInstanceState == null ) {
			if ( extras.getBoolean("sznSelectAccount", false) ) {
				AccountListFragment fragment = new AccountListFragment();
				fragment.setLayoutResource(extras.getInt("sznSelectScreenLayout", 0), extras.getInt("sznSelectItemLayout", 0));
				getSupportFragmentManager().beginTransaction().add(R.id.sznAccountContainer, fragment).commit();
			} else {
				showLoginScreen(false);
			}
		}
	}

	/**
	 * Shows the login form; for a new account when called from the account list.
	 *
	 * @param addToBackStack true to come back to the account list on back
	 */
	public void showLoginScreen(boolean addToBackStack) {
		LoginFragment fragment = new LoginFragment();
		fragment.setServiceId(mService);
		fragment.setLayoutResource(mLoginLayout);
		if ( mAccountName != null ) {
			fragment.setUsername(mAccountName);
		}

		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		ft.replace(R.id.sznAccountContainer, fragment);
		if ( addToBackStack ) {
			ft.addToBackStack(null);
		}
		ft.commit();
	}

	/**
	 * An existing account was picked from the list.
	 */
	public void onAccountSelected(SznAccount account) {
		Bundle data = accountData(account.username, account.domain, account.userId);
		data.putBoolean("sznSelectAccount", true);
		reply(SznAccountAuthenticator.SZN_ACCOUNT_LOGGED_IN, data, account);
	}

	/**
	 * The login form got a session: stores the account with its MD5 password hash and the session
	 * as the auth token of the service.
	 */
	public void onUserAuthorizedSuccess(UserInfo userInfo) {
		AccountManager am = AccountManager.get(this);
		Account account = new Account(userInfo.getUsername() + "@" + userInfo.getDomain(), SznAccountAuthenticator.sAccountType);
		String lastLogin = Long.toString(System.currentTimeMillis());

		boolean exists = false;
		for ( Account acc : am.getAccountsByType(SznAccountAuthenticator.sAccountType) ) {
			if ( acc.name.equals(account.name) ) {
				exists = true;
				break;
			}
		}

		int what;
		if ( exists ) {
			am.setPassword(account, userInfo.getPasswd());
			am.setUserData(account, SznAccountAuthenticator.EXTRA_LAST_RUS_LOGIN, lastLogin);
			what = SznAccountAuthenticator.SZN_ACCOUNT_LOGGED_IN;
		} else {
			Bundle userData = new Bundle();
			userData.putString(SznAccountAuthenticator.EXTRA_SZN_USERNAME, userInfo.getUsername());
			userData.putString(SznAccountAuthenticator.EXTRA_SZN_DOMAIN, userInfo.getDomain());
			userData.putString(SznAccountAuthenticator.EXTRA_SZN_USERID, Integer.toString(userInfo.getUserId()));
			userData.putString(SznAccountAuthenticator.EXTRA_LAST_RUS_LOGIN, lastLogin);
			am.addAccountExplicitly(account, userInfo.getPasswd(), userData);
			what = SznAccountAuthenticator.SZN_ACCOUNT_CREATED;
		}
		am.setAuthToken(account, mService, userInfo.getSession());

		reply(what, accountData(userInfo.getUsername(), userInfo.getDomain(), userInfo.getUserId()), account);
	}

	private Bundle accountData(String username, String domain, int userId) {
		Bundle data = new Bundle();
		data.putString(SznAccountAuthenticator.EXTRA_SZN_USERNAME, username);
		data.putString(SznAccountAuthenticator.EXTRA_SZN_DOMAIN, domain);
		data.putInt(SznAccountAuthenticator.EXTRA_SZN_USERID, userId);
		return data;
	}

	/**
	 * Sends the reply, or a cancel when account is null, and finishes.
	 */
	private void reply(int what, Bundle data, Account account) {
		mReplied = true;

		if ( mMessenger != null ) {
			Message msg = Message.obtain();
			msg.what = what;
			msg.setData(data);
			try {
				mMessenger.send(msg);
			} catch (RemoteException e) {
				Log.w(SznAccountActivity.class.getSimpleName(), "Reply not delivered: " + e.toString());
			}
		}

		if ( mAuthenticatorResponse != null ) {
			if ( account != null ) {
				Bundle result = new Bundle();
				result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
				result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
				mAuthenticatorResponse.onResult(result);
			} else {
				mAuthenticatorResponse.onError(AccountManager.ERROR_CODE_CANCELED, "canceled");
			}
		}

		finish();
	}

	@Override
	public void onBackPressed() {
		// back from the login opened by "add account" returns to the list; on the first screen it cancels
		if ( !getSupportFragmentManager().popBackStackImmediate() ) {
			finish();
		}
	}

	@Override
	public void finish() {
		// back on the first screen or the close button: the caller gets a cancel
		if ( !mReplied ) {
			reply(0, new Bundle(), null);
			return;
		}
		super.finish();
	}
}

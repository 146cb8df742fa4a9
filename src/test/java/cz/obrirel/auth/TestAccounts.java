package cz.obrirel.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;

/**
 * Test helper: accounts stored as the login screen stores them.
 */
public final class TestAccounts {

	private TestAccounts() {
	}

	/**
	 * Stores an account of the sign-in type with its user data (username, domain, userId) and
	 * password (the MD5 hex the login screen stores, or null).
	 */
	public static Account store(AccountManager am, String username, String domain, int userId, String passwdHash) {
		Account account = new Account(username + "@" + domain, SznAccountAuthenticator.sAccountType);
		Bundle userData = new Bundle();
		userData.putString(SznAccountAuthenticator.EXTRA_SZN_USERNAME, username);
		userData.putString(SznAccountAuthenticator.EXTRA_SZN_DOMAIN, domain);
		userData.putString(SznAccountAuthenticator.EXTRA_SZN_USERID, Integer.toString(userId));
		am.addAccountExplicitly(account, passwdHash, userData);
		return account;
	}
}

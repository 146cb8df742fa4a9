package cz.obrirel.auth.anuc;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import cz.obrirel.auth.ShadowAuthenticatingAccountManager;
import cz.obrirel.auth.TestAccounts;
import cz.obrirel.stub.StubServer;

/**
 * What the tests of authorized calls share: the sign-in stand-in reached over http, the
 * authenticator bound, and accounts stored with a session the server no longer knows.
 */
public abstract class AuthorizedCallTestBase {
	protected StubServer mServer;
	protected Context mContext;
	protected AccountManager mAccountManager;

	@Before
	public void setUp() throws Exception {
		mServer = StubServer.get();
		ShadowAuthenticatingAccountManager.bindAuthenticator();
		mContext = RuntimeEnvironment.getApplication();
		mAccountManager = AccountManager.get(mContext);
	}

	/** An account stored as the login screen stores it, with a session from an earlier run. */
	protected Account storedAccount(String username, String domain, int userId, String passwdHash) {
		Account account = TestAccounts.store(mAccountManager, username, domain, userId, passwdHash);
		mAccountManager.setAuthToken(account, "firmy", "expired-session");
		return account;
	}
}

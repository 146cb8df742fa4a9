package cz.obrirel.auth.anuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.function.BooleanSupplier;

import cz.obrirel.auth.ShadowAuthenticatingAccountManager;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.SznUserAttributes;
import cz.obrirel.stats.CryptoUtils;
import cz.obrirel.stub.StubServer;

/**
 * Authorized calls (user.getAttributes on the sign-in stand-in) with a session the server no
 * longer knows: the token is renewed through the authenticator and the call is retried once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatingAccountManager.class)
public class AnucAuthorizedAsyncTaskTest {
	private StubServer mServer;
	private Context mContext;
	private AccountManager mAccountManager;

	private SznUserAttributes mAttributes;
	private Integer mErrorStatus;

	@Before
	public void setUp() throws Exception {
		mServer = StubServer.get();
		AnucAuthorizedUtils.getDefaultRusFrpcConfig().setUseSSL(false);
		ShadowAuthenticatingAccountManager.bindAuthenticator();
		mContext = RuntimeEnvironment.getApplication();
		mAccountManager = AccountManager.get(mContext);
	}

	/** An account stored as the login screen stores it, with a session from an earlier run. */
	private SznAccount storedAccount(String username, String domain, int userId, String passwdHash) {
		Account account = new Account(username + "@" + domain, SznAccountAuthenticator.sAccountType);
		Bundle userData = new Bundle();
		userData.putString(SznAccountAuthenticator.EXTRA_SZN_USERNAME, username);
		userData.putString(SznAccountAuthenticator.EXTRA_SZN_DOMAIN, domain);
		userData.putString(SznAccountAuthenticator.EXTRA_SZN_USERID, Integer.toString(userId));
		mAccountManager.addAccountExplicitly(account, passwdHash, userData);
		mAccountManager.setAuthToken(account, "firmy", "expired-session");
		return new SznAccount(account, userId);
	}

	private UserGetAttributesTask attributesTask(SznAccount account) {
		UserGetAttributesTask task = new UserGetAttributesTask(mContext, account, "firmy");
		task.setOnUserGetAttributesTaskListener(new UserGetAttributesTask.OnUserGetAttributesTaskListener() {
			@Override
			public void onError(int statusCode, String errorMessage) {
				mErrorStatus = statusCode;
			}

			@Override
			public void onSznUserAttributesLoaded(SznUserAttributes userAttributes) {
				mAttributes = userAttributes;
			}
		});
		return task;
	}

	private int calls(String method) {
		int n = 0;
		synchronized (mServer.requests) {
			for (StubServer.Request r : mServer.requests) {
				if ( method.equals(r.frpcMethod) ) {
					n++;
				}
			}
		}
		return n;
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		while ( true ) {
			shadowOf(Looper.getMainLooper()).idle();
			if ( done.getAsBoolean() ) {
				return;
			}
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	@Test
	public void expiredSessionIsRenewedThroughTheAuthenticatorAndTheCallRetriedOnce() throws Exception {
		SznAccount account = storedAccount("jan.novak", "obrirel.cz", 501, CryptoUtils.strToMD5("heslo123"));
		int attributeCalls = calls("user.getAttributes");
		int logins = calls("authUserSession");

		attributesTask(account).load();
		waitFor(() -> mAttributes != null || mErrorStatus != null);

		assertNull(mErrorStatus);
		assertEquals(501, mAttributes.getUserId());
		assertEquals("Jan", mAttributes.getFirstName());
		assertEquals("Praha", mAttributes.getCity());
		assertEquals(SznUserAttributes.Sex.Male, mAttributes.getSex());
		assertEquals(attributeCalls + 2, calls("user.getAttributes"));
		assertEquals(logins + 1, calls("authUserSession"));
		String renewed = mAccountManager.peekAuthToken(account, "firmy");
		assertNotNull(renewed);
		assertNotEquals("expired-session", renewed);
	}

	@Test
	public void renewalWithAChangedPasswordFailsWithoutRetryingTheCall() throws Exception {
		// the password was changed elsewhere: the stored hash no longer signs in
		SznAccount account = storedAccount("petra.mala", "email.cz", 502, CryptoUtils.strToMD5("stare-heslo"));
		int attributeCalls = calls("user.getAttributes");

		attributesTask(account).load();
		waitFor(() -> mAttributes != null || mErrorStatus != null);

		assertNull(mAttributes);
		assertNotNull(mErrorStatus);
		assertEquals(attributeCalls + 1, calls("user.getAttributes"));
		assertNull(mAccountManager.peekAuthToken(account, "firmy"));
	}
}

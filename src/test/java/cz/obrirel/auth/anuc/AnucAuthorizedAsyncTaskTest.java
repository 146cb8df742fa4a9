/*
 * Runs UserGetAttributesTask for accounts that AuthorizedCallTestBase stores with the
 * expired-session token, and uses the server's call counts to check how the token is renewed. The
 * listener set in attributesTask records either the loaded attributes or the error status, and
 * waitFor polls until one of those two fields is set. Counts are compared as differences because
 * StubServer.get() keeps counting across tests.
 */
package cz.obrirel.auth.anuc;

import static cz.telsavan.os.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import cz.obrirel.auth.ShadowAuthenticatingAccountManager;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznUserAttributes;
import cz.obrirel.stats.CryptoUtils;

/**
 * Authorized calls (user.getAttributes on the sign-in stand-in) with a session the server no
 * longer knows: the token is renewed through the authenticator and the call is retried once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatingAccountManager.class)
public class AnucAuthorizedAsyncTaskTest extends AuthorizedCallTestBase {
	/**
	 * Set only by the success callback, while mErrorStatus is set only by the error callback, so
	 * exactly one is non-null once waitFor returns.
	 */
	private SznUserAttributes mAttributes;
	private Integer mErrorStatus;

	/** {@link #storedAccount} as the app's own account. */
	private SznAccount storedSznAccount(String username, String domain, int userId, String passwdHash) {
		// Wraps the stored Account with the same userId that its user data holds.
		return new SznAccount(storedAccount(username, domain, userId, passwdHash), userId);
	}

	private UserGetAttributesTask attributesTask(SznAccount account) {
		// firmy is the token type that the base class stored the expired session under.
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

	@Test
	public void expiredSessionIsRenewedThroughTheAuthenticatorAndTheCallRetriedOnce() throws Exception {
		SznAccount account = storedSznAccount("jan.novak", "obrirel.cz", 501, CryptoUtils.strToMD5("heslo123"));
		int attributeCalls = mServer.frpcCalls("user.getAttributes");
		int logins = mServer.frpcCalls("authUserSession");

		attributesTask(account).load();
		// Waits for whichever listener callback comes first.
		waitFor(() -> mAttributes != null || mErrorStatus != null);

		assertNull(mErrorStatus);
		assertEquals(501, mAttributes.getUserId());
		assertEquals("Jan", mAttributes.getFirstName());
		assertEquals("Praha", mAttributes.getCity());
		assertEquals(SznUserAttributes.Sex.Male, mAttributes.getSex());
		// Two attribute calls and one sign-in: the first call fails with the old session, the
		// token is renewed once, and the call runs again.
		assertEquals(attributeCalls + 2, mServer.frpcCalls("user.getAttributes"));
		assertEquals(logins + 1, mServer.frpcCalls("authUserSession"));
		String renewed = mAccountManager.peekAuthToken(account, "firmy");
		assertNotNull(renewed);
		// The cached token was replaced by the new session from the sign-in.
		assertNotEquals("expired-session", renewed);
	}

	@Test
	public void renewalWithAChangedPasswordFailsWithoutRetryingTheCall() throws Exception {
		// the password was changed elsewhere: the stored hash no longer signs in
		SznAccount account = storedSznAccount("petra.mala", "email.cz", 502, CryptoUtils.strToMD5("stare-heslo"));
		int attributeCalls = mServer.frpcCalls("user.getAttributes");

		attributesTask(account).load();
		waitFor(() -> mAttributes != null || mErrorStatus != null);

		assertNull(mAttributes);
		assertNotNull(mErrorStatus);
		// Only the first call was made; with no new token, the call is not repeated.
		assertEquals(attributeCalls + 1, mServer.frpcCalls("user.getAttributes"));
		// The expired session was removed and nothing replaced it.
		assertNull(mAccountManager.peekAuthToken(account, "firmy"));
	}
}

package cz.obrirel.auth.anuc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.anuc.CallResult;
import cz.obrirel.auth.ShadowAuthenticatingAccountManager;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.stats.CryptoUtils;

/**
 * The blocking executor of authorized calls (user.getAttributes on the sign-in stand-in), run off
 * the main thread as it must be: an expired session is renewed through the authenticator and the
 * call retried once; a sign-in that keeps failing is retried only as often as allowed.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnucAuthorizedMethodExecutorTest.ShadowBlockingAccountManager.class)
public class AnucAuthorizedMethodExecutorTest extends AuthorizedCallTestBase {

	/**
	 * Robolectric's blockingGetAuthToken only reads stored tokens; the system's asks getAuthToken
	 * and returns its token, as this one does.
	 */
	@Implements(AccountManager.class)
	public static class ShadowBlockingAccountManager extends ShadowAuthenticatingAccountManager {
		@Implementation
		@Override
		protected String blockingGetAuthToken(Account account, String authTokenType, boolean notifyAuthFailure) {
			try {
				Bundle bundle = getAuthToken(account, authTokenType, null, notifyAuthFailure, null, null).getResult();
				return bundle != null ? bundle.getString(AccountManager.KEY_AUTHTOKEN) : null;
			} catch (Exception e) {
				// thrown on as it is, like the checked exceptions the real method declares
				throw ShadowBlockingAccountManager.<RuntimeException>rethrow(e);
			}
		}

		@SuppressWarnings("unchecked")
		private static <E extends Exception> E rethrow(Exception e) throws E {
			throw (E) e;
		}
	}

	private final ExecutorService mWorker = Executors.newSingleThreadExecutor();

	/** Runs the call on the worker thread while the main looper keeps running. */
	private <T> T offMainThread(Callable<T> call) throws Exception {
		Future<T> future = mWorker.submit(call);
		long end = System.currentTimeMillis() + 10000;
		while (!future.isDone()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		return future.get();
	}

	@Test
	public void expiredSessionIsRenewedAndTheCallRetriedOnce() throws Exception {
		final Account account = storedAccount("jan.novak", "obrirel.cz", 501, CryptoUtils.strToMD5("heslo123"));
		int attributeCalls = mServer.frpcCalls("user.getAttributes");
		int logins = mServer.frpcCalls("authUserSession");
		final AnucAuthorizedMethodExecutor executor = new AnucAuthorizedMethodExecutor(mContext, "firmy",
				AnucAuthorizedUtils.getDefaultRusFrpcConfig());

		CallResult result = offMainThread(() -> executor.executeMethod(account, "user.getAttributes", 501,
				new String[] { "nameFirst", "city" }));

		assertEquals(CallResult.CallResultStatus.ResultOk, result.status);
		assertEquals(200, result.data.getInt("status"));
		AnucStruct user = result.data.getStruct("userData");
		assertEquals("Jan", user.getString("nameFirst"));
		assertEquals("Praha", user.getString("city"));
		assertEquals(attributeCalls + 2, mServer.frpcCalls("user.getAttributes"));
		assertEquals(logins + 1, mServer.frpcCalls("authUserSession"));
		assertNotEquals("expired-session", mAccountManager.peekAuthToken(account, "firmy"));
	}

	@Test
	public void failingSignInIsRetriedOnlyAsOftenAsAllowed() throws Exception {
		// the password was changed elsewhere: the stored hash no longer signs in
		final Account account = storedAccount("petra.mala", "email.cz", 502, CryptoUtils.strToMD5("stare-heslo"));
		mAccountManager.invalidateAuthToken(SznAccountAuthenticator.sAccountType, "expired-session");
		int attributeCalls = mServer.frpcCalls("user.getAttributes");
		int logins = mServer.frpcCalls("authUserSession");
		final AnucAuthorizedMethodExecutor executor = new AnucAuthorizedMethodExecutor(mContext, "firmy",
				AnucAuthorizedUtils.getDefaultRusFrpcConfig());
		executor.setAuhorizationRetryCount(1);

		ExecutionException thrown = null;
		try {
			offMainThread(() -> executor.executeMethod(account, "user.getAttributes", 502, new String[] { "city" }));
		} catch (ExecutionException e) {
			thrown = e;
		}

		assertTrue(String.valueOf(thrown), thrown.getCause() instanceof AnucAuthorizedMethodExecutor.SznAuthorizationException);
		assertEquals(500, ((AnucAuthorizedMethodExecutor.SznAuthorizationException) thrown.getCause()).errorCode);
		assertEquals(logins + 2, mServer.frpcCalls("authUserSession"));
		assertEquals(attributeCalls, mServer.frpcCalls("user.getAttributes"));
	}
}

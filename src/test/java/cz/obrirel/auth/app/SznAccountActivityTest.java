/*
 * Exercises SznAccountActivity as SznAuthorizationUtils launches it from a plain caller activity,
 * and the authenticator's addAccount as the system would call it. Each test starts a flow from
 * mCaller, builds the activity from the intent the caller started, drives its views, then checks
 * the screen, the stored accounts and what the listener recorded in mReplies. Network work
 * finishes asynchronously, so results are awaited with waitFor or idle before the assertions.
 */
package cz.obrirel.auth.app;

import static cz.telsavan.os.MainLooper.idle;
import static cz.telsavan.os.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import cz.obrirel.auth.R;
import cz.obrirel.auth.ShadowAuthenticatingAccountManager;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.SznAccountListener;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.stub.StubServer;

/**
 * The account screens as SznAuthorizationUtils opens them for an app, against the stand-in
 * sign-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class SznAccountActivityTest {
	/**
	 * Each listener callback appends one entry, so both the order and the number of replies can be
	 * asserted.
	 */
	private final List<String> mReplies = new ArrayList<String>();
	private Activity mCaller;

	@Before
	public void setUp() {
		// Only obtained here; the tests reach the server through the activity's own calls.
		StubServer.get();
		// A bare resumed activity that the flows are started from; its shadow records the intents
		// it starts.
		mCaller = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Records what the caller's listener is told. */
	private SznAccountListener listener() {
		return new SznAccountListener() {
			@Override
			public void onAccountLoggedIn(SznAccount account) {
				mReplies.add("loggedIn " + account.name);
			}

			@Override
			public void onAccountCreated(SznAccount account) {
				mReplies.add("created " + account.name);
			}

			@Override
			public void onAccountSelected(SznAccount account) {
				mReplies.add("selected " + account.name);
			}

			@Override
			public void onCancel() {
				mReplies.add("cancel");
			}
		};
	}

	private SznAccountActivity started() {
		// The intent SznAuthorizationUtils started from mCaller; null would mean no screen was
		// opened.
		Intent intent = shadowOf(mCaller).getNextStartedActivity();
		assertNotNull(intent);
		// Builds the account screen from that intent and idles the main looper so its first screen
		// is in place.
		SznAccountActivity activity = Robolectric.buildActivity(SznAccountActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void wrongPasswordShowsBadPasswordAndStoresNothing() throws Exception {
		// Opens the login flow with no account stored yet, so any account found afterwards would
		// come from the failed sign-in.
		SznAuthorizationUtils.createAccount(mCaller, "firmy", listener(), 0);
		SznAccountActivity login = started();

		((EditText) login.findViewById(R.id.loginUsernameInput)).setText("jan.novak");
		((EditText) login.findViewById(R.id.loginPasswordInput)).setText("heslo124");
		login.findViewById(R.id.loginLoginButton).performClick();
		TextView error = (TextView) login.findViewById(R.id.loginErrorMessage);
		// The error view becomes visible only after the asynchronous sign-in answers.
		waitFor(() -> error.getVisibility() == View.VISIBLE);

		// The expected text goes through Html.fromHtml because the resource holds markup and the
		// view shows it rendered.
		assertEquals(Html.fromHtml(login.getString(R.string.txt_bad_passwd)).toString(), error.getText().toString());
		assertEquals(View.VISIBLE, login.findViewById(R.id.loginPasswordErrorBtn).getVisibility());
		assertFalse(login.isFinishing());
		// A wrong password must leave no stored account and no listener reply.
		assertEquals(0, AccountManager.get(login).getAccountsByType(SznAccountAuthenticator.sAccountType).length);
		assertTrue(mReplies.isEmpty());
	}

	@Test
	public void backFromAddAccountReturnsToTheListAndBackAgainCancels() throws Exception {
		SznAuthorizationUtils.selectAccount(mCaller, "firmy", listener());
		SznAccountActivity select = started();
		ListView accounts = (ListView) select.findViewById(R.id.accountListList);
		// Clicking position 0 of the list opens the login screen inside the same activity, as the
		// next assertion shows.
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		idle();
		assertNotNull(select.findViewById(R.id.loginLoginButton));

		// The first back returns to the account list without finishing the activity.
		select.onBackPressed();
		idle();
		assertFalse(select.isFinishing());
		assertNotNull(select.findViewById(R.id.accountListList));

		// The second back closes the activity and reports a single cancel to the listener.
		select.onBackPressed();
		idle();
		assertTrue(select.isFinishing());
		assertEquals("[cancel]", mReplies.toString());
	}

	@Test
	public void systemAddAccountOutsideTheAppIsRefused() throws Exception {
		// Bound here as well to get the interface that the system would call.
		IAccountAuthenticator authenticator = ShadowAuthenticatingAccountManager.bindAuthenticator();
		final Bundle[] answer = new Bundle[1];

		// The options carry no EXTRA_SZN_APP_CALL flag, so the request is treated as coming from
		// outside the app: no result is sent, and a toast explains why.
		authenticator.addAccount(systemResponse(answer), SznAccountAuthenticator.sAccountType, "firmy", null, new Bundle());
		idle();

		assertNull(answer[0]);
		assertEquals(mCaller.getString(R.string.notification_only_app_create_account), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void systemAddAccountFromTheAppLogsInAndAnswersTheSystem() throws Exception {
		IAccountAuthenticator authenticator = ShadowAuthenticatingAccountManager.bindAuthenticator();
		final Bundle[] answer = new Bundle[1];
		Bundle options = new Bundle();
		// Marks the request as made from the app, so addAccount answers with an intent for the
		// login screen.
		options.putBoolean(SznAccountAuthenticator.EXTRA_SZN_APP_CALL, true);

		authenticator.addAccount(systemResponse(answer), SznAccountAuthenticator.sAccountType, "firmy", null, options);
		// The first answer carries that intent; it is cleared so that waitFor below sees only the
		// answer sent after sign-in.
		Intent intent = answer[0].getParcelable(AccountManager.KEY_INTENT);
		answer[0] = null;
		SznAccountActivity login = Robolectric.buildActivity(SznAccountActivity.class, intent).setup().get();
		idle();
		((EditText) login.findViewById(R.id.loginUsernameInput)).setText("petra.mala@email.cz");
		((EditText) login.findViewById(R.id.loginPasswordInput)).setText("kvetina7");
		login.findViewById(R.id.loginLoginButton).performClick();
		waitFor(() -> answer[0] != null);

		// The second answer names the account that was just created, and that account is stored
		// with userId 502.
		assertEquals("petra.mala@email.cz", answer[0].getString(AccountManager.KEY_ACCOUNT_NAME));
		assertEquals(SznAccountAuthenticator.sAccountType, answer[0].getString(AccountManager.KEY_ACCOUNT_TYPE));
		assertTrue(login.isFinishing());
		assertEquals(1, SznAuthorizationUtils.getAccounts(login).size());
		assertEquals(502, SznAuthorizationUtils.getAccounts(login).get(0).userId);
	}

	/** The system's side of an authenticator call: keeps the result bundle. */
	private static IAccountAuthenticatorResponse systemResponse(final Bundle[] answer) {
		// Only onResult keeps anything; errors and continuation notices are dropped, so a failure
		// shows up as a null answer.
		return new IAccountAuthenticatorResponse.Stub() {
			@Override
			public void onResult(Bundle result) {
				answer[0] = result;
			}

			@Override
			public void onRequestContinued() {
			}

			@Override
			public void onError(int code, String message) {
			}
		};
	}
}

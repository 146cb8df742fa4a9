/*
 * Walks the rating flow from a company detail through Robolectric: the account select screen, the
 * login, the rating form and the review the detail then shows. Accounts are kept by the shadow
 * AccountManager, and sign-in requests go to the StubServer. Robolectric records started
 * activities without running them, so each step takes the next started intent off the previous
 * activity's shadow and builds that activity itself. The last two tests skip the detail and the
 * login: they save an account on FirmyApplication directly and open the rating form with id and
 * name extras.
 */
package cz.obrirel.firmy;

import static cz.obrirel.firmy.TestViews.reviews;
import static cz.telsavan.os.MainLooper.idle;
import static cz.telsavan.os.MainLooper.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import cz.obrirel.auth.ShadowAuthenticatingAccountManager;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.TestAccounts;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.firmy.review.Review;
import cz.obrirel.stats.CryptoUtils;
import cz.obrirel.stub.StubServer;

/**
 * Rating a company from its detail: account selection, login, the rating form and the review it
 * sends, against the stand-in sign-in and directory servers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowAuthenticatingAccountManager.class)
public class RatingCompanyActivityTest {
	/** Kafe Pražírna: no reviews yet. */
	private static final int FIRM = 1015;
	/** Kavárna Mlýnek. */
	private static final int OTHER_FIRM = 1016;

	@Before
	public void setUp() throws Exception {
		// Called so the shared server exists before any screen makes a request.
		StubServer.get();
		// The authenticator is bound before each test, so the account screens can add and read
		// accounts through the shadow AccountManager.
		ShadowAuthenticatingAccountManager.bindAuthenticator();
	}

	@Test
	public void newAccountLoggedInFromTheSelectScreenRatesTheCompany() throws Exception {
		CompanyDetailActivity detail = openDetail(FIRM);

		// no account yet: the select screen offers only "add account"
		detail.findViewById(R.id.detail_rating_firm).performClick();
		// Tapping rate without an account starts the account select screen.
		SznAccountActivity select = start(detail.getApplication(), shadowOf(detail).getNextStartedActivity());
		ListView accounts = (ListView) select.findViewById(R.id.accountListList);
		// With no account stored, the list holds only the add-account row, at position 0.
		assertEquals(1, accounts.getCount());
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		idle();

		// After the login request the select screen finishes itself, and idle() lets the detail
		// act on that.
		logIn(select, "jan.novak", "heslo123");
		waitFor(() -> select.isFinishing());
		idle();

		Account[] stored = AccountManager.get(detail).getAccountsByType(SznAccountAuthenticator.sAccountType);
		assertEquals(1, stored.length);
		// The typed user name is stored with a domain appended.
		assertEquals("jan.novak@obrirel.cz", stored[0].name);
		// The password is stored as its MD5 hash, not as typed.
		assertEquals(CryptoUtils.strToMD5("heslo123"), AccountManager.get(detail).getPassword(stored[0]));
		// The user id from the login reply is kept as account user data.
		assertEquals("501", AccountManager.get(detail).getUserData(stored[0], SznAccountAuthenticator.EXTRA_SZN_USERID));

		// Once logged in, the detail goes on to start the rating form for a result.
		ShadowActivity.IntentForResult rate = shadowOf(detail).getNextStartedActivityForResult();
		assertEquals(RatingCompanyActivity.class.getName(), rate.intent.getComponent().getClassName());
		RatingCompanyActivity rating = Robolectric.buildActivity(RatingCompanyActivity.class, rate.intent).setup().get();
		idle();
		((RatingBar) rating.findViewById(R.id.ratingBar1)).setRating(4);
		((CheckBox) rating.findViewById(R.id.rating_agreements)).setChecked(true);
		((EditText) rating.findViewById(R.id.note_edittext)).setText("Výborná káva, milá obsluha.");
		// Sending needs the stars and the ticked agreement; the form finishes with RESULT_OK once
		// the review is accepted.
		sendButton(rating).performClick();
		waitFor(() -> rating.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(rating).getResultCode());

		// The result is handed back by hand, and the detail then loads its reviews again.
		shadowOf(detail).receiveResult(rate.intent, Activity.RESULT_OK, null);
		waitFor(() -> reviews(detail) != null);
		Review review = reviews(detail).getItem(0);
		assertEquals("Výborná káva, milá obsluha.", review.text);
		// Four stars come back as a review percentage of 80.
		assertEquals(80, review.reviewPercentage);
		assertEquals("Jan", review.firstName);
	}

	@Test
	public void selectedAccountWithoutPasswordLogsInWithItsNameBeforeRating() throws Exception {
		// an account stored earlier whose password was cleared
		Account account = TestAccounts.store(AccountManager.get(RuntimeEnvironment.getApplication()), "petra.mala", "email.cz", 502, null);
		CompanyDetailActivity detail = openDetail(OTHER_FIRM);

		detail.findViewById(R.id.detail_rating_firm).performClick();
		SznAccountActivity select = start(detail.getApplication(), shadowOf(detail).getNextStartedActivity());
		ListView accounts = (ListView) select.findViewById(R.id.accountListList);
		// The stored account plus the add-account row.
		assertEquals(2, accounts.getCount());
		accounts.performItemClick(accounts.getAdapter().getView(0, null, accounts), 0, 0);
		idle();
		// Choosing the stored account, whose password is missing, closes the select screen at
		// once.
		assertTrue(select.isFinishing());

		// The detail then opens a login screen with the account's name filled in.
		SznAccountActivity login = start(detail.getApplication(), shadowOf(detail).getNextStartedActivity());
		EditText username = (EditText) login.findViewById(R.id.loginUsernameInput);
		assertEquals("petra.mala@email.cz", username.getText().toString());
		// The name is locked, so the login can only be for this account.
		assertFalse(username.isEnabled());
		((EditText) login.findViewById(R.id.loginPasswordInput)).setText("kvetina7");
		login.findViewById(R.id.loginLoginButton).performClick();
		waitFor(() -> login.isFinishing());
		idle();

		// The login fills in the password of the existing account rather than adding a second one.
		assertEquals(CryptoUtils.strToMD5("kvetina7"), AccountManager.get(detail).getPassword(account));
		assertEquals(1, AccountManager.get(detail).getAccountsByType(SznAccountAuthenticator.sAccountType).length);
		ShadowActivity.IntentForResult rate = shadowOf(detail).getNextStartedActivityForResult();
		assertNotNull(rate);
		// The rating form is still started for the company the detail shows, under the account
		// just logged in.
		assertEquals(OTHER_FIRM, rate.intent.getIntExtra("id", -1));
		assertEquals("petra.mala@email.cz", ((FirmyApplication) detail.getApplication()).getAccount().name);
	}

	@Test
	public void sendStaysDisabledUntilStarsAreGivenAndTheAgreementTicked() throws Exception {
		FirmyApplication app = (FirmyApplication) RuntimeEnvironment.getApplication();
		// saveAccount makes this the account the rating form uses.
		app.saveAccount(new SznAccount("jan.novak", "obrirel.cz", 501));
		Intent intent = new Intent(app, RatingCompanyActivity.class).putExtra("id", FIRM).putExtra("name", "Kafe Pražírna");
		RatingCompanyActivity rating = Robolectric.buildActivity(RatingCompanyActivity.class, intent).setup().get();
		idle();
		TextView send = sendButton(rating);
		RatingBar stars = (RatingBar) rating.findViewById(R.id.ratingBar1);
		CheckBox agreement = (CheckBox) rating.findViewById(R.id.rating_agreements);

		// Sending needs both a non-zero rating and a ticked agreement; each step below changes one
		// of them.
		assertEquals(View.VISIBLE, agreement.getVisibility());
		assertFalse(send.isEnabled());
		stars.setRating(3);
		assertFalse(send.isEnabled());
		agreement.setChecked(true);
		assertTrue(send.isEnabled());
		stars.setRating(0);
		assertFalse(send.isEnabled());
		stars.setRating(5);
		agreement.setChecked(false);
		assertFalse(send.isEnabled());
	}

	@Test
	public void agreementOnceSentIsKeptForThatAccountOnly() throws Exception {
		FirmyApplication app = (FirmyApplication) RuntimeEnvironment.getApplication();
		SznAccount jan = new SznAccount("jan.novak", "obrirel.cz", 501);
		// The acceptance is recorded for this one account before the form opens.
		FirmyApplication.setUserAcceptLicense(app, jan, true);
		Intent intent = new Intent(app, RatingCompanyActivity.class).putExtra("id", FIRM).putExtra("name", "Kafe Pražírna");

		app.saveAccount(jan);
		RatingCompanyActivity asJan = Robolectric.buildActivity(RatingCompanyActivity.class, intent).setup().get();
		idle();
		// The acceptance is already recorded, so the agreement is hidden and the stars alone
		// enable sending.
		assertEquals(View.GONE, asJan.findViewById(R.id.rating_agreements).getVisibility());
		((RatingBar) asJan.findViewById(R.id.ratingBar1)).setRating(2);
		assertTrue(sendButton(asJan).isEnabled());

		app.saveAccount(new SznAccount("petra.mala", "email.cz", 502));
		// The same intent under another account shows the agreement again.
		RatingCompanyActivity asPetra = Robolectric.buildActivity(RatingCompanyActivity.class, intent).setup().get();
		idle();
		assertEquals(View.VISIBLE, asPetra.findViewById(R.id.rating_agreements).getVisibility());
	}

	// ---- helpers ----

	private static CompanyDetailActivity openDetail(int id) throws InterruptedException {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CompanyDetailActivity.class)
				.putExtra("id", id).putExtra("comeFrom", "{\"from\":\"search\"}");
		CompanyDetailActivity detail = Robolectric.buildActivity(CompanyDetailActivity.class, intent).setup().get();
		// The detail fills in its content asynchronously, so the test waits for the rating button
		// to exist.
		waitFor(() -> detail.findViewById(R.id.detail_rating_firm) != null);
		return detail;
	}

	private static SznAccountActivity start(android.content.Context context, Intent intent) {
		assertNotNull(intent);
		// The intent must target the account screen before it is built.
		assertEquals(SznAccountActivity.class.getName(), intent.getComponent().getClassName());
		SznAccountActivity activity = Robolectric.buildActivity(SznAccountActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void logIn(SznAccountActivity activity, String username, String password) {
		((EditText) activity.findViewById(R.id.loginUsernameInput)).setText(username);
		((EditText) activity.findViewById(R.id.loginPasswordInput)).setText(password);
		activity.findViewById(R.id.loginLoginButton).performClick();
	}

	/** The "Odeslat" action of the rating screen's action bar. */
	private static TextView sendButton(Activity a) {
		// The action is looked up by its shown text and must exist.
		TextView send = TestViews.withText(a.getWindow().getDecorView(), "Odeslat");
		assertNotNull("no send button", send);
		return send;
	}

}

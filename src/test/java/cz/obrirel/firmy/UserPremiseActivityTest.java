/*
 * Drives UserPremiseActivity end to end under Robolectric, with the server answers coming from
 * StubServer and PremisesStub. Each test logs an account in through AccountManager and the
 * application, builds the activity, then clicks through the fragments the activity swaps into
 * R.id.user_mainFragment. It checks both what the screen shows and what PremisesStub then holds.
 * Loading runs off the main thread, so every step waits on the shown fragment with waitFor instead
 * of asserting at once. setUp resets the premises data, so boards added or deleted in one test do
 * not reach the next.
 */
package cz.obrirel.firmy;

import static cz.telsavan.os.MainLooper.idle;
import static cz.telsavan.os.MainLooper.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayInputStream;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.auth.TestAccounts;
import cz.obrirel.auth.app.SznAccountActivity;
import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.firmy.search.SubjectItem;
import cz.obrirel.stats.Connectivity;
import cz.obrirel.stub.DirectoryStub;
import cz.obrirel.stub.PremisesStub;
import cz.obrirel.stub.StubServer;

/**
 * "My firms" against the stand-in (PremisesStub, AuthStub): jan.novak has not accepted the
 * agreement yet; petra.mala has, and her premise 1034 has a board while 1033 has none.
 */
@RunWith(RobolectricTestRunner.class)
public class UserPremiseActivityTest {

	/**
	 * The application under test; logIn saves the account on it, and the logout test reads it back
	 * to see that it was cleared.
	 */
	private FirmyApplication mApp;
	/**
	 * Set by start or by the tests that build the activity themselves; shown and find read it, so
	 * they work only after one of those has run.
	 */
	private UserPremiseActivity mActivity;

	@Before
	public void setUp() throws Exception {
		StubServer.get();
		// Several tests add, edit or delete boards, so the premises data goes back to its starting
		// state before each test.
		PremisesStub.reset();
		mApp = (FirmyApplication) RuntimeEnvironment.getApplication();
	}

	/**
	 * Stores the account as the login screen does (the stored password is the MD5 hex) and gets its
	 * session the way the authenticator does, from the stand-in's authUserSession.
	 */
	private SznAccount logIn(String username) throws Exception {
		// Looks the account record up by username; the loop keeps the last match, and with no
		// match a stays null, so the next getString call throws NullPointerException.
		JSONArray all = new JSONArray(StubServer.dataText("accounts.json"));
		JSONObject a = null;
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getString("username").equals(username)) a = all.getJSONObject(i);
		}
		AccountManager am = AccountManager.get(mApp);
		// The shadow AccountManager must know the account type before it will hold accounts of
		// that type.
		shadowOf(am).addAuthenticator(SznAccountAuthenticator.sAccountType);
		Account account = TestAccounts.store(am, username, a.getString("domain"), a.getInt("userId"), a.getString("password"));
		// Gets a session for the "firmy" service from the server and stores it as the auth token,
		// so a later token lookup for that service returns it.
		String session = SznAuthorizationUtils.obtainAuthTokenFromServer(mApp, account, "firmy").data.getString("session");
		am.setAuthToken(account, "firmy", session);
		// The same SznAccount is returned so the logout test can check afterwards that its
		// password was removed.
		SznAccount sznAccount = new SznAccount(account, a.getInt("userId"));
		mApp.saveAccount(sznAccount);
		return sznAccount;
	}

	/**
	 * The fragment now in the main container, or null before any fragment was added.
	 */
	private Fragment shown() {
		return mActivity.getSupportFragmentManager().findFragmentById(R.id.user_mainFragment);
	}

	/**
	 * Polls until the container holds a fragment of the wanted type whose view exists. Checking
	 * the view as well matters because callers use getView right after this returns.
	 */
	private <T extends Fragment> T waitForScreen(Class<T> type) throws InterruptedException {
		waitFor(() -> type.isInstance(shown()) && shown().getView() != null);
		return type.cast(shown());
	}

	/**
	 * setup runs the activity through its whole start-up to the resumed state, which starts its
	 * first load.
	 */
	private void start() {
		mActivity = Robolectric.buildActivity(UserPremiseActivity.class).setup().get();
	}

	/**
	 * Subject rows hold SubjectItem and premise rows hold SearchItem; a row of any other type
	 * throws ClassCastException. fail throws, so the final return is never reached.
	 */
	private static int indexOf(Adapter adapter, String text) {
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			String name = item instanceof SubjectItem ? ((SubjectItem) item).name : ((SearchItem) item).mTitile;
			if (text.equals(name)) return i;
		}
		fail("no row " + text);
		return -1;
	}

	/** From the subject list through the premise list to the action board of a premise. */
	private ActionBoardFragment openBoard(String subject, String premise) throws Exception {
		// The subject fragment's root view is the ListView itself, while the premise list sits
		// inside its fragment under R.id.search_list.
		ListView subjects = (ListView) waitForScreen(UserSubjectFragment.class).getView();
		// A null view and id 0 are enough for performItemClick to call the list's item click
		// listener at that position.
		subjects.performItemClick(null, indexOf(subjects.getAdapter(), subject), 0);
		ListView premises = (ListView) waitForScreen(UserPremiseFragment.class).getView().findViewById(R.id.search_list);
		premises.performItemClick(null, indexOf(premises.getAdapter(), premise), 0);
		return waitForScreen(ActionBoardFragment.class);
	}

	/**
	 * Searches only the view of the fragment now shown, so it returns null for an id that belongs
	 * to another screen; the waits below use that to notice a screen change.
	 */
	private View find(int id) {
		return shown().getView().findViewById(id);
	}

	@Test
	public void firstVisitShowsAgreementAndAcceptingItListsSubjects() throws Exception {
		logIn("jan.novak");
		start();

		AgreementFragment agreement = waitForScreen(AgreementFragment.class);
		assertTrue(((TextView) agreement.getView().findViewById(R.id.agreement_text)).getText().toString()
				.startsWith("Smluvní podmínky"));
		agreement.getView().findViewById(R.id.accept_agreement).performClick();

		ListView subjects = (ListView) waitForScreen(UserSubjectFragment.class).getView();
		assertEquals(2, subjects.getAdapter().getCount());
		assertEquals("Zlatý lev s.r.o.", ((SubjectItem) subjects.getAdapter().getItem(0)).name);
		assertEquals("Moje firmy", mActivity.getSupportActionBar().getTitle());
	}

	@Test
	public void subjectListsItsPremises() throws Exception {
		logIn("petra.mala");
		start();

		ListView subjects = (ListView) waitForScreen(UserSubjectFragment.class).getView();
		subjects.performItemClick(null, 0, 0);

		ListView premises = (ListView) waitForScreen(UserPremiseFragment.class).getView().findViewById(R.id.search_list);
		assertEquals(2, premises.getAdapter().getCount());
		assertEquals("Květiny Kopretina", ((SearchItem) premises.getAdapter().getItem(0)).mTitile);
		assertEquals("Květinářství Rozárka", ((SearchItem) premises.getAdapter().getItem(1)).mTitile);
		assertEquals("Květiny Malá s.r.o.", mActivity.getSupportActionBar().getTitle());
	}

	@Test
	public void boardAddedWithImageAndDescriptionIsShownActive() throws Exception {
		logIn("petra.mala");
		start();
		openBoard("Květiny Malá s.r.o.", "Květiny Kopretina");

		// image: the picker button's menu, "from the gallery", and the picked image comes back
		find(R.id.detailHeaderNoImage).performClick();
		// The picker button opens a popup menu, and Robolectric keeps the latest popup window
		// shown by the application.
		PopupWindow popup = shadowOf(mApp).getLatestPopupWindow();
		ListView menu = (ListView) popup.getContentView().findViewById(android.R.id.list);
		// The popup's content is either a container holding a list with android.R.id.list or the
		// list itself, so both shapes are handled.
		if (menu == null) menu = (ListView) popup.getContentView();
		// The gallery entry is found by its item id rather than by position, so the menu order
		// does not matter.
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == R.id.menu_gallery_photo) {
				menu.performItemClick(null, i, 0);
			}
		}
		// Choosing the gallery starts an ACTION_PICK activity for result. The test answers it with
		// a content URI whose stream is an 800 by 600 PNG registered with the shadow resolver, so
		// the fragment has real image bytes to decode.
		Intent pick = shadowOf(mActivity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(mActivity.getContentResolver()).registerInputStream(picked,
				new ByteArrayInputStream(StubServer.png(800, 600, 0xE91E63)));
		shadowOf(mActivity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
		// The refresh button becomes visible only once the picked image has been taken in.
		waitFor(() -> find(R.id.refresh_photo_btn).getVisibility() == View.VISIBLE);

		((EditText) find(R.id.edit_action_desc)).setText("Tulipány 3 za 2");

		// end date: three days from today in the calendar
		find(R.id.actionboard_valid).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		GridView grid = (GridView) dialog.findViewById(R.id.custom_calendar);
		Calendar end = Calendar.getInstance();
		end.add(Calendar.DAY_OF_MONTH, 3);
		// Null cells in the calendar grid are skipped, and a day is matched to the end date by its
		// day of the year.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			Calendar day = (Calendar) grid.getAdapter().getItem(i);
			if (day != null && day.get(Calendar.DAY_OF_YEAR) == end.get(Calendar.DAY_OF_YEAR)) {
				grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, 0);
			}
		}
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the main looper's pending tasks so the date field is filled in before it is read.
		idle();
		// Builds the expected text as day.month.year without zero padding; Calendar.MONTH counts
		// from 0, hence the plus one, so the third month shows as 3.
		String endText = end.get(Calendar.DAY_OF_MONTH) + "." + (end.get(Calendar.MONTH) + 1) + "." + end.get(Calendar.YEAR);
		assertEquals(endText, ((TextView) find(R.id.actionboard_valid)).getText().toString());

		assertTrue(find(R.id.board_publish).isEnabled());
		find(R.id.board_publish).performClick();

		// After publishing, the same fragment type shows the active board; waiting for
		// akce_description tells that view apart from the editor.
		waitFor(() -> shown() instanceof ActionBoardFragment && shown().getView() != null
				&& find(R.id.akce_description) != null);
		assertEquals("Tulipány 3 za 2", ((TextView) find(R.id.akce_description)).getText().toString());
		assertEquals("Aktuální akční nabídka", ((TextView) find(R.id.akce_title)).getText().toString());

		// The first premise in the list is stored as premise 1033, so the new board is read back
		// under that id.
		PremisesStub.Board board = PremisesStub.activeBoard(1033);
		assertEquals("Tulipány 3 za 2", board.description);
		Calendar until = Calendar.getInstance();
		until.setTime(board.validUntil);
		assertEquals(end.get(Calendar.DAY_OF_YEAR), until.get(Calendar.DAY_OF_YEAR));
		// the image shown is the one the board got, fetched from its URL
		waitFor(() -> ((ImageView) find(R.id.akce_image)).getDrawable() instanceof BitmapDrawable);
		// Becomes true if any recorded request asked for /board/<id> of the new board. The loop
		// holds the list's lock because the server thread adds to it while the test reads.
		boolean fetched = false;
		synchronized (StubServer.get().requests) {
			for (StubServer.Request r : StubServer.get().requests) {
				fetched |= r.path.equals("/board/" + board.id);
			}
		}
		assertTrue(fetched);
	}

	@Test
	public void deletingTheBoardLeavesNone() throws Exception {
		logIn("petra.mala");
		start();
		openBoard("Květiny Malá s.r.o.", "Květinářství Rozárka");
		assertEquals("Jarní sleva 20 % na řezané květiny", ((TextView) find(R.id.akce_description)).getText().toString());

		find(R.id.active_action_remove).performClick();

		waitFor(() -> find(R.id.board_publish) != null);
		assertNull(find(R.id.akce_description));
		assertTrue(PremisesStub.boards(1034).isEmpty());
	}

	@Test
	public void editingTheBoardChangesItsDescription() throws Exception {
		logIn("petra.mala");
		start();
		openBoard("Květiny Malá s.r.o.", "Květinářství Rozárka");

		find(R.id.active_action_edit).performClick();
		EditText description = (EditText) find(R.id.edit_action_desc);
		assertEquals("Jarní sleva 20 % na řezané květiny", description.getText().toString());
		description.setText("Sleva 30 % na růže");
		find(R.id.board_publish).performClick();

		// Waits for the new text itself, since the board view can be on screen while it still
		// shows the old description.
		waitFor(() -> shown() instanceof ActionBoardFragment && shown().getView() != null
				&& find(R.id.akce_description) != null
				&& "Sleva 30 % na růže".equals(((TextView) find(R.id.akce_description)).getText().toString()));
		assertEquals("Sleva 30 % na růže", PremisesStub.activeBoard(1034).description);
	}

	@Test
	public void publishStaysDisabledWithoutImage() throws Exception {
		logIn("petra.mala");
		start();
		openBoard("Květiny Malá s.r.o.", "Květiny Kopretina");

		((EditText) find(R.id.edit_action_desc)).setText("Tulipány 3 za 2");

		assertFalse(find(R.id.board_publish).isEnabled());
	}

	@Test
	public void failedLoadOffersRetry() throws Exception {
		logIn("petra.mala");
		// The start-up calls go to the same host, so they end before its one failure is set.
		waitFor(() -> mApp.getSharedPreferences(HomePageActivity.PREFERENCES, Context.MODE_PRIVATE).getInt(HomePageActivity.PREFERENCES_CAT_VERSION, 0) == 3);
		// Only the next request to the directory host gets the 500 answer; after that the host
		// answers normally again, which is why the retry below gets the list.
		StubServer.get().setStatus(DirectoryStub.HOST, 500, 1);
		start();

		// A failed load shows ProgressFragment, and its retry button appears only once the error
		// is shown.
		ProgressFragment error = waitForScreen(ProgressFragment.class);
		waitFor(() -> error.getView().findViewById(R.id.overlayProgressRetry).isShown());
		error.getView().findViewById(R.id.overlayProgressRetry).performClick();

		ListView subjects = (ListView) waitForScreen(UserSubjectFragment.class).getView();
		// This account has one subject, against two for the account in the first test.
		assertEquals(1, subjects.getAdapter().getCount());
	}

	@Test
	public void aLoadStoppedByAPauseRunsAgainOnResume() throws Exception {
		logIn("petra.mala");
		final CountDownLatch paused = new CountDownLatch(1);
		// The subject list answer is held back until the latch opens, for at most 10 seconds, so
		// the load is still running when the activity pauses. Opening the latch after the pause
		// lets the answer arrive while paused, and the test checks that resuming loads the list
		// again.
		StubServer.get().frpc(DirectoryStub.HOST, "dashboard.premiseProfile.listSubjectsForLoggedUser", c -> {
			paused.await(10, TimeUnit.SECONDS);
			return PremisesStub.listSubjects(c);
		});
		try {
			ActivityController<UserPremiseActivity> controller = Robolectric.buildActivity(UserPremiseActivity.class).setup();
			mActivity = controller.get();
			controller.pause();
			paused.countDown();
			controller.resume();

			ListView subjects = (ListView) waitForScreen(UserSubjectFragment.class).getView();
			assertEquals(1, subjects.getAdapter().getCount());
		} finally {
			// Puts the usual handler back even if the test fails, so later tests get normal
			// subject answers.
			StubServer.get().frpc(DirectoryStub.HOST, "dashboard.premiseProfile.listSubjectsForLoggedUser", PremisesStub::listSubjects);
		}
	}

	@Test
	public void backStepsFromTheBoardToPremisesToSubjects() throws Exception {
		logIn("petra.mala");
		start();
		openBoard("Květiny Malá s.r.o.", "Květinářství Rozárka");

		mActivity.onBackPressed();
		waitForScreen(UserPremiseFragment.class);
		mActivity.onBackPressed();
		waitForScreen(UserSubjectFragment.class);
		assertFalse(mActivity.isFinishing());
		mActivity.onBackPressed();
		assertTrue(mActivity.isFinishing());
	}

	@Test
	public void logoutReturnsToLoginOnTheNextVisit() throws Exception {
		SznAccount account = logIn("petra.mala");
		// the home screen needs a connection it can name
		Connectivity.clearInstance();
		Connectivity.IS_CONNECTED = true;
		HomePageActivityTest.setNetwork(true);
		HomePageActivity home = Robolectric.buildActivity(HomePageActivity.class).setup().get();
		idle();

		// the "my firms" icon, with the account saved, opens the user's firms
		home.findViewById(R.id.show_location).performClick();
		// With the account saved, the "my firms" icon starts UserPremiseActivity, and the test
		// builds the activity from that very intent.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(UserPremiseActivity.class.getName(), next.getComponent().getClassName());
		mActivity = Robolectric.buildActivity(UserPremiseActivity.class, next).setup().get();
		waitForScreen(UserSubjectFragment.class);

		Toolbar bar = (Toolbar) mActivity.findViewById(android.support.v7.appcompat.R.id.action_bar);
		MenuItem logout = bar.getMenu().findItem(R.id.action_logout);
		// The logout item is clicked through its action view in the toolbar menu.
		MenuItemCompat.getActionView(logout).performClick();

		// Logout finishes the activity, drops the application's saved account and removes the
		// password from AccountManager.
		assertTrue(mActivity.isFinishing());
		assertNull(mApp.getAccount());
		assertNull(AccountManager.get(mApp).getPassword(account));

		// the next visit asks for an account again
		home.findViewById(R.id.show_location).performClick();
		next = shadowOf(home).getNextStartedActivity();
		// Without a saved account the same icon now opens the login activity.
		assertEquals(SznAccountActivity.class.getName(), next.getComponent().getClassName());
	}
}

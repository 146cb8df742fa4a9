/*
 * Rating screen where a signed-in user gives a company a star rating and a comment, then sends
 * them to the server. The company id and name come from the launching intent and feed every stats
 * event. The send button lives in the action bar and is enabled only when a star rating is set and
 * the terms are accepted. Terms acceptance is read per account from FirmyApplication, and the
 * checkbox is shown only while it is missing. Sending runs AddReviewTask, which closes the screen
 * with RESULT_OK on success.
 */
package cz.obrirel.firmy;

import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import cz.telsavan.app.AnuActivity;
import cz.telsavan.util.Log;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.net.AddReviewTask;
import cz.obrirel.firmy.net.AnucDefines;
import cz.obrirel.firmy.net.GetUserInfoTask;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.util.HashMap;

public class RatingCompanyActivity extends AnuActivity {

	/**
	 * Same value as Android's RESULT_CANCELED (0), so back and up navigation both report a
	 * cancelled rating to the caller.
	 */
	private static final int	STATE_IDLE	= 0;

	private int	mId;
	private String	mName;
	private int	mRatingValue = 0;
	private String mComment = "";
	private TextView mSendRatingBtn;
	private boolean mHasPhoto = false;
	private byte[] mImage = null;
	private boolean mAgree = false;
	private SznAccount mAccout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate_fragment_layout);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		// Defaults to -1 when the intent carries no id, and that value is still passed to stats
		// and the review task.
		mId = getIntent().getIntExtra("id", -1);
		mName = getIntent().getStringExtra("name");

		int width = getResources().getDisplayMetrics().widthPixels;

		RatingBar ratingBar = (RatingBar)findViewById(R.id.ratingBar1);
		ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// RatingBar passes rating as float, this parsing code assumes that
				// user input is in integer format
				mRatingValue = (int)rating;
				checkSendButtonState();
			}
		});
		
		CheckBox checkBox = (CheckBox)findViewById(R.id.rating_agreements);
		// Without an account mAgree stays false, so the checkbox is shown and must be ticked
		// before sending.
		mAccout = ((FirmyApplication)getApplication()).getAccount();
		if(mAccout != null){
			mAgree = FirmyApplication.getUserAcceptLicense(this, mAccout);
		}
		checkBox.setVisibility(mAgree? View.GONE: View.VISIBLE);
		checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mAgree = isChecked;
				checkSendButtonState();
			}
		});
		readUserInfo();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Opens a stats session that onStop closes; the add-comment page view is logged on every
		// start, not only on first creation.
		SznStats.onStart(this, "YOUR_STATS_APP_ID", null, WebAnalyticsDefines.getConfig());
		StatsEvent event = FirmyStatsEvent.createPvAddComment(mId, mName);
		SznStats.logEvent(event);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SznStats.onStop(this);
	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.rate_menu, menu);
		// The send control is the menu item's action view rather than a plain menu item, so clicks
		// are handled by this listener and not by onOptionsItemSelected.
		mSendRatingBtn = (TextView)MenuItemCompat.getActionView(menu.findItem(R.id.action_rate));
		mSendRatingBtn.setText("Odeslat");
		// It starts disabled because no rating has been chosen yet; checkSendButtonState
		// re-enables it later.
		mSendRatingBtn.setEnabled(false);
		mSendRatingBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendRating();
			}
		});
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = false;
		switch (item.getItemId()) {
		case android.R.id.home:
			// The home case has no break and falls through to the shared break, still returning
			// true.
			setResult(STATE_IDLE);
			finish();
			retValue = true;
		case R.id.action_rate:
		default:
		break;
		}
		return retValue;
	}
	
	private void addComment() {
	}
	
	private void checkSendButtonState() {
		mSendRatingBtn.setEnabled(mAgree && mRatingValue > 0);		
	}
	
	public static final int CAMERA_TARGET_WIDTH = 1920;

	/**
	 * Acceptance is stored before the account check, so it is recorded even when the send is
	 * abandoned for a missing account.
	 */
	private void sendRating() {
		
		FirmyApplication.setUserAcceptLicense(RatingCompanyActivity.this, mAccout,  true);
		SznAccount account = ((FirmyApplication)getApplication()).getAccount();
		if(account == null){
			Log.e("Rating", "No szn accouints");
			return;
		}
		StatsEvent event = FirmyStatsEvent.createECommentSend(mId, mName);
		SznStats.logEvent(event);
		AddReviewTask task = new AddReviewTask(RatingCompanyActivity.this, account, "firmy");
		task.setAddReviewTaskListener(new AddReviewTask.AddReviewTaskListener() {
			@Override
			public void onSendReview(boolean success) {
				// On failure the screen stays open with the entered data, so the user can press
				// send again.
				if(success){
					Toast.makeText(RatingCompanyActivity.this, "Děkujeme za hodnocení firmy", Toast.LENGTH_LONG).show();
					setResult(RESULT_OK);
					finish();
				} else {
					Toast.makeText(RatingCompanyActivity.this,"Nepodařilo se odeslat hodnocení na firmu", Toast.LENGTH_LONG).show();
				}
			}
		});
		HashMap<String, Object> api = new HashMap<String, Object>();
		api.put("version", "1.0");
		HashMap<String, Object> optionals = new HashMap<String, Object>();
		if(mImage != null){
			optionals.put("image", mImage);
		}
		// Always sent as true, because the button can only be pressed once mAgree is set.
		optionals.put("acceptAgreement",true);
		
		String comment =((EditText)findViewById(R.id.note_edittext)).getText().toString();
		// The star value is scaled by 20, so 4 stars are sent as 80 and 5 stars as 100.
		task.executeMethod(api, mId, comment , mRatingValue * 20 , optionals);
	}
	
	public void readUserInfo(){
		SznAccount account = ((FirmyApplication)getApplication()).getAccount();
	}
	
	@Override
	public void onBackPressed() {
		// Back press is logged as a cancelled comment before finishing, which distinguishes it
		// from the up button that logs nothing.
		StatsEvent event = FirmyStatsEvent.createECommentCancel(mId, mName);
		SznStats.logEvent(event);
		setResult(STATE_IDLE);
		finish();
	}
	
	
	public void getUserInfoAgreement(){
		SznAccount account = ((FirmyApplication)getApplication()).getAccount();
		GetUserInfoTask task = new GetUserInfoTask(this, account, "firmy");
		task.setUserInfoListener(new GetUserInfoTask.GetUserInfoListener() {

			@Override
			public void onGetUserHaveAccualAgreement(boolean haveActualAgreement) {
				mAgree = haveActualAgreement;
				if(haveActualAgreement == true){
					FirmyApplication.setUserAcceptLicense(RatingCompanyActivity.this, mAccout, true);
				}
				showAgreementCheckBox(haveActualAgreement);
			}
		});
		task.executeMethod(AnucDefines.getApiVersion(),"dashboard");
	}
	
	public void showAgreementCheckBox(boolean haveActualAgreement){
		CheckBox checkBox = (CheckBox)findViewById(R.id.rating_agreements);
		checkBox.setVisibility(haveActualAgreement? View.GONE: View.VISIBLE);
	}
}

/*
 * Screen that shows the app version and a feedback form. The send button starts
 * SendApplicationFeedbackTask with a version map, the e-mail and the text as its three call
 * parameters. On success the listener clears the text; on failure it only shows a toast, which
 * leaves the text in place for another try.
 */
package cz.obrirel.firmy;

import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import cz.telsavan.app.AnuActivity;
import cz.obrirel.firmy.net.SendApplicationFeedbackTask;

import java.util.HashMap;

/**
 * Shows the application name and version and the application feedback form, which sends the
 * e-mail and text through mobile.appFeedback.
 */
public class AboutActivity extends AnuActivity {

	private EditText mEmailView;
	private EditText mTextView;
	private Button mSendButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.about_layout);

		// Stays empty if the package lookup fails, so the label shows a blank version instead of
		// crashing.
		String version = "";
		try {
			version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		((TextView) findViewById(R.id.about_version)).setText(getString(R.string.txt_about_version, version));

		mEmailView = (EditText) findViewById(R.id.about_feedback_email);
		mTextView = (EditText) findViewById(R.id.about_feedback_text);
		mSendButton = (Button) findViewById(R.id.about_feedback_send);
		// As in the company feedback form, send is enabled only while the text is non-empty.
		mTextView.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				mSendButton.setEnabled(s.length() > 0);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Reads both fields at click time, so the e-mail may be empty; only the text
				// controls whether the button is enabled.
				sendApplicationFeedback(mEmailView.getText().toString(), mTextView.getText().toString());
			}
		});
	}

	private void sendApplicationFeedback(String email, String text) {
		SendApplicationFeedbackTask task = new SendApplicationFeedbackTask();
		task.setSendAppFeedbackListener(new SendApplicationFeedbackTask.OnSendApplicationFeedbackListener() {
			@Override
			public void onSendApplicationFeedbackSuccess() {
				// Clearing the text fires the watcher, which disables send until something new is
				// typed.
				mTextView.setText("");
				Toast.makeText(AboutActivity.this, R.string.txt_about_sent, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onSendApplicationFeedbackFail(int statusCode) {
				Toast.makeText(AboutActivity.this, R.string.txt_about_send_fail, Toast.LENGTH_LONG).show();
			}
		});
		// The first parameter is a struct with a fixed "version" of "1.0", independent of the
		// package version shown above.
		HashMap<String, Object> version = new HashMap<String, Object>();
		version.put("version", "1.0");
		task.executeMethod(version, email, text);
	}
}

/*
 * Turns results sent back through a Messenger into SznAccountListener callbacks. A data bundle
 * that holds a user id becomes an SznAccount that is reported as selected, created or logged in. A
 * bundle without a user id means the user cancelled.
 */
package cz.obrirel.auth;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

class SznAccountHandler extends Handler {
	private SznAccountListener mAccountListener;

	public SznAccountHandler(SznAccountListener listener) {
		mAccountListener = listener;
	}
	
	@Override
	public void handleMessage(Message msg) {
		Bundle data = msg.getData();
		if(data.containsKey(SznAccountAuthenticator.EXTRA_SZN_USERID)) {
			// Account data was returned
			String username = data.getString(SznAccountAuthenticator.EXTRA_SZN_USERNAME);
			String domain = data.getString(SznAccountAuthenticator.EXTRA_SZN_DOMAIN);
			int userId = data.getInt(SznAccountAuthenticator.EXTRA_SZN_USERID);
			SznAccount acc = new SznAccount(username, domain, userId);
			
			// The select flag wins over msg.what. Otherwise SZN_ACCOUNT_CREATED (0) means created
			// and any other value means logged in.
			if(data.getBoolean("sznSelectAccount", false))
				mAccountListener.onAccountSelected(acc);
			else if(msg.what == SznAccountAuthenticator.SZN_ACCOUNT_CREATED)
				mAccountListener.onAccountCreated(acc);
			else
				mAccountListener.onAccountLoggedIn(acc);
		}
		// User canceled operation
		else {
			mAccountListener.onCancel();
		}
	}
}

/*
 * Android service that creates the account authenticator once in onCreate and returns the same
 * binder on each bind; Android calls onCreate before onBind, so the field is set by then.
 */
package cz.obrirel.auth;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands {@link SznAccountAuthenticator} to the system AccountManager.
 */
public class SznAccountAuthenticatorService extends Service {
	private SznAccountAuthenticator mAuthenticator;

	@Override
	public void onCreate() {
		super.onCreate();
		mAuthenticator = new SznAccountAuthenticator(this);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}

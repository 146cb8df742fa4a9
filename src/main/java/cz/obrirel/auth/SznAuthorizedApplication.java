/*
 * Application that holds the current account. onCreate first passes the account type from manifest
 * meta-data to SznAccountAuthenticator, then restores the default account whose name is kept in
 * private preferences. That order matters because getAccounts queries by that type. saveAccount
 * updates the field and the preference together, and saving null clears both.
 */
package cz.obrirel.auth;

import android.app.Application;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.util.ArrayList;

public class SznAuthorizedApplication extends Application {
	private static final String PREFERENCES = "sznAuthorizationPReferences";
	private static final String PREFERENCE_DEFAULT_ACCOUNT = "sznDefaultAccount";

	private SznAccount mSznAccount;
	
	public SznAccount getAccount() {
		return mSznAccount;
	}
	
	public void saveAccount(SznAccount acc) {
		mSznAccount = acc;
		
		SharedPreferences sp = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		if(acc != null)
			sp.edit().putString(PREFERENCE_DEFAULT_ACCOUNT, acc.name).commit();
		else
			sp.edit().remove(PREFERENCE_DEFAULT_ACCOUNT).commit();
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// Determine account type from manifest.
		try {
			ApplicationInfo appInfo = this.getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
			// This is read from the application's meta-data under "szn_account_type".
			String at = appInfo.metaData.getString("szn_account_type");
			
			SznAccountAuthenticator.setAccountType(at);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		checkAccount();
	}
	
	// Checks, if saved default account exists and get it to mSznAccount field.
	private void checkAccount() {
		SharedPreferences sp = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
		String def = sp.getString(PREFERENCE_DEFAULT_ACCOUNT, null);

		// If the saved name no longer matches any listed account, the field stays null and the
		// preference is left as it is.
		if(def != null) {
			ArrayList<SznAccount> list = SznAuthorizationUtils.getAccounts(this);
			for(SznAccount acc : list)
				if(acc.name.equals(def)) {
					mSznAccount = acc;
					break;
				}
		}

	}
}

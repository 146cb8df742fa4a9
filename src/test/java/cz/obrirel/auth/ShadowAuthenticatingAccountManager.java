package cz.obrirel.auth;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.IAccountAuthenticator;
import android.accounts.IAccountAuthenticatorResponse;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAccountManager;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Test shadow: Robolectric's AccountManager never asks an authenticator for a token. This one does
 * what the system account service does for getAuthToken: a cached token is returned as it is,
 * otherwise the authenticator service that the manifest registers for
 * "android.accounts.AccountAuthenticator" is bound and asked, a token it returns is cached, and an
 * error code it returns makes getResult() throw AuthenticatorException.
 * Call {@link #bindAuthenticator()} on the main thread before the first token is asked for.
 */
@Implements(AccountManager.class)
public class ShadowAuthenticatingAccountManager extends ShadowAccountManager {
	private static IAccountAuthenticator sAuthenticator;

	/** Binds the authenticator service the manifest declares, as the system does. */
	public static IAccountAuthenticator bindAuthenticator() throws Exception {
		Intent intent = new Intent("android.accounts.AccountAuthenticator");
		intent.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		List<ResolveInfo> services = RuntimeEnvironment.getApplication().getPackageManager().queryIntentServices(intent, 0);
		if ( services.isEmpty() ) {
			throw new IllegalStateException("no authenticator service in the manifest");
		}
		@SuppressWarnings("unchecked")
		Class<? extends Service> cls = (Class<? extends Service>) Class.forName(services.get(0).serviceInfo.name);
		IBinder binder = Robolectric.buildService(cls, intent).create().get().onBind(intent);
		// the system account service that calls the authenticator holds this permission
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCOUNT_MANAGER);
		sAuthenticator = IAccountAuthenticator.Stub.asInterface(binder);
		return sAuthenticator;
	}

	@Implementation
	@Override
	protected AccountManagerFuture<Bundle> getAuthToken(Account account, String authTokenType, Bundle options,
			boolean notifyAuthFailure, AccountManagerCallback<Bundle> callback, Handler handler) {
		final Bundle[] result = new Bundle[1];
		final Exception[] error = new Exception[1];

		String cached = peekAuthToken(account, authTokenType);
		if ( cached != null ) {
			result[0] = new Bundle();
			result[0].putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
			result[0].putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
			result[0].putString(AccountManager.KEY_AUTHTOKEN, cached);
		} else {
			try {
				sAuthenticator.getAuthToken(new IAccountAuthenticatorResponse.Stub() {
					@Override
					public void onResult(Bundle bundle) {
						result[0] = bundle;
					}

					@Override
					public void onRequestContinued() {
					}

					@Override
					public void onError(int code, String message) {
						error[0] = new AuthenticatorException(code + " " + message);
					}
				}, account, authTokenType, options != null ? options : new Bundle());
			} catch (RemoteException e) {
				error[0] = e;
			}
			if ( result[0] != null ) {
				String token = result[0].getString(AccountManager.KEY_AUTHTOKEN);
				if ( !TextUtils.isEmpty(token) ) {
					setAuthToken(account, authTokenType, token);
				} else if ( result[0].getInt(AccountManager.KEY_ERROR_CODE, -1) > 0 ) {
					error[0] = new AuthenticatorException(result[0].getInt(AccountManager.KEY_ERROR_CODE) + " "
							+ result[0].getString(AccountManager.KEY_ERROR_MESSAGE));
				}
			}
		}

		AccountManagerFuture<Bundle> future = new AccountManagerFuture<Bundle>() {
			@Override
			public boolean cancel(boolean mayInterruptIfRunning) {
				return false;
			}

			@Override
			public boolean isCancelled() {
				return false;
			}

			@Override
			public boolean isDone() {
				return true;
			}

			@Override
			public Bundle getResult() throws AuthenticatorException {
				if ( error[0] != null ) {
					throw new AuthenticatorException(error[0]);
				}
				return result[0];
			}

			@Override
			public Bundle getResult(long timeout, TimeUnit unit) throws AuthenticatorException {
				return getResult();
			}
		};
		if ( callback != null ) {
			callback.run(future);
		}
		return future;
	}
}

/*
 * Shows the login form for an account, validates the input locally and starts an
 * AuthUserSessionFrpcTask. The task's listener either hands the result to the hosting
 * SznAccountActivity or maps the status to an error message. Callers configure the fragment before
 * its view is built: setServiceId supplies the id used in both the create-account link and the
 * login call, setUsername pre-fills and locks the username, and setLayoutResource swaps the
 * layout. The login button and the keyboard Done action both lead to onLoginButtonClick, which
 * checks connectivity and input, splits the username into name and domain, and shows a progress
 * dialog that the listener dismisses. A layout listener chooses between a scrolling and a full
 * background depending on whether the content fits.
 */
package cz.obrirel.auth.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.util.Patterns;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import cz.obrirel.auth.R;
import cz.obrirel.auth.SznAccountAuthenticator;
import cz.obrirel.auth.anuc.AnucAuthorizedUtils;
import cz.obrirel.auth.anuc.AuthUserSessionFrpcTask;
import cz.obrirel.auth.anuc.UserInfo;
import cz.obrirel.stats.CryptoUtils;

public class LoginFragment extends Fragment {
    /**
     * Set by casting in onCreate, so the fragment must be attached to a SznAccountActivity.
     */
    private SznAccountActivity mAccountActivity;

    private Button mLoginButton;
    private ImageButton mCloseButton;
    private EditText mUsernameInput;
    private EditText mPasswordInput;
    private TextView mErrorMessageView;
    private ImageButton mUsernameErrorButton;
    private ImageButton mPasswordErrorButton;
    private ViewGroup mMainLayout;
    /**
     * Created only after a login call has started, and dismissed first thing in each
     * OnUserAuthorizedListener callback.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Pixel padding for the content child, converted from 20 dp in onCreateView; for example,
     * density 1.5 gives 30 px and density 2.0 gives 40 px.
     */
    private int mPadding = 0;
    private int mLayoutResource = R.layout.fragment_login;
    /**
     * When set before the view is built, the username field is filled with it and disabled.
     * onResume then shows the log-in title instead of the add-account title.
     */
    private String mUsername;
    /**
     * Substituted into the create-account link and passed to the login call; it is null unless
     * setServiceId ran before onCreateView.
     */
    private String mServiceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAccountActivity = (SznAccountActivity) getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // One listener instance serves all four buttons and dispatches on the clicked view's id.
        LoginFragment.OnLoginButtonClick lbc = new OnLoginButtonClick();
        // The root must be a ViewGroup whose first child is the content view, because
        // onGlobalLayout and both background methods use getChildAt(0).
        mMainLayout = (ViewGroup) inflater.inflate(mLayoutResource, null);
        mLoginButton = (Button) mMainLayout.findViewById(R.id.loginLoginButton);
        mCloseButton = (ImageButton) mMainLayout.findViewById(R.id.loginClose);
        mUsernameInput = (EditText) mMainLayout.findViewById(R.id.loginUsernameInput);
        mPasswordInput = (EditText) mMainLayout.findViewById(R.id.loginPasswordInput);
        mErrorMessageView = (TextView) mMainLayout.findViewById(R.id.loginErrorMessage);
        mUsernameErrorButton = (ImageButton) mMainLayout.findViewById(R.id.loginUsernameErrorBtn);
        mPasswordErrorButton = (ImageButton) mMainLayout.findViewById(R.id.loginPasswordErrorBtn);

        TextView createLinkTextView = null;

        mLoginButton.setOnClickListener(lbc);
        mCloseButton.setOnClickListener(lbc);
        mUsernameErrorButton.setOnClickListener(lbc);
        mPasswordErrorButton.setOnClickListener(lbc);
        mErrorMessageView.setMovementMethod(LinkMovementMethod.getInstance());

        if (mUsername != null) {
            mUsernameInput.setText(mUsername);
            mUsernameInput.setEnabled(false);
        }

        // Typing in a field hides that field's clear button, which an earlier validation or
        // authorization error may have shown.
        mUsernameInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mUsernameErrorButton.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mPasswordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mPasswordErrorButton.setVisibility(View.GONE);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Done on the password keyboard submits just like the login button. Other actions return
        // false, so their default handling still runs.
        mPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    onLoginButtonClick();
                    handled = true;
                }
                return handled;
            }
        });

        createLinkTextView = (TextView) mMainLayout.findViewById(R.id.loginCreateLink);
        // The service id is formatted into the string resource and the result is parsed as HTML,
        // so it can carry a clickable link.
        createLinkTextView.setText(Html.fromHtml(String.format(getString(R.string.txt_create_account), mServiceId)));
        createLinkTextView.setMovementMethod(LinkMovementMethod.getInstance());

        // This must follow setMovementMethod, because a TextView with a movement method keeps its
        // text as a Spannable, which removeUnderlineFromLinks casts to.
        removeUnderlineFromLinks(createLinkTextView);

        ViewTreeObserver vto = mMainLayout.getViewTreeObserver();
        // Runs on every layout pass, because it is never removed. For example, a content child
        // measuring 900 px inside a 700 px container gets the scrolling background; one measuring
        // 600 px gets the full background.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int scrollViewChildHeight = mMainLayout.getChildAt(0).getMeasuredHeight();
                int scrollViewHeight = mMainLayout.getMeasuredHeight();
                if (scrollViewChildHeight > scrollViewHeight) {
                    setScrollingBackground();
                } else {
                    setFullBackground();
                }
            }
        });

        mPadding = (int) (20 * getResources().getDisplayMetrics().density);

        try {
            Activity parent = getActivity();
            // Reads the meta-data of the hosting activity's manifest entry. The close button stays
            // visible when there is no meta-data or no showCloseButton key, and is hidden only
            // when the key is false.
            ActivityInfo ai = parent.getPackageManager().getActivityInfo(parent.getComponentName(), PackageManager.GET_META_DATA);
            boolean showCloseButton = ai.metaData == null || ai.metaData.getBoolean("showCloseButton", true);

            if (!showCloseButton) {
                mCloseButton.setVisibility(View.GONE);
            }
        } catch (PackageManager.NameNotFoundException e) {
            // If the activity's own component cannot be found, the close button simply stays
            // visible.
            e.printStackTrace();
        }

        return mMainLayout;
    }

    /**
     * In the scrolling variant, the container and the content child get separate drawables.
     */
    private void setScrollingBackground() {
        mMainLayout.setBackgroundResource(R.drawable.bg_activity_scrolling);
        mMainLayout.getChildAt(0).setBackgroundResource(R.drawable.bg_activity_scrolling_content);
        mMainLayout.getChildAt(0).setPadding(mPadding, mPadding, mPadding, mPadding);
    }

    /**
     * In the full variant, the content child is made transparent so the container's drawable shows
     * through, with the same padding as the scrolling variant.
     */
    private void setFullBackground() {
        mMainLayout.setBackgroundResource(R.drawable.bg_activity_full);
        mMainLayout.getChildAt(0).setBackgroundColor(0x00000000);
        mMainLayout.getChildAt(0).setPadding(mPadding, mPadding, mPadding, mPadding);
    }

    /**
     * The title depends only on whether a username was preset through setUsername.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (mUsername == null) {
            mAccountActivity.setTitle(R.string.txt_add_new_account);
        } else {
            mAccountActivity.setTitle(R.string.txt_log_in_account);
        }
    }

    public void setServiceId(String serviceId) {
        mServiceId = serviceId;
    }

    /*
     * Handle login button click
     */
    private void onLoginButtonClick() {
        // With no active network that is connected or connecting, the method stops early with a
        // toast placed 20 dp from the top. It does not clear the previous error message.
        ConnectivityManager cm = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = (activeNetwork != null) && activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            Toast toast = Toast.makeText(getActivity(), R.string.notification_no_internet, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.TOP, 0, (int) (20 * getResources().getDisplayMetrics().density));
            toast.show();
            return;
        }

        // The previous attempt's message and clear buttons are removed before validating, so only
        // the new outcome is shown.
        hideErrorMessage();
        hideErrorButtons();

        // zkontrolujeme vstupy
        if (checkUserInput()) {
            final String usernameText = mUsernameInput.getText().toString();
            final String passwdText = mPasswordInput.getText().toString();

            // zkusíme uživatelské jméno parsnout na username a domain
            final String[] usernameSplitted = usernameText.split("@");
            final String username;
            final String domain;

            // pokud se to rozsplitit dá, je tam zavinač
            if (usernameSplitted.length == 2) {
                username = usernameSplitted[0];
                domain = usernameSplitted[1];
            } else {
                // Without '@', the whole text is the username, and the domain is the first entry
                // of the production or development list, chosen by the current default host.
                final String[] domains = AnucAuthorizedUtils.getDefaultHost() == AnucAuthorizedUtils.FrpcHost.FH_Prod ? SznAccountAuthenticator.SZN_DOMAINS
                        : SznAccountAuthenticator.SZN_DOMAINS_DEV;
                username = usernameText;
                // vezmeme první domain
                domain = domains[0];
            }

            AuthUserSessionFrpcTask aust = new AuthUserSessionFrpcTask();
            aust.setOnAuthUserSessionListener(new OnUserAuthorizedListener());
            // The password is hashed with CryptoUtils.strToMD5 before it reaches the task; the
            // typed text itself is not passed on.
            aust.login(username, domain, CryptoUtils.strToMD5(passwdText), mServiceId);

            // The three-argument ProgressDialog.show creates a non-cancelable dialog, so the form
            // stays blocked until a listener callback dismisses it.
            mProgressDialog = ProgressDialog.show(mAccountActivity, "", getString(R.string.txt_loging_in));
        }
    }

    /**
     * Kontroluje validitu emailové adresy
     * 
     * @param email
     * @return true pokud je adresa validní
     */
    private boolean checkEmailAddress(String email) {
        // Uses the platform's email pattern, and the whole string has to match, not just a part of
        // it.
        return Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Kontroluje vstupní hodnoty uživatelského jména a hesla. Případně zobrazí chybové hlášení
     * 
     * @return true pokud vstup neobsahuje chybu
     */
    private boolean checkUserInput() {
        // nejdříve si vezmeme jméno
        String userName = mUsernameInput.getText().toString();
        String password = mPasswordInput.getText().toString();

        // potom ho klasicky zkontrolujeme
        if (userName.isEmpty() && password.isEmpty()) {
            showErrorMessageFromRes(R.string.txt_no_username_and_passwd_input);
            mUsernameInput.requestFocus();
        } else if (userName.isEmpty()) {
            showErrorMessageFromRes(R.string.txt_no_username_input);
            mUsernameInput.requestFocus();
        } else if (password.isEmpty()) {
            showErrorMessageFromRes(R.string.txt_no_passwd_input);
            mPasswordInput.requestFocus();
        } else if (userName.contains("@") && !checkEmailAddress(userName)) {
            // kontrola emailové adresy pokud je zavináč přítomen
            showErrorMessageFromRes(R.string.txt_bad_email);
            mUsernameInput.requestFocus();
            // Only the bad-email case also shows the username clear button.
            mUsernameErrorButton.setVisibility(View.VISIBLE);
        } else {
            return true;
        }
        return false;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public void setLayoutResource(int layoutResourceId) {
        if (layoutResourceId > 0) {
            mLayoutResource = layoutResourceId;
        }
    }

    /**
     * Zobrazí chybové hlášení dle textu získaného podle id
     * 
     * @param stringResourceId
     *            reference na resourceId netexového řetězce (resourceString)
     */
    private void showErrorMessageFromRes(int stringResourceId) {
        // The resource is parsed as HTML, so a message may contain links, which the movement
        // method set in onCreateView makes clickable.
        Spanned msg = Html.fromHtml(getString(stringResourceId));

        mErrorMessageView.setVisibility(View.VISIBLE);
        mErrorMessageView.setText(msg);

        removeUnderlineFromLinks(mErrorMessageView);
    }

    /**
     * Zobrazí tlačítka pro smazání nesprávně vyplněného vstupu
     */
    private void showErrorButtons() {
        mPasswordErrorButton.setVisibility(View.VISIBLE);
        mUsernameErrorButton.setVisibility(View.VISIBLE);
    }

    /**
     * Skryje tlačítka pro smazání nesprávně vyplněného vstupu
     */
    private void hideErrorButtons() {
        mPasswordErrorButton.setVisibility(View.GONE);
        mUsernameErrorButton.setVisibility(View.GONE);
    }

    /**
     * Controls messages for respective response status
     * 
     * @param status
     *            - response status
     */
    private void showAuthorizationError(int status) {
        // Status 402 or 404 shows both clear buttons and the bad-password message, and 408 shows
        // the blocked-user message. Any other status, including those passed from onError, gets
        // the generic login error.
        switch (status) {
        case 402:
        case 404:
            showErrorButtons();
            showErrorMessageFromRes(R.string.txt_bad_passwd);
            break;
        case 408:
            showErrorMessageFromRes(R.string.txt_user_blocked);
            break;
        default:
            showErrorMessageFromRes(R.string.txt_login_error);
            break;
        }
    }

    /**
     * Schová chybové hlášení
     */
    private void hideErrorMessage() {
        // INVISIBLE rather than GONE keeps the message area's space, so the rest of the form does
        // not shift when it hides.
        mErrorMessageView.setText("");
        mErrorMessageView.setVisibility(View.INVISIBLE);
    }

    /**
     * A URLSpan subclass that still opens its URL on click but draws the link text without an
     * underline.
     */
    private class URLSpanNoUnderline extends URLSpan {
        public URLSpanNoUnderline(String url) {
            super(url);
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
        }

        @Override
        public void onClick(View widget) {
            super.onClick(widget);
        }
    }

    private void removeUnderlineFromLinks(TextView textView) {
        Spannable text = (Spannable) textView.getText();
        URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);

        // Each URLSpan is replaced over the same range by a URLSpanNoUnderline with the same URL
        // and flags 0. The spans are collected before the loop, so the new spans are not visited
        // again.
        for (URLSpan span : spans) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            span = new URLSpanNoUnderline(span.getURL());
            text.setSpan(span, start, end, 0);
        }
    }

    /**
     * Inner listener na stisk tlačítka
     * 
     * 
     */
    private class OnLoginButtonClick implements View.OnClickListener {
        /**
         * Listener na stisk tlačítka zahajujícího přihlášení
         */
        @Override
        public void onClick(View v) {
            int id = v.getId();
            if (id == R.id.loginClose) {
                getActivity().finish();
            } else if (id == R.id.loginLoginButton) {
                onLoginButtonClick();
            } else if (id == R.id.loginUsernameErrorBtn) {
                // Each clear button empties its field and focuses it; the field's text watcher
                // then hides the button again.
                mUsernameInput.setText("");
                mUsernameInput.requestFocus();
            } else if (id == R.id.loginPasswordErrorBtn) {
                mPasswordInput.setText("");
                mPasswordInput.requestFocus();
            }
        }
    }

    /**
     * Every callback dismisses the progress dialog first. Success hands the UserInfo to the
     * activity, while both error callbacks ignore the message text and map only the status.
     */
    private class OnUserAuthorizedListener implements AuthUserSessionFrpcTask.OnAuthUserSessionListener {
        @Override
        public void onUserAuthorized(UserInfo userInfo) {
            mProgressDialog.dismiss();
            mAccountActivity.onUserAuthorizedSuccess(userInfo);
        }

        @Override
        public void onUserAuthorizationError(int status, String errorMessage) {
            mProgressDialog.dismiss();
            showAuthorizationError(status);
        }

        @Override
        public void onError(int status, String errorMessage) {
            mProgressDialog.dismiss();
            showAuthorizationError(status);
        }
    }
}

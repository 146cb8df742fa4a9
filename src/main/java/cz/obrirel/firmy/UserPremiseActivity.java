/*
 * Drives a signed-in user through a chain of screens in one fragment container: the companies
 * linked to the account, the premises of a chosen company, and the action board of a chosen
 * premise. An agreement screen is inserted when the company listing fails with status 433. Each
 * load first shows the progress fragment and then starts one network task held in mTask; that
 * task's listener swaps in the next fragment. mState records the current step, and the repeat
 * button, onResume and onBackPressed all branch on it. Photos taken from the gallery or the camera
 * are scaled by a background task and handed to the shown action board.
 */
package cz.obrirel.firmy;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import cz.telsavan.app.AnuActivity;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAuthorizationUtils;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.net.AcceptAgreementTask;
import cz.obrirel.firmy.net.GetActiveBoardTask;
import cz.obrirel.firmy.net.GetAgreementTask;
import cz.obrirel.firmy.net.ListPremisesBySubjectIdTask;
import cz.obrirel.firmy.net.ListSubjectsForLoggedUserTask;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.firmy.search.SearchItem;
import cz.obrirel.firmy.search.SubjectItem;
import cz.obrirel.firmy.utils.ActionImageProcessTask;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as the listener for both list fragments, so selecting a subject or a premise calls back
 * into this activity to load the next level.
 */
public class UserPremiseActivity  extends AnuActivity implements UserSubjectFragment.OnUserSubjectListener, UserPremiseFragment.OnGetUserPremiseListener {

    /**
     * Premise whose action board is being loaded or shown; kept so the repeat action can request
     * the same board again.
     */
    private SearchItem mPremiseSelected;

    /**
     * Steps of the flow. The loading values and UPS_AGREEMENT_ACCEPT mark steps that
     * OnRepeatAction can restart; the others mark screens that are already shown.
     */
    private enum UserPremiseState {
        UPS_SUBJECT_LOADING,
        UPS_SUBJECTS,
        UPS_PREMISES_LOADING,
        UPS_PREMISES,
        UPS_ACTIONBOARD_LOADING,
        UPS_ACTIONBOARD,
        UPS_AGREEMENT,
        UPS_AGREEMENT_LOADING,
        UPS_AGREEMENT_ACCEPT
    }

    /**
     * Current step, set by showFragment, showProgressFragment and showErrorFragment; it is null
     * until onCreate calls showProgressBar through loadSubjectsForUser.
     */
    private UserPremiseState mState;

    /**
     * Created in onCreate with the repeat listener and reused for every loading and error screen.
     */
    private ProgressFragment mProgressFragment;
    private UserSubjectFragment mUserSubjectFragment;
    private UserPremiseFragment mUserPremiseFragment;
    private ActionBoardFragment mActionBoardFragment;

    /**
     * The network or image task now running, or null. Listeners clear it when they finish, so a
     * non-null cancelled task in onResume means onPause stopped it partway.
     */
    private AsyncTask mTask;
    private FragmentManager mFragmentManager;

    /**
     * Cached results: mSubjectItems feeds showUserSubjects, and mPremises lets back navigation
     * return to the premise list without a new request.
     */
    private List<SubjectItem> mSubjectItems;
    private List<SearchItem>  mPremises;

    /**
     * Subject whose premises were last requested; used to retry that request and to title the
     * premise list on back navigation.
     */
    private SubjectItem mSelectedSubjectItem;

    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    private static final int REQUEST_TAKE_PHOTO_FROM_CAMERA = 101;
    private static final int REQUEST_TAKE_PHOTO_FROM_GALLERY = 100;

    /**
     * File the last camera capture was written to; onActivityResult reads the photo from this Uri
     * rather than from the result Intent.
     */
    private Uri mCameraImageUri;


    public UserPremiseActivity(){
        super();
        mCameraImageUri = null;
        mSelectedSubjectItem = null;
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.userpremises_layout);

        mFragmentManager = getSupportFragmentManager();

        // The progress fragment goes in first so the container is not empty while subjects load;
        // its repeat listener retries whichever step mState names.
        FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
        //show progress fragment first
        mProgressFragment = new ProgressFragment();
        mProgressFragment.setOnRepeatActionListener(new OnRepeatAction());

        fckTransaction.replace(R.id.user_mainFragment,mProgressFragment);
        fckTransaction.commit();

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        getSupportActionBar().setIcon(R.drawable.ic_launcher);

        getSupportActionBar().setTitle("");

        // Starts the flow; every later screen is reached from this request's callbacks.
        loadSubjectsForUser();

    }


    /**
     * Stats
     */
    @Override
    protected void onStart(){
        super.onStart();
        // The stats session opened here is closed in onStop, so the two calls pair up around each
        // visible period.
        SznStats.onStart(this, "YOUR_STATS_APP_ID", null, WebAnalyticsDefines.getConfig());
    }

    @Override
    protected void onStop(){
        super.onStop();
        SznStats.onStop(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button is handled; returning false for other items lets the framework
        // process them.
        boolean result = false;
        switch (item.getItemId())
        {
            case android.R.id.home:
                // Up closes the whole activity, unlike the back key, which first steps back
                // through the levels.
                finish();
                result = true;
                break;
            default:
                break;
        }
        return result;
    }


    @Override
    protected void onPause() {
        // Stops the request in flight while paused; cancel(true) may also interrupt the worker
        // thread. The task stays in mTask so onResume can see that it was cancelled.
        if(mTask != null){
            mTask.cancel(true);
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A request cancelled in onPause is started again for the step that was loading.
        if(mTask != null && mTask.isCancelled()){
            // Clearing mTask first lets the restarted load install its own task. A cancelled task
            // whose step has no branch in OnRepeatAction, such as UPS_ACTIONBOARD, restarts
            // nothing.
            mTask = null;
            new OnRepeatAction().onRepeat();
        }
    }

    /**
     * Called with the text from GetAgreementTask. If an AgreementFragment is already in the
     * container it is returned unchanged, and the new text is not passed to it.
     */
    public AgreementFragment showAgreement(String text){
        showFragment(UserPremiseState.UPS_AGREEMENT);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle("Smluvní podmínky");
        AgreementFragment frag;
        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof AgreementFragment){
            frag = (AgreementFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
        }else {
            frag = new AgreementFragment();
            frag.setAgreementText(text);
            FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
            fckTransaction.replace(R.id.user_mainFragment,frag);
            fckTransaction.commit();
        }
        return frag;

    }

    /**
     * Logs a page view, then fills the shared mActionBoardFragment with the boards, the premise,
     * the paying flag and the current account on each call. A replace transaction runs only when
     * another fragment occupies the container.
     */
    public ActionBoardFragment showActionBoardFragment(List<ActionBoard> actionBoards, SearchItem premise, boolean isPaying) {
        showFragment(UserPremiseState.UPS_ACTIONBOARD);

        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle(premise.mTitile);

        StatsEvent event = FirmyStatsEvent.createPvMyPremisePromo(premise.mId, premise.mTitile);
        SznStats.logEvent(event);

        ActionBoardFragment actionBoardFragment;
        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof ActionBoardFragment){
            mActionBoardFragment.setActionBoards(actionBoards, premise, isPaying);
            mActionBoardFragment.setUserAccout(((FirmyApplication)getApplication()).getAccount());
            actionBoardFragment = (ActionBoardFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
        }else {

            if(mActionBoardFragment == null) {
                mActionBoardFragment = new ActionBoardFragment();
            }

            mActionBoardFragment.setActionBoards(actionBoards, premise, isPaying);
            mActionBoardFragment.setUserAccout(((FirmyApplication)getApplication()).getAccount());

            //update fragment
            FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
            fckTransaction.replace(R.id.user_mainFragment, mActionBoardFragment);
            fckTransaction.commit();

            actionBoardFragment = mActionBoardFragment;
        }

        return actionBoardFragment;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.user_premise_menu, menu);

        // The logout item uses a TextView action view, so its clicks arrive through this listener
        // rather than through onOptionsItemSelected.
        MenuItem logoutItem = menu.findItem(R.id.action_logout);
        TextView actionView = (TextView) MenuItemCompat.getActionView(logoutItem);
        actionView.setText("Odhlásit");
        actionView.setEnabled(true);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String screenName;
                // Screen name for the stats event: the subject list gives myFirms, and any other
                // fragment gives myPremises.
                if (mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof UserSubjectFragment) {
                    screenName = "myFirms";
                }
                else {
                    screenName = "myPremises";
                }
                StatsEvent event = FirmyStatsEvent.createELogout(screenName);
                SznStats.logEvent(event);

                // Logout clears the stored password of the account if one exists, drops the
                // application's account by saving null, and closes the activity.
                SznAccount account = ((FirmyApplication)getApplication()).getAccount();
                if (account != null) {
                    SznAuthorizationUtils.clearAccountPassword(UserPremiseActivity.this, account);
                }

                ((FirmyApplication)getApplication()).saveAccount(null);
                finish();
            }
        });

        return true;
    }

    /**
     * Shows mSubjectItems, the root level, which is also the back target from the premise levels.
     * It reuses the fragment already in the container when possible, otherwise the cached
     * mUserSubjectFragment, which registers this activity as its listener only when first created.
     */
    public UserSubjectFragment showUserSubjects(){
        showFragment(UserPremiseState.UPS_SUBJECTS);
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle("Moje firmy");

        StatsEvent event = FirmyStatsEvent.createPvMyFirms();
        SznStats.logEvent(event);

        UserSubjectFragment frag;
        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof UserSubjectFragment){
            ((UserSubjectFragment) mFragmentManager.findFragmentById(R.id.user_mainFragment)).setSubjectItems(mSubjectItems);
            frag = (UserSubjectFragment) mFragmentManager.findFragmentById(R.id.user_mainFragment);
        }else {
            if(mUserSubjectFragment == null) {
                mUserSubjectFragment = new UserSubjectFragment();
                mUserSubjectFragment.setOnUserSubjectListener(this);
            }

            mUserSubjectFragment.setSubjectItems(mSubjectItems);

            //update fragment
            FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
            fckTransaction.replace(R.id.user_mainFragment, mUserSubjectFragment);
            fckTransaction.commit();
            frag = mUserSubjectFragment;
        }
        return frag;
    }



    /**
     * Puts the progress fragment in the container for a loading step and clears any error left by
     * an earlier failed attempt. mState is set before the transaction, so a repeat tap or onResume
     * sees the new step.
     */
    public ProgressFragment showProgressFragment(UserPremiseState stateToSet){
        getSupportActionBar();
        mState = stateToSet;
        ProgressFragment frag;
        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof ProgressFragment){
            // When the progress fragment is already shown, only its error is reset and no
            // transaction is needed.
            mProgressFragment.setError(null);
            frag = (ProgressFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
        }else {
            if(mProgressFragment == null){
                mProgressFragment = new ProgressFragment();
            }
            mProgressFragment.setError(null);

            FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
            fckTransaction.replace(R.id.user_mainFragment,mProgressFragment);
            fckTransaction.commit();
            frag = mProgressFragment;
        }
        return frag;
    }

    /**
     * Works like showProgressFragment but puts the error text and isFatal flag on the progress
     * fragment. stateToSet is the step the repeat action will retry, for example
     * UPS_PREMISES_LOADING after a premise list fails.
     */
    public ProgressFragment showErrorFragment(UserPremiseState stateToSet, String error, boolean isFatal){
        getSupportActionBar();
        mState = stateToSet;
        ProgressFragment frag;
        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof ProgressFragment){
            mProgressFragment.setError(error, isFatal);
            frag = (ProgressFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
        }else {
            if(mProgressFragment == null){
                mProgressFragment = new ProgressFragment();
            }
            mProgressFragment.setError(error, isFatal);

            FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
            fckTransaction.replace(R.id.user_mainFragment,mProgressFragment);
            fckTransaction.commit();
            frag = mProgressFragment;
        }
        return frag;
    }

    /**
     * Shows the premises of subjectItem, with its name as the title and a page-view event. When
     * the shown fragment is reused it is also stored in mUserPremiseFragment, and mState is
     * updated only after the fragment swap.
     */
    public UserPremiseFragment showUserPremises(List<SearchItem> items, SubjectItem subjectItem){
        ActionBar ab = getSupportActionBar();
        if (ab != null)
            ab.setTitle(subjectItem.name);

        StatsEvent event = FirmyStatsEvent.createPvMyPremises(subjectItem.subjectId, subjectItem.name);
        SznStats.logEvent(event);

        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof UserPremiseFragment){
            mUserPremiseFragment = (UserPremiseFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
            mUserPremiseFragment.setPremises(items);
        } else {
            if(mUserPremiseFragment == null){
                mUserPremiseFragment = new UserPremiseFragment();
                mUserPremiseFragment.setOnUserPremisesListener(this);
            }

            mUserPremiseFragment.setPremises(items);
            FragmentTransaction fckTransaction = mFragmentManager.beginTransaction();
            fckTransaction.replace(R.id.user_mainFragment,mUserPremiseFragment);
            fckTransaction.commit();
        }
        showFragment(UserPremiseState.UPS_PREMISES);
        return mUserPremiseFragment;
    }




    /**
     * Requests the companies of the signed-in account. On success the list is cached and shown; an
     * empty list gives a non-fatal error, status 433 branches to the agreement flow, and any other
     * failure gives a fatal error. Both errors keep UPS_SUBJECT_LOADING, so the repeat action
     * calls this method again.
     */
    public void loadSubjectsForUser(){
        SznAccount account = ((FirmyApplication)getApplication()).getAccount();
        showProgressBar(UserPremiseState.UPS_SUBJECT_LOADING);
        ListSubjectsForLoggedUserTask oTask = new ListSubjectsForLoggedUserTask(this, account, "firmy");
        HashMap<String, Object> oOptions = new HashMap<String, Object>();
        oOptions.put("version", "1.0");
        oTask.setAddReviewTaskListener(new ListSubjectsForLoggedUserTask.ListSubjectsForLoggedUserListener() {
            @Override
            public void onListSubjectsForLoggedUserSuccess(List<SubjectItem> subjects) {
                mTask = null;
                mSubjectItems = subjects;
                // An empty list appears as an error screen rather than as an empty subject list.
                if(subjects.size() == 0) {
                    showError(UserPremiseState.UPS_SUBJECT_LOADING, "K tomuto účtu není přiřazena žádná firma.",false);
                }else{
                    //show list of subjects
                    showUserSubjects();
                }
            }

            @Override
            public void onListSubjectsForLoggedUserFail(int status) {
                mTask = null;
                if(status == 433){
                    //need to accept agreement
                    loadAgreement();
                }else {
                    showError(UserPremiseState.UPS_SUBJECT_LOADING, "Něco se pokazilo, zkuste to za chvilku",true);
                }
            }
        });

        // Stored before execution so onPause, onBackPressed and onResume can reach the running
        // request.
        mTask = oTask;
        oTask.executeMethod(oOptions);
    }

    /**
     * Fetches the agreement text. Success shows it; failure leaves a fatal error in
     * UPS_AGREEMENT_LOADING, so the repeat action fetches it again.
     */
    public void loadAgreement() {

        showProgressBar(UserPremiseState.UPS_AGREEMENT_LOADING);
        SznAccount account = ((FirmyApplication)getApplication()).getAccount();
        GetAgreementTask oTask = new GetAgreementTask(this, account, "firmy");
        HashMap<String, Object> oOptions = new HashMap<String, Object>();
        oOptions.put("version", "1.0");
        oTask.setOnGetAgreementListener(new GetAgreementTask.GetAgreementListener() {
            @Override
            public void onGetAgreementSuccess(String agreementText) {
                mTask = null;
                showAgreement(agreementText);
            }

            @Override
            public void onGetAgreementFail() {
                mTask = null;
                showError(UserPremiseState.UPS_AGREEMENT_LOADING,"Chyba pri nacitani podminek", true);
            }
        });

        mTask = oTask;
        oTask.executeMethod(oOptions, true);


    }

    /**
     * Sends the user's acceptance. When the callback reports true, the flow restarts at the
     * subject listing; otherwise the error is tied to UPS_AGREEMENT_ACCEPT, and the repeat action
     * sends the acceptance again. No progress screen is shown, and the task is not stored in
     * mTask, so onPause and back leave it running.
     */
    public void acceptAgreement(){

        SznAccount account = ((FirmyApplication)getApplication()).getAccount();
        AcceptAgreementTask oTask = new AcceptAgreementTask(this, account, "firmy");
        HashMap<String, Object> oOptions = new HashMap<String, Object>();
        oOptions.put("version", "1.0");
        oTask.setOnAcceptAgreementListener(new AcceptAgreementTask.AcceptAgreementListener() {
            @Override
            public void onAcceptAgreement(boolean agreed) {
                if (agreed == true) {
                    loadSubjectsForUser();
                }
                else {
                    showError(UserPremiseState.UPS_AGREEMENT_ACCEPT,"Nepovedlo se akceptovat podmínky", true);
                }
            }
        });

        oTask.executeMethod(oOptions);
    }

    /**
     * Retry handler of the progress fragment, also called from onResume. It reruns the load that
     * matches mState with the inputs saved when that load first ran (mPremiseSelected,
     * mSelectedSubjectItem or the account); any other state does nothing.
     */
    private class OnRepeatAction implements ProgressFragment.OnRepeatActionListener{
        @Override
        public void onRepeat() {
            if(mState == UserPremiseState.UPS_ACTIONBOARD_LOADING){
                getActiveActionBoard(mPremiseSelected);
            }else if (mState == UserPremiseState.UPS_AGREEMENT_LOADING){
                loadAgreement();
            }
            else if(mState == UserPremiseState.UPS_SUBJECT_LOADING) {
                loadSubjectsForUser();
            }
            else if(mState == UserPremiseState.UPS_PREMISES_LOADING){
                onUserSubjectSelected(mSelectedSubjectItem);
            }
            else if(mState == UserPremiseState.UPS_AGREEMENT_ACCEPT){
                acceptAgreement();
            }
        }
    }

    public void showError(UserPremiseState state, String errorText, boolean isFatal){
        mState = state;
        showErrorFragment(state,errorText, isFatal);
    }

    public void showProgressBar(UserPremiseState state) {
        showProgressFragment(state);
    }

    /**
     * Only records the step; the caller does the fragment swap.
     */
    public void showFragment(UserPremiseState state){
        mState = state;
    }


    /*
    *
    * Interface implementations
    *
    * */

    @Override
    public void onUserSubjectSelected(final SubjectItem item) {
        // Entry point from the subject list. mSelectedSubjectItem is saved so a retry, or a back
        // step from the action board, can use it again.
        showProgressBar(UserPremiseState.UPS_PREMISES_LOADING);
        mSelectedSubjectItem = item;
        SznAccount account = ((FirmyApplication)getApplication()).getAccount();
        ListPremisesBySubjectIdTask oTask = new ListPremisesBySubjectIdTask(this, account, "firmy");

        oTask.setAddReviewTaskListener(new ListPremisesBySubjectIdTask.ListPremisesBySubjectIdListener() {
            @Override
            public void onListPremisesBySubjectIdSuccess(List<SearchItem> results) {
                mTask = null;
                mPremises = results;
                // A null result stores null and shows nothing, so the progress screen stays in
                // UPS_PREMISES_LOADING, and a later back from an action board falls through to the
                // subject list.
                if (mPremises != null) {
                    showUserPremises(mPremises, item);
                }
            }

            @Override
            public void onListPremisesBySubjectIdFail(int status) {
                mTask = null;
                mPremises = null;
                // The raw status code appears in a toast alongside the retryable error screen.
                Toast.makeText(UserPremiseActivity.this, String.format("Chyba : %d", status), Toast.LENGTH_LONG).show();
                showError(UserPremiseState.UPS_PREMISES_LOADING, "Něco se pokazilo, zkuste to za chvilku", true);
            }
        });
        HashMap<String, Object> oOptions = new HashMap<String, Object>();
        oOptions.put("version", "1.0");

        mTask = oTask;
        // The subject id is passed next to the options map to choose whose premises are listed.
        oTask.executeMethod(oOptions, item.subjectId);
    }


    @Override
    public void onUserPremiseSelected(SearchItem item){
        // A null selection is ignored; otherwise the premise is remembered for retries before its
        // board is requested.
        if(item != null) {
            mPremiseSelected = item;
            getActiveActionBoard(item);
        }
    }

    /**
     * Loads the active action boards for item and shows them with the paying flag from the
     * response. Failure keeps UPS_ACTIONBOARD_LOADING, so the repeat action calls this again with
     * mPremiseSelected.
     */
    public void getActiveActionBoard(final SearchItem item) {

        showProgressBar(UserPremiseState.UPS_ACTIONBOARD_LOADING);
        SznAccount account = ((FirmyApplication)getApplication()).getAccount();
        GetActiveBoardTask oTask = new GetActiveBoardTask(this, account, "firmy");

        oTask.setOnGetActiveBoardListener(new GetActiveBoardTask.OnGetActiveBoardListener() {
            @Override
            public void onOnGetActiveBoardListenerSuccess(final List<ActionBoard> actionBoards, boolean isPaying) {
                mTask = null;
                showActionBoardFragment(actionBoards, item, isPaying);
            }

            @Override
            public void onOnGetActiveBoardListenerFail(int status) {
                mTask = null;
                showError(UserPremiseState.UPS_ACTIONBOARD_LOADING, "Něco se pokazilo, zkuste to za chvilku", true);
            }
        });
        HashMap<String, Object> oOptions = new HashMap<String, Object>();
        oOptions.put("version", "1.0");

        mTask = oTask;
        oTask.executeMethod(oOptions, item.mId);

    }

    /**
     * Back walks up one level. From a shown board with mPremises cached, back shows the premises
     * (UPS_PREMISES); the next back shows the subjects (UPS_SUBJECTS), which falls into the last
     * branch, so the third back closes the activity.
     */
    @Override
    public void onBackPressed() {

        //cancel task first (task from current fragment)
        if(mTask != null){
            mTask.cancel(true);
            mTask = null;
        }

        //let fragment resolve state if needed
        if(mState == UserPremiseState.UPS_ACTIONBOARD){

            // The shown ActionBoardFragment gets the first chance at the back key. The activity
            // changes level only when that fragment returns false or is not in the container.
            if(!(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof  ActionBoardFragment)
                    || !((ActionBoardFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment)).onBackPressed()){
                // return to listing
                if(mPremises != null){
                    showUserPremises(mPremises,mSelectedSubjectItem);
                }else{
                    //we better returm to root level
                    showUserSubjects();
                }
            }
        }else if(mState == UserPremiseState.UPS_ACTIONBOARD_LOADING){

            if(mPremises != null){
                showUserPremises(mPremises,mSelectedSubjectItem);
            }else{
                //we better returm to root level
                showUserSubjects();
            }

        } else if(mState == UserPremiseState.UPS_PREMISES || mState == UserPremiseState.UPS_PREMISES_LOADING){
            // Subjects are shown from the cached mSubjectItems without a new request.
            showUserSubjects();
        }
        else{
            super.onBackPressed();
        }
    }

    /*
    * Image processing / handling
    *
    * */



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code routes the result. Each branch opens an InputStream on the image and
        // passes it to resizePhoto, or shows a toast and leaves the switch if the stream cannot be
        // opened.
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {

            case REQUEST_TAKE_PHOTO_FROM_GALLERY:
                if(resultCode == RESULT_OK) {
                    if(data != null) {
                        // A gallery pick carries the chosen image Uri in the result Intent;
                        // results without one are ignored.
                        if(data.getData() != null) {
                            InputStream input = null;
                            try {
                                input = getContentResolver().openInputStream(data.getData());
                            } catch (Exception e){
                                Toast.makeText(this, "Obrázek se nepodařilo načíst", Toast.LENGTH_LONG).show();
                                break;
                            }
                            Dialog dlg = null;
                            resizePhoto(input, dlg);
                        }
                    }

                }
                break;

            case REQUEST_TAKE_PHOTO_FROM_CAMERA:

                // The photo is read from the file named in startCameraForResult. A cancelled
                // capture, or no Uri set, skips this step.
                if (resultCode == RESULT_OK && mCameraImageUri != null) {

                    InputStream input = null;
                    try {
                        input = getContentResolver().openInputStream(mCameraImageUri);
                    } catch (Exception e){
                        Toast.makeText(this, "Obrázek se nepodařilo načíst", Toast.LENGTH_LONG).show();
                        break;
                    }
                    Dialog dlg = null;
                    resizePhoto(input, dlg);
                }
                break;
            default:
                break;
        }
    }

    public void startCameraForResult() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        // Each capture writes to the same file in the external storage root, replacing the
        // previous photo.
        File photo = new File(Environment.getExternalStorageDirectory(), "pic.jpg");
        mCameraImageUri = Uri.fromFile(photo);
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, mCameraImageUri);
        takePictureIntent.putExtra("return-data", false);

        startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO_FROM_CAMERA);

    }

    public void startGalleryForResult() {
        // Picks from images in external media; the chosen Uri comes back to onActivityResult under
        // REQUEST_TAKE_PHOTO_FROM_GALLERY.
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(photoPickerIntent, REQUEST_TAKE_PHOTO_FROM_GALLERY);
    }

    /**
     * Runs ActionImageProcessTask on the stream with a minimum height of 375 and a size of 500,
     * showing the action board's image spinner while it works. The task is stored in mTask, so
     * onPause and back cancel it like the network requests.
     */
    private void resizePhoto(InputStream inputStream, final Dialog dlg){

        if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof ActionBoardFragment){
            ActionBoardFragment fragment = (ActionBoardFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
            fragment.showImageProgress(true);
        }

        ActionImageProcessTask imageProcessTask = new ActionImageProcessTask(this, new ActionImageProcessTask.OnActionImageProcessListener() {
            @Override
            public void onImageProcessTaskFinish(final ActionImageProcessTask.DataContainer dataContainer) {
                mTask = null;
                // The fragment is looked up again because the container may have changed while the
                // image was being processed.
                if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof ActionBoardFragment){
                    ActionBoardFragment fragment = (ActionBoardFragment) mFragmentManager.findFragmentById(R.id.user_mainFragment);
                    fragment.setImage(dataContainer.image);
                }

            }

            @Override
            public void onImageProcessTaskFail() {
                mTask = null;
                if(dlg != null){
                    dlg.dismiss();
                }
                // On failure only the spinner is turned off; on success the processed image is
                // passed to setImage instead.
                if(mFragmentManager.findFragmentById(R.id.user_mainFragment) instanceof ActionBoardFragment){
                    ActionBoardFragment fragment = (ActionBoardFragment)mFragmentManager.findFragmentById(R.id.user_mainFragment);
                    fragment.showImageProgress(false);
                }
            }
        });

        if(dlg!= null){
            dlg.show();
        }
        imageProcessTask.setMinHeight(375);
        imageProcessTask.setSize(500);
        mTask = imageProcessTask;
        imageProcessTask.execute(inputStream);
    }

    /**
     * Hides the keyboard for the focused view's window; with no focused view or no input service
     * it does nothing.
     */
    public void hideSoftKeyboards(){
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        if(imm != null && getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
    }
}

/*
 * Base activity that keeps a list of attached AnuFragments, fed by their attach and detach hooks,
 * and routes the back key through them before the fragment flow controller and the default
 * handling. It also forwards configuration changes to the controller, records started and resumed
 * state from its lifecycle callbacks, and offers logging helpers tagged with the runtime class
 * name.
 */
package cz.telsavan.app;

import android.content.res.Configuration;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;

import cz.telsavan.util.Log;

import java.util.LinkedList;

/**
 * Activity that passes the back key to attached fragments and to the fragment flow controller.
 */
public class AnuActivity extends ActionBarActivity {

	/**
	 * Kept in attach order, so on back the earliest attached visible fragment is asked first.
	 */
	private LinkedList<AnuFragment> mAttachedFragments = new LinkedList<AnuFragment>();
	private FragmentFlowController mFragmentFlowController;
	private boolean mResumed;
	private boolean mStarted;

	protected void onAttachedAnuFragment(AnuFragment fragment){
		mAttachedFragments.add(fragment);
		// The menu is rebuilt only when the fragment contributes items, so its items appear or
		// vanish with it.
		if(fragment.hasOptionsMenu())
			supportInvalidateOptionsMenu();
	}

	protected void onDetachedAnuFragment(AnuFragment fragment){
		mAttachedFragments.remove(fragment);
		if(fragment.hasOptionsMenu())
			supportInvalidateOptionsMenu();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			// The first visible fragment whose onBack returns true consumes the key; hidden
			// fragments are skipped.
			for(AnuFragment fragment : mAttachedFragments){
				if(fragment.isVisible() && fragment.onBack())
					return true;
			}
			// The controller returns false once its own back stack is empty, which lets the
			// default back handling run.
			if(mFragmentFlowController != null && mFragmentFlowController.back()){
				return true;
			}
			else{
				return super.onKeyDown(keyCode, event);
			}
		}
		else
			return super.onKeyDown(keyCode, event);
	}

	public void performFragmentFlowControllerBack(){

	}

	public void setFragmentFlowController(FragmentFlowController ffc){
		mFragmentFlowController = ffc;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The controller stores a copy of this configuration and compares it with a back stack
		// entry's configuration when that entry is popped.
		if(mFragmentFlowController != null){
			mFragmentFlowController.onConfigurationChanged(newConfig);
		}
		super.onConfigurationChanged(newConfig);
	}

    public void log_v(String msg, Object... params){
        Log.v(getClass().getSimpleName(), msg, params);
    }

    public void log_d(String msg, Object... params){
        Log.d(getClass().getSimpleName(), msg, params);
    }

    public void log_i(String msg, Object... params){
        Log.i(getClass().getSimpleName(), msg, params);
    }

    public void log_w(String msg, Object... params){
        Log.w(getClass().getSimpleName(), msg, params);
    }

    public void log_e(String msg, Object... params){
        Log.e(getClass().getSimpleName(), msg, params);
    }

	LinkedList<AnuFragment> getAttachedFragments() {
		return mAttachedFragments;
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		mResumed = false;
	}

	@Override
	protected void onStart() {
		super.onStart();
		mStarted = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
		mStarted = false;
	}

	public boolean isActivityResumed(){
		return mResumed;
	}

	public boolean isActivityStarted(){
		return mStarted;
	}
}

/*
 * Fragment base that registers itself with an AnuActivity host so it takes part in back key
 * routing, and adds unchecked typed accessors for the host activity, views and support action bar.
 */
package cz.telsavan.app;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;

public class AnuFragment extends Fragment{
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if(activity instanceof AnuActivity){
			((AnuActivity)activity).onAttachedAnuFragment(this);
		}
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		if(getActivity() instanceof AnuActivity){
			((AnuActivity)getActivity()).onDetachedAnuFragment(this);
		}
	}
	
	/**
	 * @return True to indicate that back was consumed and was not performed (so it can not propagate back into flow controller and activity).
	 */
	public boolean onBack(){
		// The default does not consume back, so the key goes on to the next fragment, the flow
		// controller and the activity.
		return false;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Below API 11 the options menu is invalidated on every resume.
		if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			getActivity().supportInvalidateOptionsMenu();
	}

	@SuppressWarnings("unchecked")
	public <T> T getParentActivity(){
		return (T) getActivity();
	}

	@SuppressWarnings("unchecked")
	public <T extends View> T findView(int id){
		// Throws NullPointerException when the fragment has no view yet or no longer has one.
		return (T) getView().findViewById(id);
	}
	
	public ActionBar getActionBar(){
		Activity ac = getActivity();
		return ac instanceof ActionBarActivity ? ((ActionBarActivity)ac).getSupportActionBar() : null;
    }

}

package cz.telsavan.app;

import android.app.Activity;
import android.content.res.Configuration;

/**
 * Base for fragments shown by FragmentFlowController. The controller reads the flags below and
 * calls the back stack hooks.
 */
public abstract class FlowFragment extends AnuFragment{

	private Configuration mLastConfiguration;
	private boolean mPropagateConfigurationOnAttach = false; //Set when the configuration changes before the fragment attaches.

	/**
	 * Means that there will be max 1 instance of the Fragment in back stack.
	 * If new is adding, already existing will be removed.
	 */
	public boolean isUnique(){
		return false;
	}

	/**
	 * Should be added to back stack when opened new Fragment
	 */
	public boolean keepInBackStack(){
		return true;
	}

	/**
	 * Fragment should stay in FragmentManager. (If new fragment is opened, the fragment won't be removed in backstack.
	 * (for dialogs etc.) Default impl. returns false
	 */
	public boolean keepInFragmentManager(){
		return false;
	}
	
	/**
	 * Called when this fragment instance is pushed out of top for back stack entry.
	 */
	public void onBackStackPush(){
		
	}
	
	/**
	 * Called when this fragment is back and it's back stack entry is popped from back stack.
	 * Controller has to call this method in inicator that state of fragment (current) could be restored.
	 * @param context Free to use context, context is set when fragment entry is being pushed into back stack, later after pop or return from remove the context is used.
	 */
	public void onBackStackPop(Object context){
		
	}
	
	public void onBackStackRemove(){
		
	}
	
	/**Called when Fragment instance comes to the top of back stack or when showFragment is called with instance of fragment.
	 * It's call for new Fragment or when the Fragment is returned from BackStack. 
	 * */
	public void onShow(){
		
	}
	
	/**
	 * If a fragment is dismissed by Fragment Flow Controller, it should know about it
	 */
	public void onFlowControllerDismiss(){
		
	}
	
	/**
	 * Default impl. return null
	 */
	public Object getBackStackContext(){
		return null;
	}

	/**
	 * Final so that subclasses override onAnuConfigurationChanged instead. The controller also
	 * calls this when a fragment comes back from its stack under a newer configuration.
	 */
	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		mLastConfiguration = newConfig;
		// While detached, the configuration is only stored and is delivered from onAttach.
		if(getActivity() == null){ //Fragment is not attached to activity (probably getting recreated).
			mPropagateConfigurationOnAttach = true;
		}
		else{
			onAnuConfigurationChanged(newConfig);
		}
	}

	public void onAnuConfigurationChanged(Configuration newConfig) {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Once set, the flag stays set, so every later attach delivers the stored configuration
		// again.
		if(mPropagateConfigurationOnAttach) onAnuConfigurationChanged(mLastConfiguration);
	}
	
	
}

package cz.telsavan.app;

import android.content.res.Configuration;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import cz.telsavan.util.Log;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Shows FlowFragments in a fragment container and keeps its own back stack of them.
 * Create instance and call showFragment(FlowFragment, String).
 *
 * Back can be performed programmatically with calling method back() or with help of AnuActivity#onKeyDown callback
 */
public class FragmentFlowController {

	private static final String LOGTAG = "FragmentFlowController";
	private static final boolean LOGBACKSTACK = false;
	
	private AnuActivity mActivity;
	private FragmentManager mFragmentManager;
	private View mFragmentContainerLayout;
	private int mFragmentContainerId;
	private FlowFragment mCurrentFragment;
	private String mCurrentTag;
	private FlowFragment mMainFragment;
	/**
	 * Own back stack, kept alongside the FragmentManager's. Every non-main fragment shown adds one
	 * FragmentManager transaction, but an entry is added here only when the outgoing fragment's
	 * keepInBackStack() is true.
	 */
	private ArrayList<BackStackEntry> mFragmentBackStack;
	private int mDefaultEnterAnim = 0;
	private int mDefaultExitAnim = 0;
	private Configuration mLastConfiguration;

	/**
	 * The container is looked up once, so the activity's content view must already be set. When it
	 * is not found, visibility changes are skipped.
	 */
	public FragmentFlowController(AnuActivity activity, int fragmentContainerId){
		mActivity = activity;
		mFragmentManager = activity.getSupportFragmentManager();
		mFragmentContainerId = fragmentContainerId;
		mFragmentBackStack = new ArrayList<BackStackEntry>();
		mFragmentContainerLayout = mActivity.findViewById(mFragmentContainerId);
	}

	/**
	 * With countinue the main fragment becomes current at once. The main fragment never goes
	 * through a transaction of this controller.
	 */
	public void setMainFragment(FlowFragment mainFragment, boolean countinue){
		mMainFragment = mainFragment;
		if(countinue) mCurrentFragment = mMainFragment;
	}

	public FlowFragment getCurrentFragment(){
		return mCurrentFragment;
	}
	
	public void showFragment(FlowFragment fragment, String tag){
		showFragment(fragment, tag, mDefaultEnterAnim, mDefaultExitAnim);
	}

	public void showFragment(FlowFragment fragment, String tag, int enterAnim, int exitAnim){
		// The outgoing fragment is saved together with its context and the configuration current
		// now, so a later pop can tell whether the configuration changed meanwhile.
		if(mCurrentFragment != null && mCurrentFragment.keepInBackStack()){

			//Add current fragment to back stack.
			mFragmentBackStack.add(new BackStackEntry(mCurrentFragment, mCurrentTag, mCurrentFragment.getBackStackContext(), mLastConfiguration));
			mCurrentFragment.onBackStackPush();
		}
		// The outgoing fragment's transaction is popped unless it asked to stay in the
		// FragmentManager. The main fragment has no transaction to pop.
		if(mCurrentFragment != mMainFragment && mCurrentFragment != null && !mCurrentFragment.keepInFragmentManager()){
			//Pop state of back stack. (Only if fragment doesn't keep in fragment manager)
			mFragmentManager.popBackStack();
		}

		showFragmentImpl(fragment, tag, enterAnim, exitAnim);

		mCurrentTag = tag;
		mCurrentFragment = fragment;
		mCurrentFragment.onShow();
		
		// Runs after the new fragment becomes current, because removeDuplicates compares the stack
		// top with the current fragment's class.
		if(fragment.isUnique()){
			Log.i(LOGTAG, "Fragment is unique");
			removeFragmentsFromBackStack(fragment.getClass());
		}
	}

	private void showFragmentImpl(FlowFragment fragment, String tag,
			int enterAnim, int exitAnim) {
		//Create transaction and show the fragment.
		if(fragment != mMainFragment){
			FragmentTransaction ft = mFragmentManager.beginTransaction();
			ft.setCustomAnimations(enterAnim, exitAnim, enterAnim, exitAnim);
			ft.replace(mFragmentContainerId, fragment);
			ft.addToBackStack(tag);
			ft.commit();
		}

		// Shows the container again after back() or clearBackStack() hid it.
		if(mFragmentContainerLayout != null && mFragmentContainerLayout.getVisibility() == View.GONE)
			mFragmentContainerLayout.setVisibility(View.VISIBLE);
	}	 

	/**
	 * Back two backstack state. One for fragment pop and one for BackStackEntry pop.
	 * @return True if an entry was popped from the back stack.
	 */
	public boolean back(){
		// On an empty stack the current fragment is forgotten and false is returned, so the
		// activity handles back itself. The container is hidden only when there is no main
		// fragment.
		if(mFragmentBackStack.isEmpty()){
			mCurrentFragment = null;
			mCurrentTag = null;

			if(mMainFragment == null && mFragmentContainerLayout != null){
				mFragmentContainerLayout.setVisibility(View.GONE);
			}

			return false;
		}
		else{
			BackStackEntry backEntry = mFragmentBackStack.get(mFragmentBackStack.size() - 1);
			mFragmentBackStack.remove(mFragmentBackStack.size() - 1);
			AnuFragment oldFragment = mCurrentFragment;
			// The main fragment has no transaction, so nothing is popped for it.
			if(mCurrentFragment != mMainFragment){
				mFragmentManager.popBackStack();
			}
			backImpl(backEntry);
			// The menu is rebuilt only when the visible fragment actually changed.
			if(mCurrentFragment != oldFragment)
				mActivity.supportInvalidateOptionsMenu();
			return true;
		}
	}

	/**
	 * Back from backstack while current fragment is not equal to string or while entry is in backstack.
	 * @param inclusive Returned current fragment tag (not backstack entry) will be tag.
	 */
	public boolean back(String tag, boolean inclusive){
		// The FragmentManager is popped by tag first. With inclusive, the transaction carrying the
		// tag is popped too.
		mFragmentManager.popBackStack(tag, inclusive ? FragmentManager.POP_BACK_STACK_INCLUSIVE : 0);

		int backstackPos = -1;
		for(int i=mFragmentBackStack.size() - 1; i >= 0; i--){
			BackStackEntry be = mFragmentBackStack.get(i);
			if(!tag.equals(be.tag))
				continue;
			else{
				// Example: entries [A, B, C] and tag matches B at index 1. Not inclusive keeps [A,
				// B], and back() makes B current. Inclusive keeps [A], and back() makes A current.
				// With no match, or an inclusive match at index 0, nothing is trimmed and back()
				// pops a single entry.
				backstackPos = inclusive ? i - 1 : i;
				break;
			}
		}

		if(backstackPos >= 0){
			for(int i=mFragmentBackStack.size() - 1; i > backstackPos; i--){
				mFragmentBackStack.remove(i);
			}
		}

		return back();
	}

	/**
	 * The fragment being left is told it was dismissed before the entry's fragment is shown and
	 * handed its saved context.
	 */
	private void backImpl(BackStackEntry backEntry) {
		mCurrentFragment.onFlowControllerDismiss();
		showFragmentImpl(backEntry.fragment, backEntry.tag, mDefaultEnterAnim, mDefaultExitAnim);
		mCurrentTag = backEntry.tag;
		mCurrentFragment = backEntry.fragment;
		mCurrentFragment.onBackStackPop(backEntry.context);
		// Reference comparison. mLastConfiguration is a fresh copy on every change, so any change
		// since the push makes them differ.
		if(backEntry.configuration != mLastConfiguration){
			mCurrentFragment.onConfigurationChanged(mLastConfiguration);
		}
	}

	public void removeFragmentFromBackStack(FlowFragment fragment){

	}
	
	/**
	 * Use this method if you would like to have only one Fragment of the type on back stack.
	 */
	public void removeFragmentsFromBackStack(Class<?> fragmentClass){
		// Matches the exact class only; subclasses stay. Entries are collected first and removed
		// afterwards, because removing while iterating would throw
		// ConcurrentModificationException.
		if(!mFragmentBackStack.isEmpty()){
			LinkedList<BackStackEntry> fragmentsToRemove = new LinkedList<BackStackEntry>();
			
			for (BackStackEntry backEntry : mFragmentBackStack) {
				if(backEntry.fragment.getClass() == fragmentClass){
					fragmentsToRemove.add(backEntry);
				}
			}
			
			for (BackStackEntry backEntry : fragmentsToRemove) {
				mFragmentBackStack.remove(backEntry);
			}
			
			removeDuplicates();
		}
	}
	
	/**
	 * Removes all fragments from backstack that those context is "context" parameter (using identity comparison ==)
	 */
	public void removeFragmentsWithContextFromBackStack(Object context){
		// A null context matches nothing here, since every entry without a context would be equal
		// to it.
		if(context != null && !mFragmentBackStack.isEmpty()){
			LinkedList<BackStackEntry> fragmentsToRemove = new LinkedList<BackStackEntry>();
			
			for (BackStackEntry backEntry : mFragmentBackStack) {
				if(backEntry.context == context){
					fragmentsToRemove.add(backEntry);
				}
			}
			
			for (BackStackEntry backEntry : fragmentsToRemove) {
				mFragmentBackStack.remove(backEntry);
			}
			
			removeDuplicates();
		}
	}

	/**
	 * Clears backstack state. Also removes all transactions and entries to back stack,
	 * so be careful if you are using custom fragment flow in main fragment.
	 */
	public void clearBackStack(){
		if(!mFragmentBackStack.isEmpty()){
			// The current fragment is dismissed only when there are entries to go back through.
			mCurrentFragment.onFlowControllerDismiss();
		}
		for(BackStackEntry entry : mFragmentBackStack){
			entry.fragment.onFlowControllerDismiss();
		}
		mFragmentBackStack.clear();
		// Pops every FragmentManager transaction, including any the main fragment committed
		// itself.
		int stackSize = mFragmentManager.getBackStackEntryCount();
		for(int i=0; i < stackSize; i++)
			mFragmentManager.popBackStack();
		// The main fragment becomes current again and is told it was popped, with a null context.
		if(mMainFragment != null){
			mMainFragment.onBackStackPop(null);
			mCurrentFragment = mMainFragment;
		}
		if(mMainFragment == null){
			mCurrentFragment = null;
			mCurrentTag = null;
			if(mFragmentContainerLayout != null) mFragmentContainerLayout.setVisibility(View.GONE);
		}
	}

	//Used when fragment with the same context was added several times in the row.
	private void removeDuplicates() {
		if(!mFragmentBackStack.isEmpty()){
			ArrayList<BackStackEntry> duplicates = new ArrayList<BackStackEntry>();
			// Compares neighbours. Of two consecutive entries with the same fragment and context,
			// the earlier is dropped: [A/x, A/x, B] becomes [A/x, B].
			for(int i=0; i < mFragmentBackStack.size() - 1; i++){
				BackStackEntry be1 = mFragmentBackStack.get(i);
				BackStackEntry be2 = mFragmentBackStack.get(i + 1);
				if(be1.fragment == be2.fragment && be1.context == be2.context){
					duplicates.add(mFragmentBackStack.get(i));
				}
			}
			
			for (BackStackEntry backEntry : duplicates) {
				mFragmentBackStack.remove(backEntry);
			}
			
			// A top entry of the same class as the current fragment is dropped, so back does not
			// return to an equivalent screen. The current fragment must be non-null here.
			if(!mFragmentBackStack.isEmpty()){
				BackStackEntry lastBackStackEntry = mFragmentBackStack.get(mFragmentBackStack.size() - 1);
				if(lastBackStackEntry.fragment.getClass() == mCurrentFragment.getClass()){
					mFragmentBackStack.remove(lastBackStackEntry);
				}
			}
		}
	}
	
	private void printDebug(){
		Log.i(LOGTAG, "Back stack:");
		for (BackStackEntry bse : mFragmentBackStack) {
			Log.i(LOGTAG, "- Fragment: %s (%s - %s)", bse.fragment.getClass().getSimpleName(), bse.tag, bse.context);
		}
	}

	/**
	 * @return Real size of backstack. Does not include FragmentManager backstack size
	 */
	public int getBackStackSize(){
		// Counts this controller's entries only.
		return mFragmentBackStack.size();
	}

	public void setDefaultAnimations(int enterAnim, int exitAnim){
		mDefaultEnterAnim = enterAnim;
		mDefaultExitAnim = exitAnim;
	}

	void onConfigurationChanged(Configuration config){
		Log.d(LOGTAG, "New configuration: " + config);
		// Storing a new copy changes the reference on every call, which the identity check in
		// backImpl relies on.
		mLastConfiguration = new Configuration(config);
	}

	/**
	 * Snapshot of a fragment at the moment it was pushed.
	 */
	private static class BackStackEntry{
		final FlowFragment fragment;
		final String tag;
		final Object context;
		final Configuration configuration;

		/**
		 * @param context Object that FlowFragment can use for back stack identity.
		 * <br><br>
		 * @see FlowFragment#getBackStackContext()
		 */
		public BackStackEntry(FlowFragment fragment, String tag, Object context, Configuration configuration) {
			this.fragment = fragment;
			this.tag = tag;
			this.context = context;
			this.configuration = configuration;
		}
	}
}

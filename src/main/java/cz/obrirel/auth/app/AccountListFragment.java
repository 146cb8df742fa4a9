/*
 * Lists the stored accounts with an add-account footer and passes the user's choice to the hosting
 * SznAccountActivity. Tapping the footer opens the login screen, and tapping an account row
 * reports that account. setLayoutResource can swap both layouts, but only before the view is
 * built.
 */
package cz.obrirel.auth.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cz.obrirel.auth.R;
import cz.obrirel.auth.SznAccount;
import cz.obrirel.auth.SznAuthorizationUtils;

public class AccountListFragment extends Fragment {
    private ArrayAdapter<SznAccount> mAccountAdapter;
    private View mAddAccountButton;
    private ListView mAccountList;
    /**
     * Set by casting in onCreate, so the fragment must be attached to a SznAccountActivity or the
     * cast throws.
     */
    private SznAccountActivity mAccountActivity;
    
    private int mLayoutResource = R.layout.fragment_accountlist;
    private int mItemLayoutResource = R.layout.list_account;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        mAccountActivity = (SznAccountActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	AccountListListener listener = new AccountListListener();
        final View v = inflater.inflate(mLayoutResource, null);

        mAccountList = (ListView)v.findViewById(R.id.accountListList);
        
        mAddAccountButton = inflater.inflate(R.layout.list_account_footer, null);
        
        // Given only a layout id, ArrayAdapter expects that layout to be a TextView and fills it
        // with each account's toString(). The accounts are read once here, so a change shows only
        // after the view is rebuilt.
        mAccountAdapter = new ArrayAdapter<SznAccount>(
        		mAccountActivity, 
        		mItemLayoutResource, 
        		SznAuthorizationUtils.getAccounts(getActivity()));
        // No header is added, so row positions match adapter positions and only the footer falls
        // outside them.
        mAccountList.addFooterView(mAddAccountButton);
        mAccountList.setAdapter(mAccountAdapter);
        
        mAccountList.setOnItemClickListener(listener);

        return v;
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        mAccountActivity.setTitle(R.string.txt_select_account);
    }
    
    /**
     * Ids of zero or below keep the current defaults. Either id affects only views inflated in a
     * later onCreateView.
     */
    public void setLayoutResource(int layoutResourceId, int itemLayoutResourceId) {
    	if ( layoutResourceId > 0 ) {
    		mLayoutResource = layoutResourceId;
    	}
    	if ( itemLayoutResourceId > 0 ) {
    		mItemLayoutResource = itemLayoutResourceId;
    	}
    }
    
    private class AccountListListener implements ListView.OnItemClickListener {
        /**
         * Listener na zobrazený seznam
         * 
         * @param arg0
         * @param arg1
         * @param arg2 - pozice zvoleného itemu
         * @param arg3
         */
		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The footer is tested first because its position equals the adapter's count, which is
			// one past the last index that getItem can serve.
			if ( arg1 == mAddAccountButton ) {
				mAccountActivity.showLoginScreen(true);
			} else {
				SznAccount account = mAccountAdapter.getItem(arg2);
				mAccountActivity.onAccountSelected(account);
			}
		}
    }
}

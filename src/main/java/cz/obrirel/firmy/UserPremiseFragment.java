/*
 * Shows a list of premises handed to it and passes the tapped premise to a registered listener.
 * The list may arrive before or after the view exists. setPremises stores it, and onCreateView
 * builds the adapter from whatever is stored; a later setPremises call replaces the adapter on the
 * live view. mContext is set only in onCreateView, so an adapter is built only once the view has
 * been created.
 */
package cz.obrirel.firmy;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import cz.obrirel.firmy.search.SearchCompanyAdapter;
import cz.obrirel.firmy.search.SearchItem;

import java.util.List;

public class UserPremiseFragment extends Fragment {

	private ListView			mListView;
	private List<SearchItem> mPremises;
	private Context				mContext;
	
	private OnGetUserPremiseListener mListener;
	
	public UserPremiseFragment()
	{
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		RelativeLayout resLayout = (RelativeLayout)inflater.inflate(R.layout.search_layout, null);
		mListView = (ListView)resLayout.findViewById(R.id.search_list);
		// The items are supplied from outside rather than loaded here, so the progress indicator
		// from the shared search layout is hidden at once.
		resLayout.findViewById(R.id.searchProgress).setVisibility(View.GONE);
		
		mContext = resLayout.getContext();
		
		SearchCompanyAdapter adapter = null;
		if(mPremises != null)
			adapter = new SearchCompanyAdapter(mContext, 0,mPremises);
		
		// With no premises stored yet this sets a null adapter, leaving the list empty until
		// setPremises supplies data.
		mListView.setAdapter(adapter);
		
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Object ob = parent.getItemAtPosition(position);
				
				// Rows whose item is not a SearchItem are skipped, and taps made before a listener
				// is set are ignored.
				if(ob instanceof SearchItem&&mListener != null)
					mListener.onUserPremiseSelected((SearchItem)ob);
			}
		});
		
		return resLayout;
	}
	
	public void setOnUserPremisesListener(OnGetUserPremiseListener listener)
	{
		mListener = listener;
	}
	
	public void setPremises(List<SearchItem> premises)
	{
		mPremises = premises;
		
		// Before onCreateView the list is only kept for later; a null list leaves the current
		// adapter in place.
		if(mListView != null && mPremises != null)
		{
			SearchCompanyAdapter adapter = new SearchCompanyAdapter(mContext, 0,mPremises);
			mListView.setAdapter(adapter);
			
		}
		
	}
	
	public interface OnGetUserPremiseListener
	{
		public void onUserPremiseSelected(SearchItem susbject);
	}
}

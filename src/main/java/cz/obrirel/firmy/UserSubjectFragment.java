/*
 * Lists the subjects handed to it and passes the tapped subject to an optional listener.
 * setSubjectItems can run before or after onCreateView: before, the list is only stored and picked
 * up when the view is built; after, a fresh adapter replaces the current one.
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

import cz.obrirel.firmy.adapter.UserSubjectAdapter;
import cz.obrirel.firmy.search.SubjectItem;

import java.util.List;

public class UserSubjectFragment extends Fragment
{
	private ListView			mListView;
	private List<SubjectItem> mSubjects;
	private Context				mContext;
	private OnUserSubjectListener mListener;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// The root of the inflated layout is itself the ListView, and it is returned as the
		// fragment's whole view.
		mListView = (ListView)inflater.inflate(R.layout.userpremise_fragment_layout, null);
		mContext = mListView.getContext();
		
		UserSubjectAdapter adapter = null;
		if(mSubjects != null)
			adapter = new UserSubjectAdapter(mContext, 0,mSubjects);
		
		// A null adapter here just means no subjects have been supplied yet, so the list stays
		// empty.
		mListView.setAdapter(adapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Object ob = parent.getItemAtPosition(position);
				
				if(ob instanceof SubjectItem&&mListener != null)
					mListener.onUserSubjectSelected((SubjectItem)ob);
			}
		});
		
		return mListView;
	}
	
	public void setSubjectItems(List<SubjectItem> subjects)
	{
		mSubjects = subjects;
		
		// mContext is set in onCreateView together with mListView, so this holds only once the
		// view exists; a null list keeps the adapter already shown.
		if(mListView != null && mSubjects != null && mContext != null)
		{
			UserSubjectAdapter adapter = new UserSubjectAdapter(mContext, 0,mSubjects);
			mListView.setAdapter(adapter);
			
		}
		
	}
	
	public void setOnUserSubjectListener(OnUserSubjectListener listener)
	{
		mListener = listener;
	}
	
	public interface OnUserSubjectListener
	{
		public void onUserSubjectSelected(SubjectItem susbject);
	}
}

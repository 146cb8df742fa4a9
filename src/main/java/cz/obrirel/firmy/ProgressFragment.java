/*
 * Overlay that shows either a progress bar or an error message with an optional retry button.
 * setError may be called before the view exists: the values are stored and replayed in
 * onCreateView. A null message means the loading state.
 */
package cz.obrirel.firmy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class ProgressFragment extends Fragment
{
	public interface OnRepeatActionListener
	{
		public void onRepeat();		
	}
	
	private LayoutInflater mLayoutInflater; 
	private ViewGroup mMainLayout;
	private OnRepeatActionListener mListener = null;
	private String mErrorMessage;
	private boolean mRepeat;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// Inflated without a parent, so the root view's layout parameters from XML are not
		// applied.
		mMainLayout = (ViewGroup)inflater.inflate(R.layout.search_progress_layout, null);

		mLayoutInflater = inflater;

		// Applies any state set by setError before the view was created.
		setError(mErrorMessage, mRepeat);
		
		return mMainLayout;
	}
	
	public void setError(String message)
	{
		setError(message, false);
	}
	
	public void setError(String message, boolean repeat)
	{
		mErrorMessage = message;
		mRepeat = repeat;
		
		if(mMainLayout != null)
		{
			// A null message means work is still running: the bar is shown and the message block
			// is hidden.
			if(mErrorMessage == null)
			{
				mMainLayout.findViewById(R.id.overlayProgressBar).setVisibility(View.VISIBLE);
				mMainLayout.findViewById(R.id.overlayProgressMessage_layout).setVisibility(View.GONE);
			}
			else
			{
				mMainLayout.findViewById(R.id.overlayProgressBar).setVisibility(View.GONE);
				mMainLayout.findViewById(R.id.overlayProgressMessage_layout).setVisibility(View.VISIBLE);
				((TextView)mMainLayout.findViewById(R.id.overlayProgressMessage)).setText(message);
				
				Button btn = (Button)mMainLayout.findViewById(R.id.overlayProgressRetry);
				
				if(repeat)
				{
					btn.setVisibility(View.VISIBLE);
					
					// The listener is read at click time, so setting it after setError still takes
					// effect; each call installs a new click handler that replaces the previous
					// one.
					btn.setOnClickListener(new View.OnClickListener() 
					{
						@Override
						public void onClick(View v) 
						{
							if(mListener != null)
							{
								mListener.onRepeat();
							}
						}
					});
				}
				else
				{
					btn.setVisibility(View.GONE);
				}
			}		
		}	
	}
	
	public void setOnRepeatActionListener(OnRepeatActionListener listener)
	{
		mListener = listener;
	}

}

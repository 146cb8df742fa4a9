/*
 * Gives callers one list-popup API and picks the implementation by platform level. On API 14 and
 * later, createListPopupWindow wraps the framework ListPopupWindow and forwards each call to it.
 * Below that level it builds a dialog that holds its own ListView, and each call is applied to
 * that list or dialog. Callers set the adapter, anchor, listeners and width, then call show. In
 * the dialog path the anchor must be set before show, because show reads the anchor's bottom edge.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.PopupWindow;

public abstract class AnuListPopupWindow
{
	
	private static class ListPopupDialog extends Dialog
	{

		public ListPopupDialog(Context context)
		{
			super(context);
			// The window has no title and uses the popup background on its decor view. A touch
			// outside the dialog cancels it, which also dismisses it, so it reaches the dismiss
			// bridge set up by the wrapper.
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			getWindow().getDecorView().setBackgroundResource(R.drawable.bg_list_popup_window);
			setCanceledOnTouchOutside(true);
		}
		
	}
	
	private static class AnuListPopupWindow9 extends AnuListPopupWindow
	{

		private Dialog mPopupWindow;
		private ListView mListView;
		private View mAnchor;
		private PopupWindow.OnDismissListener mDismissListener;
		
		private AnuListPopupWindow9(Context context)
		{
			mListView = new ListView(context);
			// A zero cache colour hint lets list rows scroll over the popup background instead of
			// a solid cache fill.
			mListView.setCacheColorHint(0);
			ColorDrawable divider = new ColorDrawable(0xffcccccc);
			mListView.setDivider(divider);
			mListView.setDividerHeight(1);
			mPopupWindow = new ListPopupDialog(context);
			mPopupWindow.setContentView(mListView);
			// Passes the dialog's dismiss callback on to the PopupWindow-style listener. The field
			// is read at dismiss time, so a listener set after construction still fires; if none
			// is set, nothing is called.
			mPopupWindow.setOnDismissListener(new DialogInterface.OnDismissListener()
			{
				
				@Override
				public void onDismiss(DialogInterface dialog)
				{
					if (mDismissListener!=null)
					{
						mDismissListener.onDismiss();
					}
				}
			});
		}
		
		@Override
		public void setAdapter(ListAdapter adapter)
		{
			mListView.setAdapter(adapter);
		}

		@Override
		public void setAnchorView(View view)
		{
			mAnchor = view;
		}

		@Override
		public void setModal(boolean modal)
		{
		}

		@Override
		public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
		{
			mListView.setOnItemClickListener(listener);
		}

		@Override
		public void setOnDismissListener(PopupWindow.OnDismissListener listener)
		{
			mDismissListener = listener;
		}

		@Override
		public void dismiss()
		{
			mPopupWindow.dismiss();
		}

		@Override
		public void show()
		{
			// Puts the dialog at the top-right with no dimming behind it, pushed down by the
			// anchor's bottom edge. That edge is measured in the anchor parent's coordinates.
			WindowManager.LayoutParams wmlp = mPopupWindow.getWindow().getAttributes();
			wmlp.dimAmount = 0.0f;
			wmlp.gravity = Gravity.TOP | Gravity.RIGHT;
			wmlp.y = mAnchor.getBottom();
			mPopupWindow.show();
		}

		@Override
		public boolean isShowing()
		{
			return mPopupWindow.isShowing();
		}

		@Override
		public void setContentWidth(int width)
		{
			// Sets both the minimum width and the layout-params width. The params exist because
			// setContentView attached the list. No relayout is requested here, so the width
			// applies at the next layout pass.
			mListView.setMinimumWidth(width);
			ViewGroup.LayoutParams params = mListView.getLayoutParams();
			params.width = width;
		}

		@Override
		public ListView getListView()
		{
			return mListView;
		}
		
	}
	
	/**
	 * The factory creates this class only on API 14 and later, and the annotations cover lint for
	 * the framework class.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private static class AnuListPopupWindow11 extends AnuListPopupWindow
	{

		private ListPopupWindow mListPopupWindow;
		
		@SuppressLint("NewApi")
		public AnuListPopupWindow11(Context context)
		{
			mListPopupWindow = new ListPopupWindow(context);
		}
		
		@Override
		public void setAdapter(ListAdapter adapter)
		{
			mListPopupWindow.setAdapter(adapter);
		}

		@Override
		public void setAnchorView(View view)
		{
			mListPopupWindow.setAnchorView(view);
		}

		@Override
		public void setModal(boolean modal)
		{
			mListPopupWindow.setModal(modal);
		}

		@Override
		public void setOnItemClickListener(AdapterView.OnItemClickListener listener)
		{
			mListPopupWindow.setOnItemClickListener(listener);
		}

		@Override
		public void setOnDismissListener(PopupWindow.OnDismissListener listener)
		{
			mListPopupWindow.setOnDismissListener(listener);
		}

		@Override
		public void dismiss()
		{
			mListPopupWindow.dismiss();
		}

		@Override
		public void show()
		{
			mListPopupWindow.show();
		}

		@Override
		public boolean isShowing()
		{
			return mListPopupWindow.isShowing();
		}

		@Override
		public void setContentWidth(int width)
		{
			mListPopupWindow.setContentWidth(width);
		}

		@Override
		public ListView getListView()
		{
			return mListPopupWindow.getListView();
		}
		
	}
	
	public static AnuListPopupWindow createListPopupWindow(Context context)
	{
		// ICE_CREAM_SANDWICH is API 14. From there the framework popup is used; below it, the
		// dialog version is used.
		if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.ICE_CREAM_SANDWICH)
		{
			return new AnuListPopupWindow11(context);
		}
		else
		{
			return new AnuListPopupWindow9(context);
		}
	}
	
	/**
	 * Setters are meant to be called before show. In the dialog path setModal changes nothing.
	 * Both paths take the dismiss listener as a PopupWindow listener, so callers use one type.
	 */
	public abstract void setAdapter(ListAdapter adapter);
	public abstract void setAnchorView(View view);
	public abstract void setModal(boolean modal);
	public abstract void setOnItemClickListener(AdapterView.OnItemClickListener listener);
	public abstract void setOnDismissListener(final PopupWindow.OnDismissListener listener);
	public abstract void dismiss();
	public abstract void show();
	public abstract boolean isShowing();
	public abstract void setContentWidth(int width);
	public abstract ListView getListView();

}

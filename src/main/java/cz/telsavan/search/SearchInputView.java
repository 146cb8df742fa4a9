package cz.telsavan.search;

import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.AutoCompleteTextView;

public class SearchInputView extends AutoCompleteTextView {

	/**
	 * Callback for key events sent through the soft keyboard's input connection.
	 */
	public interface OnSoftKeyPressedListener {

		void onSoftKeyPressed(KeyEvent event);
	}
	
	/**
	 * Interface definition for a callback to be invoked when the back key
	 * was used to clear the input view's focus.
	 */
	public interface OnSearchInputFocusListener {
		
		void onSearchInputFocusCleared();
		
		void onBackKeyClear();
	}
	
	/**
	 * Wraps the soft keyboard's connection so its key events reach mOnSoftKeyPressedListener.
	 */
	private class AnuSearchInputConnection extends InputConnectionWrapper {

		public AnuSearchInputConnection(InputConnection target,
				boolean mutable) {
			super(target, mutable);
		}

		@Override
		public boolean deleteSurroundingText(int beforeLength, int afterLength) { 
			boolean partialResult = true;
		    // A single-character backspace is turned into DEL down and up events, so it goes
		    // through sendKeyEvent and the listener sees it. Longer deletions pass through
		    // unchanged. Returns true only if both events are accepted.
		    if (beforeLength == 1 && afterLength == 0) { 
		      partialResult = sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL))
		            && sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));  
		    } else { 
		      partialResult = super.deleteSurroundingText(beforeLength, afterLength); 
		    } 
		    return partialResult; 
		 } 

		@Override
		public boolean sendKeyEvent(KeyEvent event) {
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_DEL) {
			}
			
			// Every event the keyboard sends, of any code or action, is reported before default
			// handling.
			if (mOnSoftKeyPressedListener != null) {
				mOnSoftKeyPressedListener.onSoftKeyPressed(event);
			}
			return super.sendKeyEvent(event);
		}
	}
	
	private boolean mDropdownVisibleWithoutQuery = false;
	/**
	 * Starts false, so the first dismissDropDown call is swallowed.
	 */
	private boolean mDropdownDismissEnabled = false;
	private boolean mAutoReplaceText = true;
	private boolean mClearOnBackKey = true;
	private OnSoftKeyPressedListener mOnSoftKeyPressedListener;
	private OnSearchInputFocusListener mOnSearchInputFocusListener;

	public SearchInputView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SearchInputView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SearchInputView(Context context) {
		super(context);
	}
	
	/**
	 * If <code>dropdownVisibleWithoutQuery</code> is true, the text is always
	 * considered long enough to show the dropdown suggest list.
	 * @param dropdownVisibleWithoutQuery true if the suggestion list dropdown
	 *        must be visible even without a query.
	 */
	public void setDropdownVisibleWithoutQuery(
			boolean dropdownVisibleWithoutQuery) {
		mDropdownVisibleWithoutQuery = dropdownVisibleWithoutQuery;
	}

	@Override
	public void dismissDropDown() {
		if (mDropdownDismissEnabled) {
			super.dismissDropDown();
		}

		// Re-enabled after every call, so disabling skips only the next dismiss request.
		mDropdownDismissEnabled = true;
	}

	@Override
	protected void replaceText(CharSequence text) {
		// When the view is disabled or mAutoReplaceText is false, picking a dropdown item leaves
		// the text as it is.
		if (isEnabled() && mAutoReplaceText) {
			super.replaceText(text);
		}
	}

	/**
	 * @param autoReplaceText If set to true (default), selections from the
	 * 			dropdown will replace the whole text in SearchInputView. Set this
	 *          to false to avoid automatic text replacing in SearchInputView.
	 */
	public void setAutoReplaceText(boolean autoReplaceText) {
		this.mAutoReplaceText = autoReplaceText;
	}
	
	/**
	 * Sets a listener to receive focus cleared events. Default implementation
	 * has no such listeners.
	 * @param l The <code>OnSearchInputFocusListener</code> referencing listeners.
	 */
	public void setOnSearchInputFocusListener(OnSearchInputFocusListener l) {
		mOnSearchInputFocusListener = l;
	}

	/**
	 * Handles the back key by clearing the focus when no dropdown is to be dismissed.
	 * @return the result of the default handling, or false if the back key was handled here.
	 */
	@Override
	public boolean onKeyPreIme(int keyCode, KeyEvent event) {
		boolean result = false;
		
		// 4 is KeyEvent.KEYCODE_BACK. Default handling applies to any other key, when the view
		// lacks focus, or when a popup shows for a real query. Dismissal is enabled first so that
		// back can close that popup.
		if (((!mDropdownVisibleWithoutQuery && isPopupShowing()) || keyCode != 4) || !hasFocus()) {
			enableDropdownDismiss(true);
			result = super.onKeyPreIme(keyCode, event);
		} else if (mClearOnBackKey) {
			// Focus is cleared before the dropdown is dismissed, and the listener hears both
			// events only in this branch.
			clearFocus();
			dismissDropDown();
			
			if (mOnSearchInputFocusListener != null) {
				mOnSearchInputFocusListener.onSearchInputFocusCleared();
				mOnSearchInputFocusListener.onBackKeyClear();
			}
		} else {
			// With mClearOnBackKey false, back only drops focus and leaves the dropdown and
			// listener alone.
			clearFocus();
		}
		
		// Stays false when back is handled here, so the event is not consumed and still reaches
		// the keyboard.
		return result;
	}

	void enableDropdownDismiss(boolean enable) {
		mDropdownDismissEnabled = enable;
	}
	
	/**
	 * Change the behavior of back key if not using suggestions. By default, 
	 * back key will clear the focus, dismiss the dropdown and notify the listener.
	 */
	public void setClearOnBackKey(boolean clear) {
		mClearOnBackKey = clear;
	}

	/**
	 *  @return true if the dropdown is visible without query or the text
	 *          length reaches the threshold.
	 */
	@Override
	public boolean enoughToFilter() {
		Editable text = getText();
		// With mDropdownVisibleWithoutQuery set, even empty text passes, so suggestions can show
		// without a query.
		return mDropdownVisibleWithoutQuery || text.length() >= getThreshold();
	}
	
	@Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		// Wraps only when the base class provides a connection; null is passed through.
		if (ic != null) {
			return new AnuSearchInputConnection(super.onCreateInputConnection(outAttrs), true); 
		} else {
			return ic;
		}
	}
	
	public void setOnSoftKeyPressedListener(OnSoftKeyPressedListener listener) {
		mOnSoftKeyPressedListener = listener;
	}
}

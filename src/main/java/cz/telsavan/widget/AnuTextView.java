/*
 * Adds two optional behaviours to a text view: copying its whole text on long press, and reporting
 * after each layout whether the text is cut off. Before Honeycomb, the constructors make the view
 * its own long-click listener, and copying is gated by a flag that setSelectable sets. From
 * Honeycomb on, the platform's selectable-text mode is used instead. The ellipsis check runs only
 * while a listener is registered.
 */
package cz.telsavan.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.text.Layout;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Simple extension to {@link TextView}. 
 * 
 * <p> TextView has configurable copy to clipboard function.
 */
@SuppressLint("NewApi")
public class AnuTextView extends TextView implements View.OnLongClickListener {

    /**
     * Read only by onLongClick, so on newer platforms it merely mirrors the last setSelectable
     * call.
     */
    private boolean mSelectableText = false;

    public interface OnEllipsizedListener {
        public void onEllipsized(AnuTextView textView);
        public void onNoEllipsized(AnuTextView textView);
    }
    private OnEllipsizedListener mOnEllipsizedListener;

    public AnuTextView(Context context) {
        super(context);
        init(context);
    }

    public AnuTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public AnuTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    @SuppressLint("NewApi")
    private void init(Context context) {
        // Only older platforms get the custom long-click copy; newer ones reapply the selectable
        // state the view already has.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            setLongClickable(true);
            setOnLongClickListener(this);
        } else if (isTextSelectable()) {
            setTextIsSelectable(true);
        }
    }

    public void setSelectable(boolean selectableText) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // setTextIsSelectable exists only from Honeycomb, so older platforms rely on the flag
            // alone.
            setTextIsSelectable(selectableText);
        }
        mSelectableText = selectableText;
    }

    @Override
    public boolean onLongClick(View v) {
        if (mSelectableText) {
            ClipboardManager clipboard = (ClipboardManager) v.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setText(getText());
            Toast.makeText(v.getContext(), R.string.txt_string_copy, Toast.LENGTH_LONG).show();
        }
        // Returning true consumes every long click, even when copying is off.
        return true;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mOnEllipsizedListener != null) {
            Layout layout = getLayout();
            int lineCount = layout.getLineCount();
            boolean isEllipsized = false;
            // With zero lines neither callback fires.
            if (lineCount > 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // For example, maxLines 2 with 3 laid-out lines counts as cut off even if the
                    // last line shows no ellipsis.
                    isEllipsized = lineCount > getMaxLines()
                             || layout.getEllipsisCount(lineCount - 1) > 0;
                } else {
                    isEllipsized = layout.getEllipsisCount(lineCount - 1) > 0  ? true : false;
                }

                if (isEllipsized) {
                    mOnEllipsizedListener.onEllipsized(this);
                } else {
                    mOnEllipsizedListener.onNoEllipsized(this);
                }
            }
        }
    }

    public void setOnEllipsizedListener(OnEllipsizedListener onEllipsizedListener) {
        mOnEllipsizedListener = onEllipsizedListener;
    }

}

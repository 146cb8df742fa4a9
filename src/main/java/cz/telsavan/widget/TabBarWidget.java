/*
 * Shows a horizontally scrolling row of text tabs with a coloured strip drawn under the selected
 * one, and can be tied to a ViewPager. Tabs are inflated into one LinearLayout, and each view is
 * tagged with its index, so a click turns into setSelectedTab. Once connected, the pager's scroll
 * callbacks go through an internal listener that moves the strip, scrolls the bar in step and
 * passes each event on to the caller's listener. onDraw paints the strip from mTabSelectorPosition
 * and mTabSelectorOffset.
 */
package cz.telsavan.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public class TabBarWidget extends HorizontalScrollView {

    private ArrayList<Tab> mTabs = new ArrayList<Tab>();

    /**
     * Height of the selector strip in pixels, set in init to 7 density-independent pixels.
     */
    private int mTabSelectorHeight;

    /**
     * Reference to divider for tabs.
     */
    private int mTabDividerRef = R.drawable.tab_divider;

    /**
     * Current position of selector tab.
     */
    private int mTabSelectorPosition = 0;

    /**
     * Paint of selector tab.
     */
    private Paint mPaint = new Paint();

    /**
     * Rect of selector tab, used internally to draw selector tab.
     */
    private RectF mTabSelectorRect = new RectF();

    /**
     * Offset (0-1) of tab rect in tab relative with next tab.
     */
    private float mTabSelectorOffset = 0;

    /**
     * Global offset of tab selector from left edge of tab scroller.
     */
    private float mGlobalSelectorOffset = 0;

    /**
     * Tab container.
     */
    private LinearLayout mTabContainer;

    /**
     * Read from the styled attributes and passed to setFillViewport, so that the equally weighted
     * tabs stretch to the bar's width.
     */
    private boolean mTabFillViewport;

    /**
     * Current selected tab position.
     */
    private int mSelectedTab = 0;

    /**
     * ViewPager to bind with this widget.
     */
    private ViewPager mViewPager;

    /**
     * Listener for tab page change events.
     */
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    /**
     * Internal page change listener.
     */
    private InternalOnPageChangeListener mInternalOnPageChangeListener;

    /**
     * Reference to appearance of text.
     */
    private int mTabAppearance = 0;

    /**
     * Internal tab click listener.
     */
    private OnTabClickListenerInternal mOnTabClickListenerInternal = new OnTabClickListenerInternal();

    public TabBarWidget(Context context) {
        super(context);
        init(context, null);
    }

    public TabBarWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public TabBarWidget(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attributeSet) {
        mTabContainer = new LinearLayout(context);
        mTabContainer.setOrientation(LinearLayout.HORIZONTAL);
        mTabContainer.setGravity(Gravity.CENTER_VERTICAL);

        addView(mTabContainer);
        setHorizontalScrollBarEnabled(false);

        mTabSelectorHeight = (int) (7 * getResources().getDisplayMetrics().density);

        int tabSelectorColor;
        if (attributeSet != null) {
            // Attribute values are read by index: 0 is the strip colour, 1 fill viewport, 2 text
            // appearance and 3 the divider drawable.
            TypedArray style = context.obtainStyledAttributes(attributeSet, R.styleable.TabBarWidget);
            tabSelectorColor = style.getColor(0, Color.parseColor("#3f4346"));
            mTabFillViewport = style.getBoolean(1, false);

            mTabAppearance = style.getResourceId(2, 0);
            mTabDividerRef = style.getResourceId(3, R.drawable.tab_divider);

            style.recycle();
        } else {
            tabSelectorColor = Color.parseColor("#3f4346");
        }

        mPaint.setColor(tabSelectorColor);
        setFillViewport(mTabFillViewport);

        // createInstance returns null below API 11, so dividers are set only where LinearLayout
        // supports them.
        TabDividerEnabler tabDividerEnabler = TabDividerEnabler.createInstance();
        if (tabDividerEnabler != null) {
            tabDividerEnabler.enableDividers(mTabContainer, getResources().getDrawable(mTabDividerRef));
        }
    }

    /**
     * Set selected tab.
     *
     * @param position Position of selected tab (0..N).
     */
    public void setSelectedTab(int position) {
        mSelectedTab = position;

        mTabSelectorPosition = position;
        // With a pager, changing its page lets the pager's scroll callbacks move the strip.
        // Without one, the strip jumps to the new tab and only a redraw is needed.
        if (mViewPager != null) {
            mViewPager.setCurrentItem(position);
        } else {
            invalidate();
        }
    }

    public void addTab(Tab tab) {
        View tabView = createTabView(tab);
        tab.tabView = tabView;
        mTabContainer.addView(tabView);

        mTabs.add(tab);

        // The tag is the tab's index, read back by the click listener, and it matches the list
        // position because tabs are appended in order.
        tabView.setTag(mTabs.size() - 1);
        tabView.setOnClickListener(mOnTabClickListenerInternal);
        // Each tab has width 0 and weight 1, so a weight sum equal to the tab count splits the
        // width evenly.
        mTabContainer.setWeightSum(mTabs.size());
    }

    private View createTabView(Tab tab) {
        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        TextView tabView = (TextView) li.inflate(R.layout.layout_stacked_tab, null);

        tabView.setText(tab.name);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT);
        lp.weight = 1;
        tabView.setLayoutParams(lp);

        if (mTabAppearance > 0) {
            tabView.setTextAppearance(getContext(), mTabAppearance);
        }
        return tabView;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Nothing is drawn while the position has no tab, e.g. before any tab is added.
        if (mTabSelectorPosition < mTabs.size()) {
            View tabView = mTabs.get(mTabSelectorPosition).tabView;

            // The strip slides right by the scrolled fraction of the current tab's width, and its
            // right edge widens or narrows by the same fraction of the width difference to the
            // next tab. E.g. a tab at 0..100 and a next tab 140 wide at offset 0.5 give offset 50
            // and rightDiff 20, so the strip spans 50..170.
            float offset = tabView.getWidth() * mTabSelectorOffset;

            float rightDiff = 0;
            if (mTabSelectorPosition < mTabs.size() - 1) {
                float nextTabWidth = mTabs.get(mTabSelectorPosition + 1).tabView.getWidth();
                rightDiff = (nextTabWidth - tabView.getWidth()) * mTabSelectorOffset;
            }
            // The strip sits along the bottom edge and is mTabSelectorHeight pixels tall.
            mTabSelectorRect.set(tabView.getLeft() + offset, getHeight() - mTabSelectorHeight, tabView.getRight() + offset + rightDiff, getHeight());

            canvas.drawRect(mTabSelectorRect, mPaint);
        }
    }

    /**
     * Called from page scroll callbacks with the pager's page and fraction, and position must be a
     * valid tab index.
     */
    private void setTabSelectorPosition(int position, float offset) {
        if (!mTabs.isEmpty()) {
            mTabSelectorOffset = offset;

            View tabView = mTabs.get(position).tabView;

            float tabOffset = tabView.getWidth() * mTabSelectorOffset;

            float currentSelectorOffset = tabView.getLeft() + tabOffset;

            // Scrolls the bar by how far the strip's left edge moved since the last call, so the
            // bar tracks the strip. E.g. previous offset 100, tab left 200, width 80 and fraction
            // 0.25 give a new edge of 220 and a scroll of 120, and the cast drops any fraction of
            // a pixel.
            float posOffset = currentSelectorOffset - mGlobalSelectorOffset;
            mGlobalSelectorOffset = currentSelectorOffset;

            scrollBy((int) posOffset, 0);

            mTabSelectorPosition = position;

            invalidate();
        }
    }

    /**
     * Replaces the pager's listener with the internal one, which forwards each event to
     * onPageChangeListener when it is not null. If the pager has an adapter, existing tabs are
     * dropped and one tab per page is built from its titles, and with no adapter the current tabs
     * stay.
     */
    public void connectViewPager(ViewPager viewPager, ViewPager.OnPageChangeListener onPageChangeListener) {
        this.mViewPager = viewPager;
        this.mOnPageChangeListener = onPageChangeListener;
        mInternalOnPageChangeListener = new InternalOnPageChangeListener();
        viewPager.setOnPageChangeListener(mInternalOnPageChangeListener);

        if (viewPager.getAdapter() != null) {
            mTabContainer.removeAllViews();
            mTabs.clear();

            PagerAdapter adapter = viewPager.getAdapter();
            int count = adapter.getCount();
            for (int i = 0; i < count; i++) {
                Tab tab = new Tab((String) adapter.getPageTitle(i));
                addTab(tab);
            }
        }
    }

    public static class Tab {

        /**
         * The inflated view for this tab, set by addTab and read when drawing and scrolling the
         * strip.
         */
        private View tabView;

        private String name;

        public Tab(String name) {
            this.name = name;
        }
    }

    /**
     * Keeps the API 11 divider calls in a separate class, reached only through createInstance on
     * devices that have them.
     */
    private static abstract class TabDividerEnabler {

        public static TabDividerEnabler createInstance() {
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? new TabDividerEnabler11() : null;
        }

        public abstract void enableDividers(LinearLayout tabContainer, Drawable divider);
    }

    @TargetApi(11)
    private static class TabDividerEnabler11 extends TabDividerEnabler {

        @Override
        @TargetApi(11)
        public void enableDividers(LinearLayout tabContainer, Drawable divider) {
            tabContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
            tabContainer.setDividerDrawable(divider);
        }
    }

    private class OnTabClickListenerInternal implements OnClickListener {

        @Override
        public void onClick(View v) {
            // The tag set in addTab holds the tab index as an Integer.
            int tabPosition = (Integer) v.getTag();
            setSelectedTab(tabPosition);
        }
    }

    private class InternalOnPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetInPx) {
            setTabSelectorPosition(position, positionOffset);

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrolled(position, positionOffset, positionOffsetInPx);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // Only records the page, since the strip itself follows onPageScrolled.
            mSelectedTab = position;

            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (mOnPageChangeListener != null) {
                mOnPageChangeListener.onPageScrollStateChanged(state);
            }
        }
    }
}

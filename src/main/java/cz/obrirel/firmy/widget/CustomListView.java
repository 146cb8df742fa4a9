package cz.obrirel.firmy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cz.obrirel.firmy.R;

public class CustomListView extends RefreshableListView {

	private boolean mTouchStarted = false;
	private float mScrollY = 0.0f;

	public boolean mHeaderIsVisible = false;

	private Context mContext;

	public CustomListView(Context context) {
		super(context);
		mContext = context;
		mHeaderLayout = R.layout.suggest_header_layout;
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
		mHeaderLayout = R.layout.suggest_header_layout;
		init(context);
	}

	public CustomListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		mHeaderLayout = R.layout.suggest_header_layout;
		init(context);
	}

	// Zajisteni, aby se po naroleni nastavila spravna hodnota
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {

		// An offset of 0 means nothing is pulled, so the header is hidden behind a negative top
		// margin equal to its height.
		if (mRefreshHeaderOffset == 0) {
			resetRefreshHeader();
			setHeaderOffset(-mRefreshHeaderView.getMeasuredHeight());
		}

		super.onLayout(changed, l, t, r, b);
	}

	// Zajisteni, aby se i naroleni nastavili okraje od horniho view. Implicitne
	// se to nastavovalo podle velikosti elementu v ramci refresh hlavicky
	// (zaokrouhleni na cele hodnoty)
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Measures the header at the list width so its height is known before the first layout.
		mRefreshHeaderView.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

		if (mRefreshHeaderOffset == 0) {
			setHeaderOffset(-mRefreshHeaderView.getMeasuredHeight());
		}

	}

	/**
	 * checkRefreshableHeaderState - over base class RefreshableListView
	 */
	@Override
	protected void checkRefreshableHeaderState() {

		// Within 5 px of full height, the header counts as shown and stays open. Touches then go
		// through this class instead of the base hiding it.
		if (mRefreshHeaderOffset > 0 && mRefreshHeaderOffset >= (mRefreshHeaderView.getHeight() - 5)) {
			mHeaderIsVisible = true;
			mTouchEventAvailable = true;
		} else {
			super.checkRefreshableHeaderState();

		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = true;

		// While the header is visible, the base class sees only an UP that follows a DOWN received
		// here.
		if (!mHeaderIsVisible) {
			result = super.onTouchEvent(event);
		} else {

			if (event.getAction() == MotionEvent.ACTION_UP) {
				if (mTouchStarted) {
					result = super.onTouchEvent(event);
				}
			} else {

				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mTouchStarted = true;
					mScrollY = event.getY();
				}

				if (event.getAction() == MotionEvent.ACTION_MOVE) {

					// Pokud dojde ke smyslanemu false-click, zastavi se
					// processing a schova se
					if (mTouchStarted && (((int) event.getY() - 20) > (int) mScrollY || ((int) event.getY() + 20) < (int) mScrollY)) {
						mTouchStarted = false;
						hideRefreshHeader();
					}
				}

			}
		}
		return result;
	}

	/**
	 * resetRefreshHeader - over base class method
	 * Zajisteni vypnuti mHeaderIsVisible
	 */
	@Override
	protected void resetRefreshHeader() {
		// The base resets the offset to 0 first, then the visibility flags are cleared.
		super.resetRefreshHeader();

		// Vypnuti priznaku, ze je header viditelny
		mHeaderIsVisible = false;
		mTouchEventAvailable = false;

	}

	/**
	 * mHeaderLayout is read only in init, which the constructors already call, so a later change
	 * does not replace the inflated header.
	 */
	public void setHeaderLayout(int headerLayout) {
		mHeaderLayout = headerLayout;
	}

}

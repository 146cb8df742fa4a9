/*
 * Turns a finite set of pages into a ViewPager adapter that can loop. In circle mode the reported
 * count is the real page count times one million, and every position is reduced modulo the real
 * count before reaching the subclass. So with 3 pages the count is 3,000,000 and position 4 maps
 * to page 1. A single page is never multiplied, so it cannot loop.
 */
package cz.telsavan.widget;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class AnuPagerAdapter extends PagerAdapter
{

	
	public static enum PagingMode
	{
		PM_Normal,
		PM_Circle,
	}
	
	private static final int PAGE_COUNT_FOR_CIRCLE = 1000000;
	private PagingMode mPagingMode = PagingMode.PM_Normal;
	
	public AnuPagerAdapter()
	{
		
	}
	
	public AnuPagerAdapter(PagingMode pagingMode)
	{
		mPagingMode = pagingMode;
	}
	
	public void setPagingMode(PagingMode pagingMode)
	{
		mPagingMode = pagingMode;
	}
	
	public PagingMode getPagingMode()
	{
		return mPagingMode;
	}

	@Override
	public final Object instantiateItem(ViewGroup container, int position)
	{
		// Subclasses only ever see real page indices from 0 up to getPageCount minus one in circle
		// mode; in normal mode they see the pager position unchanged.
		return anuInstantiateItem(container, mPagingMode!=PagingMode.PM_Normal?position%getPageCount():position);
	}

	@Override
	public final void destroyItem(ViewGroup container, int position, Object object)
	{
		anuDestroyItem(container, mPagingMode!=PagingMode.PM_Normal?position%getPageCount():position, object);
	}

	public abstract Object anuInstantiateItem(ViewGroup container, int position);
	public abstract void anuDestroyItem(ViewGroup container, int position, Object object);
	
	@Override
	public final int getCount()
	{
		int pageCount;
		pageCount = mPagingMode!=PagingMode.PM_Normal&&getPageCount()!=1?getPageCount()*PAGE_COUNT_FOR_CIRCLE:getPageCount();
		return pageCount;
	}
	
	public abstract int getPageCount();

	@Override
	public boolean isViewFromObject(View arg0, Object arg1)
	{
		return false;
	}
	
}

/*
 * Shows company photos full screen in a pager. The launching intent carries a serialized detail
 * map under "gallery" and a start position under "index". The map becomes an array of gallery
 * items, with the main image put first when the map has one. Each page inflates a layout and loads
 * its image through one shared ImageViewLoader. A "current/total" label is updated whenever a page
 * is selected. A stats session is opened in onStart and closed in onStop, and a photo-gallery page
 * view is logged on every onResume.
 */
package cz.obrirel.firmy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cz.telsavan.imageviewloader.ImageViewLoader;
import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.firmy.analytics.FirmyStatsEvent;
import cz.obrirel.firmy.detail.GalleryItem;
import cz.obrirel.firmy.net.GetCompanyDetailTask;
import cz.obrirel.firmy.net.WebAnalyticsDefines;
import cz.obrirel.firmy.widget.GalleryCustomViewPager;
import cz.obrirel.firmy.widget.GalleryImageView;
import cz.obrirel.stats.StatsEvent;
import cz.obrirel.stats.SznStats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class GalleryActivity extends Activity {
    /**
     * Shared by every page the adapter creates, so all images go through one loader instance.
     */
    private ImageViewLoader mImageViewLoader;
	
	/**
     * image view representing current main image
     */
    private ImageView mMainImage = null;
	
	private GalleryCustomViewPager mPager;

	private SparseArray<Float> mScalesMap;
	
	/**
	 * Holds the last value passed to checkPosition, which compares the next call against it.
	 */
	private float mScaledImagePositionX;

    /** id of company which is displayed in gallery (stats )*/
    private int mCompanyId = -1;
    /** name of company which is displayed in gallery (stats )*/
    private String mCompanyName = "";

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_layout);
		mImageViewLoader = new ImageViewLoader(3, 5 * 1024 * 1024);
		
		Intent intent = getIntent();
		HashMap<String, Object> hashMap = (HashMap<String, Object>)intent.getSerializableExtra("gallery");
		// Defaults to 0. The position counts the main image as slot 0 when one is present.
		int currentItem = intent.getIntExtra("index", 0);
		AnucStruct struct = AnucStruct.fromHashMap(hashMap);
		
		GalleryItem[] galleryItems = GetCompanyDetailTask.getGalleryItem(struct);
		// The detail header shows mainImgUrl in slot 0 before these photos, and "index" counts
		// from it, so the same image leads the list here.
		String mainImgUrl = GetCompanyDetailTask.getString(struct, "mainImgUrl");
		if (mainImgUrl != null) {
			// The items are copied into an ArrayList because the list from Arrays.asList has a
			// fixed size and cannot take an insert. When there are no photos, the list ends up
			// holding only the main image. For example, 3 photos plus a main image give 4 items
			// with the main image at 0.
			ArrayList<GalleryItem> items = galleryItems != null ? new ArrayList<GalleryItem>(Arrays.asList(galleryItems)) : new ArrayList<GalleryItem>();
			items.add(0, new GalleryItem(mainImgUrl, mainImgUrl));
			galleryItems = items.toArray(new GalleryItem[items.size()]);
		}
		mPager = (GalleryCustomViewPager)findViewById(R.id.gallery_pager);
		mScalesMap = new SparseArray<Float>();
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				setCurrentItemIndexText(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});		
		// When there are neither photos nor a main image, no adapter is set. The pager stays empty
		// and the index label is never written.
		if (galleryItems != null) {
			ImagePagerAdapter adapter = new ImagePagerAdapter(galleryItems);
			mPager.setAdapter(adapter);

			mPager.setCurrentItem(currentItem);
			// The label is set directly because onPageSelected does not fire when the start
			// position equals the current one, for example index 0.
			setCurrentItemIndexText(currentItem);
		}	
	}

	/**
	 * Returns true only when y equals the stored value, and otherwise stores y and returns false.
	 * For example, the calls 10, 10 and 12 give false, true and false.
	 */
	private boolean checkPosition(float y) {
		if (mScaledImagePositionX == y) {
			return true;
		}
		mScaledImagePositionX = y;
		return false;
	}
	
	private class ImagePagerAdapter extends PagerAdapter {
		
		private GalleryItem[] mGalleryItems = null;
		
		public ImagePagerAdapter(GalleryItem[] images) {
			mGalleryItems = images;
		}

		@Override
		public int getCount() {
			// Assumes a non-null array, which holds because onCreate builds this adapter only when
			// galleryItems is not null.
			return mGalleryItems.length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is the RelativeLayout returned by instantiateItem, so the test is a
			// plain identity comparison.
			return view == (RelativeLayout) object;
		}
		
		@Override
		public int getItemPosition (Object object) {
			return super.getItemPosition(object);
		}
		
		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			final Context context = GalleryActivity.this;

			RelativeLayout rl = (RelativeLayout) GalleryActivity.this.getLayoutInflater().inflate(R.layout.gallery_image_layout, null);

			final GalleryImageView imageView = (GalleryImageView) rl.findViewById(R.id.gallery_image);
			imageView.enableScaleMode(true);
			context.getResources().getDimensionPixelSize(R.dimen.padding_medium);
			imageView.setOverScrollMode(View.OVER_SCROLL_ALWAYS);
			final View progress = (View) rl.findViewById(R.id.gallery_image_progress);
			imageView.setProgressView(progress);
			if (mGalleryItems != null && mGalleryItems.length > 0) {
				// The position indexes mGalleryItems directly, so the pager's count and this array
				// must stay the same length.
				mImageViewLoader.loadImageAtUrl(mGalleryItems[position].mImgUrl, imageView, -1);	
			}
			((ViewPager)container).addView(rl, 0);

			// The layout serves as the page key that isViewFromObject and destroyItem later
			// receive.
			return rl;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager)container).removeView((RelativeLayout)object);
		}
		
		
	}

    @Override
    protected void onStart() {
        super.onStart();
        // This call is paired with SznStats.onStop in onStop, so each visible period of the
        // activity forms one stats session.
        SznStats.onStart(this, "STATS_SERVICE_ID", null, WebAnalyticsDefines.getConfig());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        SznStats.onStop(this);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every resume, so returning to the gallery logs another page view carrying
        // mCompanyId and mCompanyName.
        StatsEvent event = null;
        // send statistics event
        event = FirmyStatsEvent.createPvPhotoGalleryStatsEvent(mCompanyId, mCompanyName);
        SznStats.logEvent(event);
    }	

    /**
     * The label is 1-based, so position 2 of 5 pages shows "3/5". It is skipped while the pager
     * has no adapter.
     */
    private void setCurrentItemIndexText(int position) {
    	if (mPager != null && mPager.getAdapter() != null) {
        	((TextView) findViewById(R.id.gallery_index)).setText(String.format("%d/%d", position + 1, mPager.getAdapter().getCount()));	
    	}
    }
  
    /**
     * Thumbnail adapter for a Gallery widget. Each call to getView creates a new ImageView and
     * loads the thumbnail URL into it, and getItem returns the position itself.
     */
    private class GalleryAdapter extends BaseAdapter {

        private GalleryItem[] mGalleryItems = null;

    	private Context myContext;

    	public GalleryAdapter (Context c, GalleryItem[] galleryItem) {
            myContext = c;
            mGalleryItems = galleryItem;
    	}

    	public int getCount() {
    		return mGalleryItems.length;
    	}

    	public Object getItem(int position) {
    		return position;
    	}

    	public long getItemId(int position) {
    		return position;
    	}

    	public View getView(int position, View convertView, ViewGroup parent) {

    		ImageView iv = new ImageView(myContext);

            mImageViewLoader.loadImageAtUrl(mGalleryItems[position].mThumbUrl, iv, 0);

			// Despite its name, paddingPixels holds the cell's width and height: 100 dp converted
			// to pixels. At a density of 2.0 this gives square 200 px cells.
			int paddingPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, getResources().getDisplayMetrics());

    		iv.setLayoutParams(new Gallery.LayoutParams(paddingPixels, paddingPixels));
    		iv.setPadding(20, 20, 20, 20);

    		return iv;
    	}

    }
}

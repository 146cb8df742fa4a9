/*
 * Presents the gallery as a thumbnail grid with a full-screen pager laid over it: tapping a
 * thumbnail shows the pager at that photo with a fade-in, and Back fades it out again. Settings
 * come from layout attributes in onInflate or from the setters; each setter stores its value and
 * applies it at once only if the views already exist, otherwise onCreateView picks it up.
 * setPhotos must be called before onCreateView, since the adapter is built there from the array
 * held at that moment. One touch listener class serves both grid clicks and the image views'
 * gesture callbacks.
 */
package cz.telsavan.imagegallery;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.GridView;

import cz.telsavan.app.FlowFragment;
import cz.telsavan.widget.AnuImageView;
import cz.telsavan.widget.AnuViewPager;

public class ImageGalleryFragment4 extends FlowFragment {
	
	private ImageGalleryAdapter mImageGalleryAdapter;
	
	private ImageGalleryItem[]			mPhotos;
	
	private static final String PHOTO_GALLERY_PHOTO_ARRAY = "photoGalleryPhotoArray";
	
	private ViewGroup mMainLayout;
	private GridView mImageGrid;

	private AnuViewPager mImageDetail;

	private int mImageGridBackground = 0xff000000;
	private int mImageDetailBackground = 0xff000000;
	
	private boolean mScaleImageToFit = false;
	private boolean mImageScalingEnabled = true;
	/**
	 * -1 means unset; onCreateView replaces any value below 1 with the columns resource.
	 */
	private int mImageGridSize = -1;
	
	public ImageGalleryFragment4() {
		
	}

	@Override
	public void onInflate( Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
		super.onInflate(activity, attrs, savedInstanceState);
		

		// Indices 0 to 3 below are positions in the styleable array (column count, fit flag, grid
		// background, detail background); each falls back to the same value the else branch uses.
		TypedArray styledAttributes = activity.obtainStyledAttributes(attrs, R.styleable.ImageGalleryFragment);

		if ( styledAttributes != null ) {
			mImageGridSize = styledAttributes.getInt(0, getResources().getInteger(R.integer.PhotoGalleryGridColumns));
			mScaleImageToFit = styledAttributes.getBoolean(3, true);
			mImageGridBackground = styledAttributes.getColor(1, 0xFF000000);
			mImageDetailBackground = styledAttributes.getColor(2, 0xFF000000);
			// Recycled only after all four reads, since a TypedArray cannot be read once recycled.
			styledAttributes.recycle();
		} else {
			mImageGridSize = getResources().getInteger(R.integer.PhotoGalleryGridColumns);
			mScaleImageToFit = true;
			mImageGridBackground = 0xFF000000;
			mImageDetailBackground = 0xFF000000;	
		}
		
	}

	    
    /**
     * Holds no state of its own, so the grid and the detail pages each get a separate instance
     * that behaves identically.
     */
    class OnPhotoTouchListener implements View.OnClickListener, AnuImageView.OnImageViewTouchActionListener, AdapterView.OnItemClickListener {

		@Override
		public void onMoveStart() {
			
		}

		@Override
		public void onTouchActionStart() {
			// While a gesture is in progress on an image, the pager is told to cancel its touches
			// so a pinch or pan is not taken as a page swipe; onTouchActionEnd gives them back.
			mImageDetail.cancelTouches(true);
		}

		@Override
		public void onTouchActionEnd() {
			mImageDetail.cancelTouches(false);
		}

		@Override
		public void onClick(View v) {
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The cast holds because every grid cell comes from the thumbnail adapter as an
			// AnuImageView.
			showPhotoDetail(position, (AnuImageView)view);
		}

    }

    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Also catches a zero or negative count set through setImageGridColumnCount before the
		// view existed.
		if ( mImageGridSize < 1 ) mImageGridSize = getResources().getInteger(R.integer.PhotoGalleryGridColumns);

		// adapter
		mImageGalleryAdapter = new ImageGalleryAdapter(getActivity(), mPhotos, mImageDetailBackground);

		mMainLayout = (ViewGroup)inflater.inflate(R.layout.fragment_photogallery, null);

		OnPhotoTouchListener listener = new OnPhotoTouchListener();
		
		// image grid
		mImageGrid = (GridView)mMainLayout.findViewById(R.id.photoGalleryGrid);
		mImageGrid.setAdapter(mImageGalleryAdapter.getThumbnailAdapter());

		mImageGrid.setOnItemClickListener(listener);
		mImageGrid.setNumColumns(mImageGridSize);
		
		// photo detail pager
		mImageGalleryAdapter.getDetailAdapter().setOnPhotoTouchListener(new OnPhotoTouchListener());
		
		mImageGalleryAdapter.setImageScalingEnabled(mImageScalingEnabled);
		mImageGalleryAdapter.setScaleImageToFit(mScaleImageToFit);
		
		mImageDetail = (AnuViewPager)mMainLayout.findViewById(R.id.photoGalleryDetail);
		mImageDetail.setPagerAdapter(mImageGalleryAdapter.getDetailAdapter());
		mImageDetail.setBackgroundColor(mImageDetailBackground);
		
		mMainLayout.setBackgroundColor(mImageGridBackground);
		
		// Sends the Back key to onBack, which consumes it only while the detail pager is showing;
		// returning false lets other handlers see the key.
		mMainLayout.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK ) {
					return onBack();
				} else
					return false;
			}
			
		});

		
		mImageDetail.setPageTransformer(true, new ViewPager.PageTransformer() {
			@Override
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			public void transformPage(View page, float position) {
				
				// Applies to the incoming page on the right during a swipe. For position 0.5:
				// scale 1 - 0.25 = 0.75, translation of minus half the width, which cancels half
				// of the page's slide so it seems to emerge from behind, and alpha 0.5. Positions
				// of 1 or more are left untouched.
				if (position > 0 && position < 1) {
					// shrink, slide and fade the page as it moves away
					float scale = 0.5f * position;
					page.setScaleX(1 - scale);
					page.setScaleY(1 - scale);
			        page.setTranslationX(-page.getWidth() * position);
			        page.setAlpha(1 - position);
			    }
			    // Resets a page that has settled or moved left, so no partial scale or fade stays on it.
			    if (position <= 0) {
			        page.setTranslationX(0);
			        page.setScaleX(1);
			        page.setScaleY(1);
			        page.setAlpha(1);
			    }

			}
		} );
		
		return mMainLayout;
	}
	
	public void setPhotos(ImageGalleryItem[] photos) {
		this.mPhotos = photos;
	}

	
	public void showPhotoDetail(int position, AnuImageView anuImageView) {
		
		mImageDetail.setVisibility(View.VISIBLE);
		// Jumps to the page without a scroll; the fade-in below is the only transition.
		mImageDetail.setCurrentItem(position, false);
		AlphaAnimation a = new AlphaAnimation(0.0f,1.0f);
		a.setDuration(250);
		mImageDetail.startAnimation(a);
	}
	
	public void hidePhotoDetail() {
		AlphaAnimation a = new AlphaAnimation(1.0f,0.0f);
		a.setDuration(250);
		a.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {	
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// GONE is set only when the fade ends so the fade stays visible; clearAnimation
				// first drops the finished animation from the view.
				mImageDetail.clearAnimation();
				mImageDetail.setVisibility(View.GONE);
			}
		});
		mImageDetail.startAnimation(a);
	}

	@Override
	public boolean onBack() {
		// Returns true when it starts hiding the pager, telling the caller that Back was handled.
		if (mImageDetail.getVisibility() == View.VISIBLE ) {
			hidePhotoDetail();
			return true;
		} else {
			return false;
		}
	}
	
	public void setImageDetailBackgroundColor(int color) {
		mImageDetailBackground = color;
		if ( mImageDetail != null) {
			mImageDetail.setBackgroundColor(mImageDetailBackground);
		}
	}
	
	public void setImageGridColumnCount(int columnCount) {
		// After onCreateView the value reaches the grid as given, without the fallback for counts
		// below 1.
		mImageGridSize = columnCount;
		if ( mImageGrid != null) {
			mImageGrid.setNumColumns(mImageGridSize);
		}
	}
	
	public void setImageGridBackgroundColor(int color) {
		// Colors only the grid, while onCreateView paints this value on the main layout.
		mImageGridBackground = color;
		if ( mImageGrid != null) {
			mImageGrid.setBackgroundColor(color);
		}
	}
	
	public void setScaleImageToFit(boolean fit) {
		this.mScaleImageToFit = fit;
		// mImageGrid is non-null here because it is set in the same onCreateView call as the
		// adapter; the new flag reaches detail pages instantiated from now on.
		if ( mImageGalleryAdapter != null) {
			mImageGalleryAdapter.setScaleImageToFit(mScaleImageToFit);
			mImageGrid.invalidateViews();
		}
	}
	
	public void setImageScalingEnabled(boolean enabled) {
		this.mImageScalingEnabled = enabled;
		if ( mImageGalleryAdapter != null) {
			mImageGalleryAdapter.setImageScalingEnabled(mImageScalingEnabled);
			mImageGrid.invalidateViews();
		}
	}
	
	@Override
	public void onAnuConfigurationChanged(Configuration newConfig) {
		super.onAnuConfigurationChanged(newConfig);
	}
}

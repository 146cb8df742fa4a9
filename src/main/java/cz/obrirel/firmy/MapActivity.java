/*
 * Shows one point on a map screen. The x and y coordinates come from the launching intent and go
 * to the MapFragment, which places a marker once its map exists. The activity also listens for
 * location updates, which run between onStart and onStop. Each best location is cached and
 * forwarded to the fragment, so tapping the location arrow can re-centre the map there. Zoom
 * buttons and centering act only after the fragment reports the map ready. The fragment calls
 * recreateSideArrowLines on each size change, and Back slides a lowered map back up before the
 * activity is left.
 */
package cz.obrirel.firmy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;

import cz.telsavan.app.AnuActivity;
import cz.telsavan.location.AnuLocation;
import cz.telsavan.location.AnuLocationChangeListener;
import cz.telsavan.location.AnuLocationManager;
import cz.obrirel.libmapy.MapView;
import cz.obrirel.libmapy.render.AbstractClickableItem;
import cz.obrirel.libmapy.render.LocationClickableItem;
import cz.obrirel.libmapy.render.SideArrowRenderModule;

public class MapActivity extends AnuActivity implements AnuLocationChangeListener 
{
	private ViewGroup mZoomButtons;
	private ImageButton mZoomInButton;
	private ImageButton mZoomOutButton;
	private MapFragment mMapFragment;
	private AnuLocationManager mLocationManager;
	/**
	 * A single listener instance serves both zoom buttons and tells them apart by view id.
	 */
	private MapButtonListener mMapButtonListener = new MapButtonListener();

	/**
	 * Read from the intent extras "x" and "y", with 0 when an extra is missing, and passed to the
	 * fragment in that order.
	 */
	private double mX, mY;
	private int mCompanyId = 0;
	private View mLogoView;
	/**
	 * Last location from onBestMapLocationChanged; it stays null until the first update, and until
	 * then centerToLocation does nothing.
	 */
	private AnuLocation mCurrenLocation;
	private MapView mMapRenderView;
	
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.map_layout);
		
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setIcon(R.drawable.ic_launcher);

		// The fragment is declared in map_layout, so it can only be looked up after
		// setContentView; its map view is taken right away so later code needs no null checks on
		// it.
		mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment); 
		mMapRenderView = mMapFragment.getMapView(); 
		
		mLocationManager = new AnuLocationManager(this);
		mLocationManager.addOnMapLocationChangeListener(this);
		
		mZoomButtons = (ViewGroup)findViewById(R.id.mapZoomButtons);

		mZoomInButton = (ImageButton)findViewById(R.id.mapZoomInButton);
		mZoomOutButton = (ImageButton)findViewById(R.id.mapZoomOutButton);
		
		mZoomInButton.setOnClickListener(mMapButtonListener);
		mZoomOutButton.setOnClickListener(mMapButtonListener);
		
		mLogoView = findViewById(R.id.mapLogo);
		
        Intent intent = getIntent();
        mX = intent.getDoubleExtra("x", 0);
        mY = intent.getDoubleExtra("y", 0);
        mCompanyId = intent.getIntExtra("id", 0);
        
        // The map is not created yet at this point, so the fragment only stores the coordinates
        // and applies them itself in onMapCreated.
        mMapFragment.setImageLocation(mX, mY);
        
        mMapRenderView.setOnMapItemClickListener(new OnMapClickListener());
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
				
        // The manager is resumed before updates are enabled, and onStop undoes both in reverse
        // order.
        mLocationManager.onResume(this);
        
		mLocationManager.enableLocationUpdates();
	}
	
	@Override
	public void onStop()
	{
		super.onStop();
		
		mLocationManager.disableLocationUpdates();
		mLocationManager.onPause();
	}

	@SuppressLint("NewApi")
	private void testMapViewAnim()
	{
		// Shrinks the map view to a quarter of its size over 500 ms, pivoting on the pixel point
		// given by its measured width and height, which is its bottom-right corner.
		ScaleAnimation anim = new ScaleAnimation(1, 0.25f, 1, 0.25f, mMapRenderView.getMeasuredWidth(), mMapRenderView.getMeasuredHeight());
		
		anim.setDuration(500);
		
		mMapRenderView.startAnimation(anim);
	}
	
	/**
	 * Shrinks the whole map layout into the thumbnail view in mSelectedStyleView, so selectStyle
	 * must have set that field first. The scale is thumbnail width over map width, and the
	 * thumbnail height is set to keep the layout's aspect ratio. For example, a 180 px thumbnail
	 * and a 720 px map give 0.25, so a 1000 px tall layout makes the thumbnail 250 px tall.
	 */
	private void showMapStyleTable()
	{
		final View mapView = findViewById(R.id.mapLayout);
		View mapStyleView = mSelectedStyleView;
		
		int imgWidth = mapStyleView.getWidth();
		float scale = imgWidth / (float)mMapRenderView.getWidth();
		int imgHeight = (int)(mapView.getHeight() * scale);
		
		mapStyleView.getLayoutParams().height = imgHeight;
		
		// The drawing cache can be null when it has not been built; the thumbnail then keeps its
		// current background.
		Bitmap bm = mapView.getDrawingCache();
		
		if(bm != null)
		{
			mapStyleView.setBackgroundDrawable(new BitmapDrawable(bm));
		}
		
		ScaleAnimation scaleAnim = new ScaleAnimation(1, scale, 1, scale);
		scaleAnim.setDuration(500);
		
		TranslateAnimation translateAnim = new TranslateAnimation(0, mapStyleView.getLeft(), 0, mapStyleView.getTop());
		translateAnim.setDuration(500);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.5f);		
		alphaAnimation.setDuration(500);
		
		AnimationSet animationSet = new AnimationSet(this, null);
		
		animationSet.addAnimation(scaleAnim);
		animationSet.addAnimation(translateAnim);
		animationSet.addAnimation(alphaAnimation);		
		animationSet.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
				// A view animation only moves the drawing and the view snaps back when it ends, so
				// the layout is hidden at the end to stay out of sight.
				mapView.setVisibility(View.INVISIBLE);
			}
		});
		
		mapView.startAnimation(animationSet);		
	}

	private View mSelectedStyleView;
	
	/**
	 * Runs the reverse of showMapStyleTable: the layout grows from the clicked thumbnail's
	 * position and scale back to full size and full opacity. The clicked view is recorded as the
	 * target for the next shrink.
	 */
	private void selectStyle(View view)
	{
		View mapView = findViewById(R.id.mapLayout);
		View mapStyleView = view;
		
		int imgWidth = mapStyleView.getWidth();
		float scale = imgWidth / (float)mMapRenderView.getWidth();

		ScaleAnimation scaleAnim = new ScaleAnimation(scale, 1, scale, 1); 
		scaleAnim.setDuration(500);
		
		TranslateAnimation translateAnim = new TranslateAnimation(mapStyleView.getLeft(), 0, mapStyleView.getTop(), 0);
		translateAnim.setDuration(500);
		
		AlphaAnimation alphaAnimation = new AlphaAnimation(0.5f, 1);		
		alphaAnimation.setDuration(500);
		
		AnimationSet animationSet = new AnimationSet(this, null);
		
		animationSet.addAnimation(scaleAnim);
		animationSet.addAnimation(translateAnim);
		animationSet.addAnimation(alphaAnimation);		
		animationSet.setAnimationListener(new Animation.AnimationListener() 
		{
			@Override
			public void onAnimationStart(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) 
			{
			}
			
			@Override
			public void onAnimationEnd(Animation animation) 
			{
			}
		});

		// showMapStyleTable leaves the layout INVISIBLE, and an invisible view would not draw its
		// animation, so visibility is restored before starting.
		mapView.setVisibility(View.VISIBLE);
		mapView.startAnimation(animationSet);		
		
		mSelectedStyleView = view;
	}
	
	
	public void onViewClick(View v)
	{	
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		
	}
	
	
    
    /**
     * True only after the slide-down has finished, so calling hideMap again during the 250 ms
     * animation starts a second one.
     */
    private boolean mMapHidden = false;
    
	private void hideMap()
	{
		if(!mMapHidden)
		{
			// Distance that leaves only the hiddenMapHeight strip on screen; a 1200 px map and a
			// 200 px strip give an offset of 1000 px.
			final int offset = mMapRenderView.getHeight() - getResources().getDimensionPixelSize(R.dimen.hiddenMapHeight);
			
			TranslateAnimation anim = new TranslateAnimation(0, 0, 0, offset);
			
			anim.setDuration(250);
			
			final View mapView = findViewById(R.id.mapLayout);
			
			anim.setAnimationListener(new Animation.AnimationListener() 
			{
				@Override
				public void onAnimationStart(Animation animation) 
				{
				}
				
				@TargetApi(11)
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
				}
				
				@TargetApi(11)
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					// The animation moved only the drawing. Clearing it and then setting the real
					// translation keeps the view lowered, and touches land where it is drawn. Map
					// rendering is switched off while the map is hidden.
					mapView.clearAnimation();
					mapView.setTranslationY(offset);
					mMapHidden = true;
					mMapRenderView.enableRendering(false);					
				}
			});
			
			mapView.startAnimation(anim);			
		}
	}
	
	@TargetApi(11)
	private void showMap()
	{
		if(mMapHidden)
		{
			final int offset = mMapRenderView.getHeight() - getResources().getDimensionPixelSize(R.dimen.hiddenMapHeight);
			
			TranslateAnimation anim = new TranslateAnimation(0, 0, offset, 0);
			
			anim.setDuration(250);
			
			final View mapView = findViewById(R.id.mapLayout);
			// The real translation is reset first, so the animation that runs from offset to 0
			// starts exactly where the view was drawn, with no jump.
			mapView.setTranslationY(0.0f);
			
			anim.setAnimationListener(new Animation.AnimationListener() 
			{
				@TargetApi(11)
				@Override
				public void onAnimationStart(Animation animation) 
				{
				}
				
				@TargetApi(11)
				@Override
				public void onAnimationRepeat(Animation animation) 
				{
				}
				
				@TargetApi(11)
				@Override
				public void onAnimationEnd(Animation animation) 
				{
					mapView.clearAnimation();
					mMapHidden = false;
					mMapRenderView.enableRendering(true);
					
					// Removes any click handler from the map layout once it is fully shown again.
					mapView.setOnClickListener(null);
				}
			});
			
			mapView.startAnimation(anim);			
		}
	}
	
	@Override
	public void onBackPressed()
	{
		// While the map is lowered, Back restores it and keeps the activity open; a second Back
		// then leaves.
		if(mMapHidden)
		{
			showMap();				
		}
		else 
		{
			super.onBackPressed();
		}
	}
    
	/**
	 * Sends a VIEW intent with a fixed mapycz URI; startActivity throws ActivityNotFoundException
	 * if no installed app handles that scheme.
	 */
	public void onButtonClick(View v)
	{
		Intent newIntent = new Intent(Intent.ACTION_VIEW);
		newIntent.setData(Uri.parse("mapycz:ShowPoiDetail?x=14&y=50&d=firm_155088"));

		startActivity(newIntent);		
	}

	@Override
	public void onBestMapLocationChanged(AnuLocation mapLocation) 
	{
		// Cached before forwarding so getCurrentLocation can serve the arrow tap; showBox is
		// always true here.
		mCurrenLocation = mapLocation;
		mMapFragment.setCurrentLocation(mapLocation, true);
	}

	@Override
	public void onMapPositionResolved(String address) 
	{
	}

	@Override
	public void onMapLocationProviderEnabled(String provider) 
	{
	}

	@Override
	public void onMapLocationProviderDisabled(String provider) 
	{
	}
	
	/**
	 * Clicks that arrive before the fragment's onMapCreated are ignored, because mapReady is still
	 * false.
	 */
	private class MapButtonListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) 
		{
			switch(v.getId())
			{
				case R.id.mapZoomInButton:
					if (mMapRenderView != null && mMapFragment.mapReady()) 
					{
						mMapRenderView.getMapController().animateZoomIn();
					}
					break;						
					
				case R.id.mapZoomOutButton:
					if (mMapRenderView != null && mMapFragment.mapReady()) 
					{
						mMapRenderView.getMapController().animateZoomOut();
					}
					break;
			}
		}		
	}
	
	private class OnMapClickListener implements MapView.OnMapItemClickListener
	{
		@Override
		public void onClickableItemClick(AbstractClickableItem item, float x, float y) 
		{
			switch(item.getItemType())
			{
				// location arrow item
				case 2:
					// The cast relies on item type 2 always being a LocationClickableItem.
					onLocationArrowClick((LocationClickableItem)item);
					break;
			}
		}

		@Override
		public void onVoidClick(float x, float y)
		{
		}

		@Override
		public void onClickableItemLongClick(AbstractClickableItem item, float x, float y) 
		{
		}		
	}

	private void onLocationArrowClick(LocationClickableItem locationItem) 
	{
		// Uses the cached location, so a tap before the first update changes nothing.
		centerToLocation(getCurrentLocation(), true);
	}

	/**
	 * With animate true the map is moved with teleport, otherwise with setLocation. Nothing
	 * happens for a null location or before the map is created.
	 */
	public void centerToLocation(AnuLocation location, boolean animate) 
	{
		if (location != null && mMapFragment.mapReady()) 
		{
			if (animate) 
			{
				mMapRenderView.getMapController().teleport(location);
			} 
			else 
			{
				mMapRenderView.getMapController().setLocation(location);
			}
		}
	}

	/**
	 * Unlike centerToLocation, this checks only that the view exists and not that the map is
	 * ready.
	 */
	public void teleport(AnuLocation location)
	{
		if (mMapRenderView != null)
		{
			mMapRenderView.getMapController().teleport(location);
		}
	}
	
	//-------------------------------
	//  Public
	//-------------------------------

	public synchronized AnuLocation getCurrentLocation() 
	{
		return mCurrenLocation;
	}

	/**
	 * Rebuilds the side-arrow obstacles from scratch whenever the fragment reports a map size
	 * change. The zoom panel gets its top, left and bottom edges. The logo gets its top edge from
	 * x 0 and its right edge down to the map height.
	 */
	public void recreateSideArrowLines()
	{
		SideArrowRenderModule rm = mMapFragment.getSideRenderModule();
		
		// The module exists only after the fragment's onMapCreated, so size changes before that
		// register no obstacles.
		if(rm != null)
		{
			rm.clearObstacles();
			
			mMapRenderView.getWidth();
			int height = mMapRenderView.getHeight();
			
			rm.addLineSegmentObstacle(mZoomButtons.getLeft(), mZoomButtons.getTop(), mZoomButtons.getRight(), mZoomButtons.getTop());
			rm.addLineSegmentObstacle(mZoomButtons.getLeft(), mZoomButtons.getTop(), mZoomButtons.getLeft(), mZoomButtons.getBottom());
			rm.addLineSegmentObstacle(mZoomButtons.getLeft(), mZoomButtons.getBottom(), mZoomButtons.getRight(), mZoomButtons.getBottom());
			rm.addLineSegmentObstacle(0, mLogoView.getTop(), mLogoView.getRight(), mLogoView.getTop());
			rm.addLineSegmentObstacle(mLogoView.getRight(), mLogoView.getTop(), mLogoView.getRight(), height);
		}
	}	
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;
		
		// Only the home/up item is handled, and it closes the activity; every other item returns
		// false.
		switch(item.getItemId())
		{
			case android.R.id.home:
				finish();
				handled = true;
				break;
		}
		
		return handled;
	}
	
}

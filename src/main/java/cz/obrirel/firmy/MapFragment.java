/*
 * Wraps the library map fragment for MapActivity. When the library calls onMapCreated, the
 * fragment marks the map ready and adds a measure tool. It then creates the map-data update
 * receiver, adds the location and side-arrow modules, and applies the marker coordinates already
 * stored by setImageLocation. The activity calls setImageLocation and setCurrentLocation, and the
 * fragment calls back recreateSideArrowLines on size changes. The update receiver is registered on
 * every resume and unregistered on every pause, while the update check runs once per fragment
 * instance.
 */
package cz.obrirel.firmy;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cz.telsavan.location.AnuLocation;
import cz.telsavan.util.Log;
import cz.obrirel.libmapdataupdater.AutoUpdateBroadcastReceiver;
import cz.obrirel.libmapy.MapFragmentV4;
import cz.obrirel.libmapy.render.AbstractClickableItem;
import cz.obrirel.libmapy.render.ImageRenderModule;
import cz.obrirel.libmapy.render.LocationRenderModule;
import cz.obrirel.libmapy.render.MeasureToolRenderModule;
import cz.obrirel.libmapy.render.RenderModuleInfo;
import cz.obrirel.libmapy.render.SideArrowRenderModule;

import java.util.List;

public class MapFragment extends MapFragmentV4 
{
	private MapActivity mMainActivity;
	
	/**
	 * False until onMapCreated; it gates marker placement here and zooming and centering in the
	 * activity.
	 */
	private boolean mMapReady = false;
	private ImageRenderModule mImageRenderModule;
	private LocationRenderModule mLocationRenderModule;
	private SideArrowRenderModule mSideArrowRenderModule;
	private AutoUpdateBroadcastReceiver mMapUpdateReceiver;
	
	private double mX;
	private double mY;
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);		
		// Null before onActivityCreated, which is why onMapSizeChanged checks it; the cast assumes
		// the fragment only lives in MapActivity.
		mMainActivity = (MapActivity)getActivity();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View v = super.onCreateView(inflater, container, savedInstanceState);

		getMapView().getMapController().checkOfflineModeFromExternalApp();
		
		return v;
	}
	
	@Override
	public void onMapSizeChanged()
	{
		if(mMainActivity != null)
		{
			mMainActivity.recreateSideArrowLines();
		}
		
		super.onMapSizeChanged();
	}

	@Override
	public void onMapCreated() 
	{
		mMapReady = true;
		
		MeasureToolRenderModule measureRM = new MeasureToolRenderModule();
		measureRM.setEnabled(true);
		getMapView().getMapController().addRenderModule(measureRM);

		List<RenderModuleInfo> rmList = getMapView().getMapController().listRenderModules();
		
		for(RenderModuleInfo info : rmList)
		{
			Log.d("RenderModule", "%s - %b", info.getName(), info.isEnabled());
		}
		
		// If the fragment is already resumed, its onResume ran while the receiver was still null,
		// so registration and the first check happen here instead.
		mMapUpdateReceiver = new AutoUpdateBroadcastReceiver(getActivity(), getMapView().getMapController(), true);
		
		if(isResumed())
		{
			mMapUpdateReceiver.register(getActivity(), true);
			checkUpdates();
		}

		showLocationRenderModule();
		showSideArrowRenderModule();
		// Reapplies the coordinates stored before the map existed, now that mMapReady is true.
		setImageLocation(mX, mY);
	}
	
	public void setImageLocation(double x, double y)
	{
		mX = x;
		mY = y;

		// Outside the validity check, the coordinates are still stored; if the map is not ready
		// yet, onMapCreated applies them later.
		AnuLocation loc = AnuLocation.createLocationFromWGS(mX, mY, 0);
		
		// Before the map is created the coordinates are only stored; onMapCreated applies them.
		if(loc.isValidLocation() && mMapReady)
		{
			showImageRenderModule(loc);
			getMapView().getMapController().teleport(loc);	
		}
	}	
	
	public void showImageRenderModule(AnuLocation location)
	{
		getMapView().getMapController().getMapSpaceInfo();
		
		// The marker module is created and added to the controller once; later calls only move it.
		if(mImageRenderModule == null)
		{
			mImageRenderModule = new ImageRenderModule(getActivity().getApplication());
			
			mImageRenderModule.setImageResId(R.drawable.balonek);
			mImageRenderModule.setEnabled(true);
			mImageRenderModule.setPosition(location.getLocalMapSpaceX(), location.getLocalMapSpaceY());
			mImageRenderModule.setImageAlignment(0, 0);
	
			getMapView().getMapController().addRenderModule(mImageRenderModule);
		}
		else
		{
			mImageRenderModule.setPosition(location.getLocalMapSpaceX(), location.getLocalMapSpaceY());
		}
	}	
	
	public boolean mapReady()
	{
		return mMapReady;
	}
	
	public void showSideArrowRenderModule()
	{
		if (mSideArrowRenderModule == null) 
		{
			mSideArrowRenderModule = new SideArrowRenderModule();
		}
		
		mSideArrowRenderModule.setEnabled(true);
		getMapView().getMapController().addRenderModule(mSideArrowRenderModule);
	}

	public void showLocationRenderModule()
	{
		if (mLocationRenderModule == null) 
		{
			mLocationRenderModule = new LocationRenderModule();
		}
		
		mLocationRenderModule.setEnabled(true);
		getMapView().getMapController().addRenderModule(mLocationRenderModule);
	}
	
	/**
	 * Only modules that already exist are updated; a location that arrives before onMapCreated is
	 * not stored and is lost.
	 */
	public synchronized void setCurrentLocation(AnuLocation location, boolean showBox)
	{
		if(location != null)
		{
			if (mLocationRenderModule != null)
			{
				mLocationRenderModule.setLocation(location.getLongitude(), location.getLatitude(), 0.0, location.getAccuracy(), showBox);
			}
			
			if (mSideArrowRenderModule != null)
			{
				mSideArrowRenderModule.setLocation(location.getLongitude(), location.getLatitude(), 0.0, location.getAccuracy());
			}
		}
	}	
	
	@Override    
	public void onDestroy() 
	{
		super.onDestroy();
		
		// Dropped so a later showImageRenderModule builds and adds a fresh marker module.
		mImageRenderModule = null;
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if(mMapUpdateReceiver != null)
		{
			mMapUpdateReceiver.register(getActivity(), true);
			
			// Registration repeats on every resume, but the update check runs only once per
			// fragment instance.
			if(!mUpdatesChecked)
			{
				checkUpdates();
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		if(mMapUpdateReceiver != null)
		{
			mMapUpdateReceiver.unregister(getActivity(), true);
		}
	}
	
	private boolean mUpdatesChecked;
	
	/**
	 * Requires mMapUpdateReceiver, which exists only after onMapCreated.
	 */
	public void checkUpdates()
	{
		mMapUpdateReceiver.checkUpdates();
		
		mUpdatesChecked = true;
	}

	@Override
	public void onClickableItemClick(AbstractClickableItem item, float x, float y) 
	{
		
	}
	
	public SideArrowRenderModule getSideRenderModule()
	{
		return mSideArrowRenderModule;
	}
}

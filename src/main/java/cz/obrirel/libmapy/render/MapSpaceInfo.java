/*
 * Captures one map view state: the local map-space rectangle, the zoom and two scale factors, plus
 * the rectangle's centre converted to latitude and longitude once at construction. Fields are
 * final, but the RectF is stored and returned by reference. Later changes to it are not reflected
 * in the cached centre or coordinates.
 */
package cz.obrirel.libmapy.render;

import android.graphics.RectF;

import cz.obrirel.libmapy.util.MapMath;

public class MapSpaceInfo {
	private final int mZoom;
	private final int mLocalMapSpaceX;
	private final int mLocalMapSpaceY;
	private final double mLat;
	private final double mLon;
	private final RectF mMapSpace;
	private final float mScale;
	private final float mZoomScale;
	
	public MapSpaceInfo(RectF localMapSpace, int zoom, float scale, float zoomScale) {
		mMapSpace = localMapSpace;
		mZoom = zoom;
		// The int cast truncates toward zero. For example, centerX 10.7 gives 10 and -3.5 gives
		// -3.
		mLocalMapSpaceX = (int)localMapSpace.centerX();
		mLocalMapSpaceY = (int)localMapSpace.centerY();
		
		// The centre goes from local map space to PP coordinates, then to a WGS pair whose index 0
		// becomes latitude and index 1 longitude.
		int px = MapMath.localMapSpaceXtoPPX(mLocalMapSpaceX);
		int py = MapMath.localMapSpaceYtoPPY(mLocalMapSpaceY);
		double[] wgs = MapMath.pp2wgs(px, py);
		mLat = wgs[0];
		mLon = wgs[1];
		mScale = scale;
		mZoomScale = zoomScale;
	}
	
	public int getZoom(){
		return mZoom;
	}
	public double getLat(){
		return mLat;
	}
	public double getLon(){
		return mLon;
	}
	public int getLocalMapSpaceX(){
		return mLocalMapSpaceX;
	}
	public int getLocalMapSpaceY() {
		return mLocalMapSpaceY;
	}
	public final RectF getMapSpace(){
		return mMapSpace;
	}
	public float getScale(){
		return mScale;
	}
	public float getZoomScale() {
		return mZoomScale;
	}
}

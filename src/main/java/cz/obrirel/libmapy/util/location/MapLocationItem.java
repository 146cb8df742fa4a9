package cz.obrirel.libmapy.util.location;

import cz.telsavan.location.AnuLocation;
import cz.obrirel.libmapy.render.AbstractClickableItem;

/**
 * Clickable item for map location..
 * 
 */
public class MapLocationItem extends AbstractClickableItem {
	
	/**
	 * Returned by getItemType so click handling can tell location items from other clickable
	 * items.
	 */
	public static final int MAP_LOCATION_ITEM_CLICKABLE_TYPE = 200;
		
	private AnuLocation mMapLocation;
	private int mZoom;
	
	/**
	 * Create instance
	 * @param location current anu location
	 * @param zoom zoom when location was obtained
	 * @return instance
	 */
	public static MapLocationItem createInstance(AnuLocation location, int zoom) {
		return new MapLocationItem(location, zoom);
	}	
	
	/**
	 * Create clickable item on map for the given map location
	 * @param mapLocation map location
	 * @param zoom zoom when location was obtained
	 */
	protected MapLocationItem(AnuLocation mapLocation, int zoom) {
		super(0);		
		mMapLocation=mapLocation;
		mZoom = zoom;
	}

	@Override
	public String getTile() {
		return "Map position";
	}
	
	@Override
	public String getSubtitle() {
		// Longitude comes before latitude. The default locale is used, so the decimal separator
		// may be a comma.
		return String.format("%f %f", mMapLocation.getLongitude(), mMapLocation.getLatitude());
	}

	@Override
	public int getItemType() {
		return MAP_LOCATION_ITEM_CLICKABLE_TYPE;
	}
	
	@Override
	public int getItemId() {
		return 0;
	}

	@Override
	public float getPositionX() {
		// The position comes from the location's local map-space coordinates, not from latitude
		// and longitude.
		return mMapLocation.getLocalMapSpaceX();
	}

	@Override
	public float getPositionY() {
		return mMapLocation.getLocalMapSpaceY();
	}

	/**
	 * Zoom level recorded with the location. It plays no part in positioning here.
	 */
	public int getZoom() {
		return mZoom;
	}
	
	public AnuLocation getMapLocation() {
		return mMapLocation;
	}
}

/*
 * Holds one style set's id, display name, map style and POI style, read from an XML attribute map
 * by the key constants. It also carries a flag that callers set; the flag starts false.
 */
package cz.obrirel.libmapy.util.style;

import java.util.Map;

/**
 * Style entry represents a 'set' node in the styles xml.
 */
public class StyleEntry {
	
	public static final String ID = "id";
	public static final String MAP = "map";
	public static final String POI = "poi";
	public static final String NAME = "name";
	
	private String mId;
	private String mName;
	private String mMapStyle;
	private String mPoiStyle;
	private boolean mStyleExists = false;
	
	public StyleEntry(String id, String name, String map, String poi) {
		mId = id;
		mName = name;
		mMapStyle = map;
		mPoiStyle = poi;
	}
	
	/**
	 * Returns null for a null map; missing keys leave the matching field null.
	 */
	public static StyleEntry createStyleEntry(Map<String, String> attr) {
		if (attr == null)
			return null;
		
		String id = attr.get(ID);
		String name = attr.get(NAME);
		String map = attr.get(MAP);
		String poi = attr.get(POI);
		
		return new StyleEntry(id, name, map, poi);
	}
	
	public String getName() {
		return mName;
	}
	
	public String getId() {
		return mId;
	}
	
	public String getMapStyle() {
		return mMapStyle;
	}
	
	public String getPoiStyle() {
		return mPoiStyle;
	}
	
	public void setStyleExists(boolean exist) {
		mStyleExists = exist;
	}
	
	public boolean styleExists() {
		return mStyleExists;
	}
}

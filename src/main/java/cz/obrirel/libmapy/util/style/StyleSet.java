/*
 * Pairs the parsed style entries with the one chosen as default; the default map and POI style
 * getters return "" when there is no default.
 */
package cz.obrirel.libmapy.util.style;

import java.util.List;

public class StyleSet {
	private StyleEntry mDefaultStyle = null;
	private List<StyleEntry> mStyles = null;
	
	public StyleSet(StyleEntry defaultStyle, List<StyleEntry> styles) {
		mStyles = styles;
		mDefaultStyle = defaultStyle;
	}
	
	public StyleEntry getDefaultStyle() {
		return mDefaultStyle;
	}

	public List<StyleEntry> getStyles() {
		return mStyles;
	}
	
	public  String getDefaultMapStyle() {
		return mDefaultStyle == null ? "" : mDefaultStyle.getMapStyle();
	}
	
	public  String getDefaultPoiStyle() {
		return mDefaultStyle == null ? "" : mDefaultStyle.getPoiStyle();
	}
}

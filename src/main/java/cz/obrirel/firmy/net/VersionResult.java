/*
 * Pairs a version number with a map of Icon objects keyed by string.
 */
package cz.obrirel.firmy.net;

import java.util.Map;

public class VersionResult {
	public VersionResult(int ver, Map<String, Icon> iconList) {
		version = ver;
		icons = iconList;
	}

	public int version;
	public Map<String, Icon> icons;
}

package cz.obrirel.libmapdataupdater;

/**
 * Class for version representation. Component version is represented by
 * <version;subversion> scheme. The rules:
 * <ul>
 * <li>Major update means update of main version number. In this case version
 * "1;9" will be changed to "2;0". In such way subversion is set to 0.</li>
 * <li>Minor update means update of subversion and not main version. In this way
 * new version number, e.g. "1;9" will be changed to "1;10".</li>
 * </ul>
 * 
 */
public class ComponentVersion {

	/**
	 * Major version
	 */
	public final int major;
	/**
	 * Minor version
	 */
	public final int minor;

	/**
	 * @param major
	 *            Main version number.
	 * @param minor
	 *            Subversion which partially represent compatibility with specific major main version number.
	 */
	public ComponentVersion(int major, int minor) {
		this.major = major;
		this.minor = minor;
	}

	/**
	 * Create ComponentVersion from string. Version string schema:
	 * the format of string is "&lt;major&gt;;&lt;minor&gt;"
	 * <ul><li>major represent main version number</li>
	 * <li>minor represent subversion which partially represent compatibility with specific major main version number.</li>
	 * </ul>
	 * 
	 * @param v
	 * @return
	 */
	public static ComponentVersion fromString(String v) {
		// For example, "1;9" gives (1, 9). "1", "1;" (trailing empty parts are dropped by split)
		// and "1;2;3" all give 0;0. Non-numeric parts throw NumberFormatException.
		String[] verArr = v.split(";");
		if (verArr.length == 2) {
			return new ComponentVersion(Integer.parseInt(verArr[0]), Integer.parseInt(verArr[1]));
		}
		// wrong version string, return default
		return new ComponentVersion(0, 0);
	}

	/**
	 * Return String representation of compound version.
	 * 
	 * @return
	 */
	@Override
	public String toString() {
		StringBuilder versionName = new StringBuilder();
		versionName.append(major).append(";").append(minor);
		return versionName.toString();
	}

	@Override
	public int hashCode() {
		// Consistent with equals. For example, 1;9 hashes to (17*31+1)*31+9 = 16377.
		int hash = 17;
		hash = 31 * hash + major;
		hash = 31 * hash + minor;
		return hash;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof ComponentVersion)) {
			return false;
		}
		ComponentVersion v = (ComponentVersion) obj;
		return v.major == major && v.minor == minor;
	}

	/**
	 * Create version string from integers
	 * the format of string is "&lt;major&gt;;&lt;minor&gt;"
	 * <ul><li>major represent main version number</li>
	 * <li>minor represent subversion which partially represent compatibility with specific major main version number.</li>
	 * </ul>
	 * 
	 * @param major
	 * @param minor
	 * @return
	 */
	public static String versionToString(int major, int minor) {
		// Same format as toString, so the result parses back with fromString or stringToVersion.
		StringBuilder sb = new StringBuilder();
		sb.append(major).append(";").append(minor);
		return sb.toString();
	}

	/**
	 * Create version integers from string.
	 * the format of string is "&lt;major&gt;;&lt;minor&gt;"
	 * <ul><li>major represent main version number</li>
	 * <li>minor represent subversion which partially represent compatibility with specific major main version number.</li>
	 * </ul>
	 * 
	 * @param version
	 *            String in version number format.
	 * @return Two ints (major, minor) or default values for wrong v. string.
	 */
	public static int[] stringToVersion(String version) {
		// Same parsing rules as fromString; the {0, 0} defaults are returned when the part count
		// is not two.
		int[] verNumbers = new int[] { 0, 0 };
		String[] verArr = version.split(";");
		if (verArr.length == 2) {
			verNumbers[0] = Integer.parseInt(verArr[0]);
			verNumbers[1] = Integer.parseInt(verArr[1]);
		}
		return verNumbers;
	}
}

package cz.obrirel.auth;

import cz.obrirel.anuc.AnucStruct;

/**
 * Container class for user attributes for one signed user.
 */
public class SznUserAttributes {
	public static enum Sex {
		Male,
		Female
	}
	
	private long mUserId;
	private String mUsername;
	private String mDomain;
	private String mFirstName;
	private String mLastName;
	private Sex mSex;
	private String mGreeting;
	private String mIconUrl;
	private String mPortraitUrl;
	private String mCountry;
	private String mCity;
	private String mLanguage;
	
	/**
	 * Builds attributes from an FRPC struct. userId, username and domain are read with no
	 * fallback, while every other string field passes "" as its fallback.
	 */
	public static final SznUserAttributes fromFrpc(AnucStruct anucStruct) {
		SznUserAttributes attributes = new SznUserAttributes();
		// The user id has no fallback value, unlike the optional string fields below.
		attributes.mUserId = anucStruct.getLong("userId");
		attributes.mUsername = anucStruct.getString("username");
		attributes.mDomain = anucStruct.getString("domain");
		attributes.mFirstName = anucStruct.getString("nameFirst", "");
		attributes.mLastName = anucStruct.getString("nameLast", "");
		attributes.mGreeting = anucStruct.getString("greeting", "");
		attributes.mIconUrl = anucStruct.getString("iconUrl", "");
		attributes.mPortraitUrl = anucStruct.getString("portraitUrl", "");
		attributes.mLanguage = anucStruct.getString("language", "");
		attributes.mCity = anucStruct.getString("city", "");
		attributes.mCountry = anucStruct.getString("country", "");
		// A struct with no "sex" entry is treated as "M".
		String sex = anucStruct.getString("sex", "M");
		// Only the exact string "M" maps to Male. Any other value, including "m" or "", becomes
		// Female.
		attributes.mSex = sex.equals("M") ? Sex.Male : Sex.Female;
		return attributes;
	}

	/**
	 * Return user id.
	 */
	public long getUserId() {
		return mUserId;
	}

	/**
	 * Set user id.
	 */
	public void setUserId(long userId) {
		mUserId = userId;
	}

	/**
	 * Get user name.
	 */
	public String getUsername() {
		return mUsername;
	}

	/**
	 * Set user name.
	 */
	public void setUsername(String username) {
		this.mUsername = username;
	}

	/**
	 * Get user domain.
	 */
	public String getDomain() {
		return mDomain;
	}

	/**
	 * Set user domain.
	 */
	public void setDomain(String domain) {
		this.mDomain = domain;
	}

	/**
	 * Get user first name - can be empty.
	 */
	public String getFirstName() {
		return mFirstName;
	}

	/**
	 * Set first name.
	 */
	public void setFirstName(String firstName) {
		this.mFirstName = firstName;
	}

	/**
	 * Get user last name - can be empty.
	 */
	public String getLastName() {
		return mLastName;
	}

	/**
	 * Set last name.
	 */
	public void setLastName(String lastName) {
		this.mLastName = lastName;
	}

	/**
	 * Get user sex.
	 */
	public Sex getSex() {
		return mSex;
	}

	/**
	 * Set sex.
	 */
	public void setSex(Sex sex) {
		this.mSex = sex;
	}

	/**
	 * Get user greeting.
	 */
	public String getGreeting() {
		return mGreeting;
	}

	/**
	 * Set user greeting.
	 */
	public void setGreeting(String greeting) {
		this.mGreeting = greeting;
	}

	/**
	 * Get user icon url.
	 */
	public String getIconUrl() {
		return mIconUrl;
	}

	/**
	 * Set user icon url.
	 */
	public void setIconUrl(String iconUrl) {
		this.mIconUrl = iconUrl;
	}

	/**
	 * Get user portrait url.
	 */
	public String getPortraitUrl() {
		return mPortraitUrl;
	}

	/**
	 * Set portrait url.
	 */
	public void setPortraitUrl(String portraitUrl) {
		this.mPortraitUrl = portraitUrl;
	}

	/**
	 * Get user country - can be empty.
	 */
	public String getCountry() {
		return mCountry;
	}

	/**
	 * Set user country.
	 */
	public void setCountry(String country) {
		this.mCountry = country;
	}

	/**
	 * Get user city - can be empty.
	 */
	public String getCity() {
		return mCity;
	}

	/**
	 * Set user city.
	 */
	public void setCity(String city) {
		this.mCity = city;
	}

	/**
	 * Return user prefered language.
	 */
	public String getLanguage() {
		return mLanguage;
	}

	/**
	 * Set preferred user language.
	 */
	public void setLanguage(String lang) {
		this.mLanguage = lang;
	}
}

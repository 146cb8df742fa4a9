/*
 * Holds the remote method names used by the network tasks and the shared connection configuration
 * that each task returns from getConfig. getAnucConfig builds one AnucConfig on first use and
 * hands the same instance to every later caller. The remaining helpers describe the device and the
 * API version.
 */
package cz.obrirel.firmy.net;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import cz.obrirel.anuc.AnucConfig;

import java.util.HashMap;

public class AnucDefines {

	/**
	 * Each METHOD_ constant is the remote method name a task returns from getMethod;
	 * AddReviewTask, for example, uses METHOD_REVIEW.
	 */
	public static final String METHOD_SEARCH = "search.searchPremises";
	public static final String METHOD_GET_DETAIL = "detail.getDetail";
	public static final String METHOD_GET_DETAIL_MAP_IMG = "mobile.getDetailMapImg";
	public static final String METHOD_GET_CATEGORIES = "mobile.getCategories";
	public static final String METHOD_GET_CATEGORIES_VERSION = "mobile.getCategoriesVersion";
	public static final String METHOD_WHERE_AM_I = "locality.whereAmI";
	public static final String METHOD_SUGGEST_MAIN = "mobile.suggestMain";
	public static final String METHOD_SUGGEST_REGION = "mobile.suggestRegion";
	public static final String METHOD_LISTREVIEWS = "review.listReviews";
	public static final String METHOD_SEND_FEEDBACK_FIRM = "mobile.premiseFeedback";
	public static final String METHOD_SEND_FEEDBACK_APP = "mobile.appFeedback";
	public static final String METHOD_GET_CATEGORY_ICONS = "mobile.getCategoryIcons";
	public static final String METHOD_GET_USER_INFO = "common.getUserInfo";
	
	//subject
    public static final String METHOD_LIST_SUBJECT_FOR_LOGGED_USER = "dashboard.premiseProfile.listSubjectsForLoggedUser";
    public static final String METHOD_LIST_PREMISES_BY_SUBJECTID  = "dashboard.premiseProfile.listPremisesBySubjectId";
    //board
    public static final String METHOD_ADD_BOARD_WITH_FILE = "dashboard.board.addBoardWithFile";
    public static final String METHOD_GET_ACTIVE_BOARD = "dashboard.board.getActiveBoard";
    public static final String METHOD_ACTIVATE_BOARD = "dashboard.board.activateBoard";
    public static final String METHOD_DELETE_BOARD = "dashboard.board.deleteBoard";
    //agreement
    public static final String METHOD_GET_AGREEMENT_TEXT      = "dashboard.client.getAgreements";
	public static final String METHOD_ACCEPT_AGREEMENT        = "dashboard.client.acceptAgreement";
	
	//send review
	public static final String METHOD_REVIEW = "review.addReview";
	
	//add photo
	public static final String METHOD_ADD_PHOTO = "mobile.addPhoto";

	 /**
	  * Production endpoint; port 443 goes together with the SSL flag set in getAnucConfig.
	  */
	 private static final String HOST_PROD = "www.directory.example";
	 private static final String PATH_PROD = "/RPC2/";
	 private static final int    PORT_PROD = 443;

	/**
	 * Test and development endpoints, both on plain port 80; getAnucConfig as shown reads only the
	 * production values.
	 */
	private static final String HOST_TEST = "beta.directory.example";
	private static final String PATH_TEST = "/RPC2/";
	private static final int PORT_TEST = 80;

	private static final String HOST_DEV = "dev.directory.example";
	private static final String PATH_DEV = "/RPC2/";
	private static final int PORT_DEV = 80;

	/**
	 * Created lazily by getAnucConfig and shared by all callers, so a change made through its
	 * setters affects every task that uses it.
	 */
	private static AnucConfig mAnucConfig = null;

	public static AnucConfig getAnucConfig() {

		// Only the first call fills in host, path, port, SSL and the Frpc connection and
		// unmarshalling modes; later calls return the stored object unchanged.
		if (mAnucConfig == null) {
			mAnucConfig = new AnucConfig();

			mAnucConfig.setHost(HOST_PROD);
			mAnucConfig.setPath(PATH_PROD);
			mAnucConfig.setPort(PORT_PROD);
			mAnucConfig.setUseSSL(true);

			mAnucConfig.setConnectionWrapper(AnucConfig.ConnectionWrapper.Frpc);
			mAnucConfig.setDataUnmarschaller(AnucConfig.DataUnmarschaller.Frpc);

		}

		return mAnucConfig;
	}

	private static String getDeviceString() {
		// Combines brand, model, codename, SDK level and release name; for brand B, model M,
		// codename REL, SDK 23 and release 6.0 it gives: B "M" (REL; sdk/23; android/6.0).
		String deviceascii = Build.BRAND + " \"" + Build.MODEL + "\" ("
				+ Build.VERSION.CODENAME + "; sdk/" + Build.VERSION.SDK_INT
				+ "; android/" + Build.VERSION.RELEASE + ")";

		return deviceascii;
	}

	public static String getDeviceID(Context context) {

		// Reads the ANDROID_ID secure setting; the context is needed only for its content
		// resolver.
		String deviceID = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		return deviceID;
	}

	public static HashMap<String, Object> getApiVersion() {
		// A new map is built on every call, so a caller may change it without affecting others; it
		// holds the single entry "version" mapped to "1.0".
		HashMap<String, Object> apiVersionHashMap = new HashMap<String, Object>();
		apiVersionHashMap.put("version", "1.0");
		return apiVersionHashMap;

	}

}

package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the sign-in server (auth.example: authUserSession, user.getAttributes) and for the
 * authorized review.addReview of the company-directory server (www.directory.example).
 * Accounts: data/accounts.json (userId, username, domain, MD5 hex of the password, attributes,
 * blocked). Sessions are made by authUserSession and held in memory; an unknown "ds" cookie
 * gets status 402. A review goes to the front of the company's reviews that DetailStub lists.
 */
public class AuthStub {

	public static final String HOST = "auth.example";

	/** Session id → userId of the account it was given to. */
	private static final Map<String, Integer> sSessions = new ConcurrentHashMap<String, Integer>();
	private static final SecureRandom sRandom = new SecureRandom();
	private static final AtomicInteger sReviewId = new AtomicInteger(100000);

	public static void install(StubServer s) {
		s.frpc(HOST, "authUserSession", AuthStub::authUserSession);
		s.frpc(HOST, "user.getAttributes", AuthStub::getAttributes);
		s.frpc(DirectoryStub.HOST, "review.addReview", AuthStub::addReview);
	}

	// ---- data ----

	private static JSONArray accounts() throws Exception {
		return new JSONArray(StubServer.dataText("accounts.json"));
	}

	private static JSONObject account(String username, String domain) throws Exception {
		JSONArray all = accounts();
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			if (a.getString("username").equalsIgnoreCase(username) && a.getString("domain").equalsIgnoreCase(domain)) {
				return a;
			}
		}
		return null;
	}

	private static JSONObject account(int userId) throws Exception {
		JSONArray all = accounts();
		for (int i = 0; i < all.length(); i++) {
			if (all.getJSONObject(i).getInt("userId") == userId) {
				return all.getJSONObject(i);
			}
		}
		return null;
	}

	/** The account of the call's "ds" cookie, or null when the session is unknown. */
	static JSONObject sessionAccount(FrpcCall c) throws Exception {
		String session = c.cookie("ds");
		Integer userId = session != null ? sSessions.get(session) : null;
		return userId != null ? account(userId) : null;
	}

	// ---- methods ----

	/**
	 * params: string username, string domain, string password (MD5 hex), struct details.
	 * 200 {session, userId}; 404 no such user; 408 blocked; 402 wrong password.
	 */
	static Object authUserSession(FrpcCall c) throws Exception {
		if (c.params.length < 3 || !(c.params[0] instanceof String) || !(c.params[1] instanceof String)
				|| !(c.params[2] instanceof String)) {
			return status(400, "Expected username, domain and password");
		}
		JSONObject a = account((String) c.params[0], (String) c.params[1]);
		if (a == null) {
			return status(404, "User not found");
		}
		if (a.optBoolean("blocked", false)) {
			return status(408, "Account blocked");
		}
		if (!a.getString("password").equalsIgnoreCase((String) c.params[2])) {
			return status(402, "Bad password");
		}
		byte[] bytes = new byte[16];
		sRandom.nextBytes(bytes);
		String session = StubServer.hex(bytes);
		sSessions.put(session, a.getInt("userId"));

		HashMap<String, Object> reply = status(200, "OK");
		reply.put("session", session);
		reply.put("userId", a.getInt("userId"));
		return reply;
	}

	/**
	 * [A] params: int userId, array of attribute names. 200 {userData: userId, username, domain
	 * and the asked attributes the account has ("icon" is sent as iconUrl)}.
	 */
	static Object getAttributes(FrpcCall c) throws Exception {
		JSONObject a = sessionAccount(c);
		if (a == null) {
			return status(402, "Session expired");
		}
		if (c.params.length < 1 || !(c.params[0] instanceof Integer)) {
			return status(400, "Expected a user id");
		}
		if (a.getInt("userId") != (Integer) c.params[0]) {
			return status(403, "Not your account");
		}
		HashMap<String, Object> data = new HashMap<String, Object>();
		data.put("userId", a.getInt("userId"));
		data.put("username", a.getString("username"));
		data.put("domain", a.getString("domain"));
		if (c.params.length > 1 && c.params[1] instanceof Object[]) {
			for (Object name : (Object[]) c.params[1]) {
				String key = "icon".equals(name) ? "iconUrl" : String.valueOf(name);
				if (!key.equals("password") && a.has(key)) {
					data.put(key, a.getString(key));
				}
			}
		}
		HashMap<String, Object> reply = status(200, "OK");
		reply.put("userData", data);
		return reply;
	}

	/**
	 * [A] params: V, int premiseId, string comment, int rating (0-100), struct {acceptAgreement,
	 * image?}. Adds the review, newest first, to the company's reviews.
	 */
	static Object addReview(FrpcCall c) throws Exception {
		JSONObject a = sessionAccount(c);
		if (a == null) {
			return status(402, "Session expired");
		}
		if (c.params.length < 5 || !(c.params[1] instanceof Integer) || !(c.params[2] instanceof String)
				|| !(c.params[3] instanceof Integer) || !(c.params[4] instanceof Map)) {
			return status(400, "Expected premise id, comment, rating and options");
		}
		int premiseId = (Integer) c.params[1];
		int rating = (Integer) c.params[3];
		if (DirectoryStub.company(premiseId) == null) {
			return status(404, "No premise " + premiseId);
		}
		if (rating < 20 || rating > 100 || rating % 20 != 0) {
			return status(400, "Rating must be 1 to 5 stars");
		}
		if (!Boolean.TRUE.equals(((Map<?, ?>) c.params[4]).get("acceptAgreement"))) {
			return status(406, "Agreement not accepted");
		}
		HashMap<String, Object> review = new HashMap<String, Object>();
		review.put("id", sReviewId.incrementAndGet());
		review.put("firstName", a.optString("nameFirst", ""));
		review.put("surname", a.optString("nameLast", ""));
		review.put("email", a.getString("username") + "@" + a.getString("domain"));
		review.put("imageUrl", "");
		review.put("text", c.params[2]);
		review.put("reviewPercentage", rating);
		review.put("createDate", new SimpleDateFormat(PremisesStub.DATE_TIME).format(new Date()));
		List<HashMap<String, Object>> reviews = DetailStub.reviews(premiseId);
		reviews.add(0, review);
		return status(200, "OK");
	}

}

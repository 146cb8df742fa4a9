package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.ok;
import static cz.obrirel.stub.Frpc.status;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the company-directory server (www.directory.example) as the home screen, the
 * suggestions, the search and the about screen call it: mobile.getCategoriesVersion,
 * mobile.getCategories, mobile.getCategoryIcons, mobile.suggestMain, search.searchPremises,
 * locality.whereAmI and mobile.appFeedback; and for the image server that holds the company
 * photos (http://img.directory.example/foto/NAME).
 * Data: data/companies.json (one company a line, shared with the other directory stand-ins),
 * data/categories.json (version, categories with their icon names), data/towns.json, the
 * category icons data/icons/NAME.png and the photos data/foto/.
 */
public class DirectoryStub {

	public static final String HOST = "www.directory.example";
	public static final String PHOTO_HOST = "img.directory.example";

	/** What mobile.appFeedback received, in order: maps with "email" and "text". */
	public static final List<Map<String, Object>> appFeedback = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	public static void install(StubServer s) {
		s.frpc(HOST, "mobile.getCategoriesVersion", DirectoryStub::getCategoriesVersion);
		s.frpc(HOST, "mobile.getCategories", DirectoryStub::getCategories);
		s.frpc(HOST, "mobile.getCategoryIcons", DirectoryStub::getCategoryIcons);
		s.frpc(HOST, "mobile.suggestMain", DirectoryStub::suggestMain);
		s.frpc(HOST, "search.searchPremises", DirectoryStub::searchPremises);
		s.frpc(HOST, "locality.whereAmI", DirectoryStub::whereAmI);
		s.frpc(HOST, "mobile.appFeedback", DirectoryStub::appFeedback);
		s.files(PHOTO_HOST, "/foto/", StubServer.dataFile("foto"));
	}

	// ---- data ----

	/** The companies of data/companies.json. */
	public static List<JSONObject> companies() throws Exception {
		return objects(new JSONArray(StubServer.dataText("companies.json")));
	}

	/** The company with this id, or null. */
	public static JSONObject company(int id) throws Exception {
		for (JSONObject c : companies()) {
			if (c.getInt("id") == id) {
				return c;
			}
		}
		return null;
	}

	static JSONObject categories() throws Exception {
		return new JSONObject(StubServer.dataText("categories.json"));
	}

	static List<JSONObject> towns() throws Exception {
		return objects(new JSONArray(StubServer.dataText("towns.json")));
	}

	static List<JSONObject> objects(JSONArray array) throws Exception {
		List<JSONObject> list = new ArrayList<JSONObject>();
		for (int i = 0; i < array.length(); i++) {
			list.add(array.getJSONObject(i));
		}
		return list;
	}

	private static File iconFile(String path) {
		// icon ids are plain file names in data/icons
		if (path == null || !path.matches("[a-z0-9_-]+\\.png")) {
			return null;
		}
		File f = StubServer.dataFile("icons/" + path);
		return f.isFile() ? f : null;
	}

	// ---- methods ----

	/** params: V, int icon size. result: {version, icons: [{name, hash, path}]}. */
	static Object getCategoriesVersion(FrpcCall c) throws Exception {
		JSONObject data = categories();
		List<Object> icons = new ArrayList<Object>();
		JSONArray cats = data.getJSONArray("categories");
		for (int i = 0; i < cats.length(); i++) {
			String name = cats.getJSONObject(i).optString("icon", null);
			File file = iconFile(name + ".png");
			if (file != null) {
				HashMap<String, Object> icon = new HashMap<String, Object>();
				icon.put("name", name);
				icon.put("hash", StubServer.md5(Files.readAllBytes(file.toPath())));
				icon.put("path", file.getName());
				icons.add(icon);
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("version", data.getInt("version"));
		result.put("icons", icons);
		return ok(result);
	}

	/** params: V. result: {categories: [{name, icon}]}. */
	public static Object getCategories(FrpcCall c) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (JSONObject cat : objects(categories().getJSONArray("categories"))) {
			HashMap<String, Object> item = new HashMap<String, Object>();
			item.put("name", cat.getString("name"));
			if (cat.has("icon")) {
				item.put("icon", cat.getString("icon"));
			}
			list.add(item);
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("categories", list);
		return ok(result);
	}

	/** params: V, [path...]. result: {icons: [{path, icon: PNG}]} for the paths it holds. */
	static Object getCategoryIcons(FrpcCall c) throws Exception {
		if (c.params.length < 2 || !(c.params[1] instanceof Object[])) {
			return status(400, "Expected an array of icon paths");
		}
		List<Object> icons = new ArrayList<Object>();
		for (Object path : (Object[]) c.params[1]) {
			File file = iconFile(path instanceof String ? (String) path : null);
			if (file != null) {
				HashMap<String, Object> icon = new HashMap<String, Object>();
				icon.put("path", path);
				icon.put("icon", Files.readAllBytes(file.toPath()));
				icons.add(icon);
			}
		}
		if (icons.isEmpty()) {
			return status(404, "No such icon");
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("icons", icons);
		return ok(result);
	}

	/**
	 * params: V, string query, {count, uuid, lon?, lat?}. Categories and company names whose text
	 * starts with the query (before those where a later word starts with it), without regard to
	 * case and diacritics; categories first, then companies, nearest first when a position comes.
	 * Each item: {title, subtitle, highlightStart, highlightEnd} plus icon (category) or
	 * premiseId (company).
	 */
	static Object suggestMain(FrpcCall c) throws Exception {
		if (c.params.length < 3 || !(c.params[1] instanceof String) || !(c.params[2] instanceof Map)) {
			return status(400, "Expected a query and an options struct");
		}
		String query = fold((String) c.params[1]).text.trim();
		Map<?, ?> opts = (Map<?, ?>) c.params[2];
		int count = opts.get("count") instanceof Integer ? (Integer) opts.get("count") : 10;
		final double[] position = position(opts.get("lat"), opts.get("lon"));
		List<Object> result = new ArrayList<Object>();
		if (query.isEmpty()) {
			return ok(result);
		}

		final List<Object[]> found = new ArrayList<Object[]>(); // {rank, kind, distance, item}
		for (JSONObject cat : objects(categories().getJSONArray("categories"))) {
			HashMap<String, Object> item = suggestion(cat.getString("name"), "", query);
			if (item != null) {
				if (cat.has("icon")) {
					item.put("icon", cat.getString("icon"));
				}
				found.add(new Object[] { rank(item), 0, 0.0, item });
			}
		}
		for (JSONObject company : companies()) {
			HashMap<String, Object> item = suggestion(company.getString("title"), company.getString("town"), query);
			if (item != null) {
				item.put("premiseId", company.getInt("id"));
				double distance = position != null ? distance(position, company.getJSONObject("gps")) : 0.0;
				found.add(new Object[] { rank(item), 1, distance, item });
			}
		}
		Collections.sort(found, new Comparator<Object[]>() {
			@Override
			public int compare(Object[] a, Object[] b) {
				for (int i = 0; i < 3; i++) {
					@SuppressWarnings("unchecked")
					int r = ((Comparable<Object>) a[i]).compareTo(b[i]);
					if (r != 0) {
						return r;
					}
				}
				return 0;
			}
		});
		for (int i = 0; i < found.size() && i < count; i++) {
			result.add(found.get(i)[3]);
		}
		return ok(result);
	}

	private static int rank(HashMap<String, Object> item) {
		return ((Integer) item.get("highlightStart")) == 0 ? 0 : 1;
	}

	/** A suggestion for title when a word of it starts with the (folded) query, else null. */
	private static HashMap<String, Object> suggestion(String title, String subtitle, String query) {
		Folded f = fold(title);
		int at = -1;
		for (int i = f.text.indexOf(query); i >= 0; i = f.text.indexOf(query, i + 1)) {
			if (i == 0 || !Character.isLetterOrDigit(f.text.charAt(i - 1))) {
				at = i;
				break;
			}
		}
		if (at < 0) {
			return null;
		}
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("title", title);
		item.put("subtitle", subtitle);
		item.put("highlightStart", f.index[at]);
		item.put("highlightEnd", f.index[at + query.length() - 1] + 1);
		return item;
	}

	/**
	 * params: V, string query, int offset, int count, {latitude?, longitude?, customImageSize,
	 * firstPremise?}. A company matches when every word of the query is in its title, category or
	 * description (without regard to case and diacritics). Nearest first when a position comes,
	 * else in data order; firstPremise, when it matches, goes first. Gives totalMatches and the
	 * page [offset, offset+count) as premises; categories named by the query as category.
	 */
	static Object searchPremises(FrpcCall c) throws Exception {
		if (c.params.length < 5 || !(c.params[1] instanceof String) || !(c.params[2] instanceof Integer)
				|| !(c.params[3] instanceof Integer) || !(c.params[4] instanceof Map)) {
			return status(400, "Expected query, offset, count and options");
		}
		String[] words = fold((String) c.params[1]).text.trim().split("\\s+");
		int offset = (Integer) c.params[2];
		int count = (Integer) c.params[3];
		Map<?, ?> opts = (Map<?, ?>) c.params[4];
		final double[] position = position(opts.get("latitude"), opts.get("longitude"));
		int first = opts.get("firstPremise") instanceof Integer ? (Integer) opts.get("firstPremise") : 0;
		if (offset < 0 || count < 0) {
			return status(400, "Bad offset or count");
		}

		List<JSONObject> matches = new ArrayList<JSONObject>();
		for (JSONObject company : companies()) {
			String text = fold(company.getString("title") + " " + company.getString("category") + " "
					+ company.getString("description")).text;
			if (containsAll(text, words)) {
				matches.add(company);
			}
		}
		if (position != null) {
			sortByDistance(matches, position);
		}
		for (int i = 0; i < matches.size(); i++) {
			if (matches.get(i).getInt("id") == first) {
				matches.add(0, matches.remove(i));
				break;
			}
		}

		List<Object> premises = new ArrayList<Object>();
		for (int i = offset; i < matches.size() && i < offset + count; i++) {
			premises.add(premise(matches.get(i)));
		}
		List<Object> categories = new ArrayList<Object>();
		for (JSONObject cat : objects(categories().getJSONArray("categories"))) {
			if (containsAll(fold(cat.getString("name")).text, words)) {
				HashMap<String, Object> id = new HashMap<String, Object>();
				id.put("id", cat.getInt("id"));
				categories.add(id);
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("premises", premises);
		result.put("premisesExt", new ArrayList<Object>());
		result.put("category", categories);
		HashMap<String, Object> reply = ok(result);
		reply.put("totalMatches", matches.size());
		return reply;
	}

	private static boolean containsAll(String text, String[] words) {
		boolean any = false;
		for (String w : words) {
			if (!w.isEmpty()) {
				if (!text.contains(w)) {
					return false;
				}
				any = true;
			}
		}
		return any;
	}

	/** A search item (P) of a company. */
	private static HashMap<String, Object> premise(JSONObject company) throws Exception {
		HashMap<String, Object> p = premiseItem(company, "custom");
		p.put("is_paid", false);
		return p;
	}

	/**
	 * What a premise item of a company holds both in the search (P) and in the premise list (P′):
	 * id, texts, address, stars and its photos, each as {photoKey: url}.
	 */
	static HashMap<String, Object> premiseItem(JSONObject company, String photoKey) throws Exception {
		HashMap<String, Object> p = companyFields(company);
		p.put("id", company.getInt("id"));
		p.put("photos_premise_url", structs(company.getJSONArray("photos"), photoKey));
		return p;
	}

	/** The texts, address and stars of a company, as the premise items and the detail send them. */
	static HashMap<String, Object> companyFields(JSONObject company) throws Exception {
		JSONObject address = company.getJSONObject("address");
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("title", company.getString("title"));
		p.put("description", company.getString("description"));
		p.put("addr_street", address.getString("street"));
		p.put("addr_house_num", address.getString("houseNumber"));
		p.put("addr_zip", address.getString("zip"));
		p.put("addr_city", company.getString("town"));
		p.put("stars", company.getDouble("stars"));
		return p;
	}

	/** Each string of the array as a struct {key: string}. */
	static List<Object> structs(JSONArray strings, String key) throws Exception {
		List<Object> list = new ArrayList<Object>();
		for (int i = 0; i < strings.length(); i++) {
			HashMap<String, Object> struct = new HashMap<String, Object>();
			struct.put(key, strings.getString(i));
			list.add(struct);
		}
		return list;
	}

	/** params: V, [lon, lat]. result: the nearest town {municipality, district}. */
	static Object whereAmI(FrpcCall c) throws Exception {
		Object[] lonLat = c.params.length > 1 && c.params[1] instanceof Object[] ? (Object[]) c.params[1] : null;
		double[] position = lonLat != null && lonLat.length == 2 ? position(lonLat[1], lonLat[0]) : null;
		if (position == null) {
			return status(400, "Expected [lon, lat]");
		}
		JSONObject nearest = null;
		for (JSONObject town : towns()) {
			if (nearest == null || distance(position, town.getJSONObject("gps")) < distance(position, nearest.getJSONObject("gps"))) {
				nearest = town;
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("municipality", nearest.getString("name"));
		result.put("district", nearest.getString("district"));
		return ok(result);
	}

	/** params: V, string email, string text. Keeps them. */
	static Object appFeedback(FrpcCall c) {
		if (c.params.length < 3 || !(c.params[1] instanceof String) || !(c.params[2] instanceof String)) {
			return status(400, "Expected e-mail and text");
		}
		if (((String) c.params[2]).trim().isEmpty()) {
			return status(400, "Empty text");
		}
		HashMap<String, Object> feedback = new HashMap<String, Object>();
		feedback.put("email", c.params[1]);
		feedback.put("text", c.params[2]);
		appFeedback.add(feedback);
		return ok(null);
	}

	// ---- helpers ----

	/** {lat, lon}, or null unless both are numbers. */
	static double[] position(Object lat, Object lon) {
		if (lat instanceof Number && lon instanceof Number) {
			return new double[] { ((Number) lat).doubleValue(), ((Number) lon).doubleValue() };
		}
		return null;
	}

	/** Sorts places (with "gps": {lat, lon}) nearest to position first. */
	static void sortByDistance(List<JSONObject> places, final double[] position) {
		Collections.sort(places, new Comparator<JSONObject>() {
			@Override
			public int compare(JSONObject a, JSONObject b) {
				return Double.compare(distance(position, a.optJSONObject("gps")), distance(position, b.optJSONObject("gps")));
			}
		});
	}

	/** Distance in km (equirectangular, enough within one country). */
	static double distance(double[] from, JSONObject gps) {
		double lat = gps.optDouble("lat");
		double lon = gps.optDouble("lon");
		double x = Math.toRadians(lon - from[1]) * Math.cos(Math.toRadians((lat + from[0]) / 2));
		double y = Math.toRadians(lat - from[0]);
		return Math.sqrt(x * x + y * y) * 6371.0;
	}

	/** Text in lower case without diacritics, with the index of each character in the original. */
	static final class Folded {
		final String text;
		final int[] index;

		Folded(String text, int[] index) {
			this.text = text;
			this.index = index;
		}
	}

	static Folded fold(String s) {
		StringBuilder text = new StringBuilder();
		int[] index = new int[s.length() * 2 + 1];
		for (int i = 0; i < s.length(); i++) {
			String part = Normalizer.normalize(s.substring(i, i + 1), Normalizer.Form.NFKD)
					.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
			for (int k = 0; k < part.length(); k++) {
				if (text.length() == index.length) {
					index = java.util.Arrays.copyOf(index, index.length * 2);
				}
				index[text.length()] = i;
				text.append(part.charAt(k));
			}
		}
		return new Folded(text.toString(), index);
	}

}

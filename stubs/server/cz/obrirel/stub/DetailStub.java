package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.ok;
import static cz.obrirel.stub.Frpc.status;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Stand-in for the company-directory server (www.directory.example) as the company detail calls
 * it: detail.getDetail, review.listReviews, mobile.premiseFeedback and mobile.addPhoto; for the
 * photos added through mobile.addPhoto (http://img.directory.example/added/ID/N.jpg); and for the
 * map image server that CompanyDetailActivity.DETAIL_MAP_URL names, which draws a plain image of the asked
 * size for the asked place instead of a map.
 * Data: the companies of data/companies.json (read through DirectoryStub), their action boards
 * (PremisesStub) and the reviews of data/reviews.json (company id: reviews, newest first).
 */
public class DetailStub {

	public static final String MAP_HOST = "mapserver.mapy.cz";

	/** What mobile.premiseFeedback received, in order: maps with "premiseId", "email" and "text". */
	public static final List<Map<String, Object>> premiseFeedback = Collections.synchronizedList(new ArrayList<Map<String, Object>>());

	/** JPEGs received by mobile.addPhoto, per company id, in order. */
	private static final Map<Integer, List<byte[]>> sPhotos = new HashMap<Integer, List<byte[]>>();

	/** Reviews per company id, newest first; filled from data/reviews.json on first use. */
	private static Map<Integer, List<HashMap<String, Object>>> sReviews;

	public static void install(StubServer s) {
		s.frpc(DirectoryStub.HOST, "detail.getDetail", DetailStub::getDetail);
		s.frpc(DirectoryStub.HOST, "review.listReviews", DetailStub::listReviews);
		s.frpc(DirectoryStub.HOST, "mobile.premiseFeedback", DetailStub::premiseFeedback);
		s.frpc(DirectoryStub.HOST, "mobile.addPhoto", DetailStub::addPhoto);
		s.http(DirectoryStub.PHOTO_HOST, "/added/", DetailStub::addedPhoto);
		s.http(MAP_HOST, "/compose", DetailStub::mapImage);
	}

	// ---- data ----

	/**
	 * The reviews of a company, newest first (a live list: a new review goes to index 0). Each is
	 * a review struct as review.listReviews sends it.
	 */
	public static synchronized List<HashMap<String, Object>> reviews(int premiseId) throws Exception {
		if (sReviews == null) {
			sReviews = new HashMap<Integer, List<HashMap<String, Object>>>();
			JSONObject data = new JSONObject(StubServer.dataText("reviews.json"));
			for (Iterator<String> ids = data.keys(); ids.hasNext();) {
				String id = ids.next();
				List<HashMap<String, Object>> list = reviews(Integer.parseInt(id));
				JSONArray array = data.getJSONArray(id);
				for (int i = 0; i < array.length(); i++) {
					list.add(review(array.getJSONObject(i)));
				}
			}
		}
		List<HashMap<String, Object>> list = sReviews.get(premiseId);
		if (list == null) {
			list = Collections.synchronizedList(new ArrayList<HashMap<String, Object>>());
			sReviews.put(premiseId, list);
		}
		return list;
	}

	private static HashMap<String, Object> review(JSONObject r) throws Exception {
		HashMap<String, Object> review = new HashMap<String, Object>();
		review.put("id", r.getInt("id"));
		for (String key : new String[] { "firstName", "surname", "email", "text", "createDate" }) {
			review.put(key, r.getString(key));
		}
		review.put("imageUrl", r.optString("imageUrl", ""));
		review.put("reviewPercentage", r.getInt("reviewPercentage"));
		JSONObject reply = r.optJSONObject("reply");
		if (reply != null) {
			HashMap<String, Object> replyStruct = new HashMap<String, Object>();
			for (Iterator<String> keys = reply.keys(); keys.hasNext();) {
				String key = keys.next();
				replyStruct.put(key, reply.getString(key));
			}
			review.put("reply", replyStruct);
		}
		return review;
	}

	private static List<byte[]> photos(int premiseId) {
		synchronized (sPhotos) {
			List<byte[]> list = sPhotos.get(premiseId);
			if (list == null) {
				list = new ArrayList<byte[]>();
				sPhotos.put(premiseId, list);
			}
			return list;
		}
	}

	private static HashMap<String, Object> photo(String url) {
		HashMap<String, Object> photo = new HashMap<String, Object>();
		photo.put("custom", url);
		photo.put("full", url);
		return photo;
	}

	// ---- methods ----

	/**
	 * params: V, int premiseId, {width, height} (the header image size). result: the detail struct
	 * of the company: names, rating, address, position, opening hours, contacts, its action board,
	 * its photos (the first as the header image, the others as premise photos) and the photos
	 * added by users.
	 */
	static Object getDetail(FrpcCall c) throws Exception {
		if (c.params.length < 2 || !(c.params[1] instanceof Integer)) {
			return status(400, "Expected a premise id");
		}
		int id = (Integer) c.params[1];
		JSONObject company = DirectoryStub.company(id);
		if (company == null) {
			return status(404, "No premise " + id);
		}
		JSONObject address = company.getJSONObject("address");
		JSONObject gps = company.getJSONObject("gps");
		HashMap<String, Object> d = DirectoryStub.companyFields(company);
		d.put("address", address.getString("street") + " " + address.getString("houseNumber") + ", "
				+ address.getString("zip") + " " + company.getString("town"));
		d.put("gps_latitude", gps.getDouble("lat"));
		d.put("gps_longitude", gps.getDouble("lon"));

		JSONArray hours = company.optJSONArray("openingHours");
		d.put("opening_time_visible", hours != null);
		if (hours != null) {
			List<Object> days = new ArrayList<Object>();
			for (int i = 0; i < hours.length(); i++) {
				days.add(hours.getString(i));
			}
			d.put("opening_time", days);
		}

		d.put("phones_obj", DirectoryStub.structs(company.getJSONArray("phones"), "number"));
		d.put("emails_obj", DirectoryStub.structs(company.getJSONArray("emails"), "email"));
		d.put("url_visible", company.optString("url", ""));

		// the first photo is the header image; the app shows it before the premise photos
		List<Object> premisePhotos = new ArrayList<Object>();
		JSONArray photoData = company.getJSONArray("photos");
		for (int i = 1; i < photoData.length(); i++) {
			premisePhotos.add(photo(photoData.getString(i)));
		}
		d.put("photos_premise_url", premisePhotos);
		if (photoData.length() > 0) {
			d.put("mainImgUrl", photoData.getString(0));
		}
		List<Object> added = new ArrayList<Object>();
		List<byte[]> photos = photos(id);
		synchronized (sPhotos) {
			for (int i = 0; i < photos.size(); i++) {
				added.add(photo("http://" + DirectoryStub.PHOTO_HOST + "/added/" + id + "/" + i + ".jpg"));
			}
		}
		d.put("photos_url", added);

		// the action board the firm runs through "my firms" (PremisesStub)
		PremisesStub.Board board = PremisesStub.activeBoard(id);
		d.put("has_board", board != null);
		d.put("board_valid_until", board != null ? new SimpleDateFormat(PremisesStub.DATE_TIME).format(board.validUntil) : "");
		if (board != null) {
			d.put("board_description", board.description);
			d.put("board_url", PremisesStub.imageUrl(board));
		}
		d.put("is_paid", false);
		return ok(d);
	}

	/** params: V, int premiseId, int offset, int count. result: {totalMatches, reviews: the page}. */
	static Object listReviews(FrpcCall c) throws Exception {
		if (c.params.length < 4 || !(c.params[1] instanceof Integer) || !(c.params[2] instanceof Integer)
				|| !(c.params[3] instanceof Integer)) {
			return status(400, "Expected premise id, offset and count");
		}
		int offset = (Integer) c.params[2];
		int count = (Integer) c.params[3];
		if (offset < 0 || count < 0) {
			return status(400, "Bad offset or count");
		}
		List<HashMap<String, Object>> all = reviews((Integer) c.params[1]);
		List<Object> page = new ArrayList<Object>();
		int total;
		synchronized (all) {
			total = all.size();
			for (int i = offset; i < total && i < offset + count; i++) {
				page.add(all.get(i));
			}
		}
		HashMap<String, Object> result = new HashMap<String, Object>();
		result.put("totalMatches", total);
		result.put("reviews", page);
		return ok(result);
	}

	/** params: V, int premiseId, string email, string text. Keeps them. */
	static Object premiseFeedback(FrpcCall c) throws Exception {
		if (c.params.length < 4 || !(c.params[1] instanceof Integer) || !(c.params[2] instanceof String)
				|| !(c.params[3] instanceof String)) {
			return status(400, "Expected premise id, e-mail and text");
		}
		if (DirectoryStub.company((Integer) c.params[1]) == null) {
			return status(404, "No premise " + c.params[1]);
		}
		if (((String) c.params[3]).trim().isEmpty()) {
			return status(400, "Empty text");
		}
		HashMap<String, Object> feedback = new HashMap<String, Object>();
		feedback.put("premiseId", c.params[1]);
		feedback.put("email", c.params[2]);
		feedback.put("text", c.params[3]);
		premiseFeedback.add(feedback);
		return ok(null);
	}

	/** params: V, int premiseId, binary JPEG. Keeps the photo; getDetail lists it in photos_url. */
	static Object addPhoto(FrpcCall c) throws Exception {
		if (c.params.length < 3 || !(c.params[1] instanceof Integer) || !(c.params[2] instanceof byte[])) {
			return status(400, "Expected premise id and an image");
		}
		int id = (Integer) c.params[1];
		byte[] jpeg = (byte[]) c.params[2];
		if (DirectoryStub.company(id) == null) {
			return status(404, "No premise " + id);
		}
		if (jpeg.length < 4 || (jpeg[0] & 0xFF) != 0xFF || (jpeg[1] & 0xFF) != 0xD8) {
			return status(415, "Not a JPEG image");
		}
		List<byte[]> photos = photos(id);
		synchronized (sPhotos) {
			photos.add(jpeg);
		}
		return ok(null);
	}

	/** GET /added/ID/N.jpg: photo N added to company ID. */
	static void addedPhoto(HttpExchange ex) throws Exception {
		String[] parts = ex.getRequestURI().getPath().substring("/added/".length()).split("/");
		byte[] jpeg = null;
		if (parts.length == 2 && parts[0].matches("\\d{1,9}") && parts[1].matches("\\d{1,9}\\.jpg")) {
			List<byte[]> photos = photos(Integer.parseInt(parts[0]));
			int n = Integer.parseInt(parts[1].substring(0, parts[1].length() - 4));
			synchronized (sPhotos) {
				jpeg = n < photos.size() ? photos.get(n) : null;
			}
		}
		if (jpeg == null) {
			StubServer.send(ex, 404, "text/plain", "no such photo".getBytes(StandardCharsets.UTF_8));
			return;
		}
		StubServer.send(ex, 200, "image/jpeg", jpeg);
	}

	/**
	 * GET /compose?cx=LON&amp;cy=LAT&amp;w=W&amp;h=H&amp;scale=S&amp;z=Z: a PNG of W x H pixels whose
	 * colour comes from the place, with a grid as dense as the zoom and a mark at the centre.
	 */
	static void mapImage(HttpExchange ex) throws Exception {
		Map<String, String> q = StubServer.query(ex);
		double cx, cy;
		int w, h, z;
		try {
			cx = Double.parseDouble(q.get("cx"));
			cy = Double.parseDouble(q.get("cy"));
			w = Integer.parseInt(q.get("w"));
			h = Integer.parseInt(q.get("h"));
			z = Integer.parseInt(q.get("z"));
		} catch (RuntimeException e) {
			StubServer.send(ex, 400, "text/plain", ("bad request: " + e).getBytes(StandardCharsets.UTF_8));
			return;
		}
		if (w < 1 || h < 1 || w > 4096 || h > 4096 || z < 0 || z > 20) {
			StubServer.send(ex, 400, "text/plain", "bad size or zoom".getBytes(StandardCharsets.UTF_8));
			return;
		}
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		float hue = (float) (((cx + 180) / 360 + (cy + 90) / 180) % 1.0);
		g.setColor(Color.getHSBColor(hue, 0.25f, 0.95f));
		g.fillRect(0, 0, w, h);
		g.setColor(Color.getHSBColor(hue, 0.4f, 0.8f));
		int step = Math.max(4, 1 << Math.min(z / 2, 10));
		for (int x = 0; x < w; x += step) {
			g.drawLine(x, 0, x, h);
		}
		for (int y = 0; y < h; y += step) {
			g.drawLine(0, y, w, y);
		}
		g.setColor(Color.RED);
		g.fillOval(w / 2 - 4, h / 2 - 4, 9, 9);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		StubServer.send(ex, 200, "image/png", out.toByteArray());
	}

}

package cz.obrirel.stub;

import static cz.obrirel.stub.Frpc.ok;
import static cz.obrirel.stub.Frpc.status;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the firm-management part of the company-directory server (www.directory.example)
 * as "my firms" calls it: dashboard.premiseProfile.listSubjectsForLoggedUser and
 * listPremisesBySubjectId, dashboard.client.getAgreements and acceptAgreement,
 * dashboard.board.getActiveBoard, addBoardWithFile, activateBoard and deleteBoard; and for the
 * board images (http://img.directory.example/board/ID).
 * Every call needs a session that AuthStub gave out ("ds" cookie), else status 402. Until the
 * account accepts the agreement, the dashboard calls answer 433.
 * Data: data/premises.json (the agreement text; per userId the agreement state and the subjects
 * with their premise ids from data/companies.json; boards present at start). The state lives in
 * memory; {@link #reset()} reloads it.
 */
public class PremisesStub {

	/** One board of a premise. Keys sent in premiseBoards[]: see {@link #boardStruct}. */
	public static class Board {
		public int id;
		public int premiseId;
		public String description;
		public Date createDate;
		public Date validFrom;
		public Date validUntil;
		public byte[] image;
		public boolean active;
	}

	/** How the directory server writes a date and time. */
	static final String DATE_TIME = "yyyy-MM-dd HH:mm:ss";

	private static String sAgreement;
	/** userId → the account's entry of premises.json. */
	private static Map<Integer, JSONObject> sAccounts;
	private static Set<Integer> sAccepted;
	/** Board id → board, in the order they were made. */
	private static Map<Integer, Board> sBoards;
	private static int sNextBoardId;

	public static void install(StubServer s) {
		s.frpc(DirectoryStub.HOST, "dashboard.premiseProfile.listSubjectsForLoggedUser", PremisesStub::listSubjects);
		s.frpc(DirectoryStub.HOST, "dashboard.premiseProfile.listPremisesBySubjectId", PremisesStub::listPremises);
		s.frpc(DirectoryStub.HOST, "dashboard.client.getAgreements", PremisesStub::getAgreements);
		s.frpc(DirectoryStub.HOST, "dashboard.client.acceptAgreement", PremisesStub::acceptAgreement);
		s.frpc(DirectoryStub.HOST, "dashboard.board.getActiveBoard", PremisesStub::getActiveBoard);
		s.frpc(DirectoryStub.HOST, "dashboard.board.addBoardWithFile", PremisesStub::addBoardWithFile);
		s.frpc(DirectoryStub.HOST, "dashboard.board.activateBoard", PremisesStub::activateBoard);
		s.frpc(DirectoryStub.HOST, "dashboard.board.deleteBoard", PremisesStub::deleteBoard);
		s.http(DirectoryStub.PHOTO_HOST, "/board/", PremisesStub::boardImage);
	}

	// ---- data ----

	/** Drops everything the calls changed and reads data/premises.json again. */
	public static synchronized void reset() throws Exception {
		JSONObject data = new JSONObject(StubServer.dataText("premises.json"));
		sAgreement = data.getString("agreement");
		sAccounts = new HashMap<Integer, JSONObject>();
		sAccepted = new HashSet<Integer>();
		JSONArray accounts = data.getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++) {
			JSONObject a = accounts.getJSONObject(i);
			sAccounts.put(a.getInt("userId"), a);
			if (a.optBoolean("agreementAccepted", false)) {
				sAccepted.add(a.getInt("userId"));
			}
		}
		sBoards = new LinkedHashMap<Integer, Board>();
		sNextBoardId = 1;
		JSONArray boards = data.getJSONArray("boards");
		for (int i = 0; i < boards.length(); i++) {
			JSONObject b = boards.getJSONObject(i);
			Calendar until = Calendar.getInstance();
			until.add(Calendar.DAY_OF_MONTH, b.getInt("days"));
			addBoard(b.getInt("premiseId"), b.getString("description"), new Date(), endOfDay(until.getTime()),
					Files.readAllBytes(StubServer.dataFile(b.getString("image")).toPath()));
		}
	}

	private static void load() throws Exception {
		if (sAccounts == null) {
			reset();
		}
	}

	/** The boards of a premise, oldest first. */
	public static synchronized List<Board> boards(int premiseId) throws Exception {
		load();
		List<Board> list = new ArrayList<Board>();
		for (Board b : sBoards.values()) {
			if (b.premiseId == premiseId) {
				list.add(b);
			}
		}
		return list;
	}

	/** The board shown at the premise now: the active one while it is valid, else null. */
	public static synchronized Board activeBoard(int premiseId) throws Exception {
		for (Board b : boards(premiseId)) {
			if (b.active && b.validUntil.getTime() >= System.currentTimeMillis()) {
				return b;
			}
		}
		return null;
	}

	/** Makes no board of the premise active. */
	private static void deactivateBoards(int premiseId) {
		for (Board other : sBoards.values()) {
			if (other.premiseId == premiseId) {
				other.active = false;
			}
		}
	}

	private static Board addBoard(int premiseId, String description, Date from, Date until, byte[] image) {
		deactivateBoards(premiseId);
		Board b = new Board();
		b.id = sNextBoardId++;
		b.premiseId = premiseId;
		b.description = description;
		b.createDate = new Date();
		b.validFrom = from;
		b.validUntil = until;
		b.image = image;
		b.active = true;
		sBoards.put(b.id, b);
		return b;
	}

	private static Date endOfDay(Date day) {
		Calendar c = Calendar.getInstance();
		c.setTime(day);
		c.set(Calendar.HOUR_OF_DAY, 23);
		c.set(Calendar.MINUTE, 59);
		c.set(Calendar.SECOND, 59);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTime();
	}

	/** "d.M.yyyy" as the app sends it, or null. */
	private static Date day(Object value) {
		if (!(value instanceof String)) {
			return null;
		}
		SimpleDateFormat format = new SimpleDateFormat("d.M.yyyy");
		format.setLenient(false);
		try {
			return format.parse((String) value);
		} catch (ParseException e) {
			return null;
		}
	}

	private static String imageType(byte[] image) {
		if (image.length > 3 && (image[0] & 0xFF) == 0xFF && (image[1] & 0xFF) == 0xD8) {
			return "image/jpeg";
		}
		if (image.length > 8 && (image[0] & 0xFF) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
			return "image/png";
		}
		return null;
	}

	/** Where the board's image is served. */
	static String imageUrl(Board b) {
		return "http://" + DirectoryStub.PHOTO_HOST + "/board/" + b.id;
	}

	private static HashMap<String, Object> boardStruct(Board b) {
		SimpleDateFormat format = new SimpleDateFormat(DATE_TIME);
		HashMap<String, Object> s = new HashMap<String, Object>();
		s.put("id", b.id);
		s.put("description", b.description);
		s.put("url", imageUrl(b));
		s.put("createDate", format.format(b.createDate));
		s.put("validUntil", format.format(b.validUntil));
		s.put("secToEnd", Math.max(0, (b.validUntil.getTime() - System.currentTimeMillis()) / 1000));
		return s;
	}

	/** A premise item (P′) of a company, as the premise list shows it. */
	private static HashMap<String, Object> premise(JSONObject company) throws Exception {
		HashMap<String, Object> p = DirectoryStub.premiseItem(company, "half");
		p.put("has_board", activeBoard(company.getInt("id")) != null);
		return p;
	}

	// ---- checks ----

	/** Thrown by the checks; its reply is sent instead. */
	private static class Refused extends Exception {
		private static final long serialVersionUID = 1L;
		final HashMap<String, Object> reply;

		Refused(int status, String message) {
			super(message);
			reply = status(status, message);
		}
	}

	/** The userId of the call's session (402 when unknown); with agreed, also 433 until accepted. */
	private static int user(FrpcCall c, boolean agreed) throws Exception {
		JSONObject account = AuthStub.sessionAccount(c);
		if (account == null) {
			throw new Refused(402, "Session expired");
		}
		int userId = account.getInt("userId");
		load();
		if (agreed && !sAccepted.contains(userId)) {
			throw new Refused(433, "Agreement not accepted");
		}
		return userId;
	}

	private static List<JSONObject> subjects(int userId) throws Exception {
		JSONObject account = sAccounts.get(userId);
		return account != null ? DirectoryStub.objects(account.getJSONArray("subjects")) : new ArrayList<JSONObject>();
	}

	/** The subject of the user that holds this premise (404 when none). */
	private static JSONObject ownerSubject(int userId, Object premiseId) throws Exception {
		if (!(premiseId instanceof Integer)) {
			throw new Refused(400, "Expected a premise id");
		}
		for (JSONObject subject : subjects(userId)) {
			JSONArray premises = subject.getJSONArray("premises");
			for (int i = 0; i < premises.length(); i++) {
				if (premises.getInt(i) == (Integer) premiseId) {
					return subject;
				}
			}
		}
		throw new Refused(404, "No premise " + premiseId + " of this account");
	}

	/** The board of a premise of the user (404 when none). */
	private static Board ownBoard(int userId, Object boardId) throws Exception {
		if (!(boardId instanceof Integer)) {
			throw new Refused(400, "Expected a board id");
		}
		Board b = sBoards.get(boardId);
		if (b == null) {
			throw new Refused(404, "No board " + boardId);
		}
		ownerSubject(userId, b.premiseId);
		return b;
	}

	/** The dates (d.M.yyyy, the end not over) and the description of a board (400 when wrong). */
	private static void checkBoard(Date from, Date to, Object description) throws Refused {
		if (from == null || to == null) {
			throw new Refused(400, "Dates must be d.M.yyyy");
		}
		if (to.before(from) || endOfDay(to).getTime() < System.currentTimeMillis()) {
			throw new Refused(400, "The end date is over");
		}
		if (!(description instanceof String) || ((String) description).trim().isEmpty()) {
			throw new Refused(400, "Description is empty");
		}
	}

	private static Object param(FrpcCall c, int index) {
		return index < c.params.length ? c.params[index] : null;
	}

	// ---- methods ----

	/** [A] params: V. result: [{name, premiseId (the first premise), subjectId, ic}]. */
	public static synchronized Object listSubjects(FrpcCall c) throws Exception {
		try {
			int userId = user(c, true);
			List<Object> result = new ArrayList<Object>();
			for (JSONObject subject : subjects(userId)) {
				HashMap<String, Object> s = new HashMap<String, Object>();
				s.put("name", subject.getString("name"));
				s.put("subjectId", subject.getInt("subjectId"));
				s.put("ic", subject.getLong("ic"));
				JSONArray premises = subject.getJSONArray("premises");
				if (premises.length() > 0) {
					s.put("premiseId", premises.getInt(0));
				}
				result.add(s);
			}
			return ok(result);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/** [A] params: V, int subjectId. result: {premises: [P′]}. */
	static synchronized Object listPremises(FrpcCall c) throws Exception {
		try {
			int userId = user(c, true);
			Object subjectId = param(c, 1);
			for (JSONObject subject : subjects(userId)) {
				if (subjectId instanceof Integer && subject.getInt("subjectId") == (Integer) subjectId) {
					List<Object> premises = new ArrayList<Object>();
					JSONArray ids = subject.getJSONArray("premises");
					for (int i = 0; i < ids.length(); i++) {
						JSONObject company = DirectoryStub.company(ids.getInt(i));
						if (company != null) {
							premises.add(premise(company));
						}
					}
					HashMap<String, Object> result = new HashMap<String, Object>();
					result.put("premises", premises);
					return ok(result);
				}
			}
			return status(404, "No subject " + subjectId + " of this account");
		} catch (Refused r) {
			return r.reply;
		}
	}

	/** [A] params: V, bool. result: the agreement text. */
	static synchronized Object getAgreements(FrpcCall c) throws Exception {
		try {
			user(c, false);
			return ok(sAgreement);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/** [A] params: V. Records that the account accepted the agreement. */
	static synchronized Object acceptAgreement(FrpcCall c) throws Exception {
		try {
			sAccepted.add(user(c, false));
			return ok(null);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/** [A] params: V, int premiseId. result: {isPaying, premiseBoards: [the active board]}. */
	static synchronized Object getActiveBoard(FrpcCall c) throws Exception {
		try {
			int userId = user(c, true);
			JSONObject subject = ownerSubject(userId, param(c, 1));
			List<Object> list = new ArrayList<Object>();
			Board active = activeBoard((Integer) param(c, 1));
			if (active != null) {
				list.add(boardStruct(active));
			}
			HashMap<String, Object> result = new HashMap<String, Object>();
			result.put("isPaying", subject.optBoolean("paying", false));
			result.put("premiseBoards", list);
			return ok(result);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/**
	 * [A] params: V, int premiseId, string dateFrom, string dateTo (d.M.yyyy), string description,
	 * binary image (JPEG or PNG), string "image". The new board becomes the premise's active one,
	 * valid to the end of dateTo.
	 */
	static synchronized Object addBoardWithFile(FrpcCall c) throws Exception {
		try {
			int userId = user(c, true);
			ownerSubject(userId, param(c, 1));
			Date from = day(param(c, 2));
			Date to = day(param(c, 3));
			Object description = param(c, 4);
			Object image = param(c, 5);
			checkBoard(from, to, description);
			if (!(image instanceof byte[]) || imageType((byte[]) image) == null) {
				return status(400, "Image is not a JPEG or PNG");
			}
			addBoard((Integer) param(c, 1), (String) description, from, endOfDay(to), (byte[]) image);
			return ok(null);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/**
	 * [A] params: V, int boardId, string description, string dateFrom, string dateTo. Updates the
	 * board and makes it the premise's active one.
	 */
	static synchronized Object activateBoard(FrpcCall c) throws Exception {
		try {
			int userId = user(c, true);
			Board b = ownBoard(userId, param(c, 1));
			Object description = param(c, 2);
			Date from = day(param(c, 3));
			Date to = day(param(c, 4));
			checkBoard(from, to, description);
			deactivateBoards(b.premiseId);
			b.description = (String) description;
			b.validFrom = from;
			b.validUntil = endOfDay(to);
			b.active = true;
			return ok(null);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/** [A] params: V, int boardId. */
	static synchronized Object deleteBoard(FrpcCall c) throws Exception {
		try {
			int userId = user(c, true);
			Board b = ownBoard(userId, param(c, 1));
			sBoards.remove(b.id);
			return ok(null);
		} catch (Refused r) {
			return r.reply;
		}
	}

	/** GET /board/ID: the board's image. */
	static void boardImage(HttpExchange ex) throws Exception {
		String id = ex.getRequestURI().getPath().substring("/board/".length());
		Board b = null;
		synchronized (PremisesStub.class) {
			load();
			if (id.matches("[0-9]{1,9}")) {
				b = sBoards.get(Integer.parseInt(id));
			}
		}
		if (b == null) {
			StubServer.send(ex, 404, "text/plain", ("no board " + id).getBytes(StandardCharsets.UTF_8));
			return;
		}
		StubServer.send(ex, 200, imageType(b.image), b.image);
	}

}

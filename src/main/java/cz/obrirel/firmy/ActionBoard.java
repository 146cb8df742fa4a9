package cz.obrirel.firmy;

import cz.obrirel.anuc.AnucStruct;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * One entry of premiseBoards[] in the dashboard.board.getActiveBoard reply. Keys: id (int),
 * description, url (the board image), createDate and validUntil ("yyyy-MM-dd HH:mm:ss") and
 * secToEnd (seconds left).
 */
public class ActionBoard {

	public int id;
	public String description;
	public String url;
	public Calendar createDate;
	public Calendar validUntil;
	public long secToEnd;
	public boolean isPaying = false;

	/**
	 * Returns null for a null struct and for an entry without an id or readable dates, so the
	 * caller skips it.
	 */
	public static ActionBoard fromAnucStruct(AnucStruct boardStruct) {
		if (boardStruct == null || !boardStruct.containsKey("id")) return null;

		Calendar created = parseDate(boardStruct.getString("createDate", null));
		Calendar until = parseDate(boardStruct.getString("validUntil", null));
		if (created == null || until == null) return null;

		ActionBoard board = new ActionBoard();
		board.id = boardStruct.getInt("id");
		board.description = boardStruct.getString("description", "");
		board.url = boardStruct.getString("url", null);
		board.createDate = created;
		board.validUntil = until;
		board.secToEnd = boardStruct.getLong("secToEnd", 0);
		return board;
	}

	private static Calendar parseDate(String date) {
		if (date == null) return null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			Calendar c = Calendar.getInstance();
			c.setTime(format.parse(date));
			return c;
		} catch (ParseException e) {
			return null;
		}
	}
}

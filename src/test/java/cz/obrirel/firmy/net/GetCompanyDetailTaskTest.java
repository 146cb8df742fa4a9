/*
 * Checks two static readers of GetCompanyDetailTask by giving them AnucStruct values built from
 * plain HashMaps, with no network involved. The opening-hours case covers a day with two ranges, a
 * nonstop day, a closed day, a day with one range and a day past the end of the array. It also
 * checks the extra info text, and that hiding the hours yields null. The gallery case checks that
 * the "full" URL is taken from photos_url.
 */
package cz.obrirel.firmy.net;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import cz.obrirel.anuc.AnucStruct;
import cz.obrirel.firmy.detail.GalleryItem;
import cz.obrirel.firmy.detail.OpenHours;

/**
 * How the detail reads the opening hours the server sends, one "flag,open1,close1,open2,close2"
 * string a day, Monday first, and its photos.
 */
@RunWith(RobolectricTestRunner.class)
public class GetCompanyDetailTaskTest {

	@Test
	public void openingHoursGiveRangesNonstopAndClosedDays() {
		HashMap<String, Object> detail = new HashMap<String, Object>();
		detail.put("opening_time_visible", true);
		// Flag 1 reads as nonstop whatever the times; flag 0 with empty times gives an empty
		// string, and only one filled pair gives a single range.
		detail.put("opening_time", new Object[] { "0,8:00,12:00,13:00,17:00", "1,,,,", "0,,,,", "0,9:00,14:00,," });
		detail.put("opening_time_additional_info", "Ve svátky zavřeno");

		OpenHours hours = GetCompanyDetailTask.getOpenHours(AnucStruct.fromHashMap(detail));

		assertEquals("8:00 - 12:00, 13:00 - 17:00", hours.getDay(0));
		assertEquals("nonstop", hours.getDay(1));
		assertEquals("", hours.getDay(2)); // shown as closed
		assertEquals("9:00 - 14:00", hours.getDay(3));
		assertNull(hours.getDay(4)); // not sent
		assertEquals("Ve svátky zavřeno", hours.getInfo());

		// The same map is reused with the hours switched off, which must give no OpenHours at all.
		detail.put("opening_time_visible", false);
		assertNull(GetCompanyDetailTask.getOpenHours(AnucStruct.fromHashMap(detail)));
	}

	@Test
	public void galleryTakesTheOtherPhotosWhenNoPremisePhotosAreSent() {
		HashMap<String, Object> photo = new HashMap<String, Object>();
		photo.put("custom", "http://img.directory.example/foto/kavarna.png");
		photo.put("full", "http://img.directory.example/foto/kavarna-full.png");
		HashMap<String, Object> detail = new HashMap<String, Object>();
		detail.put("photos_url", new Object[] { photo });

		GalleryItem[] items = GetCompanyDetailTask.getGalleryItem(AnucStruct.fromHashMap(detail));

		assertEquals(1, items.length);
		// Of the two URLs sent for a photo, the item keeps the "full" one, not "custom".
		assertEquals("http://img.directory.example/foto/kavarna-full.png", items[0].mImgUrl);
	}
}

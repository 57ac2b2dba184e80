/*
 * Robolectric tests of three helpers: Helper.formatSmartTime, which picks a pattern by how old a
 * date is; NestedNestedMaps, which drops an inner map once its last entry goes; and MessageChat
 * text, which turns web and xmpp URIs into URLSpans. The time test builds its expected strings
 * with SimpleDateFormat in the default locale and time zone, checking one date in each age range.
 */
package com.quasatec.android.client.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.text.Spannable;
import android.text.style.URLSpan;

import com.quasatec.android.client.TestService;
import com.quasatec.android.client.messaging.common.data.MessageChat;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	/** Noon, where Android's "kk" and Java's agree. */
	private static Date noonDaysAgo(int days) {
		Calendar now = new GregorianCalendar();
		// Rebuilding the calendar from year, month and day alone gives today's local midnight;
		// going back the given number of days and then adding 12 hours gives noon. For example, 3
		// gives noon three calendar days ago, and DAY_OF_MONTH arithmetic crosses month ends.
		Calendar day = new GregorianCalendar(now.get(Calendar.YEAR), now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
		day.add(Calendar.DAY_OF_MONTH, -days);
		// Hours are added as elapsed time, so on a day when the clocks change the result is 11:00
		// or 13:00. That is still far from midnight, where "kk" would differ.
		day.add(Calendar.HOUR_OF_DAY, 12);
		return day.getTime();
	}

	@Test
	public void smartTimeFormatsByAge() {
		// A null date gives an empty string rather than throwing.
		assertEquals("", Helper.formatSmartTime(null));
		Date today = noonDaysAgo(0);
		Date yesterday = noonDaysAgo(1);
		// Yesterday and three days back both expect the weekday form, and 30 days back expects
		// month and day; each range is checked at a single point only.
		Date lastWeek = noonDaysAgo(3);
		Date older = noonDaysAgo(30);
		assertEquals(new SimpleDateFormat("kk:mm").format(today), Helper.formatSmartTime(today));
		assertEquals(new SimpleDateFormat("EEEE kk:mm").format(yesterday), Helper.formatSmartTime(yesterday));
		assertEquals(new SimpleDateFormat("EEEE kk:mm").format(lastWeek), Helper.formatSmartTime(lastWeek));
		assertEquals(new SimpleDateFormat("MMMM dd, kk:mm").format(older), Helper.formatSmartTime(older));
	}

	@Test
	public void emptiedInnerMapIsRemoved() {
		NestedNestedMaps<Integer, String> maps = new NestedNestedMaps<>();
		maps.put("a", "b", 1, "one");
		maps.put("a", "b", 2, "two");
		assertEquals("one", maps.remove("a", "b", 1));
		assertEquals("two", maps.get("a", "b", 2));
		assertEquals("two", maps.remove("a", "b", 2));
		// Removing the last entry drops the whole ("a", "b") inner map, so looking up the pair
		// gives null rather than an empty map.
		assertNull(maps.get("a", "b"));
		// Removing from the dropped map gives null instead of throwing.
		assertNull(maps.remove("a", "b", 2));
	}

	@Test
	public void chatTextLinksWebAndXmppUris() {
		Robolectric.buildService(TestService.class).create().startCommand(0, 1);
		Spannable text = new MessageChat("alice@localhost", "bob@localhost",
				"see http://localhost/page or xmpp:carol@localhost").getText();
		List<String> urls = new ArrayList<>();
		for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
			// Each span is recorded as its covered text, a space and its URL, so one string checks
			// both where the span lies and where it points, e.g. "xmpp:carol@localhost
			// xmpp:carol@localhost".
			urls.add(text.subSequence(text.getSpanStart(span), text.getSpanEnd(span)) + " " + span.getURL());
		}
		// Exactly two spans: carol@localhost inside the xmpp URI gets no second span of its own.
		assertEquals(2, urls.size());
		assertEquals(true, urls.contains("http://localhost/page http://localhost/page"));
		assertEquals(true, urls.contains("xmpp:carol@localhost xmpp:carol@localhost"));
	}
}

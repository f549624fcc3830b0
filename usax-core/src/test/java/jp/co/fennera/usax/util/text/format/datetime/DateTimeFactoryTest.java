/*
 * Gets the Japanese and the default date-time formatters from DateTimeFactory. It checks
 * formatting and lenient parsing of date-times, dates and months in each. The second test pins the
 * JVM zone to UTC and sets the user's zone, to check that parsing follows the user's zone.
 */
package jp.co.fennera.usax.util.text.format.datetime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.context.UserInfo;

/**
 * 日時の書式化と解析(日本語版: 年/月/日、既定: 日/月/年)
 */
class DateTimeFactoryTest {

	@Test
	void formatsAndParsesByLanguage() {
		UserContext.get().clear();
		Date when = new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 5, 7).getTime();
		// Dates given without a year take the current year, so the expected value is built from
		// this year at run time.
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Date fifthOfMarch = new GregorianCalendar(year, Calendar.MARCH, 5).getTime();

		DateTimeIF ja = DateTimeFactory.get("ja", "JP");
		// The Japanese language and country select the formatter class named FormatDateTime_ja.
		assertEquals("FormatDateTime_ja", ja.getClass().getSimpleName());
		assertEquals("2024/03/05 09:05:07.000", ja.formatDateTime(when));
		// The month format uses a two-digit year, so March 2024 becomes "24/03".
		assertEquals("24/03", ja.formatMonth(when));
		assertEquals(when, ja.parseDateTime("2024-3-5 9:05:07"));
		// Digits with no separators read as yyMMdd HHmmss, so "240305 090507" is 5 March 2024
		// 09:05:07.
		assertEquals(when, ja.parseDateTime("240305 090507"));
		// A parsed month is the first day of that month at midnight.
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1).getTime(), ja.parseMonth("24/3"));
		assertEquals(fifthOfMarch, ja.parseDate("3/5"));
		// 30 February does not exist, so the parser throws instead of rolling over into March.
		assertThrows(IllegalArgumentException.class, () -> ja.parseDate("2024/02/30"));

		DateTimeIF uk = DateTimeFactory.get();
		assertEquals("05/Mar/2024", uk.formatDate(when));
		// The month name is matched ignoring case, and the two-digit year 24 reads as 2024.
		assertEquals(when, uk.parseDateTime("5/mar/24 9:05:07"));
		// two date fields are day and month of the current year
		assertEquals(fifthOfMarch, uk.parseDate("5/3"));
	}

	@Test
	void japaneseParsesInTheUsersZone() {
		TimeZone jvm = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			UserContext.get().clear();
			DateTimeIF ja = DateTimeFactory.get("ja", "JP");
			TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
			UserInfo.getUserInfo().setTimezone(tokyo);
			GregorianCalendar cal = new GregorianCalendar(tokyo);
			cal.clear();
			cal.set(2026, Calendar.MAY, 6, 10, 0);
			Date when = cal.getTime();
			// The format-then-parse round trip keeps the instant while the JVM runs on UTC, so
			// both directions use Tokyo.
			assertEquals(when, ja.parseDateTime(ja.formatDateTime(when)));

			TimeZone newYork = TimeZone.getTimeZone("America/New_York");
			// The zone is changed after the formatter was obtained and still applies, so the
			// user's zone is read at each call.
			UserInfo.getUserInfo().setTimezone(newYork);
			cal = new GregorianCalendar(newYork);
			cal.clear();
			cal.set(2026, Calendar.MAY, 1);
			assertEquals(cal.getTime(), ja.parseMonth("2026/05"));
		} finally {
			// Clears the user record and restores the JVM zone even if an assertion failed.
			UserContext.get().clear();
			TimeZone.setDefault(jvm);
		}
	}
}

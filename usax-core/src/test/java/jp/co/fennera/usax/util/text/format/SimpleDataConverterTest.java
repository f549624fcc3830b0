/*
 * Converts values by target class name, with or without a format pattern, under the default
 * locale, which reads dates as day/month/year. The last test pins the JVM zone to UTC and the user
 * zone to Tokyo. It checks that the CURRENT_ keywords take the thread time stored in the user
 * context and cut the date in the user's zone.
 */
package jp.co.fennera.usax.util.text.format;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.util.common.Values;

/**
 * データ型変換(既定のロケール: 日付は日/月/年)
 */
class SimpleDataConverterTest {

	@Test
	void convertsBetweenTypes() {
		UserContext.get().clear();
		// The text "null" converts to null, and so does an NValue typed as INTEGER.
		assertNull(SimpleDataConverter.conversion("java.lang.String", "null"));
		assertNull(SimpleDataConverter.conversion("java.lang.Integer", new Values.NValue(java.sql.Types.INTEGER)));
		// Grouping commas are dropped when parsing to BigDecimal.
		assertEquals(new BigDecimal("1234.5"), SimpleDataConverter.conversion("java.math.BigDecimal", "1,234.5"));
		assertEquals("1,234", SimpleDataConverter.conversion("java.lang.String", "#,###", 1234L));
		assertEquals(1234, SimpleDataConverter.conversion("java.lang.Integer", "#,###", "1,234"));
		// "1" converts to true and "TRUE" converts to 1, so Boolean and number texts convert both
		// ways.
		assertEquals(Boolean.TRUE, SimpleDataConverter.conversion("java.lang.Boolean", "1"));
		assertEquals(Long.valueOf(1), SimpleDataConverter.conversion("java.lang.Long", "TRUE"));
		// Text that is not a number is refused rather than converted to zero or null.
		assertThrows(UnsupportedOperationException.class, () -> SimpleDataConverter.conversion("java.lang.Integer", "x"));

		// a java.util.Date keeps both date and time
		Date when = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20).getTime();
		// Day comes first in this locale, so "05/03/2024" is 5 March, and the 10:20 is kept.
		assertEquals(when, SimpleDataConverter.conversion("java.util.Date", "05/03/2024 10:20"));
		// Converting to java.sql.Date keeps only the date, 5 March 2024.
		assertEquals(java.sql.Date.valueOf("2024-03-05"), SimpleDataConverter.conversion("java.sql.Date", "05/03/2024 10:20"));
		assertEquals("2024-03-05 10:20", SimpleDataConverter.conversion("java.lang.String", "yyyy-MM-dd HH:mm", when));
	}

	@Test
	void convertsDatesWithoutPattern() {
		UserContext.get().clear();
		GregorianCalendar cal = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20, 30);
		cal.set(Calendar.MILLISECOND, 450);
		Date when = cal.getTime();
		// without a pattern the date goes through the locale's date-time text
		assertEquals("05/Mar/2024 10:20:30.450", SimpleDataConverter.conversion("java.lang.String", when));
		// A Timestamp converted to java.sql.Date also keeps only the date.
		assertEquals(java.sql.Date.valueOf("2024-03-05"), SimpleDataConverter.conversion("java.sql.Date", new Timestamp(when.getTime())));
		// A java.util.Date becomes a Timestamp of the same instant, milliseconds included.
		assertEquals(new Timestamp(when.getTime()), SimpleDataConverter.conversion("java.sql.Timestamp", when));
	}

	@Test
	void currentKeywordsKeepTheThreadTime() {
		// The JVM zone is saved and set to UTC so that only the user's zone can put the date on 6
		// May; the finally block restores it.
		TimeZone jvm = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		try {
			UserContext.get().clear();
			UserInfo user = UserInfo.getUserInfo();
			user.setLanguage("ja");
			user.setCountry("JP");
			TimeZone tokyo = TimeZone.getTimeZone("Asia/Tokyo");
			user.setTimezone(tokyo);
			// 2026/05/06 08:03:07.120 in Tokyo is still 5 May in UTC
			GregorianCalendar cal = new GregorianCalendar(tokyo);
			cal.clear();
			cal.set(2026, Calendar.MAY, 6, 8, 3, 7);
			cal.set(Calendar.MILLISECOND, 120);
			Timestamp now = new Timestamp(cal.getTimeInMillis());
			// A fixed instant stored as the thread time makes CURRENT_TIMESTAMP return it instead
			// of the clock.
			UserContext.get().set("ThreadTime", now);

			assertEquals(now, SimpleDataConverter.conversion("java.sql.Timestamp", "CURRENT_TIMESTAMP"));
			// Expected CURRENT_DATE is midnight of 6 May in Tokyo. The instant 08:03 Tokyo is
			// 23:03 on 5 May in UTC, so cutting by the JVM zone would give 5 May instead.
			cal.set(2026, Calendar.MAY, 6, 0, 0, 0);
			cal.set(Calendar.MILLISECOND, 0);
			assertEquals(new Timestamp(cal.getTimeInMillis()), SimpleDataConverter.conversion("java.sql.Timestamp", "CURRENT_DATE"));
		} finally {
			// Clears the user record as well, since its language, country and zone were changed.
			UserContext.get().clear();
			TimeZone.setDefault(jvm);
		}
	}
}

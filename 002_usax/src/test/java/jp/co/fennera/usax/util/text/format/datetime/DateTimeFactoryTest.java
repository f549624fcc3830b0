package jp.co.fennera.usax.util.text.format.datetime;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.context.UserContext;

/**
 * C9 日時の書式化と解析(日本語版: 年/月/日、既定: 日/月/年)
 */
class DateTimeFactoryTest {

	@Test
	void formatsAndParsesByLanguage() {
		UserContext.get().clear();
		Date when = new GregorianCalendar(2024, Calendar.MARCH, 5, 9, 5, 7).getTime();
		int year = Calendar.getInstance().get(Calendar.YEAR);
		Date fifthOfMarch = new GregorianCalendar(year, Calendar.MARCH, 5).getTime();

		DateTimeIF ja = DateTimeFactory.get("ja", "JP");
		assertEquals("FormatDateTime_ja", ja.getClass().getSimpleName());
		assertEquals("2024/03/05 09:05:07.000", ja.formatDateTime(when));
		assertEquals("24/03", ja.formatMonth(when));
		assertEquals(when, ja.parseDateTime("2024-3-5 9:05:07"));
		assertEquals(when, ja.parseDateTime("240305 090507"));
		assertEquals(new GregorianCalendar(2024, Calendar.MARCH, 1).getTime(), ja.parseMonth("24/3"));
		assertEquals(fifthOfMarch, ja.parseDate("3/5"));
		assertThrows(IllegalArgumentException.class, () -> ja.parseDate("2024/02/30"));

		DateTimeIF uk = DateTimeFactory.get();
		assertEquals("05/Mar/2024", uk.formatDate(when));
		assertEquals(when, uk.parseDateTime("5/mar/24 9:05:07"));
		// two date fields are day and month of the current year
		assertEquals(fifthOfMarch, uk.parseDate("5/3"));
	}
}

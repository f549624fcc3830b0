package jp.co.fennera.usax.util.text.format;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.util.common.Values;

/**
 * C12 データ型変換(既定のロケール: 日付は日/月/年)
 */
class SimpleDataConverterTest {

	@Test
	void convertsBetweenTypes() {
		UserContext.get().clear();
		assertNull(SimpleDataConverter.conversion("java.lang.String", "null"));
		assertNull(SimpleDataConverter.conversion("java.lang.Integer", new Values.NValue(java.sql.Types.INTEGER)));
		assertEquals(new BigDecimal("1234.5"), SimpleDataConverter.conversion("java.math.BigDecimal", "1,234.5"));
		assertEquals("1,234", SimpleDataConverter.conversion("java.lang.String", "#,###", 1234L));
		assertEquals(1234, SimpleDataConverter.conversion("java.lang.Integer", "#,###", "1,234"));
		assertEquals(Boolean.TRUE, SimpleDataConverter.conversion("java.lang.Boolean", "1"));
		assertEquals(Long.valueOf(1), SimpleDataConverter.conversion("java.lang.Long", "TRUE"));
		assertThrows(UnsupportedOperationException.class, () -> SimpleDataConverter.conversion("java.lang.Integer", "x"));

		// a java.util.Date keeps both date and time
		Date when = new GregorianCalendar(2024, Calendar.MARCH, 5, 10, 20).getTime();
		assertEquals(when, SimpleDataConverter.conversion("java.util.Date", "05/03/2024 10:20"));
		assertEquals(java.sql.Date.valueOf("2024-03-05"), SimpleDataConverter.conversion("java.sql.Date", "05/03/2024 10:20"));
		assertEquals("2024-03-05 10:20", SimpleDataConverter.conversion("java.lang.String", "yyyy-MM-dd HH:mm", when));
	}
}

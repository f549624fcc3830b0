/*
 * Checks the number formatter from NumberFactory. Lookups are cached and ignore case, patterned
 * values format and parse back, decimals are padded to a scale, and the negative markers in a
 * pattern map to a minus sign.
 */
package jp.co.fennera.usax.util.text.format.number;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * 数値の書式化と解析
 */
class NumberFactoryTest {

	@Test
	void formatsAndParsesBack() {
		NumberIF num = NumberFactory.get("JA", "JP");
		// Upper- and lower-case codes return the same cached instance.
		assertSame(num, NumberFactory.get("ja", "jp"));

		// "#,###.##" rounds 1234567.891 to two places and groups by thousands.
		assertEquals("1,234,567.89", num.format(1234567.891, "#,###.##"));
		assertEquals(1234567.89, num.parse("1,234,567.89", "#,###.##").doubleValue());
		// The trailing letter makes parsing fail instead of stopping at 12.
		assertThrows(IllegalArgumentException.class, () -> num.parse("12a", "#,###"));
		assertEquals("12.50", num.formatDecimal(new BigDecimal("12.5"), 2));
		assertEquals(new BigDecimal("-1234.5"), num.parseDecimal("-1,234.5"));
		assertEquals(Integer.valueOf(1234), num.parseInteger("1,234"));

		// the negative markers go out and come back as a minus
		assertEquals("▲1,500", num.format(-1500, "▲#,###"));
		assertEquals(-1500, num.parse("▲1,500", "▲#,###").intValue());
		assertEquals(-1500, num.parse("▼1,500", "▼#,###").intValue());
		// Without a marker in the text, the value stays positive even under a "▲" pattern.
		assertEquals(1500, num.parse("1,500", "▲#,###").intValue());
	}
}

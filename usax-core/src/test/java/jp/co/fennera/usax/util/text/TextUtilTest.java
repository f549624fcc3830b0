/*
 * Checks padding to a length, trimming a given character from both ends, null-versus-blank
 * comparison, splitting on a literal separator, and encoding into a named charset.
 */
package jp.co.fennera.usax.util.text;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * 文字列の補完・削除・分解
 */
class TextUtilTest {

	@Test
	void padsTrimsAndSplits() {
		assertEquals("007", TextUtil.lpad("7", "0", 3));
		assertEquals("7  ", TextUtil.rpad("7", " ", 3));
		assertEquals("a", TextUtil.trim("xxaxx", "x"));
		// A null and a string of spaces compare as equal.
		assertTrue(TextUtil.compare(null, "  "));
		assertArrayEquals(new String[] {"a", "b", "c"}, TextUtil.split("a.b.c", "."));
		// "|*" is split on as literal text, not as a pattern.
		assertArrayEquals(new String[] {"a", "b"}, TextUtil.split("a|*b", "|*"));
		assertArrayEquals(new byte[] {(byte) 0x82, (byte) 0xA0}, TextUtil.encode("あ", "Windows-31J"));
	}
}

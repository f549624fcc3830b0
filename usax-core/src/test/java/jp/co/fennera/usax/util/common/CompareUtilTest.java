/*
 * Exercises the comparison helpers and the DataMap variant. The helpers cover null equal to empty,
 * BigDecimal equality regardless of scale, inclusive ranges, currency text and "*" wildcard
 * matching. DataMap is checked for case-insensitive keys and a deep copy.
 */
package jp.co.fennera.usax.util.common;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * 比較(CompareUtil)と大文字キーのマップ(DataMap)
 */
class CompareUtilTest {

	@Test
	void comparesAndMatchesPatterns() {
		assertTrue(CompareUtil.equals((String) null, ""));
		// 1.0 and 1.00 differ in scale but are equal in value, and the helper compares by value.
		assertTrue(CompareUtil.equals(new BigDecimal("1.0"), new BigDecimal("1.00")));
		assertTrue(CompareUtil.isEmpty(new Values.NValue(java.sql.Types.VARCHAR)));
		// Range ends are inclusive: 5 lies inside 1..5, while 6 does not.
		assertTrue(CompareUtil.isInnerRange(5, 1, 5));
		assertFalse(CompareUtil.isInnerRange(6, 1, 5));
		// Ranges that only share the end point 3 still count as overlapping.
		assertTrue(CompareUtil.isOverlapRange(1, 3, 3, 9));
		assertTrue(CompareUtil.isCurrencyNumber("▲1,000"));

		// "*" is any text; the parts around it must match at the start, in order, and at the end
		assertTrue(CompareUtil.likes("abc", "ab*"));
		assertTrue(CompareUtil.likes("abc", "*bc"));
		assertTrue(CompareUtil.likes("abc", "*b*"));
		assertTrue(CompareUtil.likes("axxb", "a*b"));
		assertTrue(CompareUtil.likes("axyzb", "a*y*b"));
		assertFalse(CompareUtil.likes("zzz", "a*b"));
		// The trailing "b" must come after the leading "ab", and "ab" has nothing left after it.
		assertFalse(CompareUtil.likes("ab", "ab*b"));
		// "c" is found, but no "a" follows it, so the ordered match fails.
		assertFalse(CompareUtil.likes("abc", "*c*a*"));
	}

	@Test
	void dataMapKeysIgnoreCaseAndCopyIsDeep() {
		DataMap<String, Object> map = new DataMap.SynchronizeDataMap<>();
		List<Object> list = new ArrayList<>(List.of("x"));
		map.put("name", list);
		assertTrue(map.containsKey("NAME"));
		// Lookups in any case reach the same stored list object.
		assertSame(list, map.get("Name"));

		// Adding "y" through the copy leaves the original one-element list untouched, so values
		// are copied too. The copy also keeps the synchronized map type.
		Map<String, Object> copy = map.copy();
		((List<Object>) copy.get("name")).add("y");
		assertEquals(1, list.size());
		assertTrue(copy instanceof DataMap.SynchronizeDataMap);
	}
}

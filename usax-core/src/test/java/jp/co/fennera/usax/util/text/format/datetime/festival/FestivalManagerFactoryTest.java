/*
 * Gets the Japanese holiday manager through the date-time formatter and checks 2024 by month-day.
 * It covers the number of holiday dates, fixed dates, a holiday that falls on a weekday rule, the
 * equinox days, and holidays on a Sunday that carry a substitute day. It also covers one holiday
 * listed in 2018 but not in 2024.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival;

import static org.junit.jupiter.api.Assertions.*;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalManagerIF.FestivalIF;

/**
 * 祝日(festival_ja_jp.properties): 固定日、@calc の移動祝日、振替休日、施行終了
 */
class FestivalManagerFactoryTest {

	@Test
	void japaneseHolidays() {
		FestivalManagerIF manager = DateTimeFactory.get("ja", "JP").getFestivalManager();
		// The formatter's manager and a direct factory lookup are the same object.
		assertSame(manager, FestivalManagerFactory.get("ja", "JP"));

		Map<String, String> days = days(manager, 2024);
		// Counts distinct holiday dates; a substitute day is shown on its holiday's entry rather
		// than as its own key.
		assertEquals(16, days.size());
		assertEquals("元日", days.get("0101"));
		assertEquals("成人の日", days.get("0108"));          // 第2月曜日
		assertEquals("春分の日", days.get("0320"));
		assertEquals("秋分の日>0923", days.get("0922"));   // 日曜日 -> 振替休日
		assertEquals("建国記念の日>0212", days.get("0211"));
		assertEquals("こどもの日>0506", days.get("0505"));
		assertEquals("天皇誕生日", days.get("0223"));
		assertNull(days.get("1223"));                       // 2018年で施行終了
		// In 2018 the 23 December holiday still exists and carries a substitute on the 24th.
		assertEquals("天皇誕生日>1224", days(manager, 2018).get("1223"));
	}

	/**
	 * Maps each holiday of the year from its MMdd date to its name, adding ">MMdd" of the
	 * substitute when there is one. MMdd strings sort in date order in the TreeMap, and two
	 * holidays on one date would keep only the later one.
	 */
	private static Map<String, String> days(FestivalManagerIF pmManager, int pmYear) {
		SimpleDateFormat format = new SimpleDateFormat("MMdd");
		Map<String, String> ret = new TreeMap<>();
		for (FestivalIF day : pmManager.getFestivalList(pmYear)) {
			ret.put(format.format(day.getFestivalDate()), day.getFestivalName()
				+ (day.hasSubstitute() ? ">" + format.format(day.getSubstitute()) : ""));
		}
		return ret;
	}
}

/*
 * Runs named rules against a RuleBean and checks the values they write back into it, using a small
 * usax_run table rebuilt before each test. Each test gets a rule by name from the bean, may fill
 * the rule's parameter map, calls run, and reads results through the bean's getters. The
 * assertions cover select results, CSV output, weekday date texts, calculations on formatted
 * fields, and an update refused by its exclusion condition.
 */
package jp.co.fennera.usax.rule.engine.process.run;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;
import jp.co.fennera.usax.rule.engine.RuleEngineFactory;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;

/**
 * ルールの実行とマッピング(select の find/fill/csv, custom, calculation, dataBean, reference)。
 */
class RunCommandTest {

	/**
	 * JUnit Jupiter makes a new test instance per method by default, so each test starts with its
	 * own bean, opened in table and closed in close.
	 */
	private final RuleBean bean = new RuleBean();

	@BeforeEach
	void table() throws Exception {
		bean.begin();
		JDBCObjectIF jdbc = DomainHandler.getConnection(null, null);
		// Dropping the table first makes the setup repeatable, so every test sees exactly the
		// three rows inserted below.
		jdbc.update("DROP TABLE IF EXISTS usax_run");
		jdbc.update("CREATE TABLE usax_run (id INT PRIMARY KEY, name VARCHAR(20), qty INT)");
		for (int i = 1; i <= 3; i++) {
			// Rows come out as (1,"n1",1), (2,"n2",2), (3,"n3",3), which the expected names and
			// counts in the tests rely on.
			jdbc.update("INSERT INTO usax_run (id, name, qty) VALUES (?, ?, ?)", new Object[] { i, "n" + i, i });
		}
	}

	@AfterEach
	void close() {
		bean.close();
	}

	@Test
	void runAndMapping() {
		bean.setString("qty", "2");
		bean.setString("word", "it's");
		RuleEngineIF rule = bean.rule("runAndMapping");
		// The parameter is set after the rule is obtained and before run; "mail" later reading
		// "bob" shows parameter values reach the mapping.
		rule.getParameter().put("who", "bob");
		assertTrue(rule.run());
		assertEquals(3, bean.getSubList("list").getSize());
		// List indexes are zero-based here: list$2$name is the third row, whose name is "n3".
		assertEquals("n3", bean.getString("list$2$name"));
		assertEquals("n2", bean.getString("name"));
		assertEquals("2", bean.getString("count"));
		// custom の値の ' はエスケープされる
		assertEquals("3", bean.getString("others"));
		assertEquals("4", bean.getString("total"));
		assertEquals("bob", bean.getString("mail"));
		assertEquals("3", bean.getString("memo"));

		// rows of a found set are read one after another
		assertTrue(bean.rule("foundRows").run());
		// name and memo come from consecutive rows of the same found set, so they read "n1" and
		// "n2".
		assertEquals("n1 n2", bean.getString("name") + " " + bean.getString("memo"));
		// with no bean, the rule comes from the common rules
		assertTrue(RuleEngineFactory.create(null, "common").run());
	}

	@Test
	void csvTwiceGivesTheSameColumns() {
		// 2回目の実行で value に formula が重ねて追加されない
		for (int i = 0; i < 2; i++) {
			// A fresh stream on each pass means the second run's output is compared on its own;
			// identical text both times shows the dbl column is not added twice.
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			RuleEngineIF rule = bean.rule("csv");
			rule.getParameter().put("csv.OutputStream", out);
			rule.getParameter().put("csv.Character", "UTF-8");
			assertTrue(rule.run());
			// dbl is double each row's value: 1→2, 2→4, 3→6.
			assertEquals("id,name,dbl\n1,\"n1\",2\n2,\"n2\",4\n3,\"n3\",6\n", out.toString(StandardCharsets.UTF_8));
		}
	}

	@Test
	void weekdayDateTexts() {
		// 月初(年初)からその曜日の最初の日、月末(年末)からその曜日の最後の日
		LocalDate today = LocalDate.now();
		assertTrue(bean.rule("weekdayDates").run());
		// Expected dates are built from the same today value with java.time adjusters, so the test
		// holds on any run date.
		assertEquals(today.with(TemporalAdjusters.firstDayOfMonth()).with(TemporalAdjusters.nextOrSame(DayOfWeek.MONDAY)).toString(), bean.getDate("d1").toString());
		assertEquals(today.with(TemporalAdjusters.lastDayOfMonth()).with(TemporalAdjusters.previousOrSame(DayOfWeek.FRIDAY)).toString(), bean.getDate("d2").toString());
		assertEquals(today.with(TemporalAdjusters.firstDayOfYear()).with(TemporalAdjusters.nextOrSame(DayOfWeek.SUNDAY)).toString(), bean.getDate("d3").toString());
		assertEquals(today.with(TemporalAdjusters.lastDayOfYear()).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)).toString(), bean.getDate("d4").toString());
	}

	@Test
	void formattedFieldsInACalculation() {
		// amount は #,##0 の書式で保持される(1,234)が、式には数値が入る
		bean.setDecimal("amount", new BigDecimal("1234"));
		ListBeanIF lines = new ListBean(bean);
		for (String amount : new String[] { "1000", "234" }) {
			ListBeanIF.SubListBeanIF sub = lines.createSubBean();
			sub.setDecimal("amount", new BigDecimal(amount));
			lines.add(sub);
		}
		bean.setSubList("list", lines);
		// Values read back as strings carry the grouping format, yet the calculation results below
		// are plain digits.
		assertEquals("1,234", bean.getString("amount"));
		assertEquals("1,000", bean.getString("list$0$amount"));
		assertTrue(bean.rule("formattedCalculation").run());
		assertEquals("2468", bean.getString("total"));
		assertEquals("1234", bean.getString("count"));
		// 項目名がリスト参照の末尾と同じでも、読んだ参照だけを置き換える
		assertEquals("3702", bean.getString("mix"));
	}

	@Test
	void exclusionFailureIsAnError() {
		// 排他条件(qty)に一致しない更新は COM8000 のエラーで実行失敗
		bean.setString("id", "1");
		bean.setString("qty", "9");
		bean.setString("name", "new");
		RuleEngineIF rule = bean.rule("exclusiveUpdate");
		// Row 1 holds qty 1, so the condition with qty 9 matches nothing; run returns false and
		// the error message is recorded.
		assertFalse(rule.run());
		assertTrue(rule.hasError());
		assertEquals(List.of("他で更新されています"), bean.getMessage().toArrayError());
	}
}

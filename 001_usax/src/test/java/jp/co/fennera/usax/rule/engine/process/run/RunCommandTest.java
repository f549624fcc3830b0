package jp.co.fennera.usax.rule.engine.process.run;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;

/**
 * R3: ルールの実行とマッピング(select の find/fill/csv, custom, calculation, dataBean, reference)。
 */
class RunCommandTest {

	private final RuleBean bean = new RuleBean();

	@BeforeEach
	void table() throws Exception {
		bean.begin();
		JDBCObjectIF jdbc = DomainHandler.getConnection(null, null);
		jdbc.update("DROP TABLE IF EXISTS usax_r3");
		jdbc.update("CREATE TABLE usax_r3 (id INT PRIMARY KEY, name VARCHAR(20), qty INT)");
		for (int i = 1; i <= 3; i++) {
			jdbc.update("INSERT INTO usax_r3 (id, name, qty) VALUES (?, ?, ?)", new Object[] { i, "n" + i, i });
		}
	}

	@AfterEach
	void close() {
		bean.close();
	}

	@Test
	void runAndMapping() {
		bean.setString("qty", "2");
		RuleEngineIF rule = bean.rule("R3");
		rule.getParameter().put("who", "bob");
		assertTrue(rule.run());
		assertEquals(3, bean.getSubList("list").getSize());
		assertEquals("n3", bean.getString("list$2$name"));
		assertEquals("n2", bean.getString("name"));
		assertEquals("2", bean.getString("count"));
		assertEquals("4", bean.getString("total"));
		assertEquals("bob", bean.getString("mail"));
		assertEquals("3", bean.getString("memo"));
	}

	@Test
	void csvTwiceGivesTheSameColumns() {
		// E2: 2回目の実行で value に formula が重ねて追加されない
		for (int i = 0; i < 2; i++) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			RuleEngineIF rule = bean.rule("R3csv");
			rule.getParameter().put("csv.OutputStream", out);
			rule.getParameter().put("csv.Character", "UTF-8");
			assertTrue(rule.run());
			assertEquals("id,name,dbl\n1,\"n1\",2\n2,\"n2\",4\n3,\"n3\",6\n", out.toString(StandardCharsets.UTF_8));
		}
	}

	@Test
	void exclusionFailureIsAnError() {
		// E1: 排他条件(qty)に一致しない更新は COM8000 のエラーで実行失敗
		bean.setString("id", "1");
		bean.setString("qty", "9");
		bean.setString("name", "new");
		RuleEngineIF rule = bean.rule("R3upd");
		assertFalse(rule.run());
		assertTrue(rule.hasError());
		assertEquals(List.of("他で更新されています"), bean.getMessage().toArrayError());
	}
}

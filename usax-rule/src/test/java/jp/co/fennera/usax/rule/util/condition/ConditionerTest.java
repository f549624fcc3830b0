/*
 * Runs condition-testing rules on a bean with kind A, qty 5 and name abcd, and collects the ids
 * that the chosen commands leave in the response. The first test also seeds a usax_condition row
 * holding abcd for the exists case; the second needs no database.
 */
package jp.co.fennera.usax.rule.util.condition;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;

/**
 * ルールの条件(when= の文字列形式、&lt;condition&gt; の case/else、select による存在条件)。
 * 条件に合ったコマンド(calculation)だけがレスポンスに自身の id を残す。
 */
class ConditionerTest {

	@Test
	void conditionsChooseTheCommands() throws Exception {
		RuleBean bean = bean();
		bean.begin();
		try {
			JDBCObjectIF jdbc = DomainHandler.getConnection(null, null);
			jdbc.update("DROP TABLE IF EXISTS usax_condition");
			jdbc.update("CREATE TABLE usax_condition (code VARCHAR(10) PRIMARY KEY)");
			jdbc.update("INSERT INTO usax_condition (code) VALUES (?)", new Object[] { "abcd" });
			// The expected set lists only commands whose conditions held, so any extra id in the
			// response fails the test.
			assertEquals(Set.of("eq", "le", "ge", "like", "liketop", "likeend", "andor", "case", "exists", "row"), run(bean, "conditions"));
		} finally {
			bean.close();
		}
	}

	@Test
	void notLikeParametersLiteralsAndConditionForms() {
		// not like の各形式、<condition when=..> と コマンド内の <condition>、OR 内の @parameter:、@val: の大文字
		assertEquals(Set.of("notlike", "notliketop", "notlikeend", "orparameter", "valkey", "inner", "whena"), run(bean(), "conditionForms"));
	}

	/** 種別 A, 数量 5, 名前 abcd */
	private static RuleBean bean() {
		RuleBean bean = new RuleBean();
		bean.setString("kind", "A");
		bean.setString("qty", "5");
		bean.setString("name", "abcd");
		return bean;
	}

	/** ルールを実行し、レスポンスに残った id(レスポンスのキーは大文字になるため小文字で比べる) */
	private static Set<String> run(RuleBean pmBean, String pmRule) {
		RuleEngineIF rule = pmBean.rule(pmRule);
		// mode is set on the rule's parameters before run so that the conditions can read it.
		rule.getParameter().put("mode", "x");
		assertTrue(rule.run());
		return rule.getResponse().keySet().stream().map(String::toLowerCase).collect(Collectors.toSet());
	}
}

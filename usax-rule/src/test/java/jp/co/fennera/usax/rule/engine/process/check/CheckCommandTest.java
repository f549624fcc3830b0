/*
 * Runs the checks rule on a bean that breaks every check and on one that passes them all,
 * comparing the error messages in order and the fields they mark. The bad bean has no name, memo
 * a, kind B and two rows both named a. A one-row usax_check table backs the existence check.
 */
package jp.co.fennera.usax.rule.engine.process.check;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;

/**
 * ルール checks のチェック(notEmpty, empty, equals, notEquals, some, countOfList, primaryOfList, dataExists)とそのメッセージ。
 */
class CheckCommandTest {

	@Test
	void checkCommandsReportTheirMessages() throws Exception {
		RuleBean bean = bean("a", "B", null, "a", "a");
		bean.begin();
		try {
			JDBCObjectIF jdbc = DomainHandler.getConnection(null, null);
			jdbc.update("DROP TABLE IF EXISTS usax_check");
			jdbc.update("CREATE TABLE usax_check (code VARCHAR(10) PRIMARY KEY)");
			jdbc.update("INSERT INTO usax_check (code) VALUES (?)", new Object[] { "x" });

			assertFalse(bean.rule("checks").check());
			assertEquals(List.of("名前は必須です", "備考は入力できません", "種別はAにしてください", "種別にBは指定できません",
					"\"電話, メール\"をすべて入力してください", "明細の名前は3件以上入力してください", "既に登録されています"),
					bean.getMessage().toArrayError());
			// The duplicate error goes on the second row, index 1, rather than into the parent
			// bean's error list.
			assertEquals(List.of("明細の1行目と2行目が重複しています"), bean.getSubList("list").get(1).getMessage().toArrayError());
			for (String key : new String[] { "name", "memo", "kind", "tel", "mail", "list" }) {
				assertTrue(bean.getMessage().hasField(key), key);
			}
			// The first row's name field is marked too, as list$0$name.
			assertTrue(bean.getMessage().hasField("list$0$name"));

			// This bean leaves memo null and uses kind A and name y. It has three distinct rows,
			// which meets the three-row minimum.
			RuleBean good = bean(null, "A", "y", "b", "c", "d");
			good.setString("mail", "m");
			// The message text is shown if the check fails.
			assertTrue(good.rule("checks").check(), good.getMessage().toString());
		} finally {
			bean.close();
		}
	}

	/** 種別, 電話, 備考と明細の名前を設定した Bean */
	private static RuleBean bean(String pmMemo, String pmKind, String pmName, String... pmRows) {
		RuleBean bean = new RuleBean();
		bean.setString("memo", pmMemo);
		bean.setString("kind", pmKind);
		bean.setString("tel", "1");
		bean.setString("name", pmName);
		ListBeanIF list = new ListBean(bean);
		for (String row : pmRows) {
			ListBeanIF.SubListBeanIF sub = list.createSubBean();
			sub.setString("name", row);
			list.add(sub);
		}
		bean.setSubList("list", list);
		return bean;
	}
}

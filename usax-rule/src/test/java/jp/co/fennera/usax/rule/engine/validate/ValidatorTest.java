/*
 * Sets one invalid value per validated field and expects one error for each, marked on that field,
 * then shows boundary values that pass. Messages are compared as a set, so their order is not
 * fixed.
 */
package jp.co.fennera.usax.rule.engine.validate;

import static org.junit.jupiter.api.Assertions.*;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.rule.RuleBean;

/**
 * RuleBean.xml の validate(characters, length, range, period, print, value)による検証と項目へのエラー(VE)。
 */
class ValidatorTest {

	@Test
	void validatorsReportOnTheirFields() {
		RuleBean bean = new RuleBean();
		bean.setString("code", "12a");
		bean.setString("title", "x");
		bean.setString("qty", "0");
		bean.setString("since", "2023/12/31");
		bean.setString("note", "abcdefgh");
		bean.setString("color", "B");
		assertFalse(bean.validate());
		assertEquals(Set.of("コードに使用できない文字(a)があります", "件名は2から5文字で入力してください", "数量は1から10の範囲で入力してください",
				"開始日は2024-01-01以降の日付を入力してください", "メモは4桁1行に収まるように入力してください", "色の値(B)は選択肢にありません"),
				new HashSet<>(bean.getMessage().toArrayError()));
		for (String key : new String[] { "code", "title", "qty", "since", "note", "color" }) {
			assertTrue(bean.getMessage().hasField(key), key);
		}

		RuleBean good = new RuleBean();
		good.setString("code", "123");
		good.setString("title", "abc");
		good.setString("qty", "10");
		// Lower and upper bounds pass: qty 10 for the 1 to 10 range, 2024/01/01 for the earliest
		// date, and four characters for note.
		good.setString("since", "2024/01/01");
		good.setString("note", "abcd");
		good.setString("color", "G");
		assertTrue(good.validate(), good.getMessage().toString());
	}

	@Test
	void outOf2byteRejectsOnlyWideCharacters() {
		// outof="2byte" は全角文字だけをエラーとする
		RuleBean ascii = new RuleBean();
		ascii.setString("ascii", "abc123");
		// Half-width letters and digits pass; adding a single full-width character fails with
		// exactly one error.
		assertTrue(ascii.validate(), ascii.getMessage().toString());
		RuleBean wide = new RuleBean();
		wide.setString("ascii", "abcあ");
		assertFalse(wide.validate());
		assertEquals(List.of("英数に全角文字は使用できません"), wide.getMessage().toArrayError());
	}
}

/*
 * Sets full-width, half-width katakana and mixed text on fields with conversions. It then checks
 * that validate passes and rewrites each value, for example １２３ to 123 and both kana forms to
 * full-width katakana.
 */
package jp.co.fennera.usax.rule.engine.validate;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.rule.RuleBean;

/**
 * RuleBean.xml の conversion(alphabet, number, symbol, japanese)による入力値の整形。
 */
class ConverterTest {

	@Test
	void convertersRewriteTheInput() {
		RuleBean bean = new RuleBean();
		bean.setString("upper", "ａｂc");
		bean.setString("digits", "１２３");
		bean.setString("sign", "（＋）");
		bean.setString("kana", "ｶﾞｯｺｳ がっこう");
		assertTrue(bean.validate());
		assertEquals("ABC", bean.getString("upper"));
		assertEquals("123", bean.getString("digits"));
		assertEquals("(+)", bean.getString("sign"));
		assertEquals("ガッコウ ガッコウ", bean.getString("kana"));
	}
}

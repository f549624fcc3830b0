/*
 * Adds messages and errors to a RuleBean through MessageUtil, then checks which list they land in
 * and which fields they mark, including on a list row and a cloned bean. The last test moves
 * values between a bean and a plain object whose annotated setters and getter name bean fields.
 */
package jp.co.fennera.usax.rule.util;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;

/**
 * MessageUtil によるメッセージ・エラーと項目の登録、BeanMappingUtil による注釈付きメソッドとの値の移送。
 */
class MessageUtilTest {

	@Test
	void messagesAndErrorsOnFields() {
		RuleBean bean = new RuleBean();
		ListBeanIF list = new ListBean(bean);
		list.add(list.createSubBean());
		bean.setSubList("list", list);

		// addMessage goes to the message list, not the error list.
		MessageUtil.addMessage(bean, "COM0000", "name", null);
		MessageUtil.addError(bean, "COM0002", "kind", new String[] { "A" });
		// An error on list$0$name lands in row 0's own messages, not in the bean's error list.
		MessageUtil.addError(bean, "COM0000", "list$0$name", null);
		// The map's message code and keys take effect in place of COM9999. @parm:0 takes B from
		// the array, and targetfields marks tel and mail.
		MessageUtil.addError(Map.of("message", "COM0003", "messagekeys", "kind,@parm:0", "targetfields", "tel,mail"),
				null, null, bean, "COM9999", "kind", new String[] { "B" });
		assertEquals(List.of("名前は必須です"), bean.getMessage().toArrayMessage());
		assertEquals(List.of("種別はAにしてください", "種別にBは指定できません"), bean.getMessage().toArrayError());
		assertEquals(List.of("名前は必須です"), list.get(0).getMessage().toArrayError());
		for (String key : new String[] { "name", "kind", "list$0$name", "tel", "mail" }) {
			assertTrue(bean.getMessage().hasField(key), key);
		}
	}

	@Test
	void errorsOnACopyStayOnTheCopy() throws Exception {
		// 複製した Bean のメッセージは複製側に付く
		RuleBean bean = new RuleBean();
		DataBeanIF copy = bean.clone();
		MessageUtil.addError(copy, "COM0000", "name", null);
		assertTrue(copy.getMessage().hasField("name"));
		assertEquals(List.of("名前は必須です"), copy.getMessage().toArrayError());
		assertFalse(bean.getMessage().hasError());
	}

	@Test
	void mapsAnnotatedMethods() {
		RuleBean bean = new RuleBean();
		bean.setString("name", "pen");
		bean.setString("amount", "1200");
		Form form = new Form();
		// response passes bean values to the MappingSetter methods, converting amount to
		// BigDecimal.
		BeanMappingUtil.response(bean, form);
		assertEquals("pen", form.name);
		assertEquals(new BigDecimal("1200"), form.amount);
		// mapping reads the MappingGetter back into the bean's memo field.
		BeanMappingUtil.mapping(bean, form);
		assertEquals("memo of pen", bean.getString("memo"));
		RuleBean other = new RuleBean();
		BeanMappingUtil.copy(bean, other, new String[] { "name", "amount" });
		// copy keeps the field's format on the target, so amount reads as 1,200.
		assertEquals("1,200", other.getString("amount"));
	}

	/** 画面の値を受け渡す業務オブジェクト */
	public static class Form {
		String name;
		BigDecimal amount;

		@USAXAnnotations.MappingSetter("name")
		public void setName(String pmName) {
			name = pmName;
		}

		@USAXAnnotations.MappingSetter("amount")
		public void setAmount(BigDecimal pmAmount) {
			amount = pmAmount;
		}

		@USAXAnnotations.MappingGetter("memo")
		public String getMemo() {
			return "memo of " + name;
		}
	}
}

/*
 * Checks that a RuleBean formats and parses values by field type and reaches nested beans through
 * $-separated keys.
 */
package jp.co.fennera.usax.rule.bean.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.math.BigDecimal;
import java.sql.Date;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.bean.ListBeanIF;

/**
 * RuleBean.xml の属性(datatype, dataformat, datainit)による型付きの取得・設定と、入れ子のキー(list$0$name)。
 */
class DataBeanTest {

	@Test
	void typedValuesAndNestedPaths() {
		RuleBean bean = new RuleBean();
		bean.setDecimal("amount", new BigDecimal("1234"));
		// getString formats the stored BigDecimal with grouping, while getObject returns the
		// number itself.
		assertEquals("1,234", bean.getString("amount"));
		assertEquals(new BigDecimal("1234"), bean.getObject("amount"));
		// setString parses the text back into the field's type, so 5678 reads as 5,678.
		bean.setString("amount", "5678");
		assertEquals("5,678", bean.getString("amount"));

		bean.setDate("day", Date.valueOf("2024-03-05"));
		assertEquals("2024/03/05", bean.getString("day"));
		assertEquals(Date.valueOf("2024-03-05"), bean.getObject("day"));

		// 値が無いときは datainit
		assertEquals("A", bean.getString("kind"));
		// isUpdated is true here, after the earlier set calls.
		assertTrue(bean.isUpdated());

		ListBeanIF list = new ListBean(bean);
		list.add(list.createSubBean());
		bean.setSubList("list", list);
		// list$0$name reaches row 0 of list. That row keeps bean as its parent, as the last
		// assertion checks.
		bean.setString("list$0$name", "pen");
		bean.setSubBean("sub", new DataBean.SubBean());
		bean.setString("sub$code", "c1");
		assertEquals("pen", bean.getString("list$0$name"));
		assertEquals("pen", list.get(0).getString("name"));
		assertTrue(bean.hasKey("list$0$name"));
		assertEquals("c1", bean.getSubBean("sub").getString("code"));
		assertSame(bean, list.get(0).getParentBean());
	}
}

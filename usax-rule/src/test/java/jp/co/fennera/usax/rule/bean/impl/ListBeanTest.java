/*
 * Checks list beans held by a RuleBean: sorting, searching and deep copying a list, paging it
 * through PaginationBean with the page chosen by a bean key, and reading selections from a
 * SelectionList. The second test fills a paged list from a database rule and reads rows by
 * absolute index across pages.
 */
package jp.co.fennera.usax.rule.bean.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.rule.RuleBean;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;

/**
 * ListBean(並べ替え, 検索, 複製)、PaginationBean(ページ切替)、SelectionList(選択)。
 */
class ListBeanTest {

	@Test
	void listsPagesAndSelections() throws Exception {
		RuleBean bean = new RuleBean();
		ListBeanIF rows = new ListBean(bean);
		for (String name : new String[] { "c", "a", "b", "e", "d" }) {
			ListBeanIF.SubListBeanIF sub = rows.createSubBean();
			sub.setString("name", name);
			rows.add(sub);
		}
		rows.sort("name desc");
		assertEquals("e", rows.get(0).getString("name"));
		// The sort text is kept in a normalized form, with desc written as dec and the name
		// prefixed by @.
		assertEquals("@name dec", rows.getSort());
		// After the descending sort, a is the last of five rows, at index 4.
		assertEquals(4, rows.findGet("name", "a").getRowIndex());
		ListBeanIF copy = rows.clone();
		copy.get(0).setString("name", "x");
		// Changing the clone's first row leaves the original's e untouched.
		assertEquals("e", rows.get(0).getString("name"));

		PaginationBean page = new PaginationBean(rows);
		bean.setSubList("list", page);
		page.changeRows(2);
		// Five rows at two per page give three pages, and the last page holds only a.
		assertEquals(3, page.getLastPage());
		// The page is chosen through the list$USAX_PAGE key on the parent bean.
		bean.setString("list$USAX_PAGE", "3");
		assertEquals(3, page.getPage());
		assertEquals("a", page.getList().get(0).getString("name"));
		assertEquals(1, page.getList().size());

		SelectionList colors = new SelectionList(bean);
		colors.setSelection(List.of(Map.of("VALUE", "R", "LABEL", "赤"), Map.of("VALUE", "G", "LABEL", "緑", "SELECTED", "1")), "LABEL", "VALUE");
		bean.setSubList("color", colors);
		// The entry marked SELECTED supplies the initial value G; select takes a comma-separated
		// list.
		assertEquals("G", bean.getString("color"));
		colors.select("R,G");
		assertEquals("R,G", bean.getString("color"));
		assertTrue(colors.isSelected("R"));
	}

	@Test
	void softCachedPagesGetRowsByIndex() throws Exception {
		// persistent=false, rows=3 の7行: get(i) はどのページからでもその行を持つページへ移る
		RuleBean bean = new RuleBean();
		bean.begin();
		try {
			JDBCObjectIF jdbc = DomainHandler.getConnection(null, null);
			jdbc.update("DROP TABLE IF EXISTS usax_list");
			jdbc.update("CREATE TABLE usax_list (id INT PRIMARY KEY)");
			for (int i = 1; i <= 7; i++) {
				jdbc.update("INSERT INTO usax_list (id) VALUES (?)", new Object[] { i });
			}
			assertTrue(bean.rule("pagedList").run());
			PaginationBean page = (PaginationBean) bean.getSubList("list");
			assertFalse(page.isPersistent());
			// Page 3 holds only id 7, yet get(0) still returns id 1.
			page.changePage(3);
			assertEquals("1", page.get(0).getString("id"));
			assertEquals("7", page.get(6).getString("id"));
			assertEquals(List.of("1", "2", "3", "4", "5", "6", "7"), IntStream.range(0, 7).mapToObj(i -> page.get(i).getString("id")).toList());
			// 最後の次は、最後のページからも最初のページからも RuleException
			assertThrows(RuleException.class, () -> page.get(7));
			page.changePage(1);
			// Index 7 is past the seven rows, so it fails from page 1 as well as from page 3.
			assertThrows(RuleException.class, () -> page.get(7));
		} finally {
			bean.close();
		}
	}
}

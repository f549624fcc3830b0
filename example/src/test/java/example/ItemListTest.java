package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The list of the items screen and its master list */
class ItemListTest extends ItemWebTest {

	/** The category select and the category column show the master list (table item_category) */
	@Test
	void categoriesFromMasterList() throws Exception {
		// S_NAME item7 matches only A01, whose category is 02 (1 + 1 % 3), so the list has a
		// single row.
		final String page = press(get("/items.jsp").body(), "SEARCH", "S_NAME", "item7");
		final StringBuilder options = new StringBuilder();
		// Each option in page order becomes one "code|name" line, the same shape that query()
		// returns.
		final Matcher option = Pattern.compile("<option value=\"(\\w+)\"[^>]*>([^<]*)</option>").matcher(page);
		while (option.find()) {
			options.append(option.group(1)).append('|').append(option.group(2)).append('\n');
		}
		assertEquals(query("SELECT code, name FROM item_category ORDER BY code"), options.toString());
		assertEquals(List.of("A01"), codes(page));
		assertTrue(page.contains("<td  class=\"DEFAULT_LIST_CELL\">雑貨</td></tr>"), page);
	}

	/** The rows found are sorted and paged by 5; a later page keeps the sort */
	@Test
	void sortedPages() throws Exception {
		// All seven rows match, and the first page holds five of them, in code order.
		String page = press(get("/items.jsp").body(), "SEARCH", "S_NAME", "item");
		assertTrue(page.contains("<span>(7)</span>"), page);
		assertEquals(List.of("A01", "A02", "A03", "A04", "A05"), codes(page));

		// Sorting by name reverses the codes, because A01 ... A07 are named item7 ... item1.
		page = press(page, "REWRITE:BLOCK_ITEMS", "ITEMS$USAX_SORT", "name");
		assertEquals(List.of("A07", "A06", "A05", "A04", "A03"), codes(page));
		// Page 2 keeps the name sort and shows the last two rows, A02 and A01.
		page = press(page, "REWRITE:BLOCK_ITEMS", "ITEMS$USAX_PAGE", "2");
		assertEquals(List.of("A02", "A01"), codes(page));
	}

	/** The controls' scripts and a post of the fields they set (page, rows, the same sort twice) */
	@Test
	void listControls() throws Exception {
		String page = press(get("/items.jsp").body(), "SEARCH");
		assertTrue(page.contains("USAX.movePage(&#x27;ITEMS&#x27;, &#x27;2&#x27;);"), page);
		assertTrue(page.contains("USAX.rows(&#x27;ITEMS&#x27;, &#x27;10&#x27;);"), page);
		assertTrue(page.contains("USAX.sort(&#x27;ITEMS&#x27;, &#x27;price&#x27;);"), page);

		// At five rows a page, page 2 holds A06 and A07. Only BLOCK_ITEMS is rewritten.
		page = press(page, "REWRITE:BLOCK_ITEMS", "ITEMS$USAX_PAGE", "2");
		assertTrue(page.contains("id=\"USAX_MESSAGE_RESULT\" value=\"SUCCESS/REWRITE:BLOCK_ITEMS\""), page);
		assertEquals(List.of("A06", "A07"), codes(page));
		page = press(page, "REWRITE:BLOCK_ITEMS", "ITEMS$USAX_ROWS", "10");
		assertEquals(List.of("A01", "A02", "A03", "A04", "A05", "A06", "A07"), codes(page));
		// Sorting twice by the same column makes the order descending, so prices 7000 ... 1000 put
		// A07 first.
		page = press(page, "REWRITE:BLOCK_ITEMS", "ITEMS$USAX_SORT", "price");
		page = press(page, "REWRITE:BLOCK_ITEMS", "ITEMS$USAX_SORT", "price");
		assertEquals(List.of("A07", "A06", "A05", "A04", "A03", "A02", "A01"), codes(page));
	}
}

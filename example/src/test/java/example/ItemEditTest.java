package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** The form of the items screen reads, adds, changes and deletes rows of items */
class ItemEditTest extends ItemWebTest {

	/** Select and update: typed values are shown in their format and read back from the post */
	@Test
	void loadAndUpdate() throws Exception {
		// LOAD reads the row of the posted CODE. From the setup, A03 has price 3000, date
		// 2024-01-03 and version 1.
		String page = press(get("/items.jsp").body(), "LOAD", "CODE", "A03");
		final Map<String, String> form = fields(page);
		// The price is shown with grouping and the date with slashes. The post below sends
		// "3,500", and it is stored as 3500.
		assertEquals("3,000", form.get("PRICE"));
		assertEquals("2024/01/03", form.get("SALE_DATE"));
		assertEquals("1", form.get("VERSION"));
		assertTrue(page.contains("<option value=\"01\" selected=\"selected\">食品</option>"), page);

		page = press(page, "UPDATE", "PRICE", "3,500", "CATEGORY", "02");
		// The update raises version from 1 to 2, and the form carries the new version into the
		// next change.
		assertEquals("A03|item5|3500|2024-01-03|02|2\n", query("SELECT * FROM items WHERE code = 'A03'"));
		assertEquals("2", fields(page).get("VERSION"));
	}

	/** Exclusion: a change of a row that another user changed since it was shown is refused */
	@Test
	void staleVersionIsRefused() throws Exception {
		final String page = press(get("/items.jsp").body(), "LOAD", "CODE", "A03");
		// Another user raises version to 2 while the form still holds version 1.
		execute("UPDATE items SET name = 'other', version = 2 WHERE code = 'A03'");

		final String stale = press(page, "UPDATE", "NAME", "mine", "CATEGORY", "01");
		assertEquals("他の処理で更新されています。もう一度、画面を表示し直してください。<br>", messages(stale));
		// The row keeps the other user's change, and the typed NAME stays on screen.
		assertEquals("A03|other|3000|2024-01-03|01|2\n", query("SELECT * FROM items WHERE code = 'A03'"));
		assertEquals("mine", fields(stale).get("NAME"));
	}

	/** Insert and delete: a new row is added with version 1, then deleted and the form emptied */
	@Test
	void insertAndDelete() throws Exception {
		String page = press(get("/items.jsp").body(), "INSERT", "CODE", "B01", "NAME", "新商品", "PRICE", "1,200",
				"SALE_DATE", "2024/02/03", "CATEGORY", "03");
		assertEquals("B01|新商品|1200|2024-02-03|03|1\n", query("SELECT * FROM items WHERE code = 'B01'"));
		assertEquals("1", fields(page).get("VERSION"));

		// Only CATEGORY is changed. CODE and VERSION come from the form the insert left.
		page = press(page, "DELETE", "CATEGORY", "03");
		assertEquals("", query("SELECT code FROM items WHERE code = 'B01'"));
		assertEquals("", fields(page).get("CODE"));
	}
}

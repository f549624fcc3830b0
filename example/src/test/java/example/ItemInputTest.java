package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The checks, validators and converters of the items screen on a post */
class ItemInputTest extends ItemWebTest {

	/** A failing check shows its message and stops the rule; once the checks pass it goes on */
	@Test
	void checksStopThenGoOn() throws Exception {
		// The empty NAME fails the first check, so the duplicate code A01 is not checked yet.
		String page = press(get("/items.jsp").body(), "INSERT", "CODE", "A01", "NAME", "", "CATEGORY", "");
		assertEquals("名称を入力してください。<br>", messages(page));

		// CODE stays A01 from the form. With NAME filled, the duplicate check fails and the
		// existing row (item7) is kept.
		page = press(page, "INSERT", "NAME", "新商品", "CATEGORY", "");
		assertEquals("既に登録されています。<br>", messages(page));
		assertEquals("item7\n", query("SELECT name FROM items WHERE code = 'A01'"));

		// A code not yet in the table passes every check, and the insert runs with no message.
		page = press(page, "INSERT", "CODE", "B01", "CATEGORY", "");
		assertEquals("", messages(page));
		assertEquals("新商品\n", query("SELECT name FROM items WHERE code = 'B01'"));
	}

	/** A validator's message is shown and tied to its field; nothing is stored */
	@Test
	void validatorMessageOnField() throws Exception {
		// The name has 21 characters, one over the limit of 20 that the message names.
		final String page = press(get("/items.jsp").body(), "INSERT", "CODE", "B01", "NAME", "x".repeat(21),
				"CATEGORY", "");
		assertEquals("名称は20文字以下で入力してください。<br>", messages(page));
		assertTrue(page.contains("<script type=\"application/json\" id=\"USAX_MESSAGE_FIELD\">[\"NAME\"]</script>"), page);
		assertEquals("", query("SELECT code FROM items WHERE code = 'B01'"));
	}

	/** The converter of CODE makes the posted code half-width upper case before it is stored */
	@Test
	void converterChangesPostedValue() throws Exception {
		// A full-width lower-case b followed by 01.
		final String page = press(get("/items.jsp").body(), "INSERT", "CODE", "ｂ01", "NAME", "新商品", "CATEGORY", "");
		assertEquals("B01", fields(page).get("CODE"));
		assertEquals("B01\n", query("SELECT code FROM items WHERE name = '新商品'"));
	}
}

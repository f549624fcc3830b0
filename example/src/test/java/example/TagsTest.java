package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Textarea, choice, select, check, current, visible, listHeader, listFree, listAppend render and post back */
class TagsTest extends AbstractWebTest {

	@Test
	void postBack() throws Exception {
		final String page = get("/tags.jsp").body();
		assertTrue(page.contains("<thead>"), page);
		assertTrue(page.contains("<tr><th><span id=\"LABEL_ROWS-0-NAME\">品名</span></th>"), page);
		assertFalse(page.contains("LABEL_SAVED"), page);
		final Map<String, String> form = fields(page);
		// the browser sends the checked radio and check boxes, the textarea and the select
		form.remove("CHARSETS$0$SELECTED");
		form.put("CHARSETS$1$SELECTED", "text/csv;charset=Windows-31J");
		form.put("DATEFMT", "d MMM yyyy");
		form.put("TIMEFMT", "h:mm a");
		form.put("NOTE", "1行目\n2行目");
		form.put("TITLE", "予定 2024/01");
		form.put("ADDRESS$CITY", "札幌市");
		form.put("ROWS$1$QTY", "3");
		// Only the append count is set here. The append itself is pressed further down.
		form.put("USAX_LINE_APPEND_COUNT:ROWS", "1");
		final String saved = press(page, form, "SAVE").body();
		assertTrue(saved.contains("保存しました。"), saved);
		final Map<String, String> back = fields(saved);
		assertEquals("予定 2024/01", back.get("TITLE"));
		assertEquals("札幌市", back.get("ADDRESS$CITY"));
		assertEquals("3", back.get("ROWS$1$QTY"));
		// The textarea's newline comes back unchanged.
		assertTrue(saved.contains(">1行目\n2行目</textarea>"), saved);
		assertTrue(tag(saved, "input", "DATEFMT-2-SELECTED").contains("checked"), saved);
		assertTrue(tag(saved, "option", "h:mm a").contains("selected"), saved);
		assertTrue(tag(saved, "input", "CHARSETS-1-SELECTED").contains("checked"), saved);
		assertFalse(tag(saved, "input", "CHARSETS-0-SELECTED").contains("checked"), saved);
		assertTrue(saved.contains("id=\"LABEL_SAVED\""), saved);
		// listAppend adds a row to the list
		final String appended = press(saved, fields(saved), "USAX_LINE_APPEND:ROWS").body();
		assertTrue(fields(appended).containsKey("ROWS$2$NAME"), appended);
	}

	/** Choice, select and check values are written once escaped, so a space or "/" comes back as it was */
	@Test
	void valuesEscapedOnce() throws Exception {
		final String page = get("/tags.jsp").body();
		assertTrue(tag(page, "input", "DATEFMT-0-SELECTED").contains("value=\"yyyy/MM/dd\""), page);
		assertTrue(tag(page, "input", "DATEFMT-2-SELECTED").contains("value=\"d MMM yyyy\""), page);
		assertTrue(page.contains("<option value=\"h:mm a\">"), page);
		assertTrue(tag(page, "input", "CHARSETS-0-SELECTED").contains("value=\"text/csv;charset=UTF-8\""), page);
	}

	/** the element with the id (the option with the value) */
	private static String tag(final String pmPage, final String pmName, final String pmKey) {
		// Options are found by value and other elements by id. Ids use "-" where the posted names
		// use "$".
		final Matcher tag = Pattern.compile("<" + pmName + " [^>]*" + ("option".equals(pmName) ? "value" : "id") + "=\""
				+ Pattern.quote(pmKey) + "\"[^>]*>").matcher(pmPage);
		// Returns "" when nothing matches, so the contains() assertions fail instead of throwing.
		return tag.find() ? tag.group() : "";
	}
}

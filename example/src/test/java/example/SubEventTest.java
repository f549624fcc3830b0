package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** List rows are sub-events: data_load runs before each row is written, a row's button runs its data_command */
class SubEventTest extends AbstractWebTest {

	@Test
	void rowEvent() throws Exception {
		final String page = get("/sub.jsp").body();
		assertTrue(page.contains("<span id=\"LABEL_TASKS-1-STATE\">未完了</span>"), page);
		// Row 1's DONE button runs that row's data_command, and row 0 keeps its state.
		final String done = press(page, fields(page), "TASKS$1$DONE").body();
		assertTrue(done.contains("請求書を送るを完了にしました。"), done);
		assertTrue(done.contains("<span id=\"LABEL_TASKS-1-STATE\">完了</span>"), done);
		assertTrue(done.contains("<span id=\"LABEL_TASKS-0-STATE\">未完了</span>"), done);
	}

	/** A listAppend in a row adds rows to that row's own list, and the list shows them */
	@Test
	void nestedAppend() throws Exception {
		String page = get("/sub.jsp").body();
		// Two appends of one row each leave task 1 with NOTES rows 0 and 1, none beyond them, and
		// none in task 0.
		for (int i = 0; i < 2; i++) {
			final Map<String, String> form = fields(page);
			// The count field's name uses "-" where the button's name uses "$".
			form.put("USAX_LINE_APPEND_COUNT:TASKS-1-NOTES", "1");
			page = press(page, form, "USAX_LINE_APPEND:TASKS$1$NOTES").body();
		}
		assertTrue(page.contains("value=\"SUCCESS/REWRITE:BLOCK_TASKS-1-NOTES\""), page);
		assertTrue(page.contains("<div  id=\"BLOCK_TASKS-1-NOTES\">"), page);
		assertTrue(fields(page).containsKey("TASKS$1$NOTES$1$NOTE"), page);
		assertFalse(fields(page).containsKey("TASKS$1$NOTES$2$NOTE"), page);
		assertFalse(fields(page).containsKey("TASKS$0$NOTES$0$NOTE"), page);
	}
}

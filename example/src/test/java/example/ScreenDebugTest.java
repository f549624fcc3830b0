package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** USAX_EVENT_EXEC=SCREEN DEBUG shows the screen with its event's values dumped into the page */
class ScreenDebugTest extends AbstractWebTest {

	@Test
	void screenDebug() throws Exception {
		String page = get("/debug.jsp").body();
		final Map<String, String> form = fields(page);
		form.put("MEMO", "abc");
		// The save puts MEMO=abc into the event, so the dump has a value to show.
		page = press(page, form, "SAVE").body();
		// A GET on the page itself, not on /event, with %20 for the space in the exec value.
		final String dump = get("/debug.jsp?USAX_EVENT_EXEC=SCREEN%20DEBUG").body();
		assertTrue(dump.contains("example.event.DebugEvent"), dump);
		assertTrue(dump.contains("<td class=\"code\">MEMO</td><td class=\"type\">java.lang.String</td><td class=\"data\">abc</td>"), dump);
		// the dump keeps the screen as it was: its buttons still post
		assertEquals(fields(page).get("USAX_PROCESS_ID"), fields(dump).get("USAX_PROCESS_ID"));
	}
}

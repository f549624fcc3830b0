package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** A page_load that throws shows /_exception.jsp and leaves the screen usable */
class PageLoadTest extends AbstractWebTest {

	@Test
	void failedPageLoadClosesTheEvent() throws Exception {
		// With FAIL=1 the page_load throws. The display without it below must not be left in that
		// state.
		final String failed = get("/check.jsp?FAIL=1").body();
		assertTrue(failed.contains("<ul id=\"USAX_EXCEPTION\">"), failed);
		// the next display shows the screen, and its buttons run
		final String page = get("/check.jsp").body();
		assertEquals("example.event.CheckEvent", fields(page).get("USAX_EVENT_NAME"), page);
		final String kept = press(page, fields(page), "KEEP").body();
		// The screen's button runs to SUCCESS, so the failed load left no event open.
		assertTrue(kept.contains("id=\"USAX_MESSAGE_RESULT\" value=\"SUCCESS\""), kept);
	}
}

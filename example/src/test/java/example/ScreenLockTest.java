/*
 * Takes the lock screen through four presses: LOCK_NAME, LOCK_ALL, UNLOCK and LOCK_LABEL. Each
 * press posts the fields of the page the previous press returned, so each check sees the state the
 * earlier presses left. After each press, mode reports whether a field shows as a usable control,
 * a readonly or disabled one, or a label span.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * LockEvent sets READONLY / READONLY_LABEL on the whole page (also the rows of its sub-event list ROWS) and
 * by id (NAME, and UNLOCK left usable); UNLOCK clears them
 */
class ScreenLockTest extends AbstractWebTest {

	/** how the field pmName shows: "input", "readonly" or "label" */
	static String mode(final String pmPage, final String pmName) {
		// Pattern.quote keeps the $ in row names such as ROWS$1$ITEM_QTY literal, so only the
		// element with exactly that name matches.
		final Matcher input = Pattern.compile("<(input|button)\\b[^>]*name=\"" + Pattern.quote(pmName) + "\"[^>]*>").matcher(pmPage);
		if (input.find()) {
			return input.group().contains("readonly=\"readonly\"") || input.group().contains("disabled=\"disabled\"")
					? "readonly" : "input";
		}
		// With no control, the field must show as a span whose id has each $ turned into -; for
		// example, ROWS$1$ITEM_QTY becomes ROWS-1-ITEM_QTY. If no such span exists, the assertion
		// fails.
		assertTrue(pmPage.contains("<span id=\"" + pmName.replace('$', '-') + "\">"), pmName + " - " + pmPage);
		return "label";
	}

	@Test
	void locks() throws Exception {
		String page = get("/lock.jsp").body();
		assertEquals("input", mode(page, "NAME"));
		page = press(page, fields(page), "LOCK_NAME").body();
		assertEquals("label", mode(page, "NAME"));
		assertEquals("input", mode(page, "NOTE"));

		page = press(page, fields(page), "LOCK_ALL").body();
		// LOCK_ALL also reaches the sub-event rows and the LOCK_ALL button itself, while UNLOCK
		// stays usable so the lock can be lifted.
		for (final String name : new String[] { "NAME", "NOTE", "ROWS$0$ITEM_NAME", "ROWS$1$ITEM_QTY", "ROWS$1$FIX", "LOCK_ALL" }) {
			assertEquals("readonly", mode(page, name), name);
		}
		assertEquals("input", mode(page, "UNLOCK"));

		page = press(page, fields(page), "UNLOCK").body();
		assertEquals("input", mode(page, "NAME"));
		assertEquals("input", mode(page, "ROWS$1$ITEM_QTY"));

		page = press(page, fields(page), "LOCK_LABEL").body();
		for (final String name : new String[] { "NAME", "NOTE", "ROWS$0$ITEM_NAME", "ROWS$1$ITEM_QTY" }) {
			assertEquals("label", mode(page, name), name);
		}
		// Under the label lock these buttons are not written at all, so they are looked for by
		// name rather than through mode.
		assertFalse(page.contains("name=\"LOCK_ALL\"") || page.contains("name=\"ROWS$0$FIX\""), page);
		assertEquals("input", mode(page, "UNLOCK"));
	}
}

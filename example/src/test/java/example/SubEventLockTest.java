package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** A sub-event's wildcard lock (LockRowEvent: ITEM_* on FIX) applies to the fields of its row */
class SubEventLockTest extends AbstractWebTest {

	@Test
	void rowWildcardLock() throws Exception {
		String page = get("/lock.jsp").body();
		// FIX of row 1 locks that row's ITEM_NAME and ITEM_QTY only. FIX itself and row 0 stay
		// inputs.
		page = press(page, fields(page), "ROWS$1$FIX").body();
		assertEquals("label", ScreenLockTest.mode(page, "ROWS$1$ITEM_NAME"));
		assertEquals("label", ScreenLockTest.mode(page, "ROWS$1$ITEM_QTY"));
		assertEquals("input", ScreenLockTest.mode(page, "ROWS$1$FIX"));
		assertEquals("input", ScreenLockTest.mode(page, "ROWS$0$ITEM_NAME"));
	}
}

package example;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** the container reuses tag objects (pooling): a tag used again writes nothing of its last use */
class PooledTagTest extends AbstractWebTest {

	/** A first display after a postback of the same page is a first display (NEXTVIEW) */
	@Test
	void contentsAfterPostBack() throws Exception {
		final String page = get("/check.jsp").body();
		final String kept = press(page, fields(page), "KEEP").body();
		assertTrue(kept.contains("id=\"USAX_MESSAGE_RESULT\" value=\"SUCCESS\""), kept);
		final String again = get("/check.jsp").body();
		// The same page shown again after a postback counts as a new display (NEXTVIEW), not as a
		// carry-over of the post.
		assertTrue(again.contains("id=\"USAX_MESSAGE_RESULT\" value=\"SUCCESS/NEXTVIEW\""), again);
	}

	/** A button given no access key has none */
	@Test
	void buttonAccessKey() throws Exception {
		final String keyed = get("/check.jsp?KEY=S").body();
		assertTrue(keyed.contains("accessKey=\"S\""), keyed);
		// This display follows the keyed one, so a reused tag must not keep S.
		final String plain = get("/check.jsp").body();
		assertFalse(plain.contains("accessKey="), plain);
	}

	/** A current tag hidden by visibleAuthority writes nothing */
	@Test
	void hiddenCurrent() throws Exception {
		final String page = get("/check.jsp").body();
		assertTrue(page.contains("id=\"USAX_PROCESS_ID\""), page);
		// The page's current tags still write, but the hidden one writes none of its text.
		assertFalse(page.contains("管理者(admin)へのお知らせ"), page);
	}

	/** A listAppend with no count shows the menu of row counts on every display, not only on a new tag */
	@Test
	void listAppendMenu() throws Exception {
		get("/tags.jsp");
		// The first display builds a new tag, and this second display must show the menu from a
		// reused one.
		final String again = get("/tags.jsp").body();
		assertTrue(again.contains("<select name=\"USAX_LINE_APPEND_COUNT:ROWS\""), again);
	}
}

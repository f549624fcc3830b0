package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * WAIT on /debug.jsp takes a second; the same button pressed again meanwhile is refused: it does not run,
 * and the screen of the first press shows COM9002
 */
class DoubleSubmitTest extends AbstractWebTest {

	@Test
	void secondPressIsRefused() throws Exception {
		final String page = get("/debug.jsp").body();
		// The same form is reused so that both presses carry the same inputs.
		final Map<String, String> form = fields(page);
		final CompletableFuture<HttpResponse<String>> first = CompletableFuture.supplyAsync(() -> {
			try {
				return press(page, form, "WAIT");
			} catch (final Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		// 400 ms falls inside the one-second WAIT, so the second press overlaps the first.
		Thread.sleep(400);
		final HttpResponse<String> second = press(page, form, "WAIT");
		// the refused request answers nothing; the message goes to the screen of the running one
		assertEquals("", second.body());
		final String done = first.get().body();
		assertTrue(done.contains("処理中です。しばらくお待ちください。"), done);
		// COUNT of 1 shows that only the first press ran.
		assertTrue(done.contains("<span id=\"LABEL_COUNT_VALUE\">1</span>"), done);
		// once it has ended, the button runs again
		final String again = press(done, fields(done), "WAIT").body();
		assertTrue(again.contains("<span id=\"LABEL_COUNT_VALUE\">2</span>"), again);
		assertFalse(again.contains("処理中です。"), again);
	}
}

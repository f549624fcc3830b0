package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;

/**
 * BTN_BACK to a screen whose event is still running is refused like a double submit: it answers nothing,
 * and the running screen shows COM9002
 */
class BackToRunningTest extends AbstractWebTest {

	@Test
	void backToRunningScreenIsRefused() throws Exception {
		final String page = get("/check.jsp").body();
		final String next = press(page, fields(page), "NEXT").body();
		final CompletableFuture<HttpResponse<String>> running = CompletableFuture.supplyAsync(() -> {
			try {
				return press(page, fields(page), "WAIT");
			} catch (final Exception ex) {
				throw new IllegalStateException(ex);
			}
		});
		// 400 ms falls inside the one-second WAIT, so BTN_BACK arrives while CheckEvent is still
		// running.
		Thread.sleep(400);
		final String back = press(next, fields(next), "BTN_BACK").body();
		// A refused post gets an empty body.
		assertTrue(back.isBlank(), back);
		final String done = running.get().body();
		// The refusal message appears on the screen of the request that was running.
		assertTrue(done.contains("処理中です。しばらくお待ちください。"), done);
	}
}

/*
 * Posts straight to /event with an event class that no screen showed. The reply must be an
 * ordinary 200 page with the timeout message and the first screen's event.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** An unknown event runs session.timeout.event, whose next page (the first screen) shows */
class TimeoutTest extends AbstractWebTest {

	@Test
	void unknownEventShowsTimeoutPage() throws Exception {
		// No page is fetched first, so the post carries no process id or security hash.
		final HttpResponse<String> res = post("/event", Map.of("USAX_FRAME_NAME", "default",
				"USAX_EVENT_NAME", "example.event.NoSuchEvent", "USAX_EVENT_EXEC", "NEXT"));
		assertEquals(200, res.statusCode());
		assertTrue(res.body().contains("セッションが切れたため、最初の画面に戻りました。"), res.body());
		assertEquals("example.event.IndexEvent", fields(res.body()).get("USAX_EVENT_NAME"));
	}
}

package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A post to an event that the session never showed (scope SESSION-SECURITY) runs session.timeout.event,
 * also when it is sent again
 */
class ForgedRequestTest extends AbstractWebTest {

	@Test
	void repeatedForgedPostIsRefused() throws Exception {
		// Only fields are posted and no page is fetched first, so the session never showed
		// DebugEvent and has no process id or hash for it.
		final Map<String, String> forged = Map.of("USAX_FRAME_NAME", "default", "USAX_EVENT_NAME", "example.event.DebugEvent",
				"USAX_EVENT_PAGE", "/debug.jsp", "MEMO", "forged", "USAX_EVENT_EXEC", "SAVE");
		// The post is sent twice, because the first refusal must not make a second identical post
		// run.
		for (int i = 0; i < 2; i++) {
			final String res = post("/event", forged).body();
			assertTrue(res.contains("セッションが切れたため、最初の画面に戻りました。"), i + " - " + res);
			assertEquals("example.event.IndexEvent", fields(res).get("USAX_EVENT_NAME"));
		}
	}
}

/*
 * Loads the first screen, copies its form fields, sets NAME and presses NEXT. The reply must be a
 * 200 page with a greeting built from that name and the event's message.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A button posts to /event, next_event runs, the next screen shows its value and message */
class EventPostTest extends AbstractWebTest {

	@Test
	void buttonGoesToNextScreen() throws Exception {
		final String page = get("/").body();
		final Map<String, String> form = fields(page);
		form.put("NAME", "太郎");
		final HttpResponse<String> next = press(page, form, "NEXT");
		assertEquals(200, next.statusCode());
		assertTrue(next.body().contains("<span id=\"LABEL_GREETING\">こんにちは、太郎さん。</span>"), next.body());
		assertTrue(next.body().contains("あいさつを作りました。"), next.body());
		// The next screen's hidden USAX_EVENT_NAME must name ResultEvent, so a further post from
		// it would run that event.
		assertEquals("example.event.ResultEvent", fields(next.body()).get("USAX_EVENT_NAME"));
	}
}

package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** The first display fills the master template with the screen and its event */
class FirstDisplayTest extends AbstractWebTest {

	@Test
	void firstDisplay() throws Exception {
		final HttpResponse<String> page = get("/");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("<title>USAX example</title>"), page.body());
		assertTrue(page.body().contains("お名前"), page.body());
		assertTrue(page.body().contains("onclick=\"USAX.callEvent(this.name);\""), page.body());
		final Map<String, String> form = fields(page.body());
		// These hidden fields name the event and page that the next post is checked against.
		assertEquals("example.event.IndexEvent", form.get("USAX_EVENT_NAME"));
		assertEquals("/index.jsp", form.get("USAX_EVENT_PAGE"));
		assertTrue(form.containsKey("NAME"), form.toString());
		// the script the page loads is served from usax-web
		assertTrue(page.body().contains("<script src=\"/usax/usax.js\">"), page.body());
		// Fetching the same path directly must return the script, so the tag's src and the served
		// resource agree.
		assertTrue(get("/usax/usax.js").body().contains("callEvent"));
	}
}

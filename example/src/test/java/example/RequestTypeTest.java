package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** security.request-type=POST refuses a GET to /event: nothing runs, nothing is written */
class RequestTypeTest extends AbstractWebTest {

	@Test
	void getIsRefused() throws Exception {
		get("/");
		// A GET with a real event name and button. The empty 200 body shows it was dropped before
		// running.
		final HttpResponse<String> res = get("/event?USAX_FRAME_NAME=default&USAX_EVENT_NAME=example.event.IndexEvent&USAX_EVENT_EXEC=NEXT");
		assertEquals(200, res.statusCode());
		assertEquals("", res.body());
	}
}

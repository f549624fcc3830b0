package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** An event that throws shows /_exception.jsp with the request attribute usax.exception */
class ExceptionTest extends AbstractWebTest {

	@Test
	void throwingEventShowsExceptionPage() throws Exception {
		final String page = get("/").body();
		// All of the page's fields are posted unchanged and only the button differs, so the
		// exception comes from the event itself.
		final HttpResponse<String> res = press(page, fields(page), "FAIL");
		assertTrue(res.body().contains("<ul id=\"USAX_EXCEPTION\">"), res.body());
		assertTrue(res.body().contains("例外ボタンが押されました"), res.body());
	}
}

package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * A post from a screen that has since been shown again (old USAX_PROCESS_ID) runs session.timeout.event;
 * a post whose USAX_SECURITY_HASH does not match its screen, or that leaves it out, shows the exception page (SE9999)
 */
class StaleScreenTest extends AbstractWebTest {

	@Test
	void staleAndTamperedAreRefused() throws Exception {
		final String old = get("/debug.jsp").body();
		final String now = press(old, fields(old), "SAVE").body();
		Map<String, String> form = fields(old);
		form.put("MEMO", "old");
		String res = press(old, form, "SAVE").body();
		assertTrue(res.contains("セッションが切れたため、最初の画面に戻りました。"), res);
		assertEquals("example.event.IndexEvent", fields(res).get("USAX_EVENT_NAME"));

		form = fields(now);
		form.put("USAX_SECURITY_HASH", "0000000000000000000000000000000000000000");
		res = press(now, form, "SAVE").body();
		assertTrue(res.contains("(SE9999)"), res);
		form = fields(now);
		form.put("USAX_EVENT_PAGE", "/index.jsp");
		res = press(now, form, "SAVE").body();
		assertTrue(res.contains("(SE9999)"), res);
		form.remove("USAX_SECURITY_HASH");
		res = press(now, form, "SAVE").body();
		assertTrue(res.contains("(SE9999)"), res);
		// the refused posts left the screen usable
		res = press(now, fields(now), "SAVE").body();
		assertEquals("example.event.DebugEvent", fields(res).get("USAX_EVENT_NAME"));
		assertTrue(res.contains("<input type=\"hidden\" id=\"USAX_MESSAGE_RESULT\" value=\"SUCCESS\">"), res);
	}
}

package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A reset button's label and the frame name are written once escaped */
class EscapeTest extends AbstractWebTest {

	/** The reset button shows its label as it is */
	@Test
	void resetLabel() throws Exception {
		// fields() unescapes once, so an equal label shows it was escaped exactly once.
		assertEquals("取消/元に戻す", fields(get("/check.jsp").body()).get("CLEAR"));
	}

	/** A screen opened in a named frame posts back to its event in that frame */
	@Test
	void frameName() throws Exception {
		// The frame name must come back unchanged in the hidden field, and the post must still
		// reach CheckEvent.
		final String page = get("/check.jsp?USAX_FRAME_NAME=sub/1").body();
		final Map<String, String> form = fields(page);
		assertEquals("sub/1", form.get("USAX_FRAME_NAME"), page);
		final String kept = press(page, form, "KEEP").body();
		assertEquals("example.event.CheckEvent", fields(kept).get("USAX_EVENT_NAME"), kept);
	}
}

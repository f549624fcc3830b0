package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** W17: list rows are sub-events: data_load runs before each row is written, a row's button runs its data_command */
class SubEventTest extends AbstractWebTest {

	@Test
	void rowEvent() throws Exception {
		final String page = get("/sub.jsp").body();
		assertTrue(page.contains("<span id=\"LABEL_TASKS-1-STATE\">未完了</span>"), page);
		final String done = press(page, fields(page), "TASKS$1$DONE").body();
		assertTrue(done.contains("請求書を送るを完了にしました。"), done);
		assertTrue(done.contains("<span id=\"LABEL_TASKS-1-STATE\">完了</span>"), done);
		assertTrue(done.contains("<span id=\"LABEL_TASKS-0-STATE\">未完了</span>"), done);
	}
}

/*
 * Writes one message at each level through the logger from DebuggerFactory, then reads both log
 * files back. It checks that each level lands in its configured file, that debug output is
 * dropped, and that the logger reports development mode.
 */
package jp.co.fennera.usax.debug;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.context.UserContext;

/**
 * ログ出力(レベル別の出力先ファイル)
 */
class DebuggerFactoryTest {

	@Test
	void levelsGoToTheirFiles() throws Exception {
		// common.properties: exception -> usax_error.log, warning and info -> usax.log, debug off
		UserContext.get().clear();
		// A nanosecond-based id makes every run's messages unique. The log files are only read,
		// never emptied, so without it the checks could match lines from earlier runs.
		String id = "T" + System.nanoTime();
		DebuggerIF log = DebuggerFactory.get();
		log.exception("E" + id, "detail");
		log.warning("W" + id);
		log.info("I" + id);
		log.info("P" + id, new int[] { 1, 2 });
		log.debug("D" + id);

		String err = Files.readString(Path.of("usax_error.log"), Charset.defaultCharset());
		String out = Files.readString(Path.of("usax.log"), Charset.defaultCharset());
		// The error line carries the user, guest after the clear, followed by a tab and the
		// message joined to its detail with " - ".
		assertTrue(err.contains(":guest)\tE" + id + " - detail"));
		assertTrue(out.contains("W" + id) && out.contains("I" + id));
		// an array of primitives is written element by element
		assertTrue(out.contains("P" + id + " - [1, 2]"), out);
		assertFalse(out.contains("E" + id) || out.contains("D" + id) || err.contains("D" + id));
		assertTrue(log.isDevelopmentMode());
	}
}

/*
 * Runs the LicenseManager command line in a separate JVM with a temporary working directory. It
 * checks the help, host-name and usage output, and that none of these runs leaves universal.ini
 * behind.
 */
package jp.co.fennera.usax;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ライセンスのコマンドライン(別プロセス、作業ディレクトリは一時フォルダ)。ライセンスコードは発行しない。
 */
class LicenseManagerTest {

	private static String run(Path pmDir, String... pmArgs) throws Exception {
		final String[] command = new String[pmArgs.length + 4];
		command[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		command[1] = "-cp";
		// The class path is the directory or jar that LicenseManager was loaded from, so the child
		// JVM runs the same compiled code.
		command[2] = new File(LicenseManager.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getPath();
		command[3] = LicenseManager.class.getName();
		System.arraycopy(pmArgs, 0, command, 4, pmArgs.length);
		final Process proc = new ProcessBuilder(command).directory(pmDir.toFile()).redirectErrorStream(true).start();
		// Stderr is merged into stdout, and the output is read in full before waitFor, so the
		// child cannot block on a full pipe.
		final String ret = new String(proc.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		assertEquals(0, proc.waitFor(), ret);
		return ret;
	}

	@Test
	void helpHostNameAndUsage(@TempDir Path pmDir) throws Exception {
		assertTrue(run(pmDir).contains(" L -n"));
		assertEquals(InetAddress.getLocalHost().getHostName(), run(pmDir, "-n").trim());
		assertTrue(run(pmDir, "-l").contains("LicenseManager -l {Host Name}"));
		assertTrue(run(pmDir, "-developer").contains("LicenseManager -d {Host Name}"));
		assertFalse(new File(pmDir.toFile(), "universal.ini").exists());
	}
}

package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The menu tag writes the menu file of the application (/example/Menu.xml) */
class MenuTest extends AbstractWebTest {

	@Test
	void menu() throws Exception {
		final String page = get("/").body();
		assertTrue(page.contains("<span id=\"LABEL_EXAMPLES\">画面の例</span><br><div id=\"EXAMPLES\">"), page);
		// a link per screen, "~/" written as the application's root
		for (final String link : new String[] { "/upload.jsp\">アップロード", "/download.jsp\">ダウンロード",
				"/tags.jsp\">入力部品", "/sub.jsp\">作業一覧(行のイベント)" }) {
			// Only the end of the href is fixed, so any root path written for "~/" is accepted.
			assertTrue(Pattern.compile("<a [^>]*href=\"" + Pattern.quote(link) + "</a><br>").matcher(page).find(), link);
		}
	}
}

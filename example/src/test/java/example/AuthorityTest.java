package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Authority of the UserInfo that SIGNIN on /auth.jsp fills: tag visible*Authority / disable*Authority,
 * field updateAuthority / updateGroup, screen @Authority / @GroupAuthority on display and on a post
 */
class AuthorityTest extends AbstractWebTest {

	/** true when the input pmName is read-only */
	private static boolean readOnly(final String pmPage, final String pmName) {
		// The first input with this name decides.
		final Matcher m = Pattern.compile("<input\\b[^>]*name=\"" + pmName + "\"[^>]*>").matcher(pmPage);
		assertTrue(m.find(), pmPage);
		return m.group().contains("readonly=\"readonly\"");
	}

	/**
	 * Each call starts from a fresh /auth.jsp, and SIGNIN clears the earlier user, so sign-ins do
	 * not add up.
	 */
	private String signIn(final String pmAuthority, final String pmGroup) throws Exception {
		final String page = get("/auth.jsp").body();
		final Map<String, String> form = fields(page);
		form.put("USER_CODE", "taro");
		form.put("AUTHORITY", pmAuthority);
		form.put("GROUP", pmGroup);
		return press(page, form, "SIGNIN").body();
	}

	@Test
	void authority() throws Exception {
		// a guest: no ADMIN / SIGNOUT, read-only fields, the admin screen is refused (to the first screen)
		String page = get("/auth.jsp").body();
		assertFalse(page.contains("name=\"ADMIN\""), page);
		assertFalse(page.contains("name=\"SIGNOUT\""), page);
		assertTrue(page.contains("id=\"LABEL_GUEST_NOTE\""), page);
		assertTrue(page.contains("id=\"LABEL_OTHER_NOTE\""), page);
		assertTrue(readOnly(page, "MEMO") && readOnly(page, "BUDGET"), page);
		// Displaying a refused screen redirects to /index.jsp instead of showing an error page.
		HttpResponse<String> res = get("/auth_admin.jsp");
		assertEquals(302, res.statusCode());
		assertTrue(res.headers().firstValue("Location").orElse("").endsWith("/index.jsp"), res.headers().toString());

		// authority admin without the group sales: MEMO can be changed, the admin screen is still refused
		page = signIn("admin", "support:manager");
		assertTrue(page.contains("taroさんでサインインしました。"), page);
		assertTrue(page.contains("name=\"ADMIN\"") && page.contains("name=\"SIGNOUT\""), page);
		assertFalse(page.contains("id=\"LABEL_GUEST_NOTE\"") || page.contains("id=\"LABEL_SALES_NOTE\""), page);
		assertFalse(readOnly(page, "MEMO"));
		assertTrue(readOnly(page, "BUDGET"));
		// A refused post answers with a redirect as well.
		assertEquals(302, press(page, fields(page), "ADMIN").statusCode());

		// admin of sales: the admin screen shows
		page = signIn("admin", "sales:manager");
		assertTrue(page.contains("id=\"LABEL_SALES_NOTE\"") && !page.contains("id=\"LABEL_OTHER_NOTE\""), page);
		assertFalse(readOnly(page, "BUDGET"));
		final String admin = press(page, fields(page), "ADMIN").body();
		assertTrue(admin.contains("<h1>管理画面</h1>"), admin);

		// signed out elsewhere, a post from the admin screen is refused: the first screen with EX9000
		page = press(admin, fields(admin), "BTN_BACK").body();
		page = press(page, fields(page), "SIGNOUT").body();
		assertTrue(page.contains("id=\"LABEL_GUEST_NOTE\""), page);
		// admin is the older admin page; posting from it after signing out tests the refusal of a
		// post rather than of a display.
		page = press(admin, fields(admin), "BTN_BACK").body();
		assertTrue(page.contains("セッションが切れたため、最初の画面に戻りました。"), page);
		// The hidden event name shows which event now owns the page.
		assertEquals("example.event.IndexEvent", fields(page).get("USAX_EVENT_NAME"));
	}
}

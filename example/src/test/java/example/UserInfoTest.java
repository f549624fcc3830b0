package example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/**
 * The session's WebUserInfo: the user SIGNIN sets, language and country of the settings, client IP;
 * settings.userinfo.class is empty, WebUserInfo registers itself
 */
class UserInfoTest extends AbstractWebTest {

	/**
	 * Signs in through a forwarding proxy and checks the info labels, then signs out with a direct
	 * request and checks that the address and user change.
	 */
	@Test
	void userInfo() throws Exception {
		// The sign-in page supplies the form fields that the event POST sends back.
		final HttpResponse<String> first = get("/auth.jsp");
		final Map<String, String> form = fields(first.body());
		form.put("USER_CODE", "hanako");
		form.put("USAX_EVENT_EXEC", "SIGNIN");
		// the request comes through a proxy: x-forwarded-for names the client
		final String body = form.entrySet().stream().map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
				+ URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).collect(Collectors.joining("&"));
		// Built by hand rather than through press so that the X-Forwarded-For header can be set.
		final String page = _browser.send(HttpRequest.newBuilder(first.uri().resolve("/event"))
				.header("Content-Type", "application/x-www-form-urlencoded").header("X-Forwarded-For", "192.0.2.7")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)).body();
		assertTrue(page.contains("<span id=\"LABEL_INFO_USER\">hanako</span>"), page);
		assertTrue(page.contains("<span id=\"LABEL_INFO_LANGUAGE\">ja</span>"), page);
		assertTrue(page.contains("<span id=\"LABEL_INFO_COUNTRY\">JP</span>"), page);
		assertTrue(page.contains("<span id=\"LABEL_INFO_CLIENT_IP\">192.0.2.7</span>"), page);
		// the next request comes straight from the client
		final String next = press(page, fields(page), "SIGNOUT").body();
		// Without the header the server sees the loopback address, in IPv4 or full IPv6 form
		// depending on how localhost is reached.
		assertTrue(next.matches("(?s).*<span id=\"LABEL_INFO_CLIENT_IP\">(127\\.0\\.0\\.1|0:0:0:0:0:0:0:1)</span>.*"), next);
		assertTrue(next.contains("<span id=\"LABEL_INFO_USER\">guest</span>"), next);
	}
}

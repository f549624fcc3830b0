/*
 * Gives tests an in-process copy of the web app and an HTTP client that keeps cookies. root starts
 * one Jetty server on a free port the first time any test needs it and caches its URI. get and
 * post send requests through the per-instance client, and fields scrapes a page's inputs. press
 * posts the given fields to the form's action with the chosen button in USAX_EVENT_EXEC.
 * attributes and unescape do the light HTML parsing that these rely on.
 */
package example;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.jetty.apache.jsp.JettyJasperInitializer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The example application (src/main/webapp, classes from the test classpath) in an embedded Jetty,
 * started once for all tests, and a browser: each test has its own cookies (session).
 */
public abstract class AbstractWebTest {

	/**
	 * Shared by every test instance in the JVM; it is set once, under root's lock.
	 */
	private static URI _root;

	/** a browser: keeps its cookies */
	protected final HttpClient _browser = HttpClient.newBuilder()
			.cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL)).build();

	/**
	 * Being synchronized keeps concurrent first calls from starting two servers.
	 */
	private static synchronized URI root() throws Exception {
		if (_root == null) {
			// basedir, when the build sets it, anchors the webapp path; otherwise the working
			// directory is used.
			final Path base = Path.of(System.getProperty("basedir", System.getProperty("user.dir")));
			final WebAppContext context = new WebAppContext(base.resolve("src/main/webapp").toString(), "/");
			// Parent-first class loading lets the webapp use the event classes and libraries
			// already on the test classpath.
			context.setParentLoaderPriority(true);
			// the tags' TLD and the script (META-INF/resources) are in usax-web
			context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
					".*/usax-web-[^/]*\\.jar$|.*/usax-web/target/classes/?$");
			context.addServletContainerInitializer(new JettyJasperInitializer());
			// Port 0 asks for any free port; the real port is read back from the first connector
			// after start.
			final Server server = new Server(0);
			server.setHandler(context);
			server.setStopAtShutdown(true);
			server.start();
			_root = URI.create("http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + "/");
		}
		return _root;
	}

	protected HttpResponse<String> get(final String pmPath) throws Exception {
		return _browser.send(HttpRequest.newBuilder(root().resolve(pmPath)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	protected HttpResponse<String> post(final String pmPath, final Map<String, String> pmFields) throws Exception {
		final String body = pmFields.entrySet().stream()
				.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
						+ URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
				.collect(Collectors.joining("&"));
		return _browser.send(HttpRequest.newBuilder(root().resolve(pmPath))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}

	/** the named inputs of the page's form, as the browser sends them */
	protected static Map<String, String> fields(final String pmPage) {
		final Map<String, String> ret = new LinkedHashMap<>();
		// Only input tags are read, and only double-quoted name="value" attributes count. An input
		// without a value contributes an empty string, and a later input with the same name
		// overwrites an earlier one.
		final Matcher input = Pattern.compile("<input\\b[^>]*>").matcher(pmPage);
		while (input.find()) {
			final Map<String, String> attr = attributes(input.group());
			if (attr.containsKey("name")) {
				ret.put(attr.get("name"), attr.getOrDefault("value", ""));
			}
		}
		return ret;
	}

	/** presses a button: the script posts the form to its action with USAX_EVENT_EXEC */
	protected HttpResponse<String> press(final String pmPage, final Map<String, String> pmFields, final String pmExec)
			throws Exception {
		final Matcher form = Pattern.compile("<form\\b[^>]*>").matcher(pmPage);
		if (!form.find()) {
			throw new AssertionError("no form - " + pmPage);
		}
		// Copying leaves the caller's map unchanged when the button entry is added.
		final Map<String, String> data = new LinkedHashMap<>(pmFields);
		data.put("USAX_EVENT_EXEC", pmExec);
		return post(attributes(form.group()).get("action"), data);
	}

	private static Map<String, String> attributes(final String pmTag) {
		final Map<String, String> ret = new LinkedHashMap<>();
		final Matcher attr = Pattern.compile("([\\w-]+)=\"([^\"]*)\"").matcher(pmTag);
		while (attr.find()) {
			ret.put(attr.group(1).toLowerCase(), unescape(attr.group(2)));
		}
		return ret;
	}

	private static String unescape(final String pmText) {
		final Matcher ref = Pattern.compile("&(#x[0-9a-fA-F]+|#[0-9]+|amp|lt|gt|quot|nbsp|yen);").matcher(pmText);
		final StringBuilder ret = new StringBuilder();
		while (ref.find()) {
			final String code = ref.group(1);
			final int c;
			switch (code) {
			case "amp": c = '&'; break;
			case "lt": c = '<'; break;
			case "gt": c = '>'; break;
			case "quot": c = '"'; break;
			case "nbsp": c = 0xA0; break;
			case "yen": c = 0xA5; break;
			// Numeric references are read as hex after #x or as decimal after #, so &#x41; and
			// &#65; both become A.
			default: c = code.startsWith("#x") ? Integer.parseInt(code.substring(2), 16) : Integer.parseInt(code.substring(1));
			}
			// quoteReplacement stops a decoded $ or backslash from being read as a group
			// reference.
			ref.appendReplacement(ret, Matcher.quoteReplacement(String.valueOf((char)c)));
		}
		return ref.appendTail(ret).toString();
	}
}

/*
 * Posts the download form straight to /event and reads the reply as raw bytes, since the CSV and
 * its file name are in Windows-31J rather than the UTF-8 the shared helpers decode. It checks the
 * status, the content type, the decoded attachment name and the exact CRLF-ended lines.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

/** An event writes a file to the response (UserIO.getResponseOutput): its name, content type and lines */
class DownloadTest extends AbstractWebTest {

	@Test
	void download() throws Exception {
		final HttpResponse<String> page = get("/download.jsp");
		final Map<String, String> form = fields(page.body());
		form.put("MEMO", "在庫を確認");
		form.put("USAX_EVENT_EXEC", "DOWNLOAD");
		// The form is encoded here rather than through post so that the body can be kept as a byte
		// array.
		final HttpResponse<byte[]> file = _browser.send(HttpRequest.newBuilder(page.uri().resolve("/event"))
				.header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form.entrySet().stream()
						.map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "="
								+ URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
						.collect(Collectors.joining("&")))).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, file.statusCode());
		assertEquals("text/csv;charset=Windows-31J", file.headers().firstValue("Content-Type").orElse(null));
		// the file name is sent in Windows-31J
		final Charset sjis = Charset.forName("Windows-31J");
		// Header text arrives as ISO-8859-1 characters, so turning it back into bytes and decoding
		// them as Windows-31J recovers the Japanese name.
		assertEquals("attachment; filename=\"メモ.csv\";", new String(file.headers().firstValue("Content-Disposition")
				.orElse("").getBytes(StandardCharsets.ISO_8859_1), sjis));
		assertEquals("番号,メモ\r\n1,在庫を確認\r\n", new String(file.body(), sjis));
	}
}

/*
 * Sends files to the upload screen in three ways: one multipart post of the whole file, the same
 * bytes in 10-byte RESUMEDATA parts followed by a normal SAVE, and a file over the size limit.
 * postMultipart builds the body by hand, with the text fields first and the file part last.
 */
package example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** A file posted with a multipart form, a file sent in parts by the file tag (RESUMEDATA), the size limit */
class UploadTest extends AbstractWebTest {

	private static final String FILE = "報告.txt";
	/**
	 * The bytes are UTF-8, so DATA is 36 bytes long, and both SAVE replies must report that byte
	 * count, not a character count.
	 */
	private static final byte[] DATA = "売上を集計しました\n2行目\n".getBytes(StandardCharsets.UTF_8);

	@Test
	void plainMultipart() throws Exception {
		final Map<String, String> form = fields(get("/upload.jsp").body());
		// The file fields are left out of the text parts; PLAIN then travels as the file part
		// itself.
		form.remove("PLAIN");
		form.remove("CHUNK");
		form.put("USAX_EVENT_EXEC", "SAVE");
		final HttpResponse<String> saved = postMultipart("/event", form, "PLAIN", FILE, DATA);
		assertTrue(saved.body().contains(FILE + "(" + DATA.length + "バイト)を受け取りました。先頭行「売上を集計しました」"), saved.body());
	}

	@Test
	void chunked() throws Exception {
		String page = get("/upload.jsp").body();
		// the script's ChankFileUploader: parts posted to the screen's own page, the last with APPEND=false
		for (int pos = 0; pos < DATA.length; pos += 10) {
			final Map<String, String> part = new LinkedHashMap<>();
			// The hidden fields are read again from the latest reply on each pass, since every
			// part is answered with a fresh page.
			for (final String key : new String[] { "USAX_PROCESS_ID", "USAX_IS_UPDATED", "USAX_FRAME_NAME",
					"USAX_EVENT_NAME", "USAX_EVENT_PAGE", "USAX_SECURITY_HASH" }) {
				part.put(key, fields(page).get(key));
			}
			part.put("USAX_EVENT_EXEC", "RESUMEDATA");
			part.put("USAX_TEMPORARY_FIELD", "CHUNK");
			part.put("USAX_TEMPORARY_NAME", FILE);
			// This is true while more bytes follow: the parts start at 0, 10, 20 and 30, and only
			// the last, 6 bytes long, sends false.
			part.put("USAX_TEMPORARY_APPEND", String.valueOf(pos + 10 < DATA.length));
			page = postMultipart(fields(page).get("USAX_EVENT_PAGE"), part, "USAX_TEMPORARY_FILE", "chank",
					Arrays.copyOfRange(DATA, pos, Math.min(pos + 10, DATA.length))).body();
			assertTrue(page.contains("id=\"USAX_MESSAGE_RESULT\" value=\"SUCCESS\""), page);
		}
		final Map<String, String> form = fields(page);
		// After the last part the screen holds the file name in CHUNK_PATH, and the SAVE that
		// follows reports all 36 bytes.
		assertEquals(FILE, form.get("CHUNK_PATH"));
		form.remove("PLAIN");
		form.remove("CHUNK");
		final String saved = press(page, form, "SAVE").body();
		assertTrue(saved.contains(FILE + "(" + DATA.length + "バイト)を受け取りました。先頭行「売上を集計しました」"), saved);
	}

	@Test
	void sizeLimit() throws Exception {
		final Map<String, String> form = fields(get("/upload.jsp").body());
		form.put("USAX_EVENT_EXEC", "SAVE");
		// The file is 2 MiB of zeros; the reply must name the size limit and contain no receipt
		// message.
		final HttpResponse<String> refused = postMultipart("/event", form, "PLAIN", "big.bin", new byte[2 * 1024 * 1024]);
		assertTrue(refused.body().contains("request size over"), refused.body());
		assertFalse(refused.body().contains("バイト)を受け取りました"), refused.body());
	}

	/** a multipart post as the browser and the script send it: text parts URL-encoded (UserIO decodes them) */
	private HttpResponse<String> postMultipart(final String pmPath, final Map<String, String> pmFields,
			final String pmField, final String pmFile, final byte[] pmData) throws Exception {
		final String boundary = "----UploadTestBoundary";
		final ByteArrayOutputStream body = new ByteArrayOutputStream();
		for (final Map.Entry<String, String> field : pmFields.entrySet()) {
			// Each text part body is URL-encoded the way the page's script sends it, so values
			// such as the file name travel as ASCII.
			body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field.getKey() + "\"\r\n\r\n"
					+ URLEncoder.encode(field.getValue(), StandardCharsets.UTF_8) + "\r\n").getBytes(StandardCharsets.UTF_8));
		}
		body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + pmField + "\"; filename=\"" + pmFile
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
		body.write(pmData);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
		// The base URI comes from a GET of /usax/usax.js, and pmPath is resolved against it, which
		// keeps the same host and port.
		return _browser.send(HttpRequest.newBuilder(get("/usax/usax.js").uri().resolve(pmPath))
				.header("Content-Type", "multipart/form-data; boundary=" + boundary)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(),
				HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
	}
}

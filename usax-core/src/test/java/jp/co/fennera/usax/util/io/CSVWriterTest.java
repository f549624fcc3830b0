/*
 * Writes rows into a byte buffer with a tab delimiter and a header row. It checks that a value
 * containing a quote is quoted with the quote doubled, that a BigDecimal keeps its scale, and that
 * a row with an unwritable value is refused and left out of the row count.
 */
package jp.co.fennera.usax.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.context.UserContext;

/**
 * CSV書出し
 */
class CSVWriterTest {

	@Test
	void writesHeaderEscapesAndKeepsEmptyFields() {
		UserContext.get().clear();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// The column "T:ID" is headed "ID" in the output, so the text up to the colon is dropped
		// from the header.
		try (CSVWriter csv = new CSVWriter(out, "UTF-8", new String[] {"T:ID", "NAME", "AMOUNT"})) {
			csv.setHeader(true);
			csv.setDelimiter('\t');
			Map<String, Object> row = new HashMap<>();
			row.put("NAME", "a\"b");
			row.put("AMOUNT", new BigDecimal("12.50"));
			csv.putAll(row);
			csv.next();
			// A plain Object has no writable form, so next throws and the count stays at the one
			// row already written.
			csv.put("T:ID", new Object());
			assertThrows(USAXException.class, csv::next);
			assertEquals(1, csv.getRows());
		}
		// an empty first field stays: the row starts with the delimiter
		assertEquals("ID\tNAME\tAMOUNT\n\t\"a\"\"b\"\t12.50\n", out.toString(StandardCharsets.UTF_8));
	}
}

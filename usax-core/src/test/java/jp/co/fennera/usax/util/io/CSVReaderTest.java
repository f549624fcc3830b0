/*
 * Reads a three-column CSV whose header supplies the column names. A quoted field may hold commas
 * and doubled quotes. A row with too few fields throws, and the reader then reports the end.
 */
package jp.co.fennera.usax.util.io;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.USAXException;

/**
 * CSV読込み
 */
class CSVReaderTest {

	@Test
	void readsHeaderQuotesAndChecksColumns() {
		String csv = "ID,NAME,NOTE\n1,\"Sato, \"\"Ken\"\"\",\n2,x\n";
		try (CSVReader reader = new CSVReader(new ByteArrayInputStream(csv.getBytes(StandardCharsets.UTF_8)), "UTF-8")) {
			assertArrayEquals(new String[] {"ID", "NAME", "NOTE"}, reader.getColumnNames());
			assertTrue(reader.next());
			assertEquals("Sato, \"Ken\"", reader.get("NAME"));
			// getMap keys ignore case, and the empty trailing field reads as "", not null.
			assertEquals("", reader.getMap().get("note"));
			// "2,x" has two fields against three columns, so next rejects it; the call after that
			// returns false because no rows remain.
			assertThrows(USAXException.class, reader::next);
			assertFalse(reader.next());
		}
	}
}

package example;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeEach;

/**
 * The items screen (/items.jsp) on MariaDB. Before each test the tables are created from the
 * application's schema file and items holds A01 ... A07 (name item7 ... item1, price 1000 ... 7000,
 * 2024-01-01 ... 2024-01-07, version 1).
 */
abstract class ItemWebTest extends AbstractWebTest {

	/** the database of jdbc/default.xml */
	protected static Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/test", "root", "");
	}

	/**
	 * Runs before each test, so every test starts from the same seven rows whatever earlier tests
	 * inserted, changed or deleted.
	 */
	@BeforeEach
	void items() throws Exception {
		final Path base = Path.of(System.getProperty("basedir", System.getProperty("user.dir")));
		final String schema = Files.readString(base.resolve("src/main/resources/schema.sql"), StandardCharsets.UTF_8);
		try (Connection db = connect(); Statement sql = db.createStatement()) {
			// Comment lines are removed before splitting on ";", so the schema may hold ";" only
			// between statements.
			for (final String one : schema.replaceAll("(?m)^--.*$", "").split(";")) {
				// The text after the last ";" is blank and is skipped.
				if (!one.isBlank()) {
					sql.execute(one);
				}
			}
			// Clears rows left by an earlier test before the seven rows are added.
			sql.execute("DELETE FROM items");
			try (PreparedStatement row = db.prepareStatement(
					"INSERT INTO items (code, name, price, sale_date, category, version) VALUES (?, ?, ?, ?, ?, 1)")) {
				// Row i gets code A0i, name item(8-i), price 1000*i, date 2024-01-0i and category
				// 0(1 + i % 3). For example, i = 3 gives A03, item5, 3000, 2024-01-03, 01.
				for (int i = 1; i <= 7; i++) {
					row.setString(1, "A0" + i);
					row.setString(2, "item" + (8 - i));
					row.setInt(3, 1000 * i);
					row.setString(4, "2024-01-0" + i);
					row.setString(5, "0" + (1 + i % 3));
					row.executeUpdate();
				}
			}
		}
	}

	/** runs an SQL change (another user of the table) */
	protected static void execute(final String pmSQL) throws Exception {
		try (Connection db = connect(); Statement sql = db.createStatement()) {
			sql.execute(pmSQL);
		}
	}

	/** the rows of a query, one line a row, its columns joined by "|" */
	protected static String query(final String pmSQL) throws Exception {
		final StringBuilder ret = new StringBuilder();
		try (Connection db = connect(); Statement sql = db.createStatement(); ResultSet rs = sql.executeQuery(pmSQL)) {
			while (rs.next()) {
				// Columns are joined by "|" and each row ends in a newline. No rows give "", and a
				// SQL NULL is written as null.
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
					ret.append(i == 1 ? "" : "|").append(rs.getString(i));
				}
				ret.append("\n");
			}
		}
		return ret.toString();
	}

	/** posts the page's inputs with the changes pmField=value ... and USAX_EVENT_EXEC=pmExec */
	protected String press(final String pmPage, final String pmExec, final String... pmField) throws Exception {
		// Starts from every input of the page so the post carries its hidden fields. pmField holds
		// name/value pairs, and an odd count throws.
		final Map<String, String> form = fields(pmPage);
		for (int i = 0; i < pmField.length; i += 2) {
			form.put(pmField[i], pmField[i + 1]);
		}
		return press(pmPage, form, pmExec).body();
	}

	/** the codes the list shows */
	protected static List<String> codes(final String pmPage) {
		final List<String> ret = new ArrayList<>();
		// The pattern must match the written first cell exactly, including the two spaces.
		final Matcher cell = Pattern.compile("<tr><td  class=\"DEFAULT_LIST_CELL\">([^<]*)</td>").matcher(pmPage);
		while (cell.find()) {
			ret.add(cell.group(1));
		}
		return ret;
	}

	/** the messages of the page */
	protected static String messages(final String pmPage) {
		final Matcher msg = Pattern.compile("<p id=\"USAX_MESSAGES\">(.*?)</p>").matcher(pmPage);
		// Returns null when the page has no message paragraph. Otherwise it returns the raw HTML,
		// with <br> after each message.
		return msg.find() ? msg.group(1) : null;
	}
}

/*
 * Uses the "mariadb" transaction configuration to create a table and commit one row. It then
 * updates the row in a transaction closed without commit, and reads it back to show the update was
 * rolled back. The second test opens a configuration whose connection fails and checks that the
 * error text leaves out the password.
 */
package jp.co.fennera.usax.appl.domain.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;

/**
 * jdbc/mariadb.xml のトランザクション(driverモード)で JDBCObject の検索・更新、コミット、close時のロールバック。
 */
class TransactionTest {

	@Test
	void commitAndRollbackOnClose() throws Exception {
		try (TransactionIF trax = TransactionFactory.get("mariadb")) {
			trax.begin();
			final JDBCObjectIF jdbc = trax.getConnection();
			jdbc.update("DROP TABLE IF EXISTS usax_trax");
			jdbc.update("CREATE TABLE usax_trax (id INT PRIMARY KEY, name VARCHAR(20), at DATETIME)");
			// A java.util.Date parameter is bound as a timestamp and fills the DATETIME column,
			// which the later select requires to be not null.
			assertEquals(1, jdbc.update("INSERT INTO usax_trax (id, name, at) VALUES (?, ?, ?)", new Object[] { 1, "first", new Date() }));
			trax.commit();
		}

		try (TransactionIF trax = TransactionFactory.get("mariadb")) {
			trax.begin();
			// The update reports one row, but no commit follows, so closing the transaction rolls
			// it back.
			assertEquals(1, trax.getConnection().update("UPDATE usax_trax SET name = ? WHERE id = ?", new Object[] { "second", 1 }));
		}

		try (TransactionIF trax = TransactionFactory.get("mariadb")) {
			trax.begin();
			try (JDBCResultIF res = trax.getConnection().select("SELECT name FROM usax_trax WHERE id = ? AND at IS NOT NULL", new Object[] { 1 })) {
				res.next();
				// Still "first", so the uncommitted "second" was discarded.
				assertEquals("first", res.getString("name"));
			}
		}
	}

	@Test
	void connectErrorLeavesOutPassword() throws Exception {
		// The "closed" configuration cannot connect; the failure comes from getConnection, not
		// from begin.
		try (TransactionIF trax = TransactionFactory.get("closed")) {
			trax.begin();
			final DataBaseException ex = assertThrows(DataBaseException.class, () -> trax.getConnection());
			// The exception text must not contain the configured password; passing it as the
			// failure message shows the text if the check fails.
			assertFalse(ex.toString().contains("secret"), ex.toString());
		}
	}
}

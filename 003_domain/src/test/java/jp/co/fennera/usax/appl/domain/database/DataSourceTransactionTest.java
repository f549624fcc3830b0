package jp.co.fennera.usax.appl.domain.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.jndi.InitialContextFactory;

/**
 * D2: jndi/d2.properties のJNDIから取得するDataSource(datasourceモード)と、JTAのUserTransaction(transaction-api)。
 */
class DataSourceTransactionTest {

	@Test
	void dataSourceAndUserTransaction() throws Exception {
		try (TransactionIF trax = TransactionFactory.get("d2")) {
			trax.begin();
			final JDBCObjectIF jdbc = trax.getConnection();
			jdbc.update("DROP TABLE IF EXISTS usax_d2");
			jdbc.update("CREATE TABLE usax_d2 (id INT PRIMARY KEY)");
			jdbc.update("INSERT INTO usax_d2 (id) VALUES (?)", new Object[] { 1 });
			trax.commit();
		}

		final UserTransaction jta = (UserTransaction) InitialContextFactory.get("d2").lookup("usax/UserTransaction");
		try (TransactionIF trax = TransactionFactory.get("d2jta")) {
			trax.begin();
			assertEquals(Status.STATUS_ACTIVE, jta.getStatus());
			try (JDBCResultIF res = trax.getConnection().select("SELECT COUNT(*) AS n FROM usax_d2")) {
				res.next();
				assertEquals(1, res.getInteger("n"));
			}
			trax.commit();
			assertEquals(Status.STATUS_NO_TRANSACTION, jta.getStatus());
		}

		// 接続せずに閉じてもUserTransactionを終える
		try (TransactionIF trax = TransactionFactory.get("d2jta")) {
			trax.begin();
		}
		assertEquals(Status.STATUS_NO_TRANSACTION, jta.getStatus());
	}
}

/*
 * Runs against a database reached through JNDI under two configurations. "jndi" uses plain
 * DataSource transactions, and "jndijta" has DomainHandler drive a JTA UserTransaction. The test
 * creates a table, commits rows through each, checks that closing a jndijta handler without commit
 * rolls the row back, and checks that closing one that never connected still ends the
 * UserTransaction.
 */
package jp.co.fennera.usax.appl.domain.database;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import java.util.Properties;

import javax.transaction.Status;
import javax.transaction.UserTransaction;

import org.junit.jupiter.api.Test;

import com.arjuna.ats.jdbc.common.jdbcPropertyManager;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.jndi.InitialContextFactory;

/**
 * jndi/jndi.properties のJNDIから取得するDataSource(datasourceモード)と、JTAのUserTransaction(transaction-api)。
 */
class DataSourceTransactionTest {

	@Test
	void dataSourceAndUserTransaction() throws Exception {
		// The jndi handler recreates the table holding only id 1 and commits, giving the later
		// sums a fixed start.
		try (DomainHandler trax = DomainHandler.getMyInstance("jndi")) {
			trax.begin();
			final JDBCObjectIF jdbc = trax.getConnection(null);
			jdbc.update("DROP TABLE IF EXISTS usax_datasource");
			jdbc.update("CREATE TABLE usax_datasource (id INT PRIMARY KEY)");
			jdbc.update("INSERT INTO usax_datasource (id) VALUES (?)", new Object[] { 1 });
			trax.commit();
		}

		// Looks up the same UserTransaction the jndijta handler uses, so its status can be checked
		// from outside.
		final UserTransaction jta = (UserTransaction) InitialContextFactory.get("jndi").lookup("usax/UserTransaction");
		// TransactionalDriverはjndi/jndi.propertiesの環境でusax/mariadbを引く
		final Properties jndi = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/jndi/jndi.properties")) {
			jndi.load(in);
		}
		// The transactional driver needs the JNDI environment to find the data source, so the
		// properties file is loaded and handed to its settings before the first jndijta handler
		// opens.
		jdbcPropertyManager.getJDBCEnvironmentBean().setJndiProperties(jndi);
		try (DomainHandler trax = DomainHandler.getMyInstance("jndijta")) {
			trax.begin();
			// begin on the jndijta handler has started the UserTransaction, and commit below ends
			// it.
			assertEquals(Status.STATUS_ACTIVE, jta.getStatus());
			trax.getConnection(null).update("INSERT INTO usax_datasource (id) VALUES (?)", new Object[] { 2 });
			trax.commit();
			assertEquals(Status.STATUS_NO_TRANSACTION, jta.getStatus());
		}
		// commitせずに閉じるとUserTransactionごと取り消す
		try (DomainHandler trax = DomainHandler.getMyInstance("jndijta")) {
			trax.begin();
			// The row with id 3 is written but not committed, so closing the handler must undo it.
			trax.getConnection(null).update("INSERT INTO usax_datasource (id) VALUES (?)", new Object[] { 3 });
		}
		try (DomainHandler trax = DomainHandler.getMyInstance("jndi")) {
			trax.begin();
			try (JDBCResultIF res = trax.getConnection(null).select("SELECT COUNT(*) AS n, SUM(id) AS s FROM usax_datasource")) {
				res.next();
				// Only ids 1 and 2 remain: the count is 2 and the sum is 3, while a surviving id 3
				// would make them 3 and 6.
				assertEquals(2, res.getInteger("n"));
				assertEquals(3, res.getInteger("s"));
			}
		}

		// 接続せずに閉じてもUserTransactionを終える
		try (DomainHandler trax = DomainHandler.getMyInstance("jndijta")) {
			// begin without getConnection: the UserTransaction starts but no connection joins it.
			trax.begin();
		}
		// Closing that handler still ended the UserTransaction.
		assertEquals(Status.STATUS_NO_TRANSACTION, jta.getStatus());
	}
}

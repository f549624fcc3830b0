package jp.co.fennera.usax.appl.domain.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;

/**
 * D3: EntityObject の登録・検索・更新・削除(SQLFactoryのテンプレート経由)。
 */
class EntityObjectTest {

	@Test
	void insertFindUpdateDelete() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("mariadb")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("mariadb", null);
			jdbc.update("DROP TABLE IF EXISTS usax_d3");
			jdbc.update("CREATE TABLE usax_d3 (id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(9,2), note VARCHAR(20))");

			final EntityObjectIF row = new EntityObject(jdbc, "usax_d3");
			row.setInteger("id", 1);
			row.setString("name", "apple");
			row.setDecimal("price", new BigDecimal("1.50"));
			row.setString("note", null);
			assertEquals(1, row.insert());

			final EntityObjectIF change = new EntityObject(jdbc, "usax_d3");
			change.setString("name", "pear");
			change.getFilter().add("id", 1);
			assertEquals(1, change.update());

			final EntityObjectIF find = new EntityObject(jdbc, "usax_d3");
			find.getFilter().add("id", 1);
			try (EntitySetIF set = find.find()) {
				assertTrue(set.next());
				final EntityObjectIF got = set.get();
				assertEquals("pear", got.getString("name"));
				assertEquals(new BigDecimal("1.50"), got.getDecimal("price"));
			}

			final EntityObjectIF remove = new EntityObject(jdbc, "usax_d3");
			remove.getFilter().add("id", 1);
			assertEquals(1, remove.delete());
			assertFalse(find.exists());
			handler.commit();
		}
	}
}

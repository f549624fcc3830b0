/*
 * Runs an entity object through insert, update, find, delete, fill and the aggregates on MariaDB,
 * then through Blob and Clob handling on MariaDB BLOB/TEXT columns and PostgreSQL OID columns.
 * Values set on an EntityObject are the columns written by insert and update. getFilter supplies
 * the condition for update, find, fill, delete, exists and the aggregates. fill loads the matched
 * row back into the same object, so later getters and a following update or insert work on those
 * values. Each test recreates its table inside one handler transaction and commits at the end.
 */
package jp.co.fennera.usax.appl.domain.entity.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.util.common.Values;

/**
 * EntityObject の登録・検索・更新・削除(SQLFactoryのテンプレート経由)、fill・集計・存在確認とBlob/Clob。
 */
class EntityObjectTest {

	@Test
	void insertFindUpdateDelete() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("mariadb")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("mariadb", null);
			jdbc.update("DROP TABLE IF EXISTS usax_entity_crud");
			jdbc.update("CREATE TABLE usax_entity_crud (id INT PRIMARY KEY, name VARCHAR(20), price DECIMAL(9,2), note VARCHAR(20))");

			final EntityObjectIF row = new EntityObject(jdbc, "usax_entity_crud");
			row.setInteger("id", 1);
			row.setString("name", "apple");
			row.setDecimal("price", new BigDecimal("1.50"));
			// note is set to null explicitly, and insert still writes one row.
			row.setString("note", null);
			assertEquals(1, row.insert());

			final EntityObjectIF change = new EntityObject(jdbc, "usax_entity_crud");
			change.setString("name", "pear");
			change.getFilter().add("id", 1);
			// Only name is set on this object. The later find still sees price 1.50, so the update
			// left the unset columns as they were.
			assertEquals(1, change.update());

			final EntityObjectIF find = new EntityObject(jdbc, "usax_entity_crud");
			find.getFilter().add("id", 1);
			// The set is closed by try-with-resources; next must be called before get returns a
			// row.
			try (EntitySetIF set = find.find()) {
				assertTrue(set.next());
				final EntityObjectIF got = set.get();
				assertEquals("pear", got.getString("name"));
				assertEquals(new BigDecimal("1.50"), got.getDecimal("price"));
			}

			final EntityObjectIF remove = new EntityObject(jdbc, "usax_entity_crud");
			remove.getFilter().add("id", 1);
			assertEquals(1, remove.delete());
			// find's filter still holds id = 1, so exists now reports false.
			assertFalse(find.exists());
			handler.commit();
		}
	}

	@Test
	void fillAggregateAndLobs() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("mariadb")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("mariadb", null);
			jdbc.update("DROP TABLE IF EXISTS usax_entity_lob");
			jdbc.update("CREATE TABLE usax_entity_lob (id INT PRIMARY KEY, qty INT, flag SMALLINT, blob_img BLOB, clob_memo TEXT)");
			for (int i = 1; i <= 3; i++) {
				final EntityObjectIF row = new EntityObject(jdbc, "usax_entity_lob");
				row.setInteger("id", i);
				row.setInteger("qty", i * 10);
				// Each row gets a one-byte Blob holding its id and a Clob reading memo plus the
				// id.
				row.setBlob("blob_img", new Values.BValue(new byte[] { (byte) i }));
				row.setClob("clob_memo", new Values.CValue(("memo" + i).getBytes()));
				assertEquals(1, row.insert());
			}

			final EntityObjectIF all = new EntityObject(jdbc, "usax_entity_lob");
			assertEquals(3, all.count());
			// qty values are 10, 20 and 30, giving sum 60, min 10 and max 30.
			assertEquals(0, new BigDecimal(60).compareTo(all.sum("qty")));
			// min and max are compared through String.valueOf, so the test does not depend on
			// their returned type.
			assertEquals("10", String.valueOf(all.min("qty")));
			assertEquals("30", String.valueOf(all.max("qty")));
			assertTrue(all.exists());
			try (EntitySetIF set = all.find()) {
				assertEquals(3, set.count());
			}

			// 1行を読み込み、Blob/Clobを更新し、別のidで複写する
			final EntityObjectIF one = new EntityObject(jdbc, "usax_entity_lob");
			one.getFilter().add("id", 2);
			// fill loads row 2 into this same object and returns the matched count.
			assertEquals(1, one.fill());
			assertArrayEquals(new byte[] { 2 }, one.getBlob("blob_img").getBytes());
			assertEquals("memo2", one.getString("clob_memo"));
			// flag was never inserted, so it reads back as null rather than 0.
			assertNull(one.getInteger("flag"));
			one.setBlob("blob_img", new Values.BValue(new byte[] { 9 }));
			one.setClob("clob_memo", new Values.CValue("memo9".getBytes()));
			// The id = 2 filter still limits the update; the second fill confirms the new Blob and
			// Clob were stored.
			assertEquals(1, one.update());
			assertEquals(1, one.fill());
			assertArrayEquals(new byte[] { 9 }, one.getBytes("blob_img"));
			assertEquals("memo9", one.getString("clob_memo"));
			// Changing id and inserting again copies row 2's current values, including the new
			// LOBs, into a new row 4.
			one.setInteger("id", 4);
			assertEquals(1, one.insert());

			// フィルタなしの削除はカラム値を条件とする
			final EntityObjectIF remove = new EntityObject(jdbc, "usax_entity_lob");
			remove.setInteger("id", 4);
			assertEquals(1, remove.delete());
			// The copy is gone and rows 1 to 3 remain.
			assertEquals(3, all.count());
			handler.commit();
		}
	}

	/** On PostgreSQL: Blob and Clob columns of type oid are inserted, read, updated with new and null values, and deleted */
	@Test
	void postgresLobs() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("pgsql")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("pgsql", null);
			jdbc.update("DROP TABLE IF EXISTS usax_entity_oid");
			jdbc.update("CREATE TABLE usax_entity_oid (id INT PRIMARY KEY, blob_pic OID, clob_memo OID)");
			final EntityObjectIF row = new EntityObject(jdbc, "usax_entity_oid");
			row.setInteger("id", 1);
			row.setBlob("blob_pic", new Values.BValue(new byte[] { 1, 127, -128 }));
			// The Clob bytes are UTF-8 and include non-ASCII text, which must read back unchanged
			// through getString.
			row.setClob("clob_memo", new Values.CValue("メモpen".getBytes(StandardCharsets.UTF_8)));
			assertEquals(1, row.insert());

			final EntityObjectIF one = new EntityObject(jdbc, "usax_entity_oid");
			one.getFilter().add("id", 1);
			try (EntitySetIF set = one.find()) {
				assertTrue(set.next());
				// Byte values at both ends of the signed range check the Blob round trip through
				// the OID column.
				assertArrayEquals(new byte[] { 1, 127, -128 }, set.get().getBlob("blob_pic").getBytes());
			}
			assertEquals(1, one.fill());
			assertEquals("メモpen", one.getString("clob_memo"));
			one.setBlob("blob_pic", new Values.BValue(new byte[] { 9 }));
			one.setClob("clob_memo", new Values.CValue("memo9".getBytes()));
			assertEquals(1, one.update());
			assertEquals(1, one.fill());
			assertArrayEquals(new byte[] { 9 }, one.getBytes("blob_pic"));
			assertEquals("memo9", one.getString("clob_memo"));
			// The casts select the BValue and CValue overloads for a null argument.
			one.setBlob("blob_pic", (Values.BValue) null);
			one.setClob("clob_memo", (Values.CValue) null);
			assertEquals(1, one.update());
			assertEquals(1, one.fill());
			// After the null update, both OID columns read back as null.
			assertNull(one.getObject("blob_pic"));
			assertNull(one.getObject("clob_memo"));
			assertEquals(1, one.delete());
			assertFalse(one.exists());
			handler.commit();
		}
	}
}

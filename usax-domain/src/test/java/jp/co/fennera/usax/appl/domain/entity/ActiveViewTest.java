/*
 * Exercises two view types against a database reached through DomainHandler: a raw SQL view whose
 * @prm: and @context: placeholders are filled from the filter's condition map or the context, and
 * an entity view that links and joins further tables and can count, fill, update and delete. Each
 * test opens a handler, begins a transaction, drops and recreates its tables, seeds rows with
 * plain SQL, then checks the views. Commit comes last, inside the try-with-resources that closes
 * the handler. Two tests run on MariaDB and one on PostgreSQL, chosen by the name passed to
 * getMyInstance and getConnection.
 */
package jp.co.fennera.usax.appl.domain.entity;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;

/**
 * ActiveSQLView と ActiveEntitiesView(link・join)の検索・集計・更新・削除。
 */
class ActiveViewTest {

	@Test
	void sqlViewAndEntitiesView() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("mariadb")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("mariadb", null);
			// Dropping first makes each run start from the same seeded rows, whatever a prior run
			// left behind.
			jdbc.update("DROP TABLE IF EXISTS usax_view_item, usax_view_category, usax_view_note");
			jdbc.update("CREATE TABLE usax_view_item (id INT PRIMARY KEY, name VARCHAR(20), cat CHAR(1))");
			jdbc.update("CREATE TABLE usax_view_category (cat CHAR(1) PRIMARY KEY, label VARCHAR(20))");
			jdbc.update("CREATE TABLE usax_view_note (id INT PRIMARY KEY, note VARCHAR(20))");
			jdbc.update("INSERT INTO usax_view_item VALUES (1,'pen','X'),(2,'ink','Y'),(3,'cup','X')");
			jdbc.update("INSERT INTO usax_view_category VALUES ('X','tools'),('Y','stock')");
			jdbc.update("INSERT INTO usax_view_note VALUES (1,'blue'),(2,'red')");

			final ActiveSQLView sql = new ActiveSQLView(jdbc, "SELECT id, name FROM usax_view_item WHERE cat = @prm:cat ORDER BY id");
			sql.getFilter().getConditionMap().put("cat", "X");
			// cat X matches ids 1 and 3, so fill reports 2 rows, and the current row is the first
			// by ORDER BY id, which is pen.
			assertEquals(2, sql.fill());
			assertEquals("pen", sql.getString("name"));
			// The sum over the filled rows is 1 + 3 = 4; compareTo is used so the scale of the
			// returned BigDecimal does not matter.
			assertEquals(0, new BigDecimal(4).compareTo(sql.sum("id")));
			assertEquals("1 3", sql.min("id") + " " + sql.max("id"));

			final ActiveEntitiesView view = new ActiveEntitiesView(jdbc, "usax_view_item");
			view.addReturnValue("usax_view_item", "name");
			view.addLinkEntity("usax_view_category", "b", new String[] { "cat", "label != @null" });
			view.addReturnValue("b", "label");
			view.addJoinEntity("usax_view_note", "c", new String[] { "id", "note not in @val:('red')" }, "left");
			view.addReturnValue("c", "note");
			// A count of 3 keeps every item. That includes item 3, which has no note row, and item
			// 2, whose note is the excluded 'red'.
			assertEquals(3, view.count());
			// The filter key is qualified with the base table name because id also exists in the
			// joined note table.
			view.getFilter().add("usax_view_item.id", 1);
			assertEquals(1, view.fill());
			// Return values from all three tables are read by bare column name from the one filled
			// row.
			assertEquals("pen tools blue", view.getString("name") + " " + view.getString("label") + " " + view.getString("note"));

			final ActiveEntitiesView note = new ActiveEntitiesView(jdbc, "usax_view_note");
			note.setString("note", "gray");
			note.getFilter().add("id", 2);
			// Update and delete both use the id = 2 filter, and each touches one row.
			assertEquals(1, note.update());
			assertEquals(1, note.delete());
			// Row 1 ('blue') is still in the table, so a false result shows exists applies the
			// same id = 2 filter.
			assertFalse(note.exists());
			handler.commit();
		}
	}

	/** A view's delete with no filter takes its column values as the condition; @prm: and @context: may end the SQL or a bracket, or open one; a name that starts another keeps to itself */
	@Test
	void deleteWithoutFilterAndParameterAtEnd() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("mariadb")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("mariadb", null);
			jdbc.update("DROP TABLE IF EXISTS usax_view_item");
			jdbc.update("CREATE TABLE usax_view_item (id INT PRIMARY KEY, name VARCHAR(20), cat CHAR(1))");
			jdbc.update("INSERT INTO usax_view_item VALUES (1,'pen','X'),(2,'ink','Y'),(3,'cup','X')");

			final ActiveSQLView sql = new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE cat = @prm:cat");
			sql.getFilter().getConditionMap().put("cat", "X");
			// The placeholder ends the SQL text here; its value is still bound and matches ids 1
			// and 3.
			assertEquals(2, sql.fill());
			final ActiveSQLView bracket = new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE (cat = @prm:cat)");
			bracket.getFilter().getConditionMap().put("cat", "X");
			assertEquals(2, bracket.fill());
			final ActiveSQLView opening = new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE (@prm:cat = cat)");
			opening.getFilter().getConditionMap().put("cat", "X");
			assertEquals(2, opening.fill());
			// @prm:catname must not be read as @prm:cat followed by name. With cat X (pen, cup)
			// and name not pen, only cup remains, giving 1.
			final ActiveSQLView prefix = new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE cat = @prm:cat AND name <> @prm:catname");
			prefix.getFilter().getConditionMap().put("cat", "X");
			prefix.getFilter().getConditionMap().put("catname", "pen");
			assertEquals(1, prefix.fill());
			// All three rows are expected, whether @context:usercode ends the text, ends a bracket
			// or opens one.
			assertEquals(3, new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE name <> @context:usercode").fill());
			assertEquals(3, new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE (name <> @context:usercode)").fill());
			assertEquals(3, new ActiveSQLView(jdbc, "SELECT id FROM usax_view_item WHERE (@context:usercode <> name)").fill());

			final ActiveEntitiesView view = new ActiveEntitiesView(jdbc, "usax_view_item");
			// With no filter, delete takes the set column values as its condition, here id = 3.
			view.setInteger("id", 3);
			assertEquals(1, view.delete());
			// A fresh view with no filter counts the remaining ids 1 and 2.
			assertEquals(2, new ActiveEntitiesView(jdbc, "usax_view_item").count());
			handler.commit();
		}
	}

	/** On PostgreSQL: a view's delete on one table, by filter and by column values, and with a linked table */
	@Test
	void postgresDelete() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("pgsql")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("pgsql", null);
			jdbc.update("DROP TABLE IF EXISTS usax_view_item, usax_view_category");
			jdbc.update("CREATE TABLE usax_view_item (id INT PRIMARY KEY, name VARCHAR(20), cat CHAR(1))");
			jdbc.update("CREATE TABLE usax_view_category (cat CHAR(1) PRIMARY KEY, label VARCHAR(20))");
			jdbc.update("INSERT INTO usax_view_item VALUES (1,'pen','X'),(2,'ink','Y'),(3,'cup','X')");
			jdbc.update("INSERT INTO usax_view_category VALUES ('X','tools'),('Y','stock')");

			final ActiveEntitiesView byFilter = new ActiveEntitiesView(jdbc, "usax_view_item");
			byFilter.getFilter().add("id", 3);
			assertEquals(1, byFilter.delete());
			final ActiveEntitiesView byValue = new ActiveEntitiesView(jdbc, "usax_view_item");
			byValue.setInteger("id", 1);
			// Delete by column value removes id 1, the same as on MariaDB.
			assertEquals(1, byValue.delete());

			final ActiveEntitiesView linked = new ActiveEntitiesView(jdbc, "usax_view_item");
			linked.addLinkEntity("usax_view_category", "b", new String[] { "cat" });
			// The filter may name a column of the linked alias b; only item 2 has category Y,
			// labelled stock.
			linked.getFilter().add("b.label", "stock");
			assertEquals(1, linked.delete());
			// Ids 3, 1 and 2 have been removed in turn, so the table is now empty.
			assertFalse(new ActiveEntitiesView(jdbc, "usax_view_item").exists());
			handler.commit();
		}
	}
}

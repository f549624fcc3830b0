/*
 * Checks the conditions an entity filter builds, run against a five-row MariaDB table. The ids
 * helper applies one condition to a fresh EntityObject, orders by id and concatenates the ids
 * found, so each expected string lists the matching ids in order. The values helper reads named
 * columns row by row through find. The last case groups by grp with a SUM formula and sorts
 * descending.
 */
package jp.co.fennera.usax.appl.domain.entity.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.function.Consumer;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;

/**
 * Filter の条件、OR条件(nextEntry)、サブフィルタ、集約と並び順。
 */
class FilterTest {

	@Test
	void conditionsEntriesGroupAndOrder() throws Exception {
		try (DomainHandler handler = DomainHandler.getMyInstance("mariadb")) {
			handler.begin();
			final JDBCObjectIF jdbc = DomainHandler.getConnection("mariadb", null);
			jdbc.update("DROP TABLE IF EXISTS usax_filter");
			jdbc.update("CREATE TABLE usax_filter (id INT PRIMARY KEY, name VARCHAR(20), grp CHAR(1), qty INT)");
			jdbc.update("INSERT INTO usax_filter VALUES (1,'apple','A',10),(2,'banana','A',20),(3,'cherry','B',30),(4,'grape','B',40),(5,'melon','C',50)");

			assertEquals("13", ids(jdbc, f -> f.addIn("id", new Object[] { 1, 3 })));
			assertEquals("23", ids(jdbc, f -> f.addLikes("name", new Object[] { "an", "er" })));
			assertEquals("145", ids(jdbc, f -> f.notLikes("name", new Object[] { "an", "er" })));
			// notLLikes excludes names that start with a or b (apple, banana), leaving 3, 4 and 5.
			assertEquals("345", ids(jdbc, f -> f.notLLikes("name", new Object[] { "a", "b" })));
			// notRLikes excludes names that end with e or y (apple, grape, cherry), leaving 2 and
			// 5.
			assertEquals("25", ids(jdbc, f -> f.notRLikes("name", new Object[] { "e", "y" })));
			assertEquals("234", ids(jdbc, f -> f.addRange("qty", 20, 40)));
			assertEquals("15", ids(jdbc, f -> f.notRange("qty", 20, 40)));
			// addExcess is strict: qty 30 (id 3) is left out, so only 4 and 5 pass together with
			// grp not A.
			assertEquals("45", ids(jdbc, f -> { f.not("grp", "A"); f.addExcess("qty", 30); }));

			// (grp = A OR grp = C) AND qty >= 20
			assertEquals("25", ids(jdbc, f -> {
				f.add("grp", "A");
				f.nextEntry();
				f.add("grp", "C");
				f.nextEntry();
				// addLarge includes its bound, since id 2 with qty 20 is kept. The subfilter
				// applies to both OR entries, which drops id 1.
				f.createSubFilter().addLarge("qty", 20);
			}));

			final EntityObjectIF total = new EntityObject(jdbc, "usax_filter");
			total.setFilterNames(Arrays.asList("grp", "total"));
			total.setFormula("total", "SUM({qty})");
			total.getFilter().getGroup().addGroup("grp");
			total.getFilter().getOrder().addDecOrder("grp");
			// The group sums are C 50, B 30 + 40 = 70 and A 10 + 20 = 30, listed in descending grp
			// order.
			assertEquals("C50B70A30", values(total, "grp", "total"));
		}
	}

	private static String ids(JDBCObjectIF pmJDBC, Consumer<FilterIF> pmCondition) throws Exception {
		final EntityObjectIF entity = new EntityObject(pmJDBC, "usax_filter");
		pmCondition.accept(entity.getFilter());
		entity.getFilter().getOrder().addAscOrder("id");
		return values(entity, "id");
	}

	/**
	 * Values are joined without separators; the ids strings can be read only because every id is a
	 * single digit.
	 */
	private static String values(EntityObjectIF pmEntity, String... pmNames) throws Exception {
		final StringBuilder ret = new StringBuilder();
		try (EntitySetIF set = pmEntity.find()) {
			while (set.next()) {
				for (String name : pmNames) {
					ret.append(set.get().getString(name));
				}
			}
		}
		return ret.toString();
	}
}

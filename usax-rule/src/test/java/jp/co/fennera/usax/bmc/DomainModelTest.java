/*
 * Drives the item domain component through its rules inside a RuleBean transaction, opened by
 * begin and closed in finally. Creating without a name yields the required-name error. Later
 * creates and an update store ids 1 and 2. A second component made by DMCFactory lists them under
 * the rows sub-list, and the domain rule loads a row into the bean by its id.
 */
package jp.co.fennera.usax.bmc;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.bmc.domain.DMCFactory;
import jp.co.fennera.usax.bmc.domain.DMCIF;
import jp.co.fennera.usax.rule.RuleBean;

/**
 * 属性IDからの BMC/DMC の生成(BMCFactory, DMCFactory)と、ドメイン ItemDMC の
 * Find/Fill/Create/Update/Delete、ルールからのドメイン実行(domain)。
 */
class DomainModelTest {

	@Test
	void componentsByIdAndTheirRules() throws Exception {
		RuleBean bean = new RuleBean();
		bean.begin();
		try {
			JDBCObjectIF jdbc = DomainHandler.getConnection(null, null);
			jdbc.update("DROP TABLE IF EXISTS usax_domain");
			jdbc.update("CREATE TABLE usax_domain (id INT PRIMARY KEY, name VARCHAR(20))");
			assertTrue(bean.getBusinessModelByID("bmc") instanceof RuleBean);

			DMCIF item = bean.getDomainModelByID("item");
			item.setInteger("id", 1);
			item.create();
			assertEquals("品名は必須です", item.getMessage().toArrayError().get(0));
			item.setString("name", "pen");
			item.create();
			item.setInteger("id", 2);
			item.setString("name", "ink");
			item.create();
			item.setString("name", "ink2");
			item.update();

			DMCIF found = DMCFactory.create(ItemDMC.class.getName());
			found.find();
			assertEquals(2, found.getSubList("rows").getSize());
			// rows$1$name addresses the second row, id 2, which was renamed to ink2.
			assertEquals("ink2", found.getString("rows$1$name"));

			found.setInteger("id", 1);
			found.delete();
			found.find();
			// Only id 2 remains after deleting id 1.
			assertEquals(1, found.getSubList("rows").getSize());

			bean.setString("id", "2");
			assertTrue(bean.rule("domain").run());
			assertEquals("ink2", bean.getString("name"));
		} finally {
			bean.close();
		}
	}
}

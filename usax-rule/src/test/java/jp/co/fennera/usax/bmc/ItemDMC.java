package jp.co.fennera.usax.bmc;

import jp.co.fennera.usax.bmc.domain.impl.AbstractDomainModelComponent;

/**
 * テスト用のドメイン(表 usax_domain): 項目は ItemDMC.xml、Find/Fill/Create/Update/Delete は ItemDMC.rule。
 */
public class ItemDMC extends AbstractDomainModelComponent {

	/**
	 * Fixed so serialized instances stay readable after changes to this class.
	 */
	private static final long serialVersionUID = 1L;
}

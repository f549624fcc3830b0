package jp.co.fennera.usax.bmc;

import jp.co.fennera.usax.bmc.domain.DMCIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * A DataBean that resolves its domain models by attribute key and runs one business process.
 */
public interface BMCIF extends DataBeanIF {

	/**
	 * BMCが保持するDomainModelMembersを指定したAttributeKeyにより取得します。
	 * @param pmCode AttributeKey
	 * @return DMCIF
	 * @exception RuleException
	 */
	public DMCIF getDomainModelByID(final String pmCode) throws RuleException;

	/**
	 * 業務処理を開始します。
	 * @return boolean true, 正常終了/false, 異常終了
	 * @exception RuleException
	 */
	public boolean run() throws RuleException;
}

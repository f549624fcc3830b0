package jp.co.fennera.usax.bmc.domain;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * A DataBean whose five operations each run the rule of the same name.
 */
public interface DMCIF extends DataBeanIF {

	/**
	 *「Find」のルールが実行されます。
	 * @exception RuleException
	 */
	public void find() throws RuleException;

	/**
	 * 「Fill」のルールが実行されます。
	 * @exception RuleException
	 */
	public void fill() throws RuleException;

	/**
	 * 「Create」のルールが実行されます。
	 * @exception RuleException
	 */
	public void create() throws RuleException;

	/**
	 * 「Update」のルールが実行されます。
	 * @exception RuleException
	 */
	public void update() throws RuleException;

	/**
	 * 「Delete」のルールが実行されます。
	 * @exception RuleException
	 */
	public void delete() throws RuleException;

	/**
	 * Shared key name; implementations that use it must agree on this exact string.
	 */
	public static final String RESULT = "RESULT";

}

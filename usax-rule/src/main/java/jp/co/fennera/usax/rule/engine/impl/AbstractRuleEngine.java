/*
 * Shared state for rule engines: the rule, the bean, its attribute resource, the parameter and
 * response maps, and the error and break flags. Setting either flag throws RuleEngine.Break as
 * soon as both are true, which is how a failing command stops the rest of a phase when break mode
 * is on.
 */
package jp.co.fennera.usax.rule.engine.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.bean.resource.RuleResourceIF;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;
import jp.co.fennera.usax.util.common.DataMap;

public abstract class AbstractRuleEngine
implements RuleEngineIF {

	public final Map<String, Object> getParameter() {
		return _parm;
	}
	public final Map<String, Object> getResponse() {
		return _ress;
	}
	public final DataBeanIF getBean() {
		return _bean;
	}

	public final boolean hasError() {
		return _error;
	}
	/**
	 * Break is unchecked; the throws clause only documents it.
	 */
	public void setError(final boolean pmFlag) throws RuleEngine.Break {

		_error = pmFlag;

		// エラーでブレークの場合はブレークを通知
		if (_break && _error) {
			throw new RuleEngine.Break();
		}
	}
	public void setBreak(final boolean pmFlag) throws RuleEngine.Break {

		_break = pmFlag;

		// エラーでブレークの場合はブレークを通知
		if (_break && _error) {
			throw new RuleEngine.Break();
		}
	}

	public void clear() {
		_parm.clear();
		_ress.clear();
		_error = false;
		// The error flag is cleared first, so this call can never throw Break.
		setBreak(false);
	}

	/** コンストラクタ */
	public AbstractRuleEngine(
		final RuleResourceIF.RuleIF	pmRule,
		final DataBeanIF	pmBean
	) throws RuleException {
		if (pmRule == null) {
			throw new RuleException("[例外]ルール実行クラスの生成に失敗 - 引数を正しく設定してください");
		}

		_rule = pmRule;
		_bean = pmBean;
		// With no bean, command class names are looked up in the application-wide attribute
		// resource.
		if (pmBean == null) {
			_attr = AttributeResourceFactory.get();
		} else {
			_attr = pmBean.getAttributeResource();
		}
	}

	protected final Map<String, Object> _parm = new DataMap.UnSynchronizeDataMap();
	protected final Map<String, Object> _ress = new DataMap.UnSynchronizeDataMap();

	protected final RuleResourceIF.RuleIF	_rule;
	protected final AttributeResourceIF	_attr;
	protected final DataBeanIF		_bean;

	protected boolean _error;
	protected boolean _break;
}

/*
 * Base class for business model components. It resolves domain models through its own attribute
 * resource and gives subclasses rule engines bound to this bean. It leaves run() to subclasses.
 */
package jp.co.fennera.usax.bmc.impl;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.bmc.BMCIF;
import jp.co.fennera.usax.bmc.domain.DMCFactory;
import jp.co.fennera.usax.bmc.domain.DMCIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.impl.DataBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.RuleEngineFactory;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;

/**
 * このクラスはユーザがＢＭＣ定義を行う場合に継承する基幹クラスです。<p>
 */
@USAXAnnotations.UnSupportedAttribute 
public abstract class AbstractBusinessModelComponent extends DataBean implements BMCIF {
	private static final long serialVersionUID = -2020L;


	/**
	 * BMCが保持するDomainMemberを指定したAttributeKeyにより取得します。<br>
	 */
	@Override
	public DMCIF getDomainModelByID(final String pmCode) throws RuleException {
		final AttributeResourceIF attr = super.getAttributeResource();
		// Only keys present in the attribute resource are accepted. The attribute's name is used
		// as the class name, and DMCFactory builds a new instance on every call, so nothing is
		// cached.
		if (attr.hasAttribute(pmCode)) {
			return DMCFactory.create(attr.getAttribute(pmCode).getName());
		} else {
			throw new RuleException(
					new StringBuilder(256).append("\u6307\u5b9a\u3055\u308c\u305f\u30ad\u30fc\u540d\u304c\u30a2\u30c8\u30ea\u30d3\u30e5\u30fc\u30c8\u5b9a\u7fa9\u306b\u898b\u3064\u304b\u308a\u307e\u305b\u3093 - ").append(pmCode).toString()
					);
		}
	}


	/**
	 * Returns an engine tied to this bean and the given rule name; MasterLoader calls run() on it
	 * directly, without a check.
	 */
	protected RuleEngineIF getRuleEngine(final String pmCode) throws RuleException {
		return RuleEngineFactory.create(this, pmCode);
	}
	
	protected AbstractBusinessModelComponent() {
		super();
	}

}

/*
 * Base class for domain model components. Each of the five operations (Fill, Find, Create, Update,
 * Delete) asks the rule engine factory for an engine bound to this bean and the operation's rule
 * name. It runs the engine's check first and runs the rule only when the check passes.
 */
package jp.co.fennera.usax.bmc.domain.impl;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.bmc.domain.DMCIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.impl.DataBean;
import jp.co.fennera.usax.rule.engine.RuleEngineFactory;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;

/**
 * このクラスはユーザがＤＭＣ定義を行う場合に継承する基幹クラスです。<p>
 */
@USAXAnnotations.UnSupportedAttribute 
public abstract class AbstractDomainModelComponent extends DataBean implements DMCIF {
	private static final long serialVersionUID = -2020L;

	/**
	 *「Fill」のルールが実行されます。<br>
	 */
	@Override
	public void fill() throws RuleException {
		execute("Fill");
	}


	/**
	 *「Find」のルールが実行されます。<br>
	 */
	@Override
	public void find() throws RuleException {
		execute("Find");
	}

	/**
	 *「Create」のルールが実行されます。<br>
	 */
	@Override
	public void create() throws RuleException {
		execute("Create");
	}

	/**
	 *「Update」のルールが実行されます。<br>
	 */
	@Override
	public void update() throws RuleException {
		execute("Update");
	}

	/**
	 *「Delete」のルールが実行されます。<br>
	 */
	@Override
	public void delete() throws RuleException {
		execute("Delete");
	}


	/**
	 * このオブジェクトを生成します。<br>
	 * 外部からは生成できません。<br>
	 */
	protected AbstractDomainModelComponent() {
		super();
	}




	/**
	 * Overridable hook: execute obtains the engine for every operation through this method, so a
	 * subclass can change how engines are supplied.
	 */
	protected RuleEngineIF getRuleEngine(final String pmCode) throws RuleException {
		return RuleEngineFactory.create(this, pmCode);
	}

	/**
	 * 指定されたルールをチェックし、通過した場合に実行します。
	 */
	protected void execute(final String pmCmd) throws RuleException {
		final RuleEngineIF rule = getRuleEngine(pmCmd);
		// When the check returns false the rule is skipped silently; the operation methods return
		// void, so the caller gets no signal of the skip.
		if (rule.check()) {
			rule.run();
		}
	}
}

/*
 * Test business bean. Its run always succeeds, it exposes rule engines by rule ID for the tests,
 * and its touch callback copies the who parameter into the result map under touched.
 */
package jp.co.fennera.usax.rule;

import java.util.Map;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;
import jp.co.fennera.usax.rule.impl.AbstractRuledDataBean;

/**
 * テスト用の業務Bean: 項目は RuleBean.xml、ルールは RuleBean.rule(画面イベントと同じ形)。
 */
@USAXAnnotations.Transaction("default")
public class RuleBean extends AbstractRuledDataBean {

	private static final long serialVersionUID = 1L;

	/** 業務の実行(BMCIF): テストでは使わない */
	@Override
	public boolean run() {
		return true;
	}

	/** イベントと同じく、ルールIDからルールエンジンを得る */
	public RuleEngineIF rule(final String pmCode) throws RuleException {
		return getRuleEngine(pmCode);
	}

	/** DataBeanCtrl(&lt;dataBean connect="touch"/&gt;)から呼ばれる */
	public boolean touch(final Map<String, Object> pmParm, final Map<String, Object> pmRess, final Map<String, Object> pmRule) {
		pmRess.put("touched", pmParm.get("who"));
		return true;
	}
}

/*
 * Builds a rule engine for a rule code by reflection. create climbs from the given bean through
 * its sub-bean parents to the root bean, reads the engine class name from the root's attribute
 * resource under this class's own name, and looks the rule up in the rule resource keyed by the
 * root's class name. With no root bean it uses the application-wide rule resource and the default
 * engine. The chosen class needs a public (RuleIF, DataBeanIF) constructor, and it receives the
 * original bean rather than the root.
 */
package jp.co.fennera.usax.rule.engine;

import java.lang.reflect.Constructor;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.bean.resource.RuleResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.RuleResourceIF;
import jp.co.fennera.usax.rule.engine.impl.RuleEngine;

/**
 *
 * ルール実行エンジン生成クラス
 * <p>
 * usax共通リソース構造<br>
 *
 *  key                                                 value                             情報
 *  -----------------------------------------------------------------------------------------
 * |jp.co.fennera.usax.rule.engine.RuleEngineFactory    xxxx.yyyy.zzzz.RuleEngine          usax標準エンジンを指定|
 *
 * </p>
 * ルール実行要求に対しインスタンスを生成する<br>
 * pmBeanのリソース情報を基にエンジンクラスを決定する<br>
 * pmBeanのリソース情報が無い場合はdefaultのエンジンクラスを生成して返す<br>
 *  <br>
 */
public class RuleEngineFactory {

	public static RuleEngineIF create(final DataBeanIF pmBean, final String pmCode)
	throws RuleException {

		RuleResourceIF.RuleIF rule;
		String name;

		try {
			// ルールデータに対するFoundationBeanのリソースを取得
			// ・pmBeanがnullの場合はapplicationのリソースから取得
			DataBeanIF bean = pmBean;
			// Stops at the first bean that is not a sub-bean; a null parent also ends the loop, so
			// a sub-bean with no parent falls back to the application resources.
			while (bean instanceof DataBeanIF.SubBeanIF) {
				bean = ((DataBeanIF.SubBeanIF) bean).getParentBean();
			}

			if (bean == null) {
				// エンジンは未指定、applicationのリソースからルールを取得
				name = null;
				rule = RuleResourceFactory.get().getRule(pmCode);
			} else {
				// BeanのアトリビュートからEngineクラスの指定をチェック
				final AttributeResourceIF attr = bean.getAttributeResource();
				if (attr.hasAttribute(RuleEngineFactory.class.getName())) {
					name = attr.getAttribute(RuleEngineFactory.class.getName()).getName();
				} else {
					name = null;
				}
				// ルール実行対象クラスを取得
				rule = RuleResourceFactory.get(bean.getClass().getName()).getRule(pmCode);
			}
			if (name == null) {
				// エンジンが未指定の場合はデフォルトを設定
				name = RuleEngine.class.getName();
			}

		} catch (final Exception wrap) {
			// Any failure while resolving the engine name or the rule, including from the resource
			// factories, is wrapped so callers see only RuleException.
			throw new RuleException(wrap, "ルール実行エンジンの設定参照に失敗");
		}

		try {
			// ルールエンジンクラスのコンストラクタを取得
			final Constructor<RuleEngineIF> cons = getConstructor(name);
			// ルール実行エンジンクラスを生成して返す
			return cons.newInstance(rule, pmBean);

		} catch (final Exception wrap) {
			// Reflection failures are reported with the class name that was tried: an unknown
			// class, no matching constructor, or an exception thrown inside the constructor, which
			// newInstance delivers wrapped.
			throw new RuleException(wrap, "ルール実行エンジンの生成に失敗 - " + name);
		}
	}

	public static RuleEngineIF create(final String pmCode) throws RuleException {

		return create(null, pmCode);
	}

	/** コンストラクタ取得 */
	@SuppressWarnings("unchecked")
	private static Constructor<RuleEngineIF> getConstructor(final String pmName)
	throws ClassNotFoundException, NoSuchMethodException {

		return (Constructor<RuleEngineIF>)
			Class.forName(pmName).getConstructor(PARAMETER_TYPE);
	}

	private static final Class<?> PARAMETER_TYPE[] = {
		RuleResourceIF.RuleIF.class,
		DataBeanIF.class
	};
}

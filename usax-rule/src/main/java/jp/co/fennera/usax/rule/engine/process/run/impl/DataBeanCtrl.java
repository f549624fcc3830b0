/*
 * Runs a data bean method named by the rule's "connect" attribute as a check or run command.
 * execute gets the bean and the method name from that string through CommandUtil, looks up a
 * three-Map signature first and falls back to a no-argument method, then reports success unless
 * RuleUtil.isError flags the returned object.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.lang.reflect.Method;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.process.AbstractCommand;
import jp.co.fennera.usax.rule.engine.process.check.CheckIF;
import jp.co.fennera.usax.rule.engine.process.run.RunIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.rule.util.CommandUtil;

@SuppressWarnings("serial")
public class DataBeanCtrl extends AbstractCommand implements SQLCommandIF, CheckIF, RunIF {

	/**
	 * The required "connect" value, checked as non-empty in the constructor.
	 */
	private final String _exec;

	@Override
	public boolean execute() throws RuleException {
		// eventコントローラを取得
		DataBeanIF bean = CommandUtil.getBaseBean(super.getBean(), this._exec);
		// The method name comes from the same connect string as the bean.
		final String exec = CommandUtil.getKey(this._exec);
		boolean parm = true;
		Method method;
		try {
			if (null != bean) {
				// Any failure here, including the missing-bean exception, falls through to the
				// no-argument lookup.
				method = bean.getClass().getMethod(exec, Map.class, Map.class, Map.class);
			} else {
				throw new IllegalStateException("DataBeanの取得に失敗");
			}
		} catch (Exception wr) {
			try {
				if (null != bean) {
					method = bean.getClass().getMethod(exec);
					parm = false;
				} else {
					throw new IllegalStateException("DataBeanの取得に失敗");
				}
			} catch (Exception ex) {
				// Raised only when both the three-Map lookup and the no-argument lookup fail; it
				// wraps the second failure.
				throw new RuleException(ex, "[実装の問題]<event>が実行できません - " + exec);
			}
		}
		// eventコントローラ実行
		try {
			Object obj;
			if (parm) {
				// Arguments are passed in the order parameter, response, rule, matching the
				// looked-up signature.
				obj = method.invoke(bean, new Object[] { super.getParameter(), super.getResponse(), this._rule });
			} else {
				obj = method.invoke(bean, new Object[] {});
			}
			// An error result is logged at debug level and returned as false instead of thrown;
			// exceptions from the invocation are wrapped in RuleException below.
			boolean ret = !RuleUtil.isError(obj);
			if (!ret) {
				log.debug(" L ERROR", obj);
			}
			return ret;
		} catch (Exception ex) {
			throw new RuleException(ex, "eventコマンドの実行に失敗 - " + exec);
		}
	}

	/**
	 * コンストラクタ.
	 * <p>
	 * 属性connectで指定したDataBeanのメソッドを実行します。
	 * 引数(Map(parameter),Map(response),Map(rule))のメソッドが無い場合は引数なしのメソッドを実行します。
	 * </p>
	 * <b>パラメータ</b>
	 * <ul>
	 * <li>connect 実行するDataBeanとメソッドの指定(必須)
	 * </ul>
	 * 
	 * @param pmRule rule.
	 * @throws RuleException exception.
	 */
	public DataBeanCtrl(final Map<String, Object> pmRule) throws RuleException {
		super(pmRule);
		this._exec = (String) pmRule.get("connect");
		// A null or empty connect value is rejected at construction, so execute can rely on _exec
		// being set.
		if (null == this._exec || 0 == this._exec.length()) {
			throw new RuleException("eventコマンドの属性:connectは必須です");
		}
	}
}

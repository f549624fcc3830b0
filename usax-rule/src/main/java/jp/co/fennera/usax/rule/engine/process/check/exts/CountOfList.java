/*
 * Checks that the number of rows in a sub-list of the bean whose key field holds a non-empty
 * string lies within a configured minimum and/or maximum. The rule map must give target, key and
 * at least one of min and max. Bad configuration throws IllegalArgumentException rather than
 * reporting a validation error. An absent, empty or negative bound becomes "-1", meaning
 * unbounded. A count below min or above max adds an error against the list name and returns false.
 */
package jp.co.fennera.usax.rule.engine.process.check.exts;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.engine.process.check.impl.AbstractCheck;

/**
 * リスト（AL）の対象項目（key）の入力数（空白除く）が、min～maxの値内かチェックします。
 *
 */
public class CountOfList extends AbstractCheck {

	/**
	 * 最小値の設定情報のキー名
	 */
	static final String MIN = "min";

	/**
	 * 最大値の設定情報のキー名
	 */
	static final String MAX = "max";

	/**
	 * 対象のリスト名に対するキー名
	 */
	static final String TARGET = "target";
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean execute() throws RuleException {

		/*
		 * 設定値の取得
		 */
		String list = null;
		if (!_rule.containsKey(TARGET)) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - list\u306e設定がない");
		}
		if ((list = (String) _rule.get(TARGET)) == null
				|| list.length() == 0) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - list is empty");
		}
		
		String name = null;
		if (!_rule.containsKey(KEY)) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - key\u306e設定がない");
		}
		if ((name = (String) _rule.get(KEY)) == null
				|| name.length() == 0) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - key is empty");
		}

		String min = null;
		String max = null;
		// Rejected here only when both keys are absent. One absent key is allowed, and both
		// present but empty is rejected next.
		if (!_rule.containsKey(MIN) && !_rule.containsKey(MAX)) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - min,max\u306e設定がない");
		}
		min = (String) _rule.get(MIN);
		max = (String) _rule.get(MAX);
		if ((min == null || min.length() <= 0)
				&& (max == null || max.length() <= 0)) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - min\u3068max\u306e\u3069\u3061\u3089\u304b\u4e00\u65b9\u306f\u5fc5\u8981");
		}
		if (min == null || min.length() == 0) {
			min = "-1";
		}
		if (max == null || max.length() == 0) {
			max = "-1";
		}
		try {
			// Parsing here also validates both numbers, so the later parseInt calls cannot fail.
			// For example, min "-3" is normalized to "-1", and "abc" throws.
			if (Integer.parseInt(min) < 0) {
				min = "-1";
			}
			if (Integer.parseInt(max) < 0) {
				max = "-1";
			}
		} catch (Exception ex) {
			throw new IllegalArgumentException(
					"[実装バグ]入力チェックの設定が正しくない - min\u3068max\u306f数値のみ設定可能");
		}

		/*
		 * リストのサイズ取得
		 */
		ListBeanIF listBean = super.getBean().getSubList(list);
		// A list that is not found counts as zero rows, so with a min of 1 or more it fails the
		// check.
		int size = listBean == null ? 0 : listBean.getSize();
		
		/*
		 * 入力された数を取得
		 */
		int count = 0;
		for (int i = 0; i < size; i++) {
			DataBeanIF line = listBean.get(i);
			String val;
			// Null or empty values are not counted, but a value made only of spaces is.
			if ((val = line.getString(name)) == null || val.length() <= 0) {
				continue;
			}
			count++;
		}
		/*
		 * 数量違反になった場合のエラーを返す
		 */
		if (!"-1".equals(min) && count < Integer.parseInt(min)) {
			// The message code depends on whether the other bound is set. For example, min "2"
			// with max unset and values "x", "" and null give count 1, so COM1004 is added with
			// {key, "2", "2"} and false is returned.
			if ("-1".equals(max)) {
				super.addError("COM1004", list,
						new String[] { name, min, min });
			} else {
				super.addError("COM1006", list,
						new String[] { name, min, max });
			}
			return false;
		} else if (!"-1".equals(max) && Integer.parseInt(max) < count) {
			// The max bound is checked only when min passes, so at most one error is added per
			// call.
			if ("-1".equals(min)) {
				super.addError("COM1005", list,
						new String[] { name, min, max });
			} else {
				super.addError("COM1006", list,
						new String[] { name, min, max });
			}
			return false;
		}

		// 正常終了
		return true;
	}

	/**
	 * コンストラクタ
	 * @param pmRule ルールパラメータ
	 */
	public CountOfList(Map<String, Object> pmRule) {
		super(pmRule);
	}

}

/*
 * Checks that a date attribute falls between the period rule's min and max, either of which may be
 * absent. The date is read from the bean by attribute name rather than parsed from pmVal, which
 * only decides emptiness and fills the messages.
 */
package jp.co.fennera.usax.rule.engine.validate.validator;

import java.sql.Date;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * 日付型を検証するクラス
 *
 */
public class RangeOfDate extends AbstractValidator {

	/**
	 * ルール定義：下限
	 */
	static final String RULE_MIN	= "min";

	/**
	 * ルール定義：上限
	 */
	static final String RULE_MAX	= "max";

	/**
	 * ルール名称
	 */
	static final String COMMAND		= "period";

	/**
	 * 検証処理の実行
	 * @param pmKey 対象属性名
	 * @param pmVal 検証値（入力値）
	 * @return true:検証OK, false:検証NG
	 * @throws RuleException ライブラリ内例外
	 */
	@Override
	public boolean execute(final String pmKey, final String pmVal) throws RuleException {
		Map<String, String> rule = super.getConf(COMMAND);
		if (!visible(rule)) return true;
		Date min = getDateProperty(rule, RULE_MIN, 0);
		Date max = getDateProperty(rule, RULE_MAX, 0);
		Date val;
		try {
			if (pmVal == null || pmVal.length() == 0) return true;
			// A failure while reading the date is reported as VE0034 and fails the check.
			val = super.getBean().getDate(pmKey);
		} catch (Exception ex) {
			super.addMessage("VE0034", pmKey, new String[] { pmVal });
			return false;
		}
		String[] opt = { String.valueOf(min), String.valueOf(max), pmVal };
		if (val != null) {
			// Below min gives VE0051 when no max is set, VE0050 when min equals max, else VE0053;
			// the above-max branch mirrors this with VE0052. An absent bound appears as "null" in
			// the message options.
			if (min != null && 0 > val.compareTo(min)) {
				if (max == null)
					super.addMessage("VE0051", pmKey, opt);
				else if (min.compareTo(max) == 0)
					super.addMessage("VE0050", pmKey, opt);
				else
					super.addMessage("VE0053", pmKey, opt);
				return false;
			} else if (max != null && 0 < val.compareTo(max)) {
				if (min == null)
					super.addMessage("VE0052", pmKey, opt);
				else if (min.compareTo(max) == 0)
					super.addMessage("VE0050", pmKey, opt);
				else
					super.addMessage("VE0053", pmKey, opt);
				return false;
			}
		}
		return true;
	}
}

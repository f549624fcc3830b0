/*
 * Checks a decimal attribute against the range rule's optional min and max and then, if it is in
 * range, against a maximum number of decimal places. As in the date check, the number comes from
 * the bean by attribute name, and pmVal only decides emptiness and fills the messages.
 */
package jp.co.fennera.usax.rule.engine.validate.validator;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * 数字を検証するクラス
 *
 */
public class RangeOfNumber extends AbstractValidator {

	/**
	 * ルール定義：下限
	 */
	static final String RULE_MIN	= "min";

	/**
	 * ルール定義：上限
	 */
	static final String RULE_MAX	= "max";

	/**
	 * ルール定義：最大小数点以下桁数
	 */
	static final String RULE_SCALE	= "scale";

	/**
	 * ルール名称
	 */
	static final String COMMAND		= "range";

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
		rule.putAll(super.getConf(COMMAND));
		BigDecimal min = getDecimalProperty(rule, RULE_MIN, 0);
		BigDecimal max = getDecimalProperty(rule, RULE_MAX, 0);
		int scale;
		try {
			// When getIntProperty throws NullPointerException, scale becomes -1, which turns the
			// decimal-place check off.
			scale= getIntProperty(rule, RULE_SCALE, 0);
		} catch (NullPointerException wr) {
			scale = -1;
		}
		BigDecimal val;
		try {
			if (pmVal == null || pmVal.length() == 0) return true;
			val = super.getBean().getDecimal(pmKey);
		} catch (Exception ex) {
			super.addMessage("VE0034", pmKey, new String[] { pmVal });
			return false;
		}
		String[] opt = { String.valueOf(min), String.valueOf(max), String.valueOf(scale), pmVal };
		if (val != null) {
			// Messages follow the date check's scheme: VE0041 or VE0042 for a single bound, VE0040
			// when min equals max, VE0043 otherwise.
			if (min != null && 0 > val.compareTo(min)) {
				if (max == null)
					super.addMessage("VE0041", pmKey, opt);
				else if (min.compareTo(max) == 0)
					super.addMessage("VE0040", pmKey, opt);
				else
					super.addMessage("VE0043", pmKey, opt);
				return false;
			} else if (max != null && 0 < val.compareTo(max)) {
				if (min == null)
					super.addMessage("VE0042", pmKey, opt);
				else if (min.compareTo(max) == 0)
					super.addMessage("VE0040", pmKey, opt);
				else
					super.addMessage("VE0043", pmKey, opt);
				return false;
			} else {
				try {
					if (scale >= 0) {
						// Truncating to scale and comparing detects extra digits; compareTo
						// ignores trailing zeros, so with scale 2, 1.230 passes, but 1.234 becomes
						// 1.23, differs, and fails with VE0044.
						if (0 != val.compareTo(val.setScale(scale, RoundingMode.DOWN)))
							throw new ArithmeticException();
					}
				} catch (ArithmeticException wr) {
					super.addMessage("VE0044", pmKey, opt);
					return false;
				}
			}
		}
		return true;
	}
}

/*
 * Accepts a value only when each comma-separated item, trimmed, equals the "value" entry of some
 * map in the configured value list; the first unmatched item adds VE0060 with the whole input and
 * fails the check.
 */
package jp.co.fennera.usax.rule.engine.validate.validator;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * リストデータを検証するクラス
 *
 */
public class ListData extends AbstractValidator {

	/**
	 * ルール定義：値
	 */
	static final String RULE_VALUE	= "value";

	/**
	 * 検証処理の実行
	 * @param pmKey 対象属性名
	 * @param pmVal 検証値（入力値）
	 * @return true:検証OK, false:検証NG
	 * @throws RuleException ライブラリ内例外
	 */
	@Override
	protected boolean execute(final String pmKey, final String pmVal) throws RuleException {
		List<Map<String, Object>> list = super.getConfList(RULE_VALUE);
		if (pmVal == null || pmVal.length() == 0) return true;
		if (list == null || list.size() == 0) return true;
		// split drops trailing empty items, so "A," checks only "A", while "A,,B" checks an empty
		// item that must match too.
		String[] vals = pmVal.split(",");
		for (String val : vals) {
			val = val.trim();
			boolean check = false;
			for (Map<String, Object> tmp : list) {
				if (val.equals(tmp.get(RULE_VALUE))) {
					check = true;
					break;
				}
			}
			if (!check) {
				super.addMessage("VE0060", pmKey, new String[] { pmVal });
				return false;
			}
		}
		return true;
	}
}

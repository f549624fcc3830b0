/*
 * Checks that a value's size lies within the min and max of the length rule, counting characters
 * by default or encoded bytes when a type is given. execute reads the rule, resolves the counting
 * mode, measures the value through getSize, and on a violation adds one message chosen by which
 * bounds are set and by the counting mode, then returns false.
 */
package jp.co.fennera.usax.rule.engine.validate.validator;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * サイズ（文字数値（length）、バイナリ（byte））を検証するクラス
 *
 */
public class Length extends AbstractValidator {

	/**
	 * ルール定義：型
	 */
	static final String RULE_TYPE	= "type";

	/**
	 * ルール定義：下限
	 */
	static final String RULE_MIN	= "min";

	/**
	 * ルール定義：上限
	 */
	static final String RULE_MAX	= "max";

	/**
	 * 型定義：文字数値
	 */
	static final String TYPE_LEN	= "length";

	/**
	 * 型定義：バイナリ
	 */
	static final String TYPE_BIN	= "byte";

	/**
	 * ルール名称
	 */
	static final String COMMAND			= "length";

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
		String type = rule.get(RULE_TYPE);
		if (type == null || type.length() == 0)
			type = TYPE_LEN;
		else {
			// Only "byte" is matched in any letter case; every other type, including a differently
			// cased "length", stays as given and getSize uses it as a charset name, so in UTF-8
			// "あ" counts 3.
			if (TYPE_BIN.equals(type.toLowerCase()))
				type = StandardCharsets.UTF_8.name();
		}
		int len = getSize(type, pmVal);
		int min = getIntProperty(rule, RULE_MIN, 0);
		int max = getIntProperty(rule, RULE_MAX, 0);
		String[] opt = { String.valueOf(min), String.valueOf(max), type, String.valueOf(len), pmVal };
		// A null or empty value gives len 0 and passes both checks. Example: min 3, max 10 and
		// "ab" give len 2 < 3, the bounds differ and max is set, so VE0013 is added.
		if (min > 0 && len > 0 && len < min) {
			// 最小桁数 > 0, テキスト有り、入力値の長さ < 最小桁数
			if (min == max) {
				// Character counting uses VE0010 to VE0013 and byte counting the matching VE0014
				// to VE0017; min equal to max reports an exact size.
				if (COMMAND.equals(type))
					super.addMessage("VE0010", pmKey,opt);
				else
					super.addMessage("VE0014", pmKey,opt);
			} else if (max <= 0) {
				if (COMMAND.equals(type))
					super.addMessage("VE0011", pmKey,opt);
				else
					super.addMessage("VE0015", pmKey,opt);
			} else {
				if (COMMAND.equals(type))
					super.addMessage("VE0013", pmKey,opt);
				else
					super.addMessage("VE0017", pmKey,opt);
			}
			return false;
		} else if (max > 0 && len > 0 && max < len) {
			// 最大桁数 > 0, テキスト有り、入力値の長さ > 最大桁数
			if (min == max) {
				if (COMMAND.equals(type))
					super.addMessage("VE0010", pmKey,opt);
				else
					super.addMessage("VE0014", pmKey,opt);
			} else if (min <= 0) {
				if (COMMAND.equals(type))
					super.addMessage("VE0012", pmKey,opt);
				else
					super.addMessage("VE0016", pmKey,opt);
			} else {
				if (COMMAND.equals(type))
					super.addMessage("VE0013", pmKey,opt);
				else
					super.addMessage("VE0017", pmKey,opt);
			}
			return false;
		}
		return true;
	}

	/**
	 * テキストサイズの取得
	 * @param pmType 型
	 * @param pmText 対象テキスト
	 * @return サイズ
	 * @throws RuleException ライブラリ内例外
	 */
	private static int getSize(final String pmType, final String pmText) throws RuleException {
		if (pmText == null) return 0;
		try {
			if (COMMAND.equals(pmType))
				return pmText.length();
			else
				return pmText.getBytes(pmType).length;
		} catch (Exception ex) {
			// An unknown charset name ends up here as a RuleException carrying the text and the
			// type.
			throw new RuleException(ex, "[実装の問題]サイズの取得に失敗 - " + pmText + "(" + pmType + ")");
		}
	}
}

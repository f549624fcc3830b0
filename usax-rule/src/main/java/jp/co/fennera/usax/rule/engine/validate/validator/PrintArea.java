package jp.co.fennera.usax.rule.engine.validate.validator;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * 印字エリアを検証するクラス
 *
 */
public class PrintArea extends AbstractValidator {

	/**
	 * ルール定義：列数
	 */
	static final String RULE_COLS	= "cols";

	/**
	 * ルール定義：行数
	 */
	static final String RULE_ROWS	= "rows";

	/**
	 * ルール名称
	 */
	static final String COMMAND 	= "print";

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
		int cols = getIntProperty(rule, RULE_COLS, 0);
		int rows = getIntProperty(rule, RULE_ROWS, 0);
		// Missing cols or rows default to 0 and are rejected here, which also keeps getBoxRows
		// from dividing by zero.
		if (cols < 1 || rows < 1) {
			throw new IllegalArgumentException("[実装の問題]printコマンドのcols, rowsは1以上の整数で設定してください - " + rule);
		}
		int area = getBoxRows(pmVal, cols, rows);
		// The third option is the number of rows over the limit.
		String[] opt = { String.valueOf(cols), String.valueOf(rows), String.valueOf(area - rows), pmVal };
		if (rows < area) {
			// 印字範囲を超えている
			super.addMessage("VE0020", pmKey,opt);
			return false;
		}
		return true;
	}

	/**
	 * テキストが占める行数の取得<br>
	 * @param pmText 入力テキスト
	 * @param pmCols 1 行の列数
	 * @param pmRows 行数
	 * @return 行数
	 */
	public static int getBoxRows(final String pmText, final int pmCols,final int pmRows) {
		int ret = 0;
		if (pmText == null || pmText.length() == 0) return ret;
		String[] lines = pmText.split("\n");
		for (String tmp : lines) {
			int len = getSize(tmp.trim());
			// 列数を超える行は折り返し分の行数を加算する
			if (pmCols < len)
				ret += (len - 1) / pmCols;
			ret++;
		}
		return ret;
	}

	/**
	 * 文字列サイズの算出
	 * @param pmText 対象テキスト
	 * @return サイズ
	 */
	public static int getSize(final String pmText) {
		int ret = 0;
		for (char chr : pmText.toCharArray()) {
			// A char that encodes to more than one byte in the platform default charset counts as
			// width 2, otherwise 1.
			if (1 < String.valueOf(chr).getBytes().length)
				ret++;
			ret++;
		}
		return ret;
	}

}

package jp.co.fennera.usax.rule.engine.process.check;

import jp.co.fennera.usax.rule.engine.process.CommandIF;

/**
 * 入力チェックコマンドのインターフェースです。
 */
public interface CheckIF extends CommandIF {

	/**
	 * 「key」の設定情報のキー名です。
	 */
	public static final String KEY = "key";

	/**
	 * 「any」の設定情報のキー名です。
	 */
	public static final String ANY = "any";

	/**
	 * 「val」の設定情報のキー名です。
	 */
	public static final String VAL = "val";

	/**
	 * 「min」の設定情報のキー名です。
	 */
	public static final String MIN = "min";

	/**
	 * 「max」の設定情報のキー名です。
	 */
	public static final String MAX = "max";

	/**
	 * 「targetfields」の設定情報のキー名です。
	 */
	public static final String TARGET_FIELDS = "targetfields";

}

package jp.co.fennera.usax.debug;

import java.io.PrintStream;

/**
 * デバッグ機能の提供クラスのインターフェースです。
 * 
 */
public interface DebuggerIF {

	/**
	 * Key under which a per-context debugger is looked up in UserContext.
	 */
	public static final String CONTEXT_SAVE_KEY = DebuggerIF.class.getName();
	public static final String DEVELOPMENT = "development.mode";

	/**
	 * 実装独自の初期化。
	 * 
	 * @param pmAPI1 ログ情報１。(Error)
	 * @param pmAPI2 ログ情報２。(Warning)
	 * @param pmAPI3 ログ情報３。(Info)
	 * @param pmAPI4 ログ情報４。(Debug)
	 * @param pmMode 開発モード。(true=開発。 false:まだ。)
	 */
	void initialize(PrintStream pmAPI1, PrintStream pmAPI2, PrintStream pmAPI3, PrintStream pmAPI4, boolean pmMode);

	/**
	 * 例外書き込みです。
	 * 
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	void exception(Object pmData, Object pmParm);

	/**
	 * 例外書き込みです。
	 * 
	 * @param pmData 情報
	 */
	void exception(Object pmData);

	/**
	 * 警告書き込みです。
	 * 
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	void warning(Object pmData, Object pmParm);

	/**
	 * 警告書き込みです。
	 * 
	 * @param pmData 情報
	 */
	void warning(Object pmData);

	/**
	 * 処理情報書き込みです。
	 * 
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	void info(Object pmData, Object pmParm);

	/**
	 * 処理情報書き込みです。
	 * 
	 * @param pmData 情報
	 */
	void info(Object pmData);

	/**
	 * デバッグ情報書き込みです。
	 * 
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	void debug(Object pmData, Object pmParm);

	/**
	 * デバッグ情報書き込みです。
	 * 
	 * @param pmData 情報
	 */
	void debug(Object pmData);

	/**
	 * タイマースタート書き込みです。
	 * 
	 * @param pmCode タイマー名(一意)
	 */
	void startTimer(String pmCode);

	/**
	 * タイマーストップ書き込みです。
	 * 
	 * @param pmCode タイマー名(一意)
	 */
	void stopTimer(String pmCode);

	/**
	 * 開発モードの判定処理です。
	 */
	boolean isDevelopmentMode();
}

/*
 * Shared base for debuggers. It holds the four level streams and the development flag set by
 * initialize, and formats each log line as a prefix (time, padded thread ID, user) followed by the
 * data and optional detail. It also times named sections. Subclasses supply the two-argument
 * output methods; the one-argument forms and stopTimer route through them.
 */
package jp.co.fennera.usax.debug.impl;

import java.io.PrintStream;
import java.lang.reflect.Array;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerIF;

/**
 * デバッグ機能の擬似実装クラスです。
 * 
 */
public abstract class AbstractDebugger implements DebuggerIF {

	/**
	 * ログ出力の接頭辞(時刻・スレッドID・ユーザー情報)の作成
	 * 
	 * @return 接頭辞の文字列
	 */
	static StringBuilder createLogPrefix() {
		StringBuilder ret = new StringBuilder();

		ret.append(new Timestamp(System.currentTimeMillis()));
		ret.append("\t");

		// スレッドIDの付与
		String id = String.valueOf(Thread.currentThread().getId());
		ret.append("(");

		// Thread IDs shorter than 10 digits are left-padded with zeros, e.g. ID 42 becomes
		// 0000000042, so prefixes line up.
		if (10 <= id.length()) {
			ret.append(id);
		} else {
			// 固定長に変更します
			id = "0000000000" + id;
			ret.append(id.substring(id.length() - 10));
		}

		// ユーザー情報の取得
		UserInfo user = UserInfo.getUserInfo();
		// The guest user prints without a corporate code; others print as corporate-user, e.g.
		// ":C1-U9".
		if ("guest".equals(user.getUserCode())) {
			ret.append(":");
			ret.append("guest");
		} else {
			ret.append(":").append(user.getCorporateCode());
			ret.append("-").append(user.getUserCode());
		}

		// Shown when either part is set; the missing part prints as "null", e.g. "(ja/null)".
		if (user.getLanguage() != null || user.getCountry() != null) {
			ret.append("(");
			ret.append(user.getLanguage());
			ret.append("/");
			ret.append(user.getCountry());
			ret.append(")");
		}
		ret.append(")");

		ret.append("\t");

		return ret;
	}

	/**
	 * シンプルデバッグ情報の出力作成
	 * 
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 * @return 実際に出力する文字列
	 */
	static StringBuilder createLog(Object pmData, Object pmParm) {

		// プレフィックス作成
		StringBuilder ret = createLogPrefix();

		// 本体
		if (pmData != null) {
			// Arrays are expanded element by element, including arrays of primitives.
			if (pmData.getClass().isArray()) {
				// Only the top level is expanded: Array.get boxes primitive elements, while a
				// nested array element is appended through its own toString.
				ret.append("[");

				for (int i = 0; i < Array.getLength(pmData); i++) {
					if (i != 0) {
						ret.append(", ");
					}
					ret.append(Array.get(pmData, i));
				}

				ret.append("]");

			} else {
				ret.append(pmData);
			}
		}

		// 詳細
		if (pmParm != null) {
			// The detail follows " - ", so data "x" with detail int[]{1, 2} gives "x - [1, 2]";
			// with null data, only the prefix comes before it.
			ret.append(" - ");

			if (pmParm.getClass().isArray()) {
				ret.append("[");

				for (int i = 0; i < Array.getLength(pmParm); i++) {
					if (i != 0) {
						ret.append(", ");
					}
					ret.append(Array.get(pmParm, i));
				}

				ret.append("]");

			} else {
				ret.append(pmParm);
			}
		}

		return ret;
	}

	/**
	 * Defaults that apply before initialize. initialize may replace any of them with null, which
	 * Debugger treats as a disabled level.
	 */
	protected PrintStream _out1 = System.err;
	protected PrintStream _out2 = System.out;
	protected PrintStream _out3 = System.out;
	protected PrintStream _out4 = System.out;
	protected boolean _mode = true;
	protected final Map<String, Timestamp> _timer = new HashMap<String, Timestamp>();

	/**
	 * 初期化です。
	 * 
	 * @param pmAPI1 ログ情報１。
	 * @param pmAPI2 ログ情報２。
	 * @param pmAPI3 ログ情報３。
	 * @param pmAPI4 ログ情報４。
	 * @param pmMode 開発モード。
	 */
	@Override
	public void initialize(PrintStream pmAPI1, PrintStream pmAPI2, PrintStream pmAPI3, PrintStream pmAPI4, boolean pmMode) {
		_out1 = pmAPI1;
		_out2 = pmAPI2;
		_out3 = pmAPI3;
		_out4 = pmAPI4;
		_mode = pmMode;
	}

	/**
	 * 例外書き込みです。
	 * 
	 * @param pmData 情報
	 */
	@Override
	public void exception(Object pmData) {
		this.exception(pmData, null);
	}

	/**
	 * 警告書き込みです。
	 * 
	 * @param pmData 情報
	 */
	@Override
	public void warning(Object pmData) {
		this.warning(pmData, null);
	}

	/**
	 * デバッグ情報書き込みです。
	 * 
	 * @param pmData 情報
	 */
	@Override
	public void debug(Object pmData) {
		this.debug(pmData, null);
	}

	/**
	 * 処理情報書き込みです。
	 * 
	 * @param pmData 情報
	 */
	@Override
	public void info(Object pmData) {
		this.info(pmData, null);
	}

	@Override
	public void startTimer(String pmCode) {
		// Starting the same code again overwrites its start time.
		_timer.put(pmCode, new Timestamp(System.currentTimeMillis()));
	}

	@Override
	public void stopTimer(String pmCode) {
		if (!_timer.containsKey(pmCode)) {
			return;
		}

		// Elapsed time goes to the info level and the entry is removed. A start at 1000 ms and a
		// stop at 1250 ms logs "250(ms)", and a second stop logs nothing.
		this.info(String.valueOf(System.currentTimeMillis() - _timer.remove(pmCode).getTime()) + "(ms)");
	}

	/**
	 * 開発モードの判定処理です。<br>
	 * 初期化前は true です。
	 */
	@Override
	public boolean isDevelopmentMode() {
		return _mode;
	}
}

/*
 * Builds the DebuggerIF for the current user context. A debugger already stored in the context
 * wins; otherwise the class named by configuration is created reflectively. It is then initialized
 * with four streams (exception, warning, info, debug) and a development-mode flag. The streams
 * come from per-level flag/path keys and are opened in append mode through a shared cache, so the
 * same path always yields one shared stream.
 */
package jp.co.fennera.usax.debug;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Map;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.debug.impl.Debugger;

/**
 * デバッグ機能の提供クラスを取得します。
 *
 */
public final class DebuggerFactory {

	/**
	 * インスタンス
	 */
	public static final DebuggerFactory me = new DebuggerFactory();

	/**
	 * Base key names; the per-level keys add ".exception", ".warning", ".info" or ".debug", e.g.
	 * logger.flag.info and logger.path.info.
	 */
	public static final String KEY_LOGGER_CLASS = "logger.class";
	public static final String KEY_LOGGER_FLAG = "logger.flag";
	public static final String KEY_LOGGER_PATH = "logger.path";

	/**
	 * デバッグ機能の提供クラスを取得します。
	 * 
	 * @return デバッグ出力機能の提供クラス
	 */
	public static DebuggerIF get() {
		DebuggerIF ret = null;

		UserContext context = UserContext.get();

		// 自身のコンテキストがある場合は使用する。
		ret = (DebuggerIF) context.get(DebuggerIF.CONTEXT_SAVE_KEY);
		// A debugger already stored under CONTEXT_SAVE_KEY is returned as is, without reading
		// configuration again.
		if (ret != null) {
			return ret;
		}

		ResourceIF conf;
		try {
			conf = ResourceFactory.get();

			String name = conf.get(KEY_LOGGER_CLASS);

			if (name == null || name.length() == 0) {
				throw new IllegalStateException("ログ出力クラスが設定されていません - " + KEY_LOGGER_CLASS);
			}
			// クラスファイルのロードをします。
			Class<DebuggerIF> type = (Class<DebuggerIF>) Class.forName(name);

			//インスタンス化
			ret = (DebuggerIF) type.getConstructor().newInstance();
		} catch (Exception ex) {

			// 標準の処理を使用。
			ret = new Debugger();
			// Returning here skips initialize, so the fallback keeps its defaults: System.err for
			// exceptions, System.out for the rest, and development mode true.
			ret.exception(ex);
			return ret;
		}

		PrintStream api1 = System.err;

		try {
			// Boolean.valueOf yields false for null or any text other than "true" (ignoring case),
			// so an absent flag sets the stream to null, which Debugger treats as disabled. A true
			// flag with no path keeps the default stream. If opening the file fails, the exception
			// is printed and the default stays.
			if (Boolean.valueOf(conf.get(KEY_LOGGER_FLAG + ".exception"))) {

				String path = conf.get(KEY_LOGGER_PATH + ".exception");

				if (path != null && path.length() > 0) {
					api1 = me.getPrintStream(path);
				}
			} else {
				api1 = null;
			}
		} catch (Exception e) {
			// 例外は出力のみ実施。
			e.printStackTrace();
		}

		PrintStream api2 = System.out;

		try {
			if (Boolean.valueOf(conf.get(KEY_LOGGER_FLAG + ".warning"))) {

				String path = conf.get(KEY_LOGGER_PATH + ".warning");

				if (path != null && path.length() > 0) {
					api2 = me.getPrintStream(path);
				}
			} else {
				api2 = null;
			}
		} catch (Exception e) {
			// 例外は出力のみ実施。
			e.printStackTrace();
		}

		PrintStream api3 = System.out;

		try {
			if (Boolean.valueOf(conf.get(KEY_LOGGER_FLAG + ".info"))) {

				String path = conf.get(KEY_LOGGER_PATH + ".info");

				if (path != null && path.length() > 0) {
					api3 = me.getPrintStream(path);
				}
			} else {
				api3 = null;
			}
		} catch (Exception e) {
			// 例外は出力のみ実施。
			e.printStackTrace();
		}

		PrintStream api4 = System.out;

		try {
			if (Boolean.valueOf(conf.get(KEY_LOGGER_FLAG + ".debug"))) {

				String path = conf.get(KEY_LOGGER_PATH + ".debug");

				if (path != null && path.length() > 0) {
					api4 = me.getPrintStream(path);
				}
			} else {
				api4 = null;
			}
		} catch (Exception e) {
			// 例外は出力のみ実施。
			e.printStackTrace();
		}

		// An absent development.mode key yields false, not this initial true; the true survives
		// only if the lookup throws.
		boolean mode = Boolean.TRUE;
		try {
			// 開発モードの取得。
			mode = Boolean.valueOf(conf.get(DebuggerIF.DEVELOPMENT));
		} catch (Exception e) {
			// 例外は出力のみ実施。
			e.printStackTrace();
		}

		ret.initialize(api1, api2, api3, api4, mode);

		return ret;
	}

	private final Map<String, PrintStream> _out = new Hashtable<String, PrintStream>();

	private PrintStream getPrintStream(String pmPath) {
		// The unlocked check avoids locking once a path is cached; the second check inside the
		// lock keeps two threads from both opening the same file.
		if (!_out.containsKey(pmPath)) {
			synchronized (_out) {
				if (!_out.containsKey(pmPath)) {
					try {
						_out.put(pmPath, new PrintStream(new FileOutputStream(pmPath, true)));
					} catch (FileNotFoundException ex) {
						throw new IllegalStateException("ログの出力先パスが正しくありません - " + pmPath, ex);
					}
				}
			}
		}

		return _out.get(pmPath);
	}

	/**
	 * 内部処理専用です。
	 */
	private DebuggerFactory() {

	}
}

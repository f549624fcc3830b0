/*
 * Holds key-value pairs for one thread. get() gives each thread its own instance, made on first
 * use, and every read, write or clear checks that the caller is the thread that made that
 * instance.
 */
package jp.co.fennera.usax.context;

import java.util.HashMap;
import java.util.Map;

import jp.co.fennera.usax.USAXException;

/**
 * スレッド単位のユーザーコンテキスト<br>
 * <br>
 * 1リクエスト(1スレッド)の間だけ共有する値を保持する。<br>
 * 値の取得・設定は、コンテキストを生成したスレッドのみ可能。<br>
 */
public final class UserContext {

	/**
	 * withInitial makes the instance on a thread's first get(). On a pooled thread, that same
	 * instance and its values stay for later tasks until clear() empties them.
	 */
	private static final ThreadLocal<UserContext> CONTEXT = ThreadLocal.withInitial(UserContext::new);

	private final Thread _owner = Thread.currentThread();
	private final Map<String, Object> _values = new HashMap<String, Object>();

	/**
	 * 現在のスレッドのコンテキストを取得する(未生成の場合は生成する)
	 *
	 * @return UserContext
	 */
	public static UserContext get() {
		return CONTEXT.get();
	}

	/**
	 * 値を取得する
	 *
	 * @param pmKey キー
	 * @return 値(未設定の場合はnull)
	 */
	public Object get(String pmKey) {
		checkOwner();
		return _values.get(pmKey);
	}

	/**
	 * 値を設定する(nullの場合はキーを削除)
	 *
	 * @param pmKey キー
	 * @param pmValue 値
	 */
	public void set(String pmKey, Object pmValue) {
		checkOwner();
		if (pmValue == null) {
			_values.remove(pmKey);
		} else {
			_values.put(pmKey, pmValue);
		}
	}

	/**
	 * 保持している値を全て破棄する
	 */
	public void clear() {
		checkOwner();
		_values.clear();
	}

	private void checkOwner() {
		if (_owner != Thread.currentThread()) {
			throw new USAXException("Threadオーナー以外は使用できません - " + Thread.currentThread().getName());
		}
	}
}

/*
 * Gives screen code one object for read-only settings and for a list of names to publish. All lock
 * calls go to a ScreenLock built from the head event, and a null mode from the lock becomes NONE
 * on the way out. The name list is kept here, and callers only ever get a copy of it. clone copies
 * both the lock and the list, so the clone and the original can change independently.
 */
package jp.co.fennera.usax.web.event.io.impl;

import java.util.List;
import java.util.Vector;

import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenControllerIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;

/**
 * 書き込み・更新可否を設定したリストのやり取り
 */
public class ScreenController implements ScreenControllerIF {


	/**
	 * {@inheritDoc}
	 * 
	 * @param pmMode 入力設定モード
	 */
	@Override
	public void setReadOnlyModeAll(ScreenLockIF.READONLY pmMode) {
		_lock.setReadOnlyModeAll(pmMode);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 未定義の場合は NONE モードで返却
	 */
	@Override
	public ScreenLockIF.READONLY getReadOnlyModeAll() {
		ScreenLockIF.READONLY ret = _lock.getReadOnlyModeAll();
		// The lock returns null when no whole-screen mode was set, so callers here always get a
		// non-null mode.
		return ret == null ? ScreenLockIF.READONLY.NONE : ret;
	}

	/**
	 * 画面の状態設定が実施されているキーを返却
	 * 
	 * @return キーリスト
	 */
	@Override
	public String[] getKeyAll() {
		return _lock.getKeyAll();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param pmMode 入力設定モード
	 * @param pmCode 入力許可コード
	 */
	@Override
	public void setReadOnlyMode(ScreenLockIF.READONLY pmMode, String pmCode) {
		_lock.setReadOnlyMode(pmMode, pmCode);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 未定義の場合は NONE モードで返却
	 */
	@Override
	public ScreenLockIF.READONLY getReadOnlyMode(String pmCode) {
		ScreenLockIF.READONLY ret = _lock.getReadOnlyMode(pmCode);
		return ret == null ? ScreenLockIF.READONLY.NONE : ret;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void clearReadOnly() {
		_lock.clearReadOnly();
	}

	/**
	 * 入力可否チェック
	 * 
	 * @param pmMode 未設定時の入力設定モード
	 * @param pmCode 入力許可コード
	 * @return 入力状況<BR>未設定の場合は NONE モードで返却
	 */
	@Override
	public ScreenLockIF.READONLY checkReadOnly(ScreenLockIF.READONLY pmMode, String pmCode) {
		ScreenLockIF.READONLY ret = _lock.checkReadOnly(pmMode, pmCode);
		// Resolution order (exact code, wildcard key, pmMode, whole mode) is done by the lock;
		// only its null result is mapped to NONE.
		return ret == null ? ScreenLockIF.READONLY.NONE: ret;
	}

	/**
	 * 公開変数リスト取得
	 * 
	 * @return リクエスト公開リスト
	 */
	@Override
	public List<String> getRewriteList() {
		// A new Vector is returned each time, so callers may modify it without touching _write,
		// and later addRewrite calls do not show in an earlier returned list.
		return new Vector<String>(_write);
	}
	/**
	 * 公開変数追加
	 * 
	 * @param pmName 公開変数名
	 */
	@Override
	public void addRewrite(String pmName) {
		// Nothing prevents duplicates; names are kept in the order they were added.
		_write.add(pmName);
	}
	/**
	 * 公開変数クリア
	 */
	@Override
	public void clearRewrite() {
		_write.clear();
	}


	public ScreenController(EventIF pmHead) {
		// The lock keeps this head event until init replaces it.
		_lock = new ScreenLock(pmHead);
	}

	/**
	 * 初期化処理<br>
	 * ・変数初期化
	 * 
	 * @param pmEvent
	 */
	public void init(EventIF pmEvent) {
		_lock.init(pmEvent);
	}

	@Override
	public ScreenController clone() throws CloneNotSupportedException {
		// super.clone copies only the field references, so both fields are replaced below; any
		// failure in copying is rethrown as CloneNotSupportedException.
		ScreenController ret = ((ScreenController) super.clone());
		try {
			ret._write = DataMap.DataMapUtil.copy(_write);
			ret._lock = (ScreenLock) _lock.clone();
		} catch (Exception ex) {
			throw new CloneNotSupportedException("[例外]複製に失敗しました");
		}
		return ret;
	}

	List<String> _write = new Vector<String>();
	ScreenLock _lock;
}

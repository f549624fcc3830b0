/*
 * Keeps one whole-screen read-only mode plus a map of modes per input code, and resolves the
 * effective mode for a code. The lookup tries the exact code, then any key containing "*" matched
 * with CompareUtil.likes, then the caller's default, then the whole-screen mode. Setting the
 * whole-screen mode wipes all per-code entries. The nested SubLock belongs to a sub-event, and
 * when no mode is found it climbs through parent controllers looking for a whole-screen mode.
 */
package jp.co.fennera.usax.web.event.io.impl;

import java.util.Iterator;
import java.util.Map;

import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.util.common.CompareUtil;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;

/**
 * 画面のロック設定
 */
public class ScreenLock implements ScreenLockIF {

	/**
	 * 書き込み・更新可否設定
	 */
	public static class SubLock extends ScreenLock implements SubLockIF {

		/**
		 * Set by init from the constructor; its parent bean decides which controller
		 * getParentController returns.
		 */
		EventIF.SubEventIF _sub;

		/**
		 * 親コントローラの取得
		 * 
		 * @return Ctrl
		 * 
		 */
		@Override
		public ScreenLockIF getParentController() {
			// A bean that is a SubEventIF is checked first and yields its sub controller; a plain
			// EventIF yields its page controller; anything else yields null, which ends the walk
			// in checkReadOnly.
			DataBeanIF bean = _sub.getParentBean();
			if (bean instanceof EventIF.SubEventIF) {
				return ((EventIF.SubEventIF) bean).getSubCtrl();
			} else if (bean instanceof EventIF) {
				return ((EventIF) bean).getPageCtrl();
			}
			return null;
		}

		/**
		 * 入力可否チェック
		 * 
		 * @param pmMode 未設定時の入力設定モード
		 * @param pmCode 入力許可コード
		 * @return 入力状況<BR>null : 未設定(編集可)<BR>ReadOnlyMode : 編集可否状況
		 */
		@Override
		public ScreenLockIF.READONLY checkReadOnly(READONLY pmMode, String pmCode) {
			ScreenLockIF.READONLY ret = getReadOnlyMode(pmCode);
			if (ret != null) {
				return ret;
			}
			// pmCode must not be null once a key containing "*" exists, since toLowerCase is
			// called on it; the first matching key in iteration order wins.
			for (String key : _ctrlData.keySet()) {
				if (key.contains("*")) {
					// Both are lower-cased, as in the base class (the keys are stored upper-cased).
					if (CompareUtil.likes(pmCode.toLowerCase(), key.toLowerCase())) {
						return _ctrlData.get(key);
					}
				}
			}
			// Example: no entry for the code, no wildcard match, pmMode null and this lock's whole
			// mode null; if the parent's whole mode is set, that value is returned, otherwise the
			// walk continues upward.
			if (pmMode == null) {
				ret = getReadOnlyModeAll();
				if (ret == null) {
					// 未設定の場合は親コントローラを遡って全体設定を探す
					ScreenLockIF parent = getParentController(); 
					while (parent != null) {
						ret = parent.getReadOnlyModeAll();
						if (ret == null) {
							// A parent that is not a SubLockIF is the top of the chain; its whole
							// mode has just been read, so the walk stops and ret may stay null.
							if (parent instanceof SubLockIF) {
								parent = ((SubLockIF) parent).getParentController();
							} else {
								parent = null;
							}
						} else {
							parent = null;
						}
					}
				}
			} else {
				ret = pmMode;
			}
			return ret;
		}

		/**
		 * 初期化処理
		 * 
		 * @param pmSub
		 */
		public SubLock(EventIF.SubEventIF pmSub) {
			// The base part receives the sub-event's parent event (or null) as its event; the
			// sub-event itself is stored by init.
			super(pmSub == null ? null : pmSub.getParentEvent());
			init(pmSub);
		}
		/**
		 * 初期化処理
		 * 
		 * @param pmSub
		 */
		public void init(EventIF.SubEventIF pmSub) {
			_sub = pmSub;
		}

		@Override
		public SubLockIF clone() throws CloneNotSupportedException {
			// The copy is built through the constructor, so it shares _sub and takes its event
			// from it again; the map is copied so later edits on either side stay separate.
			SubLock ret = new SubLock(_sub);
			ret._ctrlAll = _ctrlAll;
			ret._ctrlData = DataMap.DataMapUtil.copy(_ctrlData);
			return ret;
		}
	}


	/**
	 * {@inheritDoc}
	 * 
	 * @param pmMode 入力設定モード
	 */
	@Override
	public void setReadOnlyModeAll(ScreenLockIF.READONLY pmMode) {
		_ctrlAll = pmMode;
		// After this call, checkReadOnly with a null default returns the new whole mode for every
		// code until codes are set again.
		_ctrlData.clear();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 未定義の場合は null で返却
	 */
	@Override
	public ScreenLockIF.READONLY getReadOnlyModeAll() {
		return _ctrlAll;
	}

	/**
	 * 画面の状態設定が実施されているキーを返却
	 * 
	 * @return キーリスト
	 */
	@Override
	public String[] getKeyAll() {
		// Returns a snapshot array; changing it does not change the map.
		return _ctrlData.keySet().toArray(new String[0]);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @param pmMode 入力設定モード
	 * @param pmCode 入力許可コード
	 */
	@Override
	public void setReadOnlyMode(ScreenLockIF.READONLY pmMode, String pmCode) {
		// A second call with the same code replaces the earlier mode.
		_ctrlData.put(pmCode, pmMode);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @return 未定義の場合は null で返却
	 */
	@Override
	public ScreenLockIF.READONLY getReadOnlyMode(String pmCode) {
		return _ctrlData.get(pmCode);
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public ScreenLockIF.READONLY checkReadOnly(READONLY pmMode, String pmCode) {
		ScreenLockIF.READONLY ret = getReadOnlyMode(pmCode);
		if (ret != null) {
			return ret;
		}
		for (String key : _ctrlData.keySet()) {
			if (key.contains("*")) {
				if (CompareUtil.likes(pmCode.toLowerCase(), key.toLowerCase())) {
					return _ctrlData.get(key);
				}
			}
		}
		// Example: no exact or wildcard match, pmMode null, whole mode unset, so null is returned;
		// SubLock continues to the parents in this case instead.
		if (pmMode == null) {
			return getReadOnlyModeAll();
		} else {
			return pmMode;
		}
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void clearReadOnly() {
		_ctrlData.clear();
		// Afterwards every lookup falls through to pmMode, or null when pmMode is null.
		_ctrlAll = null;
	}

	public ScreenLock(EventIF pmEvent) {
		init(pmEvent);
	}

	/**
	 * 初期化処理<br>
	 * ・変数初期化
	 * 
	 * @param pmEvent
	 */
	public void init(EventIF pmEvent) {
		_event = pmEvent;
	}

	@Override
	public ScreenLockIF clone() throws CloneNotSupportedException {
		// super.clone shares _ctrlAll and _event with the original; only the map is replaced so
		// per-code changes do not leak between the copies.
		ScreenLock ret = ((ScreenLock) super.clone());
		try {
			ret._ctrlData = DataMap.DataMapUtil.copy(_ctrlData);
		} catch (Exception ex) {
			throw new CloneNotSupportedException("[例外]複製に失敗しました");
		}
		return ret;
	}

	/**
	 * Keys are input codes; a key containing "*" acts as a pattern in checkReadOnly.
	 */
	protected Map<String, ScreenLockIF.READONLY> _ctrlData = new DataMap.UnSynchronizeDataMap<String, ScreenLockIF.READONLY>();
	protected ScreenLockIF.READONLY _ctrlAll;
	
	protected EventIF _event;
}

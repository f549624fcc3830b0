/*
 * Seeds a two-row list of LockRowEvent rows on first load; the handlers then switch read-only
 * modes through the page controller for the whole screen or a single field. Unlocking clears both
 * the screen and each row's own sub-controller. Locks set by a row's FIX live on that row, so
 * clearing the page controller alone would leave them in place.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 画面ロックの画面(/lock.jsp)のイベント<br>
 * 画面全体、項目ごと、一覧の行(LockRowEvent)ごとに、入力を読取専用(READONLY)または表示のみ(READONLY_LABEL)にします。
 */
public class LockEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 一覧(ROWS)の初期データを作成します(初回のみ)。
	 *
	 * @throws RuleException 一覧の作成に失敗
	 */
	@Override
	public void page_load() throws RuleException {
		// The null check keeps the rows, and any edits to them, from being rebuilt on every load.
		if (getSubList("ROWS") == null) {
			final ListBeanIF rows = new ListBean(this);
			// Setting the sub class makes createSubBean produce LockRowEvent rows, which
			// unlock_event later casts to SubEventIF to reach each row's controller.
			rows.setSubClass(LockRowEvent.class);
			for (final String name : new String[] { "りんご", "みかん" }) {
				final ListBeanIF.SubListBeanIF row = rows.createSubBean();
				row.setString("ITEM_NAME", name);
				row.setString("ITEM_QTY", "1");
				rows.add(row);
			}
			setSubList("ROWS", rows);
		}
	}

	/**
	 * 「全体を読取専用」ボタン(LOCK_ALL)の処理<br>
	 * 画面全体(一覧の行を含む)を読取専用にします。ロック解除(UNLOCK)は使えるまま残します。
	 *
	 * @return true=正常
	 */
	public boolean lock_all_event() {
		getPageCtrl().setReadOnlyModeAll(ScreenLockIF.READONLY.READONLY);
		// Order matters: the blanket mode is applied first, then UNLOCK alone is set back to NONE
		// so the user can still undo the lock.
		getPageCtrl().setReadOnlyMode(ScreenLockIF.READONLY.NONE, "UNLOCK");
		return true;
	}

	/**
	 * 「全体を表示のみ」ボタン(LOCK_LABEL)の処理<br>
	 * 画面全体を表示のみにします。ロック解除(UNLOCK)は使えるまま残します。
	 *
	 * @return true=正常
	 */
	public boolean lock_label_event() {
		getPageCtrl().setReadOnlyModeAll(ScreenLockIF.READONLY.READONLY_LABEL);
		getPageCtrl().setReadOnlyMode(ScreenLockIF.READONLY.NONE, "UNLOCK");
		return true;
	}

	/**
	 * 「名前を表示のみ」ボタン(LOCK_NAME)の処理<br>
	 * 項目NAMEだけを表示のみにします。
	 *
	 * @return true=正常
	 */
	public boolean lock_name_event() {
		getPageCtrl().setReadOnlyMode(ScreenLockIF.READONLY.READONLY_LABEL, "NAME");
		return true;
	}

	/**
	 * 「ロック解除」ボタン(UNLOCK)の処理<br>
	 * 画面と一覧の各行のロックを解除します。
	 *
	 * @return true=正常
	 * @throws RuleException 一覧の取得に失敗
	 */
	public boolean unlock_event() throws RuleException {
		getPageCtrl().clearReadOnly();
		final ListBeanIF rows = getSubList("ROWS");
		for (int i = 0; i < rows.getSize(); i++) {
			((EventIF.SubEventIF) rows.get(i)).getSubCtrl().clearReadOnly();
		}
		return true;
	}
}

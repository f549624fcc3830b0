/*
 * Row sub event: data_command makes the row's ITEM_* fields display-only when the command key is
 * FIX, and it returns true for every command.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.event.impl.AbstractSubEvent;

/**
 * 画面ロックの画面(/lock.jsp)の一覧(ROWS)の行のイベント<br>
 * 行の「確定」ボタン(FIX)で、その行の品名・数量(ITEM_*)を表示のみにします。
 */
public class LockRowEvent extends AbstractSubEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 行のボタンの処理(ROWS$n$FIX)
	 *
	 * @param pmCmd ボタンのアドレス
	 * @return true=正常
	 */
	@Override
	public boolean data_command(final String pmCmd) {
		// CommandUtil.getKey takes the key from an addressed command such as ROWS$1$FIX, and the
		// lock goes on this row's sub-controller, so only that row is affected.
		if ("FIX".equals(CommandUtil.getKey(pmCmd))) {
			getSubCtrl().setReadOnlyMode(ScreenLockIF.READONLY.READONLY_LABEL, "ITEM_*");
		}
		return true;
	}

	@Override
	public void data_load() {
		// 表示前の処理なし
	}

	/**
	 * コンストラクタ(一覧が生成します)
	 *
	 * @throws RuleException 生成に失敗
	 */
	public LockRowEvent() throws RuleException {
		super();
	}
}

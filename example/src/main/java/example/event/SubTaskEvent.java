/*
 * Row sub event of the task list: data_load derives STATE from whether DONE is set, and
 * data_command sets DONE and reports the row's NAME through the parent event's message object.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.event.impl.AbstractSubEvent;

/**
 * 作業一覧(SubListEventのTASKS)の1行のサブイベント<br>
 * 行の表示前に状態(STATE)を作り、行の「完了」ボタン(TASKS$n$DONE)で行を完了にします。
 */
public class SubTaskEvent extends AbstractSubEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * @throws RuleException 生成に失敗
	 */
	public SubTaskEvent() throws RuleException {
		super();
	}

	/**
	 * 行の表示前の処理<br>
	 * 完了(DONE)の有無から状態(STATE)の表示を設定します。
	 *
	 * @throws RuleException 値の取得・設定に失敗
	 */
	@Override
	public void data_load() throws RuleException {
		final MessageIF msg = getParentEvent().getMessage();
		// DONE unset picks EX2202 and any value picks EX2201, so after data_command sets DONE to
		// "1", the next data_load shows the completed state.
		setString("STATE", msg.getMessageResource().get(getString("DONE") == null ? "EX2202" : "EX2201"));
	}

	/**
	 * 行のボタンの処理<br>
	 * pmCmdは行のアドレス付きのボタン(例: TASKS$1$DONE)です。
	 *
	 * @param pmCmd ボタンのアドレス
	 * @return true=正常
	 * @throws RuleException 値の取得・設定に失敗
	 */
	@Override
	public boolean data_command(final String pmCmd) throws RuleException {
		if (!"DONE".equals(CommandUtil.getKey(pmCmd))) {
			// Any other key returns false without touching the row.
			return false;
		}
		setString("DONE", "1");
		final MessageIF msg = getParentEvent().getMessage();
		msg.addMessage(msg.getMessageResource().get("EX2203", new String[] { getString("NAME") }));
		return true;
	}
}

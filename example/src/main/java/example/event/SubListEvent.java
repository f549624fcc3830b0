/*
 * On first load, builds a three-row TASKS list whose rows are SubTaskEvent objects, each with its
 * own empty NOTES list; later loads return early and keep the existing rows and their state.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 作業一覧の画面(/sub.jsp)のイベント<br>
 * 一覧(TASKS)の行はサブイベント(SubTaskEvent)で、行のボタンはその行のdata_commandで処理されます。
 */
public class SubListEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 画面表示前の処理<br>
	 * 作業の一覧(TASKS)が無ければ、行をSubTaskEventとして用意します。各行はメモの一覧(NOTES)を持ちます。
	 *
	 * @throws RuleException 値の設定に失敗
	 */
	@Override
	public void page_load() throws RuleException {
		if (getSubList("TASKS") != null) {
			return;
		}
		final ListBeanIF tasks = new ListBean(this);
		tasks.setSubClass(SubTaskEvent.class);
		for (final String name : new String[] { "見積書を作る", "請求書を送る", "在庫を数える" }) {
			final ListBeanIF.SubListBeanIF row = tasks.createSubBean();
			row.setString("NAME", name);
			// NOTES is created with the row as its owner, which nests a list inside each task row.
			row.setSubList("NOTES", new ListBean(row));
			tasks.add(row);
		}
		setSubList("TASKS", tasks);
	}
}

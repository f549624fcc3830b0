/*
 * Seeds a two-row ROWS list on first load; save_event folds the row list and several single fields
 * into one SAVED string and queues message EX2101.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 入力部品の画面(/tags.jsp)のイベント<br>
 * 画面の値(テキスト・選択肢・チェック・住所・品目の一覧)を受け取り、その内容を表示します。
 */
public class TagsEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 画面表示前の処理<br>
	 * 品目の一覧(ROWS)が無ければ、2行を用意します。
	 *
	 * @throws RuleException 値の設定に失敗
	 */
	@Override
	public void page_load() throws RuleException {
		// Returning early when ROWS already exists keeps submitted row values from being reset to
		// the seed data.
		if (getSubList("ROWS") != null) {
			return;
		}
		final ListBeanIF rows = new ListBean(this);
		for (final String name : new String[] { "りんご", "みかん" }) {
			final ListBeanIF.SubListBeanIF row = rows.createSubBean();
			row.setString("NAME", name);
			row.setString("QTY", "1");
			rows.add(row);
		}
		setSubList("ROWS", rows);
	}

	/**
	 * 「保存」ボタン(SAVE)の処理<br>
	 * 受け取った値をまとめて、保存内容(SAVED)に設定します。
	 *
	 * @return true=正常
	 * @throws RuleException 値の取得・設定に失敗
	 */
	public boolean save_event() throws RuleException {
		final StringBuilder rows = new StringBuilder();
		for (final ListBeanIF.SubListBeanIF row : getSubList("ROWS").getList()) {
			// Rows with a null NAME are skipped. For example, rows りんご/1 and みかん/3 give
			// "りんごx1,みかんx3", with a comma only between entries.
			if (row.getString("NAME") != null) {
				rows.append(rows.length() == 0 ? "" : ",").append(row.getString("NAME")).append("x").append(row.getString("QTY"));
			}
		}
		// String.join puts " / " between the six parts and writes any null field as the text
		// "null".
		setString("SAVED", String.join(" / ", getString("TITLE"), getString("DATEFMT"), getString("TIMEFMT"),
				getString("CHARSETS"), getString("ADDRESS$CITY"), rows));
		final MessageIF msg = getMessage();
		msg.addMessage(msg.getMessageResource().get("EX2101"));
		return true;
	}
}

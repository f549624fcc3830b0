package example.event;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 商品画面(/items.jsp)のイベント<br>
 * 各ボタンの処理は、同名のルール(example/event/ItemEvent.rule)を実行します。
 * トランザクションは"default"(jdbc/default.xml)です。
 */
@USAXAnnotations.Transaction("default")
public class ItemEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 「検索」ボタン(SEARCH)の処理<br>
	 * 名称で検索し、一覧(ITEMS)に表示します。
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean search_event() throws RuleException {
		// Every rule run here shares the "default" transaction named on the class.
		return getRuleEngine("search").run();
	}

	/**
	 * 「読込」ボタン(LOAD)の入力チェック
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean load_check() throws RuleException {
		return getRuleEngine("load").check();
	}

	/**
	 * 「読込」ボタン(LOAD)の処理<br>
	 * コードの行を入力欄に表示します。
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean load_event() throws RuleException {
		return getRuleEngine("load").run();
	}

	/**
	 * 「登録」ボタン(INSERT)の入力チェック
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean insert_check() throws RuleException {
		return getRuleEngine("insert").check();
	}

	/**
	 * 「登録」ボタン(INSERT)の処理<br>
	 * 行を登録し、登録した行と一覧を表示し直します。
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean insert_event() throws RuleException {
		// && stops at the first rule returning false, so load and search run only after a
		// successful insert.
		return getRuleEngine("insert").run() && getRuleEngine("load").run() && getRuleEngine("search").run();
	}

	/**
	 * 「変更」ボタン(UPDATE)の入力チェック
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean update_check() throws RuleException {
		return getRuleEngine("update").check();
	}

	/**
	 * 「変更」ボタン(UPDATE)の処理<br>
	 * 表示した版の行だけを変更し、変更した行と一覧を表示し直します。
	 *
	 * @return true=正常 / false=他の処理で変更済み
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean update_event() throws RuleException {
		// A false from update (the row was changed elsewhere) returns at once; load and search do
		// not run.
		return getRuleEngine("update").run() && getRuleEngine("load").run() && getRuleEngine("search").run();
	}

	/**
	 * 「削除」ボタン(DELETE)の入力チェック
	 *
	 * @return true=正常
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean delete_check() throws RuleException {
		return getRuleEngine("delete").check();
	}

	/**
	 * 「削除」ボタン(DELETE)の処理<br>
	 * 表示した版の行だけを削除し、一覧を表示し直します。
	 *
	 * @return true=正常 / false=他の処理で変更済み
	 * @throws RuleException ルールの実行に失敗
	 */
	public boolean delete_event() throws RuleException {
		// There is no load after delete because the row is gone; only the list is searched again.
		return getRuleEngine("delete").run() && getRuleEngine("search").run();
	}
}

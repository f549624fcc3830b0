/*
 * Builds a greeting from NAME through message EX0001 and sets it, together with message EX0002, on
 * a new ResultEvent, then makes that event the next page; fail_event always throws with the name
 * in its text.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 最初の画面(/index.jsp)のイベント<br>
 * 名前を受けて、あいさつを次の画面(/result.jsp)に渡します。
 */
public class IndexEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 「あいさつ」ボタン(NEXT)の処理<br>
	 * 入力された名前からあいさつを作り、メッセージと共に次の画面へ渡します。
	 *
	 * @return true=正常
	 * @throws RuleException 値の取得・設定に失敗
	 */
	public boolean next_event() throws RuleException {
		final ResultEvent next = new ResultEvent();
		// The message object is taken from the next event rather than this one, so both the
		// greeting and EX0002 travel to the result screen.
		final MessageIF msg = next.getMessage();
		next.setString("GREETING", msg.getMessageResource().get("EX0001", new String[] { getString("NAME") }));
		msg.addMessage(msg.getMessageResource().get("EX0002"));
		setNextPage(next);
		return true;
	}

	/**
	 * 「例外」ボタン(FAIL)の処理<br>
	 * 例外を投げ、エラー画面(/_exception.jsp)を表示させます。
	 *
	 * @return なし(常に例外)
	 * @throws RuleException 常に
	 */
	public boolean fail_event() throws RuleException {
		throw new RuleException("例外ボタンが押されました - " + getString("NAME"));
	}
}

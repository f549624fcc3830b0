package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 開発用の画面(/debug.jsp)のイベント<br>
 * 入力した値は、リンク「画面デバッグ」(USAX_EVENT_EXEC=SCREEN DEBUG)で画面の下に表示されます。
 * 「時間のかかる処理」の実行中にもう一度押すと、二重起動として受け付けられません(COM9002)。
 */
public class DebugEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 「保存」ボタン(SAVE)の処理<br>
	 * 入力値を保持して同じ画面を表示します。
	 *
	 * @return true=正常
	 */
	public boolean save_event() {
		return true;
	}

	/**
	 * 「時間のかかる処理」ボタン(WAIT)の処理<br>
	 * 1秒かけて、実行回数(COUNT)を数えます。
	 *
	 * @return true=正常
	 * @throws RuleException 値の取得・設定に失敗
	 * @throws InterruptedException 待機中の割込み
	 */
	public boolean wait_event() throws RuleException, InterruptedException {
		// The pause lets a second WAIT arrive while this one runs; DoubleSubmitTest relies on it.
		Thread.sleep(1000);
		final Integer count = getInteger("COUNT");
		// COUNT starts at 1 when absent, so the test can tell a refused second press (still 1)
		// from one that ran.
		setInteger("COUNT", count == null ? 1 : count + 1);
		return true;
	}
}

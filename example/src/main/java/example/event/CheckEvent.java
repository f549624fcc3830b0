package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 確認用の画面(/check.jsp)のイベント<br>
 * 画面事前処理の失敗、処理中の画面への戻り、再利用されるタグを確かめます。
 */
public class CheckEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 画面表示前の処理<br>
	 * 要求に FAIL があれば一度だけ失敗します。
	 *
	 * @throws RuleException FAIL の指定
	 */
	@Override
	public void page_load() throws RuleException {
		// FAIL is cleared before the throw, so only the next display fails. Without the clear,
		// every display of this screen would fail.
		if (getString("FAIL") != null) {
			setString("FAIL", null);
			throw new RuleException("画面の事前処理に失敗しました - FAIL");
		}
	}

	/**
	 * 「そのまま」ボタン(KEEP)の処理<br>
	 * 同じ画面を表示します。
	 *
	 * @return true=正常
	 */
	public boolean keep_event() {
		return true;
	}

	/**
	 * 「時間のかかる処理」ボタン(WAIT)の処理<br>
	 * 1秒かけて同じ画面を表示します。
	 *
	 * @return true=正常
	 * @throws InterruptedException 待機中の割込み
	 */
	public boolean wait_event() throws InterruptedException {
		// The one-second pause keeps this request running long enough for BackToRunningTest to
		// post BTN_BACK meanwhile.
		Thread.sleep(1000);
		return true;
	}

	/**
	 * 「次へ」ボタン(NEXT)の処理<br>
	 * 次の画面(/result.jsp)へ移ります。その画面の BTN_BACK でこの画面に戻ります。
	 *
	 * @return true=正常
	 */
	public boolean next_event() {
		setNextPage(new ResultEvent());
		return true;
	}
}

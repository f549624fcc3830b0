/*
 * Has no handlers; it only carries the values and messages that the opening event sets on it.
 */
package example.event;

import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 次の画面(/result.jsp)のイベント<br>
 * IndexEventが設定したあいさつ(GREETING)を表示します。
 */
public class ResultEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;
}

/*
 * On load, creates an IndexEvent, queues message EX9000 on that event's message object and makes
 * it the next page, so the user lands on the first screen with that notice.
 */
package example.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * セッション・タイムアウト時のイベント(common.propertiesのsession.timeout.event)<br>
 * セッションに無いイベントや不明なイベントが要求された場合、最初の画面へ戻します。
 */
public class TimeoutEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	@Override
	public void page_load() throws RuleException {
		final IndexEvent next = new IndexEvent();
		final MessageIF msg = next.getMessage();
		msg.addMessage(msg.getMessageResource().get("EX9000"));
		setNextPage(next);
	}
}

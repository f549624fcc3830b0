/*
 * Declares no handlers, so its screen only shows and uses what AbstractScreenEvent already
 * provides.
 */
package example.event;

import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * 管理画面(/auth_admin.jsp)のイベント<br>
 * 権限adminと所属salesを持つユーザーだけが表示・操作できます(AuthAdminEvent.xmlの@Authority, @GroupAuthority)。
 */
public class AuthAdminEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;
}

/*
 * Fills the session's UserInfo from the sign-in form and clears it again on sign-out. signin_event
 * first clears the user and sets the code and name. It then turns the comma lists into one map per
 * authority and one per group, calls signin, and queues message EX1001 with the user code. split
 * prepares both lists.
 */
package example.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.web.event.impl.AbstractScreenEvent;

/**
 * サインインの画面(/auth.jsp)のイベント<br>
 * 入力されたユーザーコード・権限・所属をセッションのユーザー情報(UserInfo)に設定します。
 * 画面の項目は、ユーザー情報の権限で表示・更新の可否が変わります。
 */
public class AuthEvent extends AbstractScreenEvent {

	private static final long serialVersionUID = 1L;

	/**
	 * 「サインイン」ボタン(SIGNIN)の処理<br>
	 * 権限(AUTHORITY)はカンマ区切りの権限コード、所属(GROUP)はカンマ区切りの「組織:職責」です。
	 *
	 * @return true=正常
	 * @throws RuleException 値の取得に失敗
	 */
	public boolean signin_event() throws RuleException {
		final UserInfo info = UserInfo.getUserInfo();
		// Clearing first stops authorities or groups from an earlier sign-in from staying on the
		// session user.
		info.clear();
		info.setUserCode(getString("USER_CODE"));
		info.setUserName(getString("USER_CODE"));
		final List<Map<String, Object>> auth = new ArrayList<>();
		for (final String code : split(getString("AUTHORITY"))) {
			final Map<String, Object> tmp = new HashMap<>();
			tmp.put(UserInfo.AUTHORITY, code);
			auth.add(tmp);
		}
		info.setUserAuthority(auth);
		final List<Map<String, Object>> group = new ArrayList<>();
		for (final String code : split(getString("GROUP"))) {
			// For example, "sales:manager" gives group code "sales" and GROUP_AUTH "manager",
			// while "sales" alone has no second part, so GROUP_AUTH is left unset.
			final String[] part = code.split(":");
			final Map<String, Object> tmp = new HashMap<>();
			// Every group gets the same fixed corporate code and name; only the group code and its
			// GROUP_AUTH come from the input.
			tmp.put(UserInfo.CORPORATE_CODE, "EXAMPLE");
			tmp.put(UserInfo.CORPORATE_NAME, "例");
			tmp.put(UserInfo.GROUP_CODE, part[0].trim());
			if (part.length > 1) {
				tmp.put(UserInfo.GROUP_AUTH, part[1].trim());
			}
			group.add(tmp);
		}
		info.setUserGroupAuthority(group);
		info.signin();
		final MessageIF msg = getMessage();
		msg.addMessage(msg.getMessageResource().get("EX1001", new String[] { info.getUserCode() }));
		return true;
	}

	/**
	 * 「サインアウト」ボタン(SIGNOUT)の処理<br>
	 * ユーザー情報をゲストに戻します。
	 *
	 * @return true=正常
	 */
	public boolean signout_event() {
		UserInfo.getUserInfo().clear();
		return true;
	}

	/**
	 * 「管理画面へ」ボタン(ADMIN)の処理<br>
	 * 管理画面(/auth_admin.jsp)へ移ります。表示できるかは管理画面の権限(@Authority, @GroupAuthority)で決まります。
	 *
	 * @return true=正常
	 */
	public boolean admin_event() {
		setNextPage(new AuthAdminEvent());
		return true;
	}

	private static String[] split(final String pmText) {
		// Null or blank input gives an empty array, so the callers' loops run zero times;
		// otherwise commas and the spaces around them split the text, e.g. " admin , dev " becomes
		// [admin, dev].
		return pmText == null || pmText.trim().length() == 0 ? new String[0] : pmText.trim().split("\\s*,\\s*");
	}
}

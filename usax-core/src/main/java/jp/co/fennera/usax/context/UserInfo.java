/*
 * Keeps one UserInfo per UserContext under a fixed key and answers questions about the user's
 * affiliations and permissions. A static block reads the configured implementation class once, and
 * getUserInfo uses it to create and store an instance the first time a context asks. Affiliations
 * come from getUserGroupAuthority as maps. Within the current corporate code, one of them is
 * marked by a CURRENT flag, and the branch and group getters read from that entry. The permission
 * checks treat a null argument or a missing stored value as the wildcard "*". getCommandValue maps
 * command names onto these getters, or onto the free-form data map.
 */
package jp.co.fennera.usax.context;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.debug.DebuggerFactory;

/*
 * UserContextにUserInfoクラスを保存
 * UserInfoクラスはAbstractUserInfoを継承
 */
public class UserInfo extends AbstractUserInfo {

	/**
	 * Fixed serialization id; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = -2020L;

	/**
	 * Built from UserInfo.class rather than the runtime class, so a configured subclass is stored
	 * under the same key.
	 */
	public static final String CONTEXT_SAVE_KEY = UserInfo.class.getName();

	// ユーザ情報を保持しているクラス名
	public static String USING;

	// 実際に使用するユーザ情報管理クラス名をセット
	static {
		// A missing or empty setting, or any exception while reading the "/common" resource,
		// leaves USING at UserInfo itself.
		try {
			ResourceIF conf = ResourceFactory.get("/common", "ja", "jp");
			String using = conf.get("settings.userinfo.class");
			if (using == null || using.length() == 0) {
				USING = UserInfo.class.getName();
			} else {
				USING = using;
			}
		} catch (Exception e) {
			USING = UserInfo.class.getName();
		}
	}

	// コンテキストに保存しているUserInfoを取得(未保存の場合は生成して保存)
	public static UserInfo getUserInfo() {
		UserContext current = UserContext.get();
		UserInfo userInfo = (UserInfo)current.get(CONTEXT_SAVE_KEY);
		if (userInfo == null) {
			try {
				// Needs a public no-arg constructor, and the class must extend UserInfo. A
				// ClassCastException from the cast is caught below like any other failure.
				userInfo = (UserInfo)Class.forName(USING).getConstructor().newInstance();
				setUserInfo(userInfo);
			} catch (Exception e) {
				// The fallback is stored as well, so later calls in the same context reuse it
				// instead of retrying and logging again.
				userInfo = new UserInfo();
				setUserInfo(userInfo);
				StringBuilder msg = new StringBuilder();
				msg.append("[設定の問題]ユーザー情報管理クラスの生成に失敗(設定を見直してください) - ");
				msg.append(USING);
				DebuggerFactory.get().exception(msg.toString(), e);
			}
		}
		return userInfo;
	}

	/*
	 * コンテキストにUserInfoを保存
	 */
	public static void setUserInfo(UserInfo userInfo) {
		UserContext current = UserContext.get();
		current.set(CONTEXT_SAVE_KEY, userInfo);
	}



	/**************************** 所属情報 ****************************/


	/**
	 * 部店コード取得
	 * @return 部店コード
	 */
	public String getBranchCode() {
		Map<String, Object> group = getCurrentGroupAuthority();
		if (group == null) { return null;}
		// Requires the current entry to carry BRANCH_CODE, since toString is called on it
		// directly; the next three getters rely on their keys the same way.
		return group.get("BRANCH_CODE").toString();
	}

	/**
	 * 部店名取得
	 * @return 部店名
	 */
	public String getBranchName() {
		Map<String, Object> group = getCurrentGroupAuthority();
		if (group == null) { return null;}
		return group.get("BRANCH_NAME").toString();
	}

	/**
	 * 組織コード取得
	 * @return 組織コード
	 */
	public String getGroupCode() {
		Map<String, Object> group = getCurrentGroupAuthority();
		if (group == null) { return null;}
		return group.get("GROUP_CODE").toString();
	}

	/**
	 * 組織名取得
	 * @return 組織名
	 */
	public String getGroupName() {
		Map<String, Object> group = getCurrentGroupAuthority();
		if (group == null) { return null;}
		return group.get("GROUP_NAME").toString();
	}

	/**
	 * 現在選択されている所属情報取得
	 * @return 選択されている所属情報 選択されていない場合は現在の会社の最初の所属情報を選択して返す
	 */
	public Map<String, Object> getCurrentGroupAuthority() {
		// 所属情報の一覧を取得
		List<Map<String, Object>> userGroupAuthority = getUserGroupAuthority();
		// No affiliations gives null before the corporate check, so an empty list never throws
		// here.
		if (userGroupAuthority == null || userGroupAuthority.size() == 0) { return null;}
		// 会社コードが未選択の場合はエラーを返す
		String currentCorporate = getCorporateCode();
		if ("unknown".equals(currentCorporate)) {
			throw new IllegalStateException("組織が選択されていないためカレントの所属情報は取得できません");
		}
		// 組織情報ループ
		Map<String, Object> initGroup = null;
		// An entry already flagged CURRENT in the current corporate wins. Otherwise the first
		// entry of that corporate is remembered. Entries of other corporates are ignored entirely.
		for (Map<String, Object> group : userGroupAuthority) {
			if (!currentCorporate.equals(group.get("CORPORATE_CODE").toString())) { continue;}
			// すでに選択されている
			Boolean current = (Boolean)group.get("CURRENT");
			if (current != null && current) {
				return group;
			}
			if (initGroup == null) {
				initGroup = group; 
			}
		}

		// 初期状態
		if (initGroup != null) {
			// This getter writes into the shared map, so the default choice sticks for later
			// calls. Example: corporate A with entries [A/g1, B/g2, A/g3], none flagged, gives
			// A/g1, which becomes CURRENT.
			initGroup.put("CURRENT", Boolean.TRUE);
			return initGroup;
		}
		return null;
	}

	/**
	 * 現在の所属情報を変更する(現在の会社の所属情報から組織コードで選択)
	 * @param group 組織コード
	 */
	public void setCurrentGroupAuthority(String group) {
		// 会社コードが未選択の場合はエラーを返す
		String currentCorporate = getCorporateCode();
		if ("unknown".equals(currentCorporate)) {
			throw new IllegalStateException("組織が選択されていないためカレントの所属情報は取得できません");
		}
		if (group == null || group.length() == 0) {
			throw new IllegalArgumentException("引数の組織3コードは必須です");
		}
		// 組織情報ループ
		boolean changed = false;
		// Flags only entries of the current corporate. Non-matching ones lose CURRENT, so if
		// nothing matches they are all cleared when the exception is thrown, and
		// getCurrentGroupAuthority then falls back to the first entry.
		for (Map<String, Object> grp : getUserGroupAuthority()) {
			if (!currentCorporate.equals(grp.get("CORPORATE_CODE").toString())) { continue;}
			// Exact, case-sensitive comparison of the stored object, unlike the trimmed,
			// lowercased matching in hasGroupAuthority.
			if (group.equals(grp.get("GROUP_CODE"))) {
				grp.put("CURRENT", Boolean.TRUE);
				changed = true;
			} else {
				grp.remove("CURRENT");
			}
		}

		if (!changed) {
			StringBuilder msg = new StringBuilder();
			msg.append("現在の組織において指定のコード/インデックスの組織3は存在しません - ");
			msg.append(group);
			throw new IllegalArgumentException(msg.toString());
		}
	}

	/**
	 * 現在の所属情報を変更する(現在の会社の所属情報からインデックスで選択)
	 * @param index 組織インデックス
	 */
	public void setCurrentGroupAuthority(int index) {
		// 会社コードが未選択の場合はエラーを返す
		String currentCorporate = getCorporateCode();
		if ("unknown".equals(currentCorporate)) {
			throw new IllegalStateException("組織が選択されていないためカレントの所属情報は取得できません");
		}
		// 現在の会社の組織リスト情報ループ
		int i = 0;
		boolean changed = false;
		for (Map<String, Object> grp : getUserGroupAuthority()) {
			if (!currentCorporate.equals(grp.get("CORPORATE_CODE").toString())) { continue;}
			// The index counts only entries of the current corporate. Example: entries [A, B, A]
			// with corporate A and index 1 selects the third entry.
			if (index == i++) {
				grp.put("CURRENT", Boolean.TRUE);
				changed = true;
			} else {
				grp.remove("CURRENT");
			}
		}

		if (!changed) {
			StringBuilder msg = new StringBuilder();
			msg.append("現在の組織において指定のコード/インデックスの組織3は存在しません - ");
			msg.append(index);
			throw new IllegalArgumentException(msg.toString());
		}
	}

	/**
	 * 指定の部店,組織,職責を持っているかチェック
	 * 
	 * @param corporate 法人コード(case false)
	 * @param branch 部店コード(case false)
	 * @param group 組織(case false)
	 * @param auth 職責(case false)
	 * @return 部店,組織,職責を持っている場合はtrue
	 */
	public boolean hasGroupAuthority(String corporate, String branch, String group, String auth) {
		// 検索文字列，大文字を許容しない
		String corp1 = (corporate == null)? "*":corporate.trim().toLowerCase();
		String br1 = (branch == null)? "*":branch.trim().toLowerCase();
		String gr1 = (group == null)? "*":group.trim().toLowerCase();
		String auth1 = (auth == null)? "*":auth.trim().toLowerCase();

		// 組織情報ループ
		for (Map<String, Object> grp : getUserGroupAuthority()) {
			String corp2 = (grp.get("CORPORATE_CODE") == null)? "*":grp.get("CORPORATE_CODE").toString().toLowerCase();
			String br2 = (grp.get("BRANCH_CODE") == null)? "*":grp.get("BRANCH_CODE").toString().toLowerCase();
			String gr2 = (grp.get("GROUP_CODE") == null)? "*":grp.get("GROUP_CODE").toString().toLowerCase();
			String auth2 = (grp.get("GROUP_AUTH") == null)? "*":grp.get("GROUP_AUTH").toString().toLowerCase();

			// Each field passes if either side is "*" or both are equal. The first three fields
			// filter entries, and the fourth decides the return. Example: (null, null, "sales",
			// "mgr") matches an entry with GROUP_CODE "Sales" and no GROUP_AUTH.
			if (!corp1.equals("*") && !corp2.equals("*") && !corp1.equals(corp2)) { continue;}
			if (!br1.equals("*") && !br2.equals("*") && !br1.equals(br2)) { continue;}
			if (!gr1.equals("*") && !gr2.equals("*") && !gr1.equals(gr2)) { continue;}
			if (auth1.equals("*") || auth2.equals("*") || auth1.equals(auth2)) { return true;}
		}

		return false;
	}

	/**
	 * グループのアクセス権を持っているかチェックする
	 * @param groups 組織[:職責] または 会社コード:部店コード:組織:職責コード の配列
	 * @return trueの場合アクセス権を保持する，falseはアクセス権無し
	 */
	public boolean hasGroupAuthority(String[] groups) {
		// グループの配列がnullの場合は制限しない
		if (groups == null || groups.length == 0) { return true;}
		// グループの配列を検索
		for (String group : groups) {
			// 空白の場合はスキップ
			if (group == null || (group = group.trim().toLowerCase()).length() == 0) { continue;}
			// A limit of -1 keeps trailing empty fields. "sales:" therefore splits to length 2 and
			// gets auth "*". Three fields, or five or more, reach the exception below.
			String[] temp = group.split(":", -1);
			// 組織のみ指定，会社コードはカレント，部店と職責は制限しない
			if (temp.length == 1) {
				// A bare group is checked against the current corporate code with any branch and
				// any authority.
				temp = new String[]{getCorporateCode(), "*", group, "*"};
			// 組織,職責の設定
			} else if (temp.length == 2) {
				temp[0] = temp[0].trim();
				temp[1] = temp[1].trim();
				if (temp[1].length() == 0) { temp[1] = "*";}
				temp = new String[]{getCorporateCode(), "*", temp[0], temp[1]};
			// 会社コード，部店コード，組織，職責コードを保持
			} else if (temp.length == 4) {
				// 個別定義を使用
			} else {
				StringBuilder msg = new StringBuilder();
				msg.append("職責の設定が正しくありません(様式 部門:職位) - ");
				msg.append(Arrays.asList(groups));
				throw new UnsupportedOperationException(msg.toString());
			}
			// アクセス権の有無を返す
			if (hasGroupAuthority(temp[0], temp[1], temp[2], temp[3])) { return true;}
		}
		// An array holding only blank entries returns false, whereas a null or empty array
		// returned true above.
		return false;
	}

	// グループのアクセス権を持っているかチェックする(カンマ区切り)
	public boolean hasGroupAuthority(String group) {
		// グループの指定が空の場合は制限しない
		if (group == null || group.trim().length() == 0) { return true;}
		// グループ情報を配列に分割して判定
		return hasGroupAuthority(group.split(","));
	}



	/**************************** 権限情報 ****************************/

	/**
	 * 指定の権限が有効かチェック
	 * 
	 * @param corporate 会社コード(case false)
	 * @param auth 権限(case false)
	 * @return 指定の権限を保持していた場合はtrue
	 */
	public boolean hasAuthority(String corporate, String auth) {
		// Same wildcard rule as the group check: null arguments and missing stored codes act as
		// "*".
		String corp1 = (corporate == null)? "*":corporate.trim().toLowerCase();
		String auth1 = (auth == null)? "*":auth.trim().toLowerCase();

		// An authority entry without AUTH_CODE satisfies any requested code within its corporate.
		for (Map<String, Object> aut : getUserAuthority()) {
			String corp2 = (aut.get("CORPORATE_CODE") == null)? "*":aut.get("CORPORATE_CODE").toString().toLowerCase();
			String auth2 = (aut.get("AUTH_CODE") == null)? "*":aut.get("AUTH_CODE").toString().toLowerCase();
			if (!corp1.equals("*") && !corp2.equals("*") && !corp1.equals(corp2)) { continue;}
			if (auth1.equals("*") || auth2.equals("*") || auth1.equals(auth2)) { return true;}
		}
		return false;
	}

	/**
	 * 指定の権限が有効かチェック(配列)
	 * 
	 * @param auths 権限コードの配列
	 * @return アクセス権を保持する場合はtrue，無い場合はfalse
	 */
	public boolean hasAuthority(String[] auths) {
		// 配列が設定されていない場合は処理不要
		if (auths == null || auths.length == 0) { return true;}
		// 権限コードの配列分(1つの場合もある)をループ
		for (String tmp : auths) {
			// 空の場合はスキップ
			if (tmp == null || (tmp = tmp.trim().toLowerCase()).length() == 0) { continue;}
			// アクセス権の有無を返す(現在の会社コードを利用)
			if (hasAuthority(getCorporateCode(), tmp)) { return true;}
		}
		// Every element is checked against the current corporate code. If all elements are blank,
		// the result is false.
		return false;
	}

	// 権限の判定(カンマ区切り)
	public boolean hasAuthority(String authority) {
		if (authority == null || authority.trim().length() == 0) { return true;}
		// Example: "admin, Edit" splits to two codes; each is trimmed and lowercased, and either
		// one grants access.
		return hasAuthority(authority.split(","));
	}

	// コマンド名に対応するユーザー情報を返す 該当しない場合は任意データから取得する
	public Object getCommandValue(String command) {
		// Null or empty commands are rejected before the switch, which would otherwise throw
		// NullPointerException on toUpperCase.
		if (command == null || command.length() == 0) { throw new IllegalArgumentException("引数のコマンドは必須です");}
		// Matching is case-insensitive, so "user_name" and "USER_NAME" both resolve here.
		switch(command.toUpperCase()) {
			case "USER_NAME": return getUserName();
			case "USERNAME": return getUserName();
			// String concatenation shows a null code or name as the text "null".
			case "USER_DISP": return getUserCode() + " " + getUserName();
			case "USERDISP": return getUserCode() + " " + getUserName();
			case "USER_CODE": return getUserCode();
			case "USERCODE": return getUserCode();
			case "USER_EMAIL": return getUserEMail();
			case "USEREMAIL": return getUserEMail();
			case "USER_PHONE": return getUserPhone();
			case "USERPHONE": return getUserPhone();
			case "LANGUAGE": return getLanguage();
			case "COUNTRY": return getCountry();

			case "CORPORATE_NAME": return getCorporateName();
			case "CORPORATE_NAMES": case "CORPORATENAMES": case "CORPORATE_NAME_LIST":
				// Joins over all affiliations, not only the current corporate. Duplicates are
				// kept, and a missing value is appended as "null". An empty list yields null
				// rather than "". The list cases below follow the same rules.
				StringBuilder cns = new StringBuilder();
				for (Map<String, Object> group : getUserGroupAuthority()) {
					if (cns.length() != 0) { cns.append(",");}
					cns.append(group.get("CORPORATE_NAME"));
				}
				return (cns.length() == 0)? null:cns.toString();
			case "CORPORATENAME": return getCorporateName();
			case "CORPORATE_CODE": return getCorporateCode();

			case "CORPORATE_CODES": case "CORPORATECODES": case "CORPORATE_CODE_LIST":
				StringBuilder cds = new StringBuilder();
				for (Map<String, Object> group : getUserGroupAuthority()) {
					if (cds.length() != 0) { cds.append(",");}
					cds.append(group.get("CORPORATE_CODE"));
				}
				return (cds.length() == 0)? null:cds.toString();
			case "CORPORATECODE": return getCorporateCode();

			case "BRANCH_NAME": return getBranchName();
			case "BRANCH_NAMES": case "BRANCHNAMES": case "BRANCH_NAME_LIST":
				StringBuilder bns = new StringBuilder();
				for (Map<String, Object> group : getUserGroupAuthority()) {
					if (bns.length() != 0) { bns.append(",");}
					bns.append(group.get("BRANCH_NAME"));
				}
				return (bns.length() == 0)? null:bns.toString();
			case "BRANCHNAME": return getBranchName();
			case "BRANCH_CODE": return getBranchCode();

			case "BRANCH_CODES": case "BRANCHCODES": case "BRANCH_CODE_LIST":
				StringBuilder bcds = new StringBuilder();
				for (Map<String, Object> group : getUserGroupAuthority()) {
					if (bcds.length() != 0) { bcds.append(",");}
					bcds.append(group.get("BRANCH_CODE"));
				}
				return (bcds.length() == 0)? null:bcds.toString();
			case "BRANCHCODE": return getBranchCode();

			case "GROUP_NAME": return getGroupName();
			case "GROUP_NAMES": case "GROUPNAMES": case "GROUP_NAME_LIST":
				StringBuilder gns = new StringBuilder();
				for (Map<String, Object> group : getUserGroupAuthority()) {
					if (gns.length() != 0) { gns.append(",");}
					gns.append(group.get("GROUP_NAME"));
				}
				return (gns.length() == 0)? null:gns.toString();
			case "GROUPNAME": return getGroupName();
			case "GROUP_CODE": return getGroupCode();

			case "GROUP_CODES": case "GROUPCODES": case "GROUP_CODE_LIST":
				StringBuilder sp = new StringBuilder();
				for (Map<String, Object> group : getUserGroupAuthority()) {
					if (sp.length() != 0) { sp.append(",");}
					sp.append(group.get("GROUP_CODE"));
				}
				return (sp.length() == 0)? null:sp.toString();
			case "GROUPCODE": return getGroupCode();
		}

		// Unmatched commands are looked up with their original case, not the uppercased form used
		// by the switch.
		Map<String, Object> infinityDataMap = getInfinityDataMap();
		return infinityDataMap.get(command); //指定なし
	}

	// コンストラクタ
	public UserInfo() {
		// getUserInfo's reflective creation depends on this public no-arg constructor; clear()
		// runs after the superclass constructor has finished.
		super();
		clear();
	}
}

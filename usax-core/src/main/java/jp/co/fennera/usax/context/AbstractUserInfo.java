/*
 * Keeps a user's profile: code, name, contact, language, country, time zone, current corporate,
 * group memberships, authority entries and a free-form map. Most setters replace empty input with
 * defaults, so after construction (which runs clear) the user is a guest named "guest" with an
 * "unknown" corporate and one authority entry {AUTH_CODE: guest}. Setting the group list
 * re-derives the current corporate and the multi-corporate flag. The add methods rebuild their
 * whole list through the matching set method, which copies each entry into a new map.
 */
package jp.co.fennera.usax.context;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

import jp.co.fennera.usax.util.common.DataMap;

/**
 * ユーザユーザ情報抽象クラス
 */
public class AbstractUserInfo implements Serializable {

	private static final long serialVersionUID = 2020;

	public  static final String USER_DISP      = "USER_DISP";
	public  static final String USER_CODE      = "USER_CODE";
	public  static final String USER_NAME      = "USER_NAME";
	public  static final String USER_EMAIL     = "USER_EMAIL";
	public  static final String USER_PHONE     = "USER_PHONE";
	
	public  static final String LANGUAGE       = "LANGUAGE";
	public  static final String COUNTRY        = "COUNTRY";
	public  static final String CORPORATE_CODE = "CORPORATE_CODE";
	public  static final String CORPORATE_NAME = "CORPORATE_NAME";
	public  static final String BRANCH_CODE    = "BRANCH_CODE";
	public  static final String BRANCH_NAME    = "BRANCH_NAME";
	public  static final String GROUP_CODE     = "GROUP_CODE";
	public  static final String GROUP_NAME     = "GROUP_NAME";
	public  static final String GROUP_AUTH     = "GROUP_AUTH";
	public  static final String CURRENT        = "CURRENT";
	public  static final String AUTHORITY      = "AUTH_CODE";
	public  static final String GUEST_USER     = "guest";
	public  static final String UNKNOWN        = "unknown";
	public  static final String PUBLIC         = "public";

	/**
	 * ログインユーザが所属企業を複数所有することができるか、要否
	 * @return boolean
	 */
	public boolean hasMultiCorporate() {
		// Set only by setUserGroupAuthority: false when one distinct corporate was picked, true
		// when there were none or several, and left unchanged when the current corporate is among
		// the groups.
		return _hasMultiCorporate;
	}
	
	/** 企業コード取得 */
	public String getCorporateCode() { return _corporateCode; }
	
	/**
	 * 企業コード設定
	 * <pre>
	 * 引数がnullもしくは長さが0の場合"unknown"がセットされる。
	 * </pre>
	 */
	public void setCorporateCode(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			 _corporateCode = UNKNOWN;
		} else {
			 _corporateCode = pmData;
		}
	}

	/** 企業名称取得 */
	public String getCorporateName() { return _corporateName; }
	
	/**
	 * 企業名称設定
	 * <pre>
	 * 引数がnullもしくは長さが0の場合"unknown"がセットされる。
	 * </pre>
	 */
	public void setCorporateName(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			 _corporateName = UNKNOWN;
		} else {
			 _corporateName = pmData;
		}
	}

	/** ユーザコード取得 */
	public String getUserCode() { return _userCode; }
	
	/**
	 * ユーザコード設定
	 * <pre>
	 * 引数がnullもしくは長さが0の場合"guest"がセットされる。
	 * 
	 * また、ゲストユーザ設定時にはゲストユーザの権限コードとして
	 * "guest"が設定される。
	 * </pre>
	 */
	public void setUserCode(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			 // Each empty call appends another guest authority entry without removing earlier
			 // ones; clear avoids a leftover by emptying the authority list first.
			 _userCode = GUEST_USER;
			 // ゲストユーザの権限を設定する
			 Map<String, Object> auth = new DataMap.SynchronizeDataMap<String, Object>();
			 auth.put(AUTHORITY, GUEST_USER);
			 _userAuth.add(auth);
		} else {
			 _userCode = pmData;
		}
	}

	/** ユーザ名称取得 */
	public String getUserName() { return _userName; }
	
	/**
	 * ユーザ名称設定
	 * <pre>
	 * 引数がnullもしくは長さが0の場合"guest"がセットされる。
	 * </pre>
	 */
	public void setUserName(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			 _userName = GUEST_USER;
		} else {
			 _userName = pmData;
		}
	}

	/** ユーザEmail取得 */
	public String getUserEMail() { return _userEmail; }
	
	/**
	 * ユーザEmail設定
	 * <pre>
	 * 引数がnullもしくは長さが0の場合"unknown"がセットされる。
	 * </pre>
	 */
	public void setUserEMail(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			 _userEmail = UNKNOWN;
		} else {
			 _userEmail = pmData;
		}
	}
	
	/** ユーザ電話番号取得 */
	public String getUserPhone() { return _userPhone; }
	
	/**
	 * ユーザ電話番号設定
	 * <pre>
	 * 引数がnullもしくは長さが0の場合"unknown"がセットされる。
	 * </pre>
	 */
	public void setUserPhone(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			 _userPhone = UNKNOWN;
		} else {
			 _userPhone = pmData;
		}
	}

	/** ユーザ所属情報一覧取得 */
	public List<Map<String, Object>> getUserGroupAuthority() { return this._userGroup; }

	/**
	 * 組織設定 - 所属組織、本店支店情報を設定する。
	 * <pre>
	 * コードはキー固定。
	 * 
	 * ・必須キー
	 *    CORPORATE_CODE ... 組織コード
	 *    CORPORATE_NAME ... 組織名称
	 * </pre>
	 */
	public void setUserGroupAuthority(List<Map<String, Object>> pmData) {
		// 改めて全リストを追加する - 前情報はクリア
		Map<String, String> corporateSet = new HashMap<String, String>();
		boolean hasCorporate = false;
		// The old list is cleared before validation, so an entry missing a key throws after only
		// the entries before it have been stored.
		_userGroup.clear();
		if(pmData != null) {
			for(Map<String, Object> map : pmData) {
				if(!(map.containsKey(CORPORATE_CODE) && map.containsKey(CORPORATE_NAME))) {
					throw new IllegalArgumentException("[仕様]所属情報に組織情報は必須です - " + CORPORATE_CODE + ", " + CORPORATE_NAME);
				}
				_userGroup.add(new DataMap.SynchronizeDataMap<String, Object>(map));
				// 組織チェック
				String corporateCode = map.get(CORPORATE_CODE).toString();
				String corporateName = map.get(CORPORATE_NAME).toString();
				// Duplicate codes collapse into one key, with the last name seen kept, so two
				// groups of corporate A count as one corporate.
				corporateSet.put(corporateCode, corporateName);
				if(!hasCorporate) {
					 hasCorporate = getCorporateCode().equals(corporateCode);
				}
			}
		}
		// 現在の企業が所属に無い場合、所属企業が1件ならそれを設定し、それ以外は未設定とする
		if(!hasCorporate) {
			if(corporateSet.size() == 1) {
				setCorporateCode(corporateSet.keySet().iterator().next());
				setCorporateName(corporateSet.values().iterator().next());
				_hasMultiCorporate = false;
			} else {
				setCorporateCode(null);
				setCorporateName(null);
				_hasMultiCorporate = true;
			}
		}
	}
	
	/**
	 * ユーザ所属組織情報を追加する。
	 */
	public void addUserGroupAuthority(Map<String, Object> pmData) {
		// Copies the current list and reruns the full set, so the new entry is validated and may
		// change the current corporate. A new entry lacking a corporate key throws after the
		// earlier entries are re-added.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(_userGroup);
		list.add(pmData);
		setUserGroupAuthority(list);
	}
	
	/** ユーザ権限情報リスト取得 */
	public List<Map<String, Object>> getUserAuthority() { return this._userAuth; }
	
	/**
	 * ユーザ権限設定
	 */
	public void setUserAuthority(List<Map<String, Object>> pmData) {
		// 改めて全リストを追加する - 前情報はクリア
		_userAuth.clear();
		if(pmData == null) { return; }
		for(Map<String, Object> map : pmData) {
			_userAuth.add(new DataMap.SynchronizeDataMap<String, Object>(map));
		}
	}
	
	/** 
	 * ユーザ権限情報を追加する。
	 */
	public void addUserAuthority(Map<String, Object> pmData) {
		// Rebuilds through setUserAuthority, so every existing entry is copied again into a new
		// map.
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>(_userAuth);
		list.add(pmData);
		setUserAuthority(list);
	}
	
	/** 既定タイムゾーン取得 */
	public TimeZone getDefaultTimezone() {
		return _defaultTimezone;
	}
	
	/** タイムゾーン取得 - 設定状況に応じて既定タイムゾーンを返す */
	public TimeZone getTimezone() {
		// Falls back to the default zone, which starts as the JVM default, while no zone is set;
		// passing null to setTimezone restores the fallback.
		return (this._timezone == null) ? _defaultTimezone : this._timezone;
	}

	/** 既定タイムゾーン設定 */
	public void setDefaultTimezone(TimeZone pmData) {
		this._defaultTimezone = pmData;
	}
	
	/** タイムゾーン設定 */
	public void setTimezone(TimeZone pmData) {
		this._timezone = pmData;
	}

	/** 言語取得 */
	public String getLanguage() { return this._language; }
	
	/**
	 * 言語設定
	 * @param pmData
	 */
	public void setLanguage(String pmData) {
		// Unlike the code and name setters, empty input stores null rather than a default, and
		// clear resets neither language nor country.
		if(pmData == null || pmData.length() == 0) {
			 _language = null;
		} else {
			 _language = pmData;
		}
	}

	/**
	 * 国取得
	 */
	public String getCountry() {
		return this._country;
	}

	/**
	 * 国設定
	 * @param pmData String
	 */
	public void setCountry(String pmData) {
		if(pmData == null || pmData.length() == 0) {
			_country = null;
		} else {
			_country = pmData;
		}
	}

	/**
	 * ゲストユーザ判定
	 * @return boolean true - 設定ユーザコード{@link #GUEST_USER}
	 */
	public boolean isGuest() {
		// True after clear, after setUserCode with empty input, or when "guest" is passed
		// explicitly.
		return GUEST_USER.equals(getUserCode());
	}
	
	/**
	 * 認証済みにする - 権限に{@link #PUBLIC}を付与する
	 */
	public void signin() {
		// Appends an entry with corporate code "*" and authority "public"; existing entries are
		// not checked, so repeated calls add duplicates.
		Map<String, Object> auth = new HashMap<String, Object>();
		auth.put(CORPORATE_CODE, "*");
		auth.put(AUTHORITY, PUBLIC);
		addUserAuthority(auth);
	}
	
	/**
	 * 情報{@link #UNKNOWN}クリア処理
	 * <pre>
	 * Infinity情報、所属情報、権限情報をクリアし、
	 * 各コードを既定値に戻す。
	 * </pre>
	 */
	public void clear() {
		// infinityクリア
		this.getInfinityDataMap().clear();
		
		// Authority reset runs before setUserCode, so the guest entry that setUserCode adds is the
		// only authority left.
		setUserGroupAuthority(null);
		setUserAuthority(null);

		// コード
		setCorporateCode(null);
		setCorporateName(null);
		setUserCode(null);
		setUserName(null);
		setUserEMail(null);
		setUserPhone(null);
	}

	/**
	* Infinityオブジェクト取得
	* @return Map<String, Object>
	*/
	public Map<String, Object> getInfinityDataMap() {
		return this._infinity;
	}


	/** INNER構築 */
	protected AbstractUserInfo() {
		// Field initializers have already run, so clear can use the maps and lists; it also leaves
		// getCorporateCode non-null before any group list is set.
		this.clear();
	}


	private final Map<String, Object> _infinity = new DataMap.SynchronizeDataMap<String, Object>();

	private TimeZone _defaultTimezone = TimeZone.getDefault();
	private TimeZone _timezone;
	private String _language;
	private String _country;
	private boolean _hasMultiCorporate;
	private String _corporateCode;
	private String _corporateName;
	private String _userCode;
	private String _userName;
	private String _userEmail;
	private String _userPhone;
	private final List<Map<String, Object>> _userGroup = new Vector<Map<String, Object>>();
	private final List<Map<String, Object>> _userAuth = new Vector<Map<String, Object>>();
}

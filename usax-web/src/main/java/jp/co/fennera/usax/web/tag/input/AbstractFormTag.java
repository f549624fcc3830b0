/*
 * Holds the settings shared by form input tags (read-only mode, tab index, and the user and group
 * authorities needed to update) and turns them into the read-only state a subclass should render.
 * A subclass calls checkReadOnly with the bean its item belongs to. The method asks the controller
 * of an event bean, or the parent event of a sub bean, for a mode, and falls back to the tag's own
 * setting. When no lock applies, it consults hasUpdateAuthority against the current UserInfo. The
 * constructor and doEndTag both put the four settings back to their defaults, so a reused tag
 * instance starts the same way each time.
 */
package jp.co.fennera.usax.web.tag.input;

import javax.servlet.jsp.JspException;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.tag.AbstractCustomTag;

/**
 * 入力形式共通で使用する抽象型のカスタムタグ。
 */
public abstract class AbstractFormTag extends AbstractCustomTag {

	/** シリアルVersion情報 */
	private static final long serialVersionUID = 2016l;

	/** 読み込み制限 */
	private ScreenLockIF.READONLY _readMode;

	/** 
	 * タグインデックス(タブ順番号) <br>
	 * index属性で指定する。デフォルト値は0。
	 */
	private String _index;

	/** 更新可能ユーザの権限名称 */
	private String _updateAuthority;

	/** 更新可能ユーザのグループ権限名称 */
	private String _updateGroupAuthority;

	/**
	 * 読み込み制限の指定値を取得する。
	 * 
	 * @return 読み込み制限
	 */
	public ScreenLockIF.READONLY getReadOnly() {
		return _readMode;
	}

	/**
	 * 読み込み制限を設定する。
	 * 
	 * @param flag 読み込み制限
	 */
	public void setReadOnly(final ScreenLockIF.READONLY flag) {
		_readMode = flag;
	}

	/**
	 * 以降のタグのタブ順の番号を取得する。
	 * @return タブ順番号。
	 */
	public String getIndex() {
		return _index;
	}

	/**
	 * 以降のタグのタブ順の番号を設定する。
	 * @param index タブ順番号。
	 */
	public void setIndex(final String index) {
		// A null index, as passed by the constructor and doEndTag, becomes "0", so getIndex
		// returns "0" rather than null after construction or reset.
		if(index == null){
			_index = "0";
		}else{
			_index = index;
		}
	}

	/**
	 * 更新権限のユーザグループ名称情報を設定する。 <br>
	 * 未指定、又はnullを指定すると、無条件に許可する設定になる。
	 * <br><br>
	 * 
	 * @param auth 更新権を許可するユーザグループ
	 */
	public void setUpdateGroup(final String auth) {
		_updateGroupAuthority = auth;
	}

	/**
	 * 更新権限のユーザ権限名称情報を設定する。 <br>
	 * 未指定、又はnullを指定すると、無条件に許可する設定になる。
	 * <br><br>
	 * 
	 * @param auth 更新権を許可するユーザ権限
	 */
	public void setUpdateAuthority(final String auth) {
		_updateAuthority = auth;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int doEndTag() throws JspException {
		// The finally block runs even when super.doEndTag throws, so the read mode, index and both
		// authorities are reset either way.
		try {
			return super.doEndTag();
		} finally {
			// タグで保持する内部情報の初期化
			setReadOnly(null);
			setIndex(null);
			_updateAuthority = null;
			_updateGroupAuthority = null;
		}
	}

	/**
	 * コンストラクタ。
	 */
	public AbstractFormTag() {
		setReadOnly(null);
		setIndex(null);
	}

	/**
	 * 入力権限のチェック 
	 * @param bean Subbeanが対象のDataBean
	 * @return READONLY 項目に対して処理されるべき状態を渡す
	 */
	protected ScreenLockIF.READONLY checkReadOnly(final DataBeanIF bean) {
		ScreenLockIF.READONLY mode;
		// An object that matches both SubEventIF and EventIF takes the sub controller path,
		// because this test runs first.
		if (bean instanceof EventIF.SubEventIF) {
			//SubEventIFタイプがSubクラスに渡された場合の処理
			mode = ((EventIF.SubEventIF) bean).getSubCtrl().checkReadOnly(
					_readMode, super.getId());
		} else if (bean instanceof EventIF) {
			//EventIFタイプがSubクラスに渡された場合の処理。（EventIFタイプ本体でチェックを走らせる）
			mode = ((EventIF) bean).getPageCtrl().checkReadOnly(_readMode,
					super.getId());
		} else if (bean instanceof DataBeanIF.SubBeanIF) {
			//SubBeanIFタイプがSubクラスに渡された場合の処理
			DataBeanIF parent = ((DataBeanIF.SubBeanIF) bean).getParentBean();
			// For a sub bean, only the screen-wide mode from the parent event's page controller is
			// used, and NONE there falls back to the tag's own setting. A parent of any other type
			// also gives the tag's setting.
			if (parent instanceof EventIF) {
				//親オブジェクトがEventIFタイプの場合
				mode = ((EventIF) parent).getPageCtrl().getReadOnlyModeAll();
				if(mode == ScreenLockIF.READONLY.NONE){
					//Allがない場合はReadOnlyの設定値そのものを入れる
					mode = _readMode;
				}
			} else {
				//bean自体を渡す。
				mode = _readMode;
			}
		} else {
			//通常のbeanを渡す
			mode = _readMode;
		}
		// A null mode, whether from a controller or an unset tag, counts as NONE, so the switch
		// below never sees null.
		if (mode == null) {
			//未設定の場合は制限なしとして扱う
			mode = ScreenLockIF.READONLY.NONE;
		}
		switch (mode) {
		case READONLY_LABEL:
			return ScreenLockIF.READONLY.READONLY_LABEL;
		case READONLY:
			return ScreenLockIF.READONLY.READONLY;
		// An explicit READONLY_LABEL or READONLY wins without any authority check. Any other mode,
		// NONE included, becomes READONLY only when the current user lacks a configured update
		// authority.
		default:
			//条件を抜けている場合はユーザ、グループ権限を確認する。権限がない場合はReadOnly化実施。
			if (!hasUpdateAuthority()) {
				return ScreenLockIF.READONLY.READONLY;
			}
			return ScreenLockIF.READONLY.NONE;
		}
	}

	/**
	 * 更新権の権限チェックを行う。 <br>
	 * 
	 * @return true:更新権があるユーザ、又は権限制限を行っていない / false:
	 *         更新権のないユーザ
	 */
	protected boolean hasUpdateAuthority() {
		UserInfo info = UserInfo.getUserInfo();
		// Without a UserInfo the check cannot be made, so update is allowed only when neither
		// authority is configured.
		if (info == null) {
			//権限チェックが出来ない状態
			if (_updateAuthority == null && _updateGroupAuthority == null) {
				//ユーザ権限、グループ権限のいずれも設定なし
				return true;
			} else {
				//権限チェック不可
				return false;
			}
		} else {
			// Each configured restriction must pass, and a null one is skipped, so with both null
			// any user with a UserInfo may update.
			if (_updateAuthority != null && !info.hasAuthority(_updateAuthority)) {
				//ユーザ権限の制限
				return false;
			}
			if (_updateGroupAuthority != null && !info.hasGroupAuthority(_updateGroupAuthority)) {
				//ユーザグループ権限の制限
				return false;
			}
		}
		return true;
	}
}

/*
 * Base for rule commands: execute stores the request map, response map and data bean in fields,
 * asks RuleUtil whether the rule's alive condition holds, and only then runs the subclass's
 * execute(). The helpers below read that shared state, so they only make sense once the
 * three-argument execute has set it. A value given as command text is resolved through
 * CommandUtil, and a multi-select list is reduced to its SELECTED entries. Messages, errors and
 * field tags are passed to MessageUtil together with the rule map.
 */
package jp.co.fennera.usax.rule.engine.process;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.rule.util.MessageUtil;

/**
 * 汎用的なコマンド処理実装クラスです。
 * 
 */
public abstract class AbstractCommand implements CommandIF {

	/**
	 * ルールパラメータ
	 */
	protected final Map<String, Object> _rule;

	/**
	 * リクエストパラメータ
	 */
	private Map<String, Object> _parm;

	/**
	 * レスポンスパラメータ
	 */
	private Map<String, Object> _ress;

	/**
	 * データコンテナ
	 */
	private DataBeanIF _bean;

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getParameter() {
		return this._parm;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setParameter(Map<String, Object> pmParm) {
		this._parm = pmParm;
	}

	/**
	 * {@inheritDoc}
	 */
	public Map<String, Object> getResponse() {
		return this._ress;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setResponse(Map<String, Object> pmRess) {
		this._ress = pmRess;
	}

	/**
	 * {@inheritDoc}
	 */
	public DataBeanIF getBean() {
		return this._bean;
	}

	/**
	 * {@inheritDoc}
	 */
	public void setBean(DataBeanIF pmBean) {
		this._bean = pmBean;
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean execute(Map<String, Object> pmParm,
			Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException {

		// パラメータ設定
		this.setParameter(pmParm);
		this.setResponse(pmRess);
		// The fields are set before the alive check, so they hold this call's data even when the
		// check skips the command. A skipped command reports true, so it counts as passing without
		// running the subclass body.
		this.setBean(pmBean);

		// 生存チェック
		if (!RuleUtil.isAliveCommand(_rule, pmParm, pmRess, pmBean)) {
			// 生存条件ではない場合
			return true;
		}

		// 処理実行
		return this.execute();
	}

	/**
	 * 個別の処理の実行を行います。
	 * @return 実行結果
	 */
	protected abstract boolean execute() throws RuleException;

	/**
	 * 指定されたコマンドによる入力判定を行います。
	 * @param pmCode コマンド
	 * @return true:入力あり false:未入力
	 */
	@SuppressWarnings("unchecked")
	protected boolean isInput(String pmCode) throws RuleException {

		// 対象のオブジェクトの取得を行う
		Object obj = CommandUtil.getVal(_parm, _ress, _bean, pmCode);
		
		// 値を取得する
		if (obj instanceof ListBeanIF) {
			// 選択状態をカンマ区切り文字列に変換する
			StringBuilder tmp = null;
			// A list counts as input only if at least one row has a non-null SELECTED. For
			// example, rows with SELECTED "a", null and "b" give "a,b", while a list with no
			// selected rows leaves tmp null and so obj null.
			for (int i = 0; i < ((ListBeanIF)obj).getSize(); i++) {
				ListBeanIF.SubListBeanIF sub = ((ListBeanIF)obj).get(i);
				if (sub == null || sub.getString("SELECTED") == null) {
					continue;
				}
				if (tmp == null) {
					tmp = new StringBuilder(sub.getString("SELECTED"));
				} else {
					tmp.append(",");
					tmp.append(sub.getString("SELECTED"));
				}
			}
			obj = (tmp == null) ? null : tmp.toString();
		}
		
		// 存在しない場合－入力されていない
		if (obj == null) {
			// Only null counts as no input, so an empty string returned by CommandUtil still
			// yields true.
			return false;
		}

		return true;
	}

	/**
	 * 項目の値を取得します。（対象が"***.SELECTED"の場合は複数選択の場合を考慮します）
	 * @param pmKey 項目名
	 * @param pmDef デフォルト値
	 * @return 値（複数選択の場合は配列形式）
	 */
	protected Object getKey(String pmKey, String pmDef) throws RuleException {
		Map<String, Object> parm = this.getParameter();
		Map<String, Object> ress = this.getResponse();
		DataBeanIF bean = this.getBean();

		// キーから値を取得します。
		Object ret = null;
		// A null key skips the lookup and falls straight to the default.
		if (pmKey != null) {
			if (CommandUtil.isCommandText(pmKey)) {
				ret = CommandUtil.getVal(parm, ress, bean, pmKey);
			} else {
				// Plain names are read directly from the bean, so the bean must be set; only
				// command text is resolved through CommandUtil with the request and response maps.
				ret = bean.getObject(pmKey);
			}
			// 複数選択の場合は配列形式に変換します。
			if (ret instanceof ListBeanIF) {
				// Each non-null SELECTED object is collected. An empty result becomes null so the
				// default applies; otherwise an Object[] is returned, e.g. two selected rows with
				// "1" and "3" give {"1","3"}.
				List<Object> value = new ArrayList<Object>();
				ListBeanIF list = (ListBeanIF) ret;
				for (int i = 0; i < list.getSize(); i++) {
					ListBeanIF.SubListBeanIF sub = list.get(i);
					Object tmp;
					if (sub != null && (tmp = sub.getObject("SELECTED")) != null) {
						value.add(tmp);
					}
				}
				if (value.size() == 0) {
					ret = null;
				} else {
					ret = value.toArray();
				}
			}
		}
		// nullの場合はデフォルト値を設定します。
		if (ret == null) {
			// The default is resolved through getVal, so it may itself be command text. Unlike in
			// getVal, this call is made even when pmDef is null, which simply yields null.
			ret = this.getVal(pmDef);
		}
		return ret;
	}

	/**
	 * 項目の値を取得します。
	 * @param pmVal 設定値
	 * @param pmDef デフォルト値
	 * @return 値
	 */
	protected Object getVal(String pmVal, String pmDef) throws RuleException {
		Map<String, Object> parm = this.getParameter();
		Map<String, Object> ress = this.getResponse();
		DataBeanIF bean = this.getBean();
		
		// 値の設定
		Object ret;
		// 設定値がnullもしくはnull文字列(大文字小文字問わず)の場合
		if (pmVal == null || "null".equals(pmVal.toLowerCase())) {
			// A pmVal of null, or the text "null" in any case such as "NULL", is treated as no
			// value.
			ret = null;
		} else {
			// Text that is not command text is returned as the literal string.
			ret = pmVal;
			if (CommandUtil.isCommandText(pmVal)) {
				// コマンドによる値の取得
				ret = CommandUtil.getVal(parm, ress, bean, pmVal);
				// 複数選択の場合は配列形式に変換します。
				if (ret instanceof ListBeanIF) {
					// This is the same reduction as in getKey: only non-null SELECTED objects are
					// kept, and an empty list becomes null.
					List<Object> value = new ArrayList<Object>();
					ListBeanIF list = (ListBeanIF) ret;
					for (int i = 0; i < list.getSize(); i++) {
						ListBeanIF.SubListBeanIF sub = list.get(i);
						Object tmp;
						if (sub != null && (tmp = sub.getObject("SELECTED")) != null) {
							value.add(tmp);
						}
					}
					if (value.size() == 0) {
						ret = null;
					} else {
						ret = value.toArray();
					}
				}
				
			}
		}
		// nullの場合はデフォルト値を設定します。
		if (ret == null && pmDef != null) {
			// The default goes through this same method, so a default of "null" yields null and
			// command text is resolved. The recursion ends because the nested call gets a null
			// default.
			ret = this.getVal(pmDef);
		}
		return ret;
	}

	/**
	 * 項目の値を取得します。
	 * @param pmVal 設定値
	 * @return 値
	 */
	protected Object getVal(String pmVal) throws RuleException {
		return this.getVal(pmVal, null);
	}

	/**
	 * メッセージを追加します。
	 * @param pmMsg メッセージコード
	 * @param pmKey キー情報
	 * @param pmOpt オプション情報
	 */
	protected void addMessage(String pmMsg, String pmKey, String[] pmOpt) throws RuleException {
		// Every message and error helper passes the rule map and the state set by execute to
		// MessageUtil, so they are meant to be called from within execute().
		MessageUtil.addMessage(_rule, _parm, _ress, _bean, pmMsg, pmKey, pmOpt);
	}

	/**
	 * メッセージを追加します。
	 * @param pmMsg メッセージコード
	 * @param pmKey キー情報
	 */
	protected void addMessage(String pmMsg, String pmKey) throws RuleException {
		// An empty option array is passed rather than null.
		this.addMessage(pmMsg, pmKey, new String[0]);
	}

	/**
	 * メッセージを追加します。
	 * @param pmMsg メッセージコード
	 */
	protected void addMessage(String pmMsg) throws RuleException {
		this.addMessage(pmMsg, null);
	}

	/**
	 * メッセージを追加します。
	 * @param pmMsg メッセージコード
	 * @param pmKey キー情報
	 * @param pmOpt オプション情報
	 */
	protected void addError(String pmMsg, String pmKey, String[] pmOpt) throws RuleException {
		MessageUtil.addError(_rule, _parm, _ress, _bean, pmMsg, pmKey, pmOpt);
	}
	
	/**
	 * メッセージを追加します。
	 * @param pmMsg メッセージコード
	 * @param pmKey キー情報
	 */
	protected void addError(String pmMsg, String pmKey) throws RuleException {
		this.addError(pmMsg, pmKey, new String[0]);
	}

	/**
	 * メッセージを追加します。
	 * @param pmMsg メッセージコード
	 */
	protected void addError(String pmMsg) throws RuleException {
		this.addError(pmMsg, null);
	}

	/**
	 * 指定されたフィールドにエラータグを追加します。
	 * @param pmKeys キー情報
	 */
	protected void addField(String[] pmKeys) throws RuleException {
		// Field tags are attached to whatever bean is current, which a subclass may replace
		// through setBean.
		MessageUtil.addField(_bean, pmKeys);
	}

	/**
	 * 指定されたフィールドにエラータグを追加します。
	 * @param pmKey キー情報
	 */
	protected void addField(String pmKey) throws RuleException {
		MessageUtil.addField(_bean, pmKey);
	}

	/**
	 * デフォルトコンストラクタ
	 * @param pmRule ルールパラメータ
	 */
	protected AbstractCommand(Map<String, Object> pmRule) {
		// The rule map is fixed at construction and shared by every execute call, while the
		// request, response and bean are replaced on each call.
		_rule = pmRule;
	}
	
	/** 共通デバッグオブジェクト */
	protected final DebuggerIF log = DebuggerFactory.get();
	
}

package jp.co.fennera.usax.rule.engine.process;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * コマンドの汎用メソッドを定義するインターフェースです。
 * 
 */
public interface CommandIF {

	/**
	 * リクエストパラメータを返します。
	 * 
	 * @return リクエストパラメータ
	 */
	public Map<String, Object> getParameter();

	/**
	 * リクエストパラメータを設定します。
	 * 
	 * @param pmParm リクエストパラメータ
	 */
	public void setParameter(Map<String, Object> pmParm);

	/**
	 * レスポンスパラメータを返します。
	 * 
	 * @return レスポンスパラメータ
	 */
	public Map<String, Object> getResponse();

	/**
	 * レスポンスパラメータを設定します。
	 * 
	 * @param pmRess レスポンスパラメータ
	 */
	public void setResponse(Map<String, Object> pmRess);

	/**
	 * データコンテナを返します。
	 * 
	 * @return データコンテナ
	 */
	public DataBeanIF getBean();

	/**
	 * データコンテナを設定を設定します。
	 * @param pmBean データコンテナ
	 */
	public void setBean(DataBeanIF pmBean);

	/**
	 * 入力チェック処理を実行します。
	 * @param pmParm リクエストパラメータ
	 * @param pmRess レスポンスパラメータ
	 * @param pmBean データコンテナ
	 * @return チェック結果（true:正常 false:異常）
	 */
	public boolean execute(Map<String, Object> pmParm,
			Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException;

}

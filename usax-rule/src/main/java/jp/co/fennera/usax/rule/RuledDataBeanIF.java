package jp.co.fennera.usax.rule;

import jp.co.fennera.usax.bmc.BMCIF;

/**
 * RuledDataBeanIFはユーザが独自に定義したRuleBeanに対して呼び出し可能になるロジック／メソッドを定義しています。<br>
 */
public interface RuledDataBeanIF extends BMCIF, AutoCloseable {

	/**
	 * 指定したAttributeKeyによりBMCを取得します。<br>
	 * @param pmCode AttributeのキーID
	 * @return BMCIF
	 * @exception RuleException
	 */
	public BMCIF getBusinessModelByID(String pmCode) throws RuleException;

	/**
	 * 入力チェックが行われたフィールドについて、
	 * 全項目がチェックを通過した場合はtrue,それ以外はfalseを返します。<br>
	 * 
	 * @return boolean
	 * @exception RuleException
	 */
	public boolean validate() throws RuleException;

	/**
	 * データベース接続が解除されているかを返します。<br>
	 */
	public boolean isClosed();
	
	/**
	 * データベース接続を解除します。<br>
	 * @param pmCode 接続先をデータソースＩＤで複数指定できます
	 * @exception RuleException
	 */
	public void close(String pmCode) throws RuleException;

	/**
	 * データベース接続を解除します。<br>
	 * @exception RuleException
	 */
	@Override
	public void close() throws RuleException;

	/**
	 * データベースの「指定データソース」のトランザクションを開始します。<br>
	 * @param pmCode 接続先をデータソースＩＤで複数指定できます
	 * @exception RuleException
	 */
	public void begin(String pmCode) throws RuleException;

	/**
	 * データベースのトランザクションを開始します。<br>
	 * @exception RuleException
	 */
	public void begin() throws RuleException;

	/**
	 * データベースの「指定データソース」をコミットします。<br>
	 * @param pmCode 接続先をデータソースＩＤで複数指定できます
	 * @exception RuleException
	 */
	public void commit(String pmCode) throws RuleException;

	/**
	 * データベースをコミットします。<br>
	 * @exception RuleException
	 */
	public void commit() throws RuleException;

	/**
	 * データベースの「指定データソース」のトランザクションをキャンセルします。<br>
	 * @param pmCode 接続先をデータソースＩＤで複数指定できます
	 * @exception RuleException
	 */
	public void cancel(String pmCode) throws RuleException;

	/**
	 * データベースのトランザクションをキャンセルします。<br>
	 * @exception RuleException
	 */
	public void cancel() throws RuleException;
	
}

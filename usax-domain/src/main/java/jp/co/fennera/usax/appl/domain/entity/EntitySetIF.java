package jp.co.fennera.usax.appl.domain.entity;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.DomainException;

/**
 * <PRE>
 * エンティティオブジェクト配列の操作を行うインターフェース
 * </PRE>
 */
public interface EntitySetIF extends AutoCloseable, Cloneable {

	/**
	 * <PRE>
	 * 用途別Entityのコアとなる単一のEntityを取得
	 * </PRE>
	 *
	 * @return 親のEntityオブジェクト
	 */
	public EntityObjectIF getCoreEntity();

	/**
	 * <pre>
	 * カラム名のリスト取得
	 * </pre>
	 *
	 * @return カラム名のリスト
	 */
	public List<String> getColumnNames();

	/**
	 * <pre>
	 * カラムタイプの取得
	 * </pre>
	 *
	 * @param columnName カラム名
	 * @return           カラムタイプ
	 */
	public int getColumnType(String columnName);

	/**
	 * <PRE>
	 * 現在設定されているサイズを取得
	 * </PRE>
	 *
	 * @return オブジェクトの配列数
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public int count() throws DomainException;

	/**
	 * <PRE>
	 * 読み込み済み件数取得
	 * </PRE>
	 *
	 * @return 読み込み済み件数
	 */
	public int row();

	/**
	 * <PRE>
	 * 次のレコードをエンティティとして取得
	 * </PRE>
	 *
	 * @return 該当のEntityオブジェクト
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public EntityObjectIF get() throws DomainException;

	/**
	 * <PRE>
	 * 次のデータが存在するかチェック
	 * </PRE>
	 *
	 * @return 存在状態
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public boolean next() throws DomainException;

	/**
	 * <PRE>
	 * 配列の解放
	 * </PRE>
	 *
	 * @throws DomainException 配列の解放エラー
	 */
	public void close() throws DomainException;

	/**
	 * <PRE>
	 * クローンの作成(配列再利用の場合のみ)
	 * </PRE>
	 *
	 * @throws CloneNotSupportedException Cloneがサポートされない場合発生
	 */
	public EntitySetIF clone() throws CloneNotSupportedException;

	/**
	 * <PRE>
	 * ArrayList変換
	 * </PRE>
	 * @return ArrayList
	 *
	 * @throws DomainException
	 */
	public List<Map<String, Object>> toArray() throws DomainException;
}

package jp.co.fennera.usax.appl.domain.entity;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.util.common.Values;

/**
 * <pre>
 * Entityオブジェクトのインターフェースクラス
 * </pre>
 *
 */
public interface EntityObjectIF extends Cloneable {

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
	 * フィルター項目名のリスト取得
	 * </pre>
	 *
	 * @return フィルター項目名のリスト
	 */
	public List<String> getFilterNames();

	/**
	 * <pre>
	 * フィルター項目名のリスト設定
	 * </pre>
	 *
	 * @param filterNames フィルター項目
	 */
	public void setFilterNames(List<String> filterNames);

	/**
	 * <pre>
	 * フィルター項目名のリスト追加
	 * </pre>
	 *
	 * @param filterNames フィルター項目
	 */
	public void addFilterNames(List<String> filterNames);

	/**
	 * <pre>
	 * スキーマ名取得
	 * </pre>
	 *
	 * @return スキーマ名
	 */
	public String getSchemaName();

	/**
	 * <pre>
	 * ドメイン名取得
	 * </pre>
	 *
	 * @return ドメイン名
	 */
	public String getDomainName();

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
	 * <pre>
	 * 計算項目チェック
	 * </pre>
	 *
	 * @param columnName カラム名
	 * @return           計算項目フラグ
	 */
	public boolean isFormula(String columnName);

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public BigDecimal getDecimal(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Integer getInteger(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Timestamp getDateTime(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Date getDate(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Time getTime(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public String getString(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public byte[] getBytes(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Values.BValue getBlob(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Values.CValue getClob(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ取得
	 * </pre>
	 * @param  columnName カラム名
	 * @return            データ
	 *
	 * @throws DomainException
	 */
	public Object getObject(String columnName) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setDecimal(String columnName, BigDecimal value);

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setDateTime(String columnName, Timestamp value);

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setInteger(String columnName, Integer value);

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setDate(String columnName, Date value);

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setTime(String columnName, Time value);

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setString(String columnName, String value);

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setBytes(String columnName, byte[] value);

	/**
	 * <pre>
	 * BLOB型付きデータ設定
	 * </pre>
	 *
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setBlob(String columnName, Values.BValue value);

	/**
	 * <pre>
	 * BLOB型付きデータ設定
	 * </pre>
	 *
	 * @param columnName   カラム名
	 * @param blob         設定するBLOB
	 */
	public void setBlob(String columnName, Blob blob) throws DomainException;

	/**
	 * <pre>
	 * BLOB型付きデータ設定
	 * </pre>
	 *
	 * @param columnName   カラム名
	 * @param file         設定するBLOB
	 */
	public void setBlob(String columnName, File file) throws DomainException;

	/**
	 * <pre>
	 * CLOB型付きデータ設定
	 * </pre>
	 *
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setClob(String columnName, Values.CValue value);

	/**
	 * <pre>
	 * CLOB型付きデータ設定
	 * </pre>
	 *
	 * @param columnName   カラム名
	 * @param clob         設定するCLOB
	 */
	public void setClob(String columnName, Clob clob) throws DomainException;

	/**
	 * <pre>
	 * CLOB型付きデータ設定
	 * </pre>
	 *
	 * @param columnName   カラム名
	 * @param file         設定するCLOB
	 */
	public void setClob(String columnName, File file) throws DomainException;

	/**
	 * <pre>
	 * 型付きデータ設定
	 * </pre>
	 * @param columnName   カラム名
	 * @param value        設定する値
	 */
	public void setObject(String columnName, Object value);

	/**
	 * <pre>
	 * 計算式の設定
	 * </pre>
	 *
	 * @param columnName     カラム名
	 * @param formula        計算式
	 */
	public void setFormula(String columnName, String formula);

	/**
	 * <pre>
	 * フィルタ情報の作成
	 * </pre>
	 *
	 * @return フィルタ情報
	 */
	public FilterIF createNewFilter();

	/**
	 * <pre>
	 * フィルタ情報の取得
	 * </pre>
	 *
	 * @return フィルタ情報
	 */
	public FilterIF getFilter();

	/**
	 * <pre>
	 * フィルタ情報の設定
	 * </pre>
	 *
	 * @param filter オブジェクトのフィルター条件
	 */
	public void setFilter(FilterIF filter);

	/**
	 * <PRE>
	 * エンティティからEntitySetIFへ変換
	 * </PRE>
	 *
	 * @return EntitySetIF
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public EntitySetIF find() throws DomainException;

	/**
	 * <PRE>
	 * レコードの読み込み
	 * </PRE>
	 *
	 * @return 取得行数
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public int fill() throws DomainException;

	/**
	 * <PRE>
	 * レコード数取得
	 * </PRE>
	 *
	 * @return 取得行数
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public int count() throws DomainException;

	/**
	 * <PRE>
	 * 項目の合計値取得
	 * </PRE>
	 *
	 * @param column 項目名
	 *
	 * @return 合計値
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public BigDecimal sum(String column) throws DomainException;

	/**
	 * <PRE>
	 * 項目の最小値取得
	 * </PRE>
	 *
	 * @param column 項目名
	 *
	 * @return 最小値
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public Object min(String column) throws DomainException;

	/**
	 * <PRE>
	 * 項目の最大値取得
	 * </PRE>
	 *
	 * @param column 項目名
	 *
	 * @return 最大値
	 *
	 * @throws DomainException DBEntityオブジェクトからの取得エラー
	 */
	public Object max(String column) throws DomainException;

	/**
	 * <PRE>
	 * PK指定レコードの存在チェック
	 * </PRE>
	 *
	 * @return 存在チェック結果
	 *
	 * @throws DomainException PKフィルタ条件エラー、フィルタエラー、DBEntityオブジェクトからの取得エラー
	 */
	public boolean exists() throws DomainException;

	/**
	 * <pre>
	 * レコード追加
	 * </pre>
	 * @return 作成件数
	 * @throws DomainException Entityの構築処理エラー
	 */
	public int insert() throws DomainException;

	/**
	 * <pre>
	 * レコード削除
	 * </pre>
	 * @return 削除件数
	 * @throws DomainException Entityの構築処理エラー
	 */
	public int delete() throws DomainException;

	/**
	 * <pre>
	 * レコード更新
	 * </pre>
	 * @return 更新件数
	 * @throws DomainException Entityの構築処理エラー
	 */
	public int update() throws DomainException;

	/**
	 * <PRE>
	 * 各属性値を文字列に変換して保存形式に変換
	 * </PRE>
	 *
	 * @return Map
	 *
	 * @throws DomainException 各属性値の文字列への変換処理エラー
	 */
	public Map<String, Object> toPersistence() throws DomainException;

	/**
	 * <pre>
	 * データの初期化(PKも初期化する)
	 * </pre>
	 */
	public void clear();

	/**
	 * <PRE>
	 * コネクションを取得
	 * </PRE>
	 *
	 * @return JDBCObjectIF コネクションのインターフェイス
	 */
	public JDBCObjectIF getConnection();

	/**
	 * <PRE>
	 * コネクション設定
	 * </PRE>
	 *
	 * @param conn 対象テーブルのコネクション
	 */
	public void setConnection(JDBCObjectIF conn);

	/**
	 * <PRE>
	 * コネクション再生
	 * </PRE>
	 *
	 * @throws DomainException 接続エラー
	 */
	public void reconnection() throws DomainException;

	/**
	 * <PRE>
	 * クローンの作成
	 * </PRE>
	 *
	 * @throws CloneNotSupportedException Cloneがサポートされない場合発生
	 */
	public EntityObjectIF clone() throws CloneNotSupportedException;
}

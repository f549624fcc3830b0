package jp.co.fennera.usax.appl.domain.database.jdbc;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;

/** 
 * JDBCResult基本クラス・インターフェース
 */
public interface JDBCResultIF extends AutoCloseable {

	/**
	 * カラム一覧の表記
	 * @return カラム一覧
	 */
	public String[] getColumnNames();
	
	/**
	 * カラム名を取得する
	 * @param pmPoint カラム番号(0 スタート)
	 * @return カラム名(範囲外なら空名
	 */
	public String getColumnName(int pmPoint);

	/**
	 * カラムの型を取得する(JDBCTypesIF 参照)
	 * @param pmPoint カラム番号(0 スタート)
	 * @return JDBCTypesIF
	 */
	public int getColumnType(int pmPoint);
	
	/**
	 * "numeric"型数値の取得(基本BigDecimalが返却されるのでとりあえず使う型)
	 * @param pmPoint カラム名
	 * @return "numeric"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public BigDecimal getDecimal(String pmPoint) throws DataBaseException;
	
	/**
	 * "numeric"型数値の取得(基本BigDecimalが返却されるのでとりあえず使う型)
	 * @param pmPoint カラム番号
	 * @return "numeric"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public BigDecimal getDecimal(int pmPoint) throws DataBaseException;

	/**
	 * "int"型数値の取得
	 * @param pmPoint カラム名
	 * @return "int"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Integer getInteger(String pmPoint) throws DataBaseException;
	
	/**
	 * "int"型数値の取得
	 * @param pmPoint カラム番号
	 * @return "int"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Integer getInteger(int pmPoint) throws DataBaseException;

	/**
	 * "timestamp"型数値の取得
	 * @param pmPoint カラム名
	 * @return "timestamp"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Timestamp getTimestamp(String pmPoint) throws DataBaseException;
	
	/**
	 * "timestamp"型数値の取得
	 * @param pmPoint カラム番号
	 * @return "timestamp"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Timestamp getTimestamp(int pmPoint) throws DataBaseException;

	/**
	 * "date"型数値の取得
	 * @param pmPoint カラム名
	 * @return "date"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Date getDate(String pmPoint) throws DataBaseException;
	
	/**
	 * "date"型数値の取得
	 * @param pmPoint カラム番号
	 * @return "date"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Date getDate(int pmPoint) throws DataBaseException;

	/**
	 * "time"型数値の取得
	 * @param pmPoint カラム名
	 * @return "time"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Time getTime(String pmPoint) throws DataBaseException;
	
	/**
	 * "time"型数値の取得
	 * @param pmPoint カラム番号
	 * @return "time"型数値(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Time getTime(int pmPoint) throws DataBaseException;
	
	/**
	 * "blob"型対応(※実装により異なる)
	 * @param pmPoint カラム名
	 * @return "blob"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Blob getBlob(String pmPoint) throws DataBaseException;

	/**
	 * "blob"型対応(※実装により異なる)
	 * @param pmPoint カラム番号
	 * @return "blob"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Blob getBlob(int pmPoint) throws DataBaseException;

	/**
	 * "clob"型対応(※実装により異なる)
	 * @param pmPoint カラム名
	 * @return "clob"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Clob getClob(String pmPoint) throws DataBaseException;

	/**
	 * "clob"型対応(※実装により異なる)
	 * @param pmPoint カラム番号
	 * @return "clob"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Clob getClob(int pmPoint) throws DataBaseException;

	/**
	 * "text"型対応
	 * @param pmPoint カラム名
	 * @return "text"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public String getString(String pmPoint) throws DataBaseException;

	/**
	 * "text"型対応
	 * @param pmPoint カラム番号
	 * @return "text"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public String getString(int pmPoint) throws DataBaseException;

	/**
	 * "bytes"型対応(※実装により異なる)
	 * @param pmPoint カラム名
	 * @return "bytes"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public byte[] getBytes(String pmPoint) throws DataBaseException;

	/**
	 * "bytes"型対応(※実装により異なる)
	 * @param pmPoint カラム番号
	 * @return "bytes"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public byte[] getBytes(int pmPoint) throws DataBaseException;

	/**
	 * "object"型無難な対応
	 * @param pmPoint カラム名
	 * @return "object"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Object getObject(String pmPoint) throws DataBaseException;

	/**
	 * "object"型無難な対応
	 * @param pmPoint カラム番号
	 * @return "object"型データ(キャスト失敗または型違いの場合はnull)
	 * @throws DataBaseException 例外
	 */
	public Object getObject(int pmPoint) throws DataBaseException;
	
	/**
	 * 行数を取得する。
	 * @return 行数
	 * @throws DataBaseException 例外
	 */
	public int getRow() throws DataBaseException;

	/**
	 * 次のデータへ切り替える
	 * @return 次のデータがあるか(true:Yes)
	 * @throws DataBaseException 例外
	 */
	public boolean next() throws DataBaseException;

	/**
	 * 結果セットを閉じる
	 * @throws DataBaseException 例外
	 */
	@Override
	public void close() throws DataBaseException;

}

package jp.co.fennera.usax.appl.domain.database.jdbc;

import java.sql.Connection;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;

/** 
 * <p>JDBCデータベースのプロキシクラス</p> 
 * <p>コネクションプールのコネクションをラップし、外部にコネクションを露出しない在り方を実現するクラス</p>
 */
public interface JDBCObjectIF extends AutoCloseable {

	/**
	 * <p>プロキシクラス(ラッパー)のコネクションオブジェクトを返す。※取得後はcloseしても接続は切断されない(自動切断されない)</p>
	 * 
	 * @return コネクション
	 * @throws DataBaseException SQL例外
	 */
	public abstract Connection getPureConnection() throws DataBaseException;

	/**
	 * <p>SELECT系SQLを実行する。</p> <br/>
	 * <p>INSERT、UPDATE系SQLを記載すると例外が発生する。</p><br/>
	 * <p>パラメータがnullの時はdestのparamaterをサイズ0の配列に変換して実行する。</p><br/>
	 * <p>[コマンド]</p><br/>
	 * <pre>
	 * {@literal @}SELECT:{クラス名}
	 * 自己実装型コマンド
	 * </pre>
	 * <p>戻り値についてはstatementがoverrideされた戻り値用のクラス<br/>
	 * 例)</p>
	 * <pre>
	 * executeQuery
	 * {@literal @}SELECT:jp.co.fennera.usax.appl.domain.USER_INFO_BASE
	 * <br/>
	 * <b>実装の一例</b>
	 * 
	 * public class USER_INFO_BASE extends JDBCResult {
	 *   public USER_INFO_BASE(){
	 *     //何か実装
	 *   }
	 *   :
	 * }
	 * </pre>
	 * 
	 * @param pmText 検索文章
	 * @param pmData パラメータセット(文章内に記載されているパラメータをこの配列に指定する。)
	 * @return 実行結果
	 * @throws DataBaseException SQL例外
	 */
	public abstract JDBCResultIF select(String pmText, Object[] pmData) throws DataBaseException;

	/**
	 * <p>SELECT系SQLを実行する。</p> <br/>
	 * <p>INSERT、UPDATE系SQLを記載すると例外が発生する。</p><br/>
	 * <p>パラメータがnullの時はdestのparamaterをサイズ0のListに変換して実行する。</p><br/>
	 * <p>[コマンド]</p><br/>
	 * <pre>
	 * {@literal @}SELECT:{クラス名}
	 * 自己実装型コマンド
	 * </pre>
	 * <p>戻り値についてはstatementがoverrideされた戻り値用のクラス<br/>
	 * 例)</p>
	 * <pre>
	 * executeQuery
	 * {@literal @}SELECT:jp.co.fennera.usax.appl.domain.USER_INFO_BASE
	 * <br/>
	 * <b>実装の一例</b>
	 * 
	 * public class USER_INFO_BASE extends JDBCResult {
	 *   public USER_INFO_BASE(){
	 *     //何か実装
	 *   }
	 *   :
	 * }
	 * </pre>
	 * 
	 * @param pmText 検索文章
	 * @param pmData パラメータセット(文章内に記載されているパラメータをこの配列に指定する。)
	 * @return 実行結果
	 * @throws DataBaseException SQL例外
	 */
	public abstract JDBCResultIF select(String pmText, List<Object> pmData) throws DataBaseException;

	/**
	 * <p>SELECT系SQLを実行する。</p> <br/>
	 * <p>INSERT、UPDATE系SQLを記載すると例外が発生する。</p><br/>
	 * <p>[コマンド]</p><br/>
	 * <pre>
	 * {@literal @}SELECT:{クラス名}
	 * 自己実装型コマンド
	 * </pre>
	 * 
	 * <p>戻り値についてはstatementがoverrideされた戻り値用のクラス<br/>
	 * 例)</p>
	 * <pre>
	 * executeQuery
	 * {@literal @}SELECT:jp.co.fennera.usax.appl.domain.USER_INFO_BASE
	 * <br/>
	 * <b>実装の一例</b>
	 * 
	 * public class USER_INFO_BASE extends JDBCResult {
	 *   public USER_INFO_BASE(){
	 *     //何か実装
	 *   }
	 *   :
	 * }
	 * </pre>
	 * 
	 * @param pmText 検索文章
	 * @return 実行結果
	 * @throws DataBaseException SQL例外
	 */
	public abstract JDBCResultIF select(String pmText) throws DataBaseException;

	/**
	 * <p>INSERT、UPDATE系SQLを実行する。</p><br/>
	 * <p>SELECT系SQLを記載すると例外が発生する。</p><br/>
	 * <p>パラメータがnullの時はdestのparamaterをサイズ0の配列に変換して実行する。</p><br/>
	 * <p>[コマンド]</p><br/>
	 * <pre>
	 * {@literal @}UPDATE:{処理件数}
	 * </pre>
	 * 
	 * <p>コマンドで指定した整数値を戻り値とする。</p><br/>
	 * 
	 * @param pmText 更新文章
	 * @param pmData パラメータセット(文章内に記載されているパラメータをこの配列に指定する。)
	 * @return 更新数
	 * @throws DataBaseException SQL例外
	 */
	public abstract int update(String pmText, Object[] pmData) throws DataBaseException;

	/**
	 * <p>INSERT、UPDATE系SQLを実行する。</p><br/>
	 * <p>SELECT系SQLを記載すると例外が発生する。</p><br/>
	 * <p>パラメータがnullの時はdestのparamaterをサイズ0のListに変換して実行する。</p><br/>
	 * <p>[コマンド]</p><br/>
	 * <pre>
	 * {@literal @}UPDATE:{処理件数}
	 * </pre>
	 * 
	 * <p>コマンドで指定した整数値を戻り値とする。</p><br/>
	 * 
	 * @param pmText 更新文章
	 * @param pmData パラメータセット(文章内に記載されているパラメータをこの配列に指定する。)
	 * @return 更新数
	 * @throws DataBaseException SQL例外
	 */
	public abstract int update(String pmText, List<Object> pmData) throws DataBaseException;

	/**
	 * <p>INSERT、UPDATE系SQLを実行する。</p><br/>
	 * <p>SELECT系SQLを記載すると例外が発生する。</p><br/>
	 * <p>[コマンド]</p><br/>
	 * <pre>
	 * {@literal @}UPDATE:{処理件数}
	 * </pre>
	 * 
	 * <p>コマンドで指定した整数値を戻り値とする。</p><br/>
	 * 
	 * @param pmText 更新文章
	 * @return 更新数
	 * @throws DataBaseException SQL例外
	 */
	public abstract int update(String pmText) throws DataBaseException;

	/**
	 * <p>更新有りの状態とする。</p><br/>
	 * 
	 * @throws DataBaseException SQL例外
	 */
	public abstract void updated() throws DataBaseException;

	/**
	 * コネクションを切断する。
	 * 
	 * @throws DataBaseException SQL例外
	 */
	@Override
	public abstract void close() throws DataBaseException;

	/**
	 * <p>コミットする</p><br/>
	 * 
	 * @throws DataBaseException SQL例外
	 */
	public abstract void commit() throws DataBaseException;

	/**
	 * <p>ロールバックする</p><br/>
	 * 
	 * @throws DataBaseException SQL例外
	 */
	public abstract void cancel() throws DataBaseException;

	/**
	 * <p>コミット済みか</p>
	 * <p>コミット済みならtrue、update済みでコミット前ならfalseが戻る</p><br/>
	 * 
	 * @throws DataBaseException SQL例外
	 * @return コミット済み判定
	 */
	public boolean isCommit() throws DataBaseException;

	/**
	 * <p>コネクションは切れているか</p><br/>
	 * 
	 * @throws DataBaseException SQL例外
	 * @return true: 切れている
	 */
	public boolean isClosed() throws DataBaseException;

	/**
	 * <p>トランザクションに使用するコネクションプールコードを取得する</p><br/>
	 * @return コネクションプールコード
	 */
	public String getTransactionID();

	/**
	 * <p>コネクション取得先のDBのタイプを取得する。</p><br/>
	 * 大文字に加工して出力
	 * @return コネクション取得先のDBのタイプ(未定義の場合はOTHER)
	 */
	public String getDataBaseType();

	/**
	 * <p>コネクション取得先のDBのIDを取得する。</p><br/>
	 * @return コネクション取得先のDBのID(未定義の場合はnull)
	 */
	public String getDataBaseID();

	/**
	 * <p>使用スキーマ</p><br/>
	 * 取得対象のコネクションプール設定に依存(未設定の場合はnull)
	 * @return スキーマ
	 */
	public String getSchema();

	/**
	 * コネクション取得先のDBの使用設定を取得する。
	 * @return 設定
	 */
	public Map<String,Object> getConfig();

	/**
	 * コネクション取得先のDBの指定のSQL固有属性を取得する。
	 * @param pmCode コード
	 * @return 属性値
	 */
	public String getProperty(String pmCode);

	/**
	 * コネクション取得先のDB種別に応じたプロパティ（キー）の特殊文字置き換え<br/>
	 * MySQLの＠などの特殊なデータの変換を目的とする。データとしての値ではなさそうな文字列のSQL記述について特殊文字への置換を実行する。
	 * 
	 * @param pmCode コード
	 * @return 置き換え後のコード
	 */
	public String escapeKey(String pmCode);

	/**
	 * コネクション取得先のDB種別に応じたプロパティ（値）のSQLインジェクション対策目的の置き換え<br/>
	 * JDBCのままでもSQLインジェクション対策は可能&#xA;SQL内のコード（TEXT_COLUMN = 'DATA'）のプロパティ間の結合や論理定数の比較を目的とする。データとしての値ではなさそうな文字列のSQL記述について特殊文字への置換を実行する。
	 * 
	 * @param pmCode コード
	 * @return 置き換え後の値
	 */
	public String escapeValue(String pmCode);

	/**
	 * 標準的な文法で記述された文章をDB種別に応じた文章に置き換える。<br/>
	 * <ul>
	 * <li>MSSQL：CURRENT_TIMESTAMP / CURRENT TIMESTAMP ==> GETDATE()
	 * <li>MSSQL：CURRENT_DATE / CURRENT DATE ==> CONVERT(DATE, GETDATE())
	 * <li>MSSQL：|| ==> +
	 * <li>DB2：CURRENT_TIMESTAMP ==> CURRENT TIMESTAMP
	 * <li>DB2：CURRENT_DATE ==> CURRENT DATE
	 * </ul>
	 * 
	 * @param pmText 文章
	 * @return 整形済み文章
	 */
	public String conversionText(String pmText);

}

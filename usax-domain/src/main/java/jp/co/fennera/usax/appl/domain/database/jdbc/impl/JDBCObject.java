/*
 * Wraps one JDBC connection, runs queries and updates through prepared statements, and tracks
 * whether uncommitted work exists so that commit, cancel and close know whether to act. Select and
 * update both mark that pending flag, and commit or cancel clear it. Each query result is kept in
 * a list so that getPureConnection and close can close it first. The escape and conversion helpers
 * rewrite SQL text according to the configured database type and do not touch the connection.
 */
package jp.co.fennera.usax.appl.domain.database.jdbc.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.database.util.ParameterMapper;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;

/** 
 * <p>JDBCデータベースからのコネクションを処理するクラス。
 * 戻り値についてはstatementに独自定義を追加できる。
 * </p>
 * 
 */
public class JDBCObject extends AbstractJDBCObject {

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Connection getPureConnection() throws DataBaseException {
		// Hands the raw connection to the caller and clears the field, so afterwards this object
		// reports itself closed, and its own close neither rolls back nor closes that connection;
		// the caller then owns it.
		Connection ret = this._conn;
		this.releaseResultSet();
		this._conn = null;
		return ret;
	}

	/**
	 * 検索系SQLの実行
	 */
	@Override
	public JDBCResultIF select(String pmText, Object[] pmData) throws DataBaseException {

		final DebuggerIF log = DebuggerFactory.get();

		log.info("検索系SQLの実行" + System.getProperty("line.separator") + pmText);

		try {
			if(this.isClosed()){
				throw new java.sql.SQLException("データベースへの接続は閉じています");
			}

			// The prefix check ignores case, but the class name is taken from the original text,
			// so "@select:a.B" loads "a.B". The instance is built with its no-argument
			// constructor, runs no SQL and is not added to the result list.
			if(pmText.toUpperCase().startsWith("@SELECT:") == true){

				String temp = pmText.substring("@SELECT:".length());

				try {

					return (JDBCResultIF) Class.forName(temp).getConstructor().newInstance();

				}catch (Exception ex) {
					throw new java.sql.SQLException("@SELECTコマンドの実行に失敗(@SELECT:{ClassName}) - " + pmText, ex);
				}

			}else{

				PreparedStatement exec = this._conn.prepareStatement(pmText);

				// A plain query also marks work as pending, so a later commit or cancel goes to
				// the database even if only selects were run.
				this._trax = true;

				if(pmData != null && pmData.length > 0){
					ParameterMapper.mapping(exec, pmData, this.getDataBaseType());
					log.info(pmData);
				}
				log.startTimer("SQL");
				JDBCResultIF data = new JDBCResult(this, exec, exec.executeQuery());
				log.stopTimer("SQL");
				// Registering the result lets releaseResultSet close it when the connection is
				// handed over or closed.
				this._data.add(data);

				return data;
			}

		}catch (SQLException ex) {
			// The message carries the SQL and the parameter list, shown as "[]" when the array is
			// null.
			String text = "検索系SQLの実行に失敗" + System.getProperty("line.separator") + pmText + System.getProperty("line.separator");
			if(pmData == null){
				text += "[]";
			}else{
				text += Arrays.asList(pmData);
			}

			throw new DataBaseException(ex, text);
		}
	}

	/**
	 * 検索系SQLの実行
	 */
	@Override
	public JDBCResultIF select(String pmText, List<Object> pmData) throws DataBaseException {
		if(pmData == null){
			return select(pmText, new Object[0]);
		}else{
			return select(pmText, pmData.toArray());
		}
	}

	/**
	 * 検索系SQLの実行
	 */
	@Override
	public JDBCResultIF select(String pmText) throws DataBaseException {
		return select(pmText, new Object[0]);
	}

	/**
	 * 更新系SQLの実行
	 */
	@Override
	public int update(String pmText, Object[] pmData) throws DataBaseException {

		final DebuggerIF log = DebuggerFactory.get();

		PreparedStatement exec = null;

		log.info("更新系SQLの実行" + System.getProperty("line.separator") + pmText);

		try {
			if(this.isClosed()){
				throw new DataBaseException("データベースへの接続は閉じています");
			}

			// "@UPDATE:3" returns 3 without touching the database, and "@UPDATE:x" fails parsing
			// and is reported like a failed SQL update.
			if(pmText.toUpperCase().startsWith("@UPDATE:") == false){
				exec = this._conn.prepareStatement(pmText);
				// The statement is closed in the finally block whatever the outcome, because
				// update results, unlike select results, are not kept.
				this._trax = true;
				if(pmData != null && pmData.length > 0){
					ParameterMapper.mapping(exec, pmData, this.getDataBaseType());
					log.info(pmData);
				}

				log.startTimer("SQL");
				int count = exec.executeUpdate();
				log.stopTimer("SQL");

				return count;
			}else{
				String temp = pmText.substring("@UPDATE:".length());

				try {
					return Integer.parseInt(temp);

				}catch (Exception ex) {
					throw new java.sql.SQLException("@UPDATEコマンドの実行に失敗(@UPDATE:{処理件数}) - " + pmText, ex);
				}
			}

		}catch (SQLException ex) {
			String text = "更新系SQLの実行に失敗" + System.getProperty("line.separator") + pmText + System.getProperty("line.separator");
			if(pmData == null){
				text += "[]";
			}else{
				text += Arrays.asList(pmData);
			}

			throw new DataBaseException(ex, text);

		}finally{
			try{
				if(exec != null){
					exec.close();
				}
			}catch(Exception wr){
				new DataBaseException(wr, "Close処理時に例外発生");
			}
		}
	}

	/**
	 * 更新系SQLの実行
	 */
	@Override
	public int update(String pmText, List<Object> pmData) throws DataBaseException {
		if(pmData == null){
			return update(pmText, new Object[0]);
		}else{
			return update(pmText, pmData.toArray());
		}
	}

	/**
	 * 更新系SQLの実行
	 */
	@Override
	public int update(String pmText) throws DataBaseException {
		return update(pmText, new Object[0]);
	}

	/**
	 * コミット対象の登録 更新その他のコネクション操作系を実行で変更
	 * @throws DataBaseException 
	 */
	@Override
	public void updated() throws DataBaseException {

		if(isClosed()){
			throw new DataBaseException("データベースへの接続は閉じています");
		}

		// Lets a caller that changed the connection by other means make commit and cancel act.
		this._trax = true;
	}

	/**
	 * <p>コミット状態の判定(commit()済みならtrue)</p><br/>
	 * @return true:コミット済み 
	 * @throws DataBaseException 
	 */
	@Override
	public boolean isCommit() throws DataBaseException {

		// True when closed or when nothing is pending; commit and cancel both return early on
		// true, so they are no-ops until a select, update or updated call.
		if(this.isClosed() || this._trax == false){
			//コネクション切断はtrue
			//未更新状態ならtrue
			return true;
		}

		return false;
	}

	/**
	 * コミット実行
	 */
	@Override
	public void commit() throws DataBaseException {

		if(this.isClosed()){
			return;
		}

		if(this.isCommit()){
			return;
		}

		try {
			this._conn.commit();
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データベースのコミットに失敗");
		}

		// The flag is cleared only after the commit succeeds, so a failed commit leaves work
		// pending for a later cancel or close.
		this._trax = false;
	}

	/**
	 * <p>ロールバック実行</p><br/>
	 * @throws DataBaseException 
	 */
	@Override
	public void cancel() throws DataBaseException {

		if(this.isClosed()){
			return;
		}

		if(this.isCommit()){
			return;
		}

		try {
			this._conn.rollback();
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データベースのロールバックに失敗");
		}finally{
			// Unlike commit, the flag is cleared even when the rollback fails.
			this._trax = false;
		}
	}

	/**
	 * コネクションの切断判定
	 */
	@Override
	public boolean isClosed() throws DataBaseException {

		try {
			if(this._conn == null || this._conn.isClosed()){
				return true;
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データベースの接続に失敗");
		}

		return false;
	}

	/**
	 * close、cancel処理では1件ずつエラーが発生してもそのまま処理を継続し、最初に発生した例外を最後に投げる。
	 */
	@Override
	public void close() throws DataBaseException {

		if(this.isClosed()){
			return;
		}

		// The results are closed before the rollback and the connection close.
		this.releaseResultSet();

		DataBaseException error = null;

		try {
			// Uncommitted work is rolled back before the connection is closed. Only the first
			// failure among the rollback and the close is kept and thrown at the end, and later
			// ones are dropped.
			this.cancel();
		} catch (Exception ex) {
			if(error == null){
				error = new DataBaseException(ex, "コネクションの切断に失敗");
			}
		}

		if(this._conn != null){
			try {
				if(!this._conn.isClosed()){
					this._conn.close();
				}
			} catch (Exception ex) {
				if(error == null){
					error = new DataBaseException(ex, "コネクションの切断に失敗");
				}
			}
			// Nulling the field makes isClosed true, so a second close returns at once.
			this._conn = null;
		}

		if(error != null){
			throw error;
		}
	}

	/**
	 * <p>列名などのコードについてはOracleのように文字列で判断して小文字だろうが大文字だろうが大丈夫な仕組みではないことが多い。<br/>
	 * MySQLの＠などの特殊なデータの変換を目的とする。<br/>
	 * 識別子にどの程度の文字を許可するかはDBMSによって異なる。<br/>
	 * データとしての値ではなさそうなプロパティについて指定したDBMS向けのSQL内のエスケープ文字に置き換える。</p><br/>
	 */
	@Override
	public String escapeKey(String pmCode) {

		String type = this.getDataBaseType();

		// Function calls, all-digit text such as "123" and "*" are returned as they are.
		if(pmCode.contains("(") || pmCode.contains(")")){
			////関数の場合はそのまま返す
			return pmCode;
		}

		if(pmCode.replaceAll("[0-9]", "").length() == 0){
			return pmCode;
		}else if(pmCode.equals("*")){
			return pmCode;
		}

		StringBuilder text = new StringBuilder();
		// The code is split on dots to quote a qualified name part by part, e.g. for MYSQL
		// "user.name" becomes "`user`.`name`". Only the first two parts are read.
		String[] temp = pmCode.split("\\.");

		switch(type){
			case "PLSQL":
			case "PGSQL":{
				if(temp.length == 1){
					// A single name that is already quoted is returned unchanged, e.g. for PGSQL
					// "\"id\"" stays as it is, while "id" becomes "\"id\"".
					if(temp[0].startsWith("\"") && temp[0].endsWith("\"")){
						return temp[0];
					}else{
						text.append("\"").append(temp[0]).append("\"");
						break;
					}
				}

				if(!(temp[0].startsWith("\"") && temp[0].endsWith("\""))){
					text.append("\"").append(temp[0]).append("\"");
				}
				text.append(".");
				if(!(temp[1].startsWith("\"") && temp[1].endsWith("\""))){
					text.append("\"").append(temp[1]).append("\"");
				}
				break;
			}
			case "MYSQL":{
				if(temp.length == 1){
					if(temp[0].startsWith("`") && temp[0].endsWith("`")){
						return temp[0];
					}else{
						text.append("`").append(temp[0]).append("`");
						break;
					}
				}

				if(!(temp[0].startsWith("`") && temp[0].endsWith("`"))){
					text.append("`").append(temp[0]).append("`");
				}
				text.append(".");
				if(!(temp[1].startsWith("`") && temp[1].endsWith("`"))){
					text.append("`").append(temp[1]).append("`");
				}
				break;
			}
			case "MSSQL":{
				if(temp.length == 1){
					if(temp[0].startsWith("[") && temp[0].endsWith("]")){
						return temp[0];
					}else{
						text.append("[").append(temp[0]).append("]");
						break;
					}
				}

				if(!(temp[0].startsWith("[") && temp[0].endsWith("]"))){
					text.append("[").append(temp[0]).append("]");
				}
				text.append(".");
				if(!(temp[1].startsWith("[") && temp[1].endsWith("]"))){
					text.append("[").append(temp[1]).append("]");
				}
				break;
			}
			// For OTHER and any unknown type, such as DB2, the code is not quoted.
			case "OTHER":
			default:{
				return pmCode;
			}
		}

		return text.toString();

	}

	/**
	 * <p>(JDBCのままでもSQLインジェクション対策は可能)<br/>
	 * SQL内のコード（TEXT_COLUMN = 'DATA'）のプロパティ間の結合や<br/>
	 * 論理定数の比較を目的とする。<br/>
	 * データとしての値ではなさそうな文字列のSQL記述について<br/>
	 * 特殊文字への置換を実行する。</p><br/>
	 */
	@Override
	public String escapeValue(String pmCode) {

		String type = this.getDataBaseType();

		if(pmCode == null || pmCode.length() == 0){
			return pmCode;
		}

		// PLSQL, PGSQL and MSSQL double single quotes, so "O'Brien" becomes "O''Brien".
		if("PLSQL".equals(type)){
			///ストリング置換を実行
			return pmCode.replace("'", "''");
		}else if("PGSQL".equals(type)){
			///ストリング置換を実行
			return pmCode.replace("'", "''");
		}else if("MYSQL".equals(type)){
			///ストリング置換を実行
			return pmCode.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
		}else if("MSSQL".equals(type)){
			///ストリング置換を実行
			return pmCode.replace("'", "''");
		}
		return pmCode;
	}

	/**
	 * 標準的な文法で記述された文章をDB種別に応じた文章に置き換える。<br/>
	 * クォートで囲まれた文字列部分は置き換えない。<br/>
	 * <ul>
	 * <li>MSSQL：CURRENT_TIMESTAMP / CURRENT TIMESTAMP ==> GETDATE()
	 * <li>MSSQL：CURRENT_DATE / CURRENT DATE ==> CONVERT(DATE, GETDATE())
	 * <li>MSSQL：|| ==> +
	 * <li>DB2：CURRENT_TIMESTAMP ==> CURRENT TIMESTAMP
	 * <li>DB2：CURRENT_DATE ==> CURRENT DATE
	 * </ul>
	 */
	@Override
	public String conversionText(String pmText) {

		if(pmText == null || pmText.length() == 0){
			return pmText;
		}else if(pmText.startsWith("'") && pmText.endsWith("'")){
			///文字列中ならスルー
			return pmText;
		}

		StringBuilder buff = new StringBuilder(pmText);

		// Matching runs on an upper-cased copy while edits go to the original-case buffer. The two
		// stay aligned because upper-casing keeps the length here, so "current_date" is also
		// found.
		String diff = pmText.toUpperCase();
		String type = this.getDataBaseType();

		int top = diff.indexOf("'");
		// end points just past the closing quote of the first quoted literal; the literal is kept
		// verbatim and the text before and after it is converted recursively.
		int end = diff.indexOf("'", top + "'".length()) + "'".length();

		// For MSSQL, "SELECT current_date, 'CURRENT_DATE' x" becomes "SELECT CONVERT(DATE,
		// GETDATE()), 'CURRENT_DATE' x".
		if(top > 0 && end > 0){
			StringBuilder ret = new StringBuilder();

			ret.append(this.conversionText(buff.substring(0, top)));
			ret.append(buff.substring(top, end));
			if(end < diff.length()){
				ret.append(this.conversionText(buff.substring(end)));
			}
			return ret.toString();
		}else{
			if(type.equals("MSSQL")){
				if(diff.contains("CURRENT_TIMESTAMP")){
					///CURRENT_TIMESTAMPを変換
					top = diff.indexOf("CURRENT_TIMESTAMP");
					end = top + "CURRENT_TIMESTAMP".length();
					// Each call replaces only the first match, and the recursive call handles any
					// remaining ones.
					return this.conversionText(buff.replace(top, end, "GETDATE()").toString());
				}else if(diff.contains("CURRENT TIMESTAMP")){
					///CURRENT TIMESTAMPを変換
					top = diff.indexOf("CURRENT TIMESTAMP");
					end = top + "CURRENT TIMESTAMP".length();
					return this.conversionText(buff.replace(top, end, "GETDATE()").toString());
				}else if(diff.contains("CURRENT_DATE")){
					///CURRENT_DATEを変換
					top = diff.indexOf("CURRENT_DATE");
					end = top + "CURRENT_DATE".length();
					return this.conversionText(buff.replace(top, end, "CONVERT(DATE, GETDATE())").toString());
				}else if(diff.contains("CURRENT DATE")){
					///CURRENT DATEを変換
					top = diff.indexOf("CURRENT DATE");
					end = top + "CURRENT DATE".length();
					return this.conversionText(buff.replace(top, end, "CONVERT(DATE, GETDATE())").toString());
				}else if(diff.contains("||")){
					///文字結合変換(※条件付変換・ただし可変長文字について考慮ができない)
					top = diff.indexOf("||");
					end = top + "||".length();
					return this.conversionText(buff.replace(top, end, "+").toString());
				}
			}else if(type.equals("DB2")){
				if(diff.contains("CURRENT_TIMESTAMP")){
					///CURRENT_TIMESTAMPを変換
					top = diff.indexOf("CURRENT_TIMESTAMP");
					end = top + "CURRENT_TIMESTAMP".length();
					return this.conversionText(buff.replace(top, end, "CURRENT TIMESTAMP").toString());
				}else if(diff.contains("CURRENT_DATE")){
					///CURRENT_DATEを変換
					top = diff.indexOf("CURRENT_DATE");
					end = top + "CURRENT_DATE".length();
					return this.conversionText(buff.replace(top, end, "CURRENT DATE").toString());
				}
			}

			return pmText;
		}
	}

	/**
	 * 読み取り用ResultSetをクリアする。
	 * @throws DataBaseException 
	 */
	void releaseResultSet() throws DataBaseException {

		DataBaseException error = null;

		// Each result is closed even when an earlier one fails, and the list is emptied
		// afterwards.
		for(JDBCResultIF tmp:this._data){
			try {
				tmp.close();
			} catch (Exception ex) {
				if(error == null){
					error = new DataBaseException(ex, "コネクションの切断に失敗");
				}
			}
		}
		this._data.clear();
	}

	public JDBCObject(Map<String,Object> pmConf, Connection pmConn) {
		super(pmConf);
		this._conn = pmConn;
	}

	/**
	 * Results from select calls, kept open until releaseResultSet runs.
	 */
	private final ArrayList<JDBCResultIF> _data = new ArrayList<JDBCResultIF>();
	/**
	 * Null after getPureConnection or close, which isClosed treats as closed.
	 */
	private Connection _conn;
	/**
	 * True while work is uncommitted, i.e. set by select, update or updated and cleared by commit
	 * or cancel.
	 */
	private boolean _trax;

}

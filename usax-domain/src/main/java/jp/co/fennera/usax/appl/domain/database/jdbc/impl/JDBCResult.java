/*
 * Wraps a JDBC Statement and its ResultSet as a JDBCResultIF so callers can read rows through
 * typed getters that turn each failure into a DataBaseException. The protected constructor checks
 * that the connection and cursor are open and stores them. It then reads the column names and SQL
 * types once from the result metadata into parallel arrays. Callers advance with next and read the
 * current row by column name or by zero-based position, which each positional getter shifts to
 * JDBC's one-based index. close releases the cursor and then the statement, and the constructor
 * calls it itself when setup fails.
 */
package jp.co.fennera.usax.appl.domain.database.jdbc.impl;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;

public class JDBCResult implements JDBCResultIF {
    
    /** 発行済みのステートメント */
    protected java.sql.Statement _exec;
    /** カーソル */
    protected java.sql.ResultSet _data;
    /** カラム名の一覧 */
    protected String [] _keys;
    /** カラムの型情報 */
    protected int [] _type;
    /** コネクション */
    protected JDBCObject _jdbc;

    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getColumnNames()
     */
    public String[] getColumnNames() {
        // Returns the array filled by the constructor itself, not a copy, so a caller that writes
        // into it changes what getColumnName reports afterwards.
        return _keys;
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getColumnName(int)
     */
    public String getColumnName(int pmNo) {
        // pmNo is zero-based and indexes the metadata arrays directly; a value outside 0..count-1
        // raises ArrayIndexOutOfBoundsException rather than DataBaseException, since there is no
        // try block here.
        return _keys[pmNo];
    }

    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getColumnType(int)
     */
    public int getColumnType(int pmNo) {
        // Holds the java.sql.Types code recorded at construction, taken from the same position as
        // the name returned by getColumnName.
        return _type[pmNo];
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getDecimal(java.lang.String)
     */
    public BigDecimal getDecimal(String pmName)
            throws DataBaseException {
        try {
    
            // Any exception from the driver, including one for an unknown column name, is wrapped
            // with the requested name in the message.
            return _data.getBigDecimal(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getDecimal(int)
     */
    public BigDecimal getDecimal(int pmNo)
            throws DataBaseException {
        try {
    
            // Converts the zero-based position to JDBC's one-based index: pmNo 0 reads column 1
            // and pmNo 2 reads column 3. Every positional getter below applies the same +1.
            return _data.getBigDecimal(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getInteger(java.lang.String)
     */
    public Integer getInteger(String pmName)
            throws DataBaseException {
        try {
    
            // getInt yields 0 for SQL NULL, so wasNull tells a NULL column (null) from a stored 0.
            final int ret = _data.getInt(pmName);
            return _data.wasNull() ? null : ret;
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getInteger(int)
     */
    public Integer getInteger(int pmNo)
            throws DataBaseException {
        try {
    
            // As with the named form, SQL NULL comes back as null.
            final int ret = _data.getInt(pmNo + 1);
            return _data.wasNull() ? null : ret;
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getTimestamp(java.lang.String)
     */
    public Timestamp getTimestamp(String pmName)
            throws DataBaseException {
        try {
    
            // Unlike getInteger, the object-returning getters need no wasNull check, because JDBC
            // returns null directly for SQL NULL.
            return _data.getTimestamp(pmName);
            
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getTimestamp(int)
     */
    public Timestamp getTimestamp(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getTimestamp(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getDate(java.lang.String)
     */
    public Date getDate(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getDate(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getDate(int)
     */
    public Date getDate(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getDate(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getTime(java.lang.String)
     */
    public Time getTime(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getTime(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getTime(int)
     */
    public Time getTime(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getTime(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getBlob(java.lang.String)
     */
    public Blob getBlob(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getBlob(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getBlob(int)
     */
    public Blob getBlob(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getBlob(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getClob(java.lang.String)
     */
    public Clob getClob(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getClob(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getClob(int)
     */
    public Clob getClob(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getClob(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getString(java.lang.String)
     */
    public String getString(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getString(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getString(int)
     */
    public String getString(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getString(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getBytes(java.lang.String)
     */
    public byte[] getBytes(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getBytes(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getBytes(int)
     */
    public byte[] getBytes(int pmNo)
            throws DataBaseException {
        try {
    
            return _data.getBytes(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getObject(java.lang.String)
     */
    public Object getObject(String pmName)
            throws DataBaseException {
        try {
    
            return _data.getObject(pmName);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getObject(int)
     */
    public Object getObject(int pmNo)
            throws DataBaseException {
        try {
    
            // getObject lets the driver choose the Java type from the column's SQL type, which
            // getColumnType exposes for the same position.
            return _data.getObject(pmNo + 1);
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
        }
    }
    
    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#getRow()
     */
    public int getRow()
            throws DataBaseException {
        try {
    
            // JDBC returns 0 when the cursor is not on a row, such as before the first next or
            // after the last row.
            return _data.getRow();
    
        } catch(Exception ex) {
            throw new DataBaseException(ex, "行NOの取得に失敗");
        }
    }
    
    /**
     * カーソルを移動します.
     * @return 移動結果。次の行が無い場合はfalseが返る
     * @throws DataBaseException カーソルの移動に失敗した
     */
    public boolean next()
            throws DataBaseException {
        try {
            // The cursor starts before the first row, so next must return true before any getter
            // reads data; false means the rows are used up.
            return _data.next();

        } catch(Exception ex) {
            throw new DataBaseException(ex, "カーソルの移動に失敗");
        }
    }

    /* (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF#close()
     */
    public void close()
            throws DataBaseException {
        
        // Each close runs in its own try, so a failure while closing the ResultSet still lets the
        // Statement be closed.
        SQLException err1 = null;
        SQLException err2 = null;
        try {
            // The null checks let close run from the constructor before the fields have been
            // assigned.
            if (_data != null) _data.close();
        } catch (SQLException ex) {
            err1 = ex;
        }
        try {
            if (_exec != null) _exec.close();
        } catch (SQLException ex) {
            err2 = ex;
        }
        
        // When both closes fail, the ResultSet error is thrown and the Statement error is not
        // reported.
        if (err1 != null) 
            throw new DataBaseException(err1,
                    "java.sql.ResultSetのクローズ処理に失敗");

        if (err2 != null)
            throw new DataBaseException(err2,
                    "java.sql.ResultSetのクローズ処理に失敗");
     }
    
    /**
     * 検索結果オブジェクトを生成します.
     * @param pmJDBC JDBCオブジェクト
     * @param pmExec 対象のSQL実行文(Statement/PreparedStatement/CallableStatement)
     * @param pmData SQL:Select文で取得された検索結果
     * @throws DataBaseException 必須チェック/メタ情報の取得処理に失敗した
     */
    protected JDBCResult(JDBCObject pmJDBC, Statement pmExec,
            ResultSet pmData) throws DataBaseException {
        
        try {
            // The checks throw SQLException so that the single catch below wraps them, along with
            // any driver error from isClosed, in one DataBaseException.
            if (pmJDBC == null || pmJDBC.isClosed())
                throw new SQLException("データベースへの接続は閉じています");
            
            // pmExec is not checked, so it may be null; close skips a null statement.
            if (pmData == null || pmData.isClosed())
                throw new SQLException("既にResultSet/Statementが解放されています");
            
            // The fields are assigned only after both checks pass.
            _jdbc = pmJDBC;
            _exec = pmExec;
            _data = pmData;
            
        } catch (Exception ex) {
            // If a check failed, _data and _exec are still null here, so this close does nothing
            // and the passed ResultSet and Statement are not closed by this code.
            try { close(); } 
            catch (Exception wr) {
                // The close failure becomes an exception object that is not thrown, so the
                // initialization error below is the one the caller sees.
                new DataBaseException(wr, "Close処理時に例外発生");
            }
            throw new DataBaseException(ex, "結果セットの初期化に失敗");
        }
        
        try {
            // Metadata is read once here, so later column name and type lookups need no driver
            // call.
            java.sql.ResultSetMetaData meta = _data.getMetaData();
            
            int count = meta.getColumnCount();
            _keys = new String[count];
            _type = new int[count];
            
            for (int i =0; i < count; i++ ) {
                // getColumnName, not getColumnLabel, supplies the stored names; slot i comes from
                // JDBC column i+1, so three columns fill slots 0..2 from columns 1..3.
                _keys[i] = meta.getColumnName(i + 1);
                _type[i] = meta.getColumnType(i + 1);
            }

        } catch (SQLException ex) {
            // By this point the fields are set, so close releases both the cursor and the
            // statement before the metadata error is thrown.
            try { close(); } 
            catch (Exception wr) {
                new DataBaseException(wr, "Close処理時に例外発生");
            }
            throw new DataBaseException(ex, "メタ情報の取得に失敗");
        }
    }
}

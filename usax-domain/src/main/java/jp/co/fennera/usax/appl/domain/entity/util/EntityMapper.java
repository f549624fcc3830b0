/*
 * Copies one row of a JDBCResultIF into an EntityObjectIF, column by column, keyed by column name.
 * conversionDataType folds each column's JDBC type code, or a blob_/clob_ name prefix, into a
 * small set of codes. mapping switches on that code to pick the matching getter on the result and
 * setter on the entity. Other types fall back to reading a plain object and dispatching on its
 * runtime class.
 */
package jp.co.fennera.usax.appl.domain.entity.util;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.util.common.Values;

/**
 * EntityとJDBC結果の紐付けロジック集
 */
public class EntityMapper {

    /**
     * JDBC-データ型毎の変換処理
     *
     * @param pmCode カラム名
     * @param pmType JDBC-データ型
     * @return データ型
     */
    public static int conversionDataType(String pmCode, int pmType) {
        // The name prefix overrides the reported type, ignoring case: a column named BLOB_IMAGE
        // reported as VARBINARY returns Types.BLOB, so mapping reads it through getBlob.
        if (pmCode.toLowerCase().startsWith("blob_")) {
            return Types.BLOB;
        } else if (pmCode.toLowerCase().startsWith("clob_")) {
            return Types.CLOB;
        }

        // Codes not listed below, such as LONGVARCHAR or OTHER, come back unchanged and so reach
        // the default branch in mapping.
        int result = pmType;

        switch (pmType) {
        case Types.CHAR:
        case Types.VARCHAR:
        case Types.NCHAR:
        case Types.NVARCHAR:
        case Types.LONGNVARCHAR:
            result = Types.VARCHAR;
            break;
        case Types.BIT:
        case Types.TINYINT:
        case Types.SMALLINT:
            result = Types.INTEGER;
            break;
        // BIGINT and INTEGER have no break and fall through with the floating and numeric codes to
        // DECIMAL, so only BIT, TINYINT and SMALLINT end at INTEGER.
        case Types.BIGINT:
        case Types.INTEGER:

        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:

        case Types.NUMERIC:
        case Types.DECIMAL:
            result = Types.DECIMAL;
            break;
        case Types.BINARY:
        case Types.VARBINARY:
        case Types.LONGVARBINARY:
            result = Types.VARBINARY;
            break;
        case Types.DATE:
            result = Types.DATE;
            break;
        case Types.TIME:
            result = Types.TIME;
            break;
        case Types.TIMESTAMP:
            result = Types.TIMESTAMP;
            break;
        case Types.BLOB:
            result = Types.BLOB;
            break;
        case Types.CLOB:
            result = Types.CLOB;
            break;
        default:
            break;
        }

        return result;
    }

    /**
     * データ型の紐付け
     *
     * @param pmObje 変換先
     * @param pmData 取得データ
     * @throws SQLException データ紐付けで例外発生時
     */
    public static void mapping(EntityObjectIF pmObje,
            JDBCResultIF pmData) throws SQLException {

        // The name at index i is paired with getColumnType(i) and the getter at i, so names and
        // indices are taken to line up.
        String[] keys = pmData.getColumnNames();
        // Only its keys are used, to remember columns already copied; with duplicate names the
        // first column wins and later ones are skipped.
        Map<String, Object> vals = new HashMap<String, Object>();

        Object temp;

        int size = keys.length;
        int type;
        try {
            for (int i = 0; i < size; i++) {

                if (vals.containsKey(keys[i]))
                    continue;

                type = conversionDataType(keys[i], pmData.getColumnType(i));

                switch (type) {
                case Types.VARCHAR:
                    pmObje.setString(keys[i], pmData.getString(i));
                    break;
                case Types.INTEGER:
                    pmObje.setInteger(keys[i], pmData.getInteger(i));
                    break;
                case Types.DECIMAL:
                    pmObje.setDecimal(keys[i], pmData.getDecimal(i));
                    break;
                case Types.DATE:
                    pmObje.setDate(keys[i], pmData.getDate(i));
                    break;
                case Types.TIME:
                    pmObje.setTime(keys[i], pmData.getTime(i));
                    break;
                case Types.TIMESTAMP:
                    pmObje.setDateTime(keys[i], pmData.getTimestamp(i));
                    break;
                case Types.VARBINARY:
                    pmObje.setBytes(keys[i], pmData.getBytes(i));
                    break;
                case Types.BLOB:
                    // A null BLOB goes through setObject instead of being wrapped in a BValue; the
                    // CLOB case below does the same.
                    Blob blob = pmData.getBlob(i);
                    if (blob == null) {
                        pmObje.setObject(keys[i], null);
                    } else {
                        pmObje.setBlob(keys[i], new Values.BValue(blob));
                    }
                    break;
                case Types.CLOB:
                    Clob clob = pmData.getClob(i);
                    if (clob == null) {
                        pmObje.setObject(keys[i], null);
                    } else {
                        pmObje.setClob(keys[i], new Values.CValue(clob));
                    }
                    break;
                default:
                    // Dispatches on the runtime class; a null value matches no instanceof test and
                    // is stored through setObject without error.
                    temp = pmData.getObject(i);
                    if (temp instanceof String) {
                        pmObje.setString(keys[i], (String) temp);
                    } else if (temp instanceof BigDecimal) {
                        pmObje.setDecimal(keys[i], (BigDecimal) temp);
                    } else if (temp instanceof Integer) {
                        pmObje.setInteger(keys[i], (Integer) temp);
                    } else if (temp instanceof Timestamp) {
                        pmObje.setDateTime(keys[i], (Timestamp) temp);
                    } else if (temp instanceof Date) {
                        pmObje.setDate(keys[i], (Date) temp);
                    } else if (temp instanceof Time) {
                        pmObje.setTime(keys[i], (Time) temp);
                    } else if (temp instanceof byte[]) {
                        pmObje.setBytes(keys[i], (byte[]) temp);
                    } else if (temp instanceof Blob) {
                        // The BLOB and CLOB cases fetch the column again through getBlob or
                        // getClob instead of casting temp.
                        pmObje.setBlob(keys[i], new Values.BValue(pmData.getBlob(i)));
                    } else if (temp instanceof Clob) {
                        pmObje.setClob(keys[i], new Values.CValue(pmData.getClob(i)));
                    } else {
                        pmObje.setObject(keys[i], temp);
                        // An unsupported non-null value is already stored on the entity when the
                        // exception is thrown.
                        if (temp != null) {
                            throw new UnsupportedOperationException("未対応のデータ型です - "
                                    + keys[i]
                                    + "@"
                                    + temp.getClass().getName());
                        }
                    }
                    break;
                }
                vals.put(keys[i], Boolean.TRUE);
            }
        } catch (Exception ex) {
            // Every exception from the loop, including the UnsupportedOperationException above, is
            // wrapped with its cause; columns copied before the failure stay set on the entity.
            throw new SQLException("Entityへのデータ移送に失敗", ex);
        }

        vals.clear();

        return;
    }

    /**
     * デフォルトコンストラクタ(明示的に無効化)
     */
    private EntityMapper() {
    };
}

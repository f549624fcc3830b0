/*
 * Binds an array of values to a PreparedStatement's placeholders in order, choosing the setter by
 * the value's type. Bare nulls, typed nulls, binary and character values, and java.util.Date
 * values outside java.sql each get their own setter; everything else goes through setObject. The
 * database type string matters only for binary and character values, which are bound differently
 * for PGSQL.
 */
package jp.co.fennera.usax.appl.domain.database.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

import javax.sql.rowset.serial.SerialClob;

import jp.co.fennera.usax.util.common.Values;

/**
 * <p>SQLのパラメータ(?)に値を型に応じて設定します。</p>
 */
public final class ParameterMapper {

	/**
	 * <p>data[i]をi+1番目のパラメータに設定します。</p>
	 * <ul>
	 * <li>NValue : 型付きのNULL
	 * <li>BValue : バイナリストリーム(PGSQLはBlob)
	 * <li>CValue : 文字ストリーム(PGSQLはClob)
	 * <li>java.util.Date(java.sql以外) : Timestamp
	 * </ul>
	 * @param pmStmt ステートメント
	 * @param pmData パラメータ
	 * @param pmType データベースタイプ(PLSQL, PGSQL, MYSQL, MSSQL, DB2, OTHER)
	 * @throws SQLException パラメータの設定に失敗
	 */
	public static void mapping(PreparedStatement pmStmt, Object[] pmData, String pmType) throws SQLException {

		// Placeholders are 1-based, so data[0] goes to parameter 1; an empty array binds nothing.
		for (int i = 0; i < pmData.length; i++) {
			final Object data = pmData[i];
			final int index = i + 1;

			if (data == null) {
				// A bare null carries no SQL type, so Types.NULL is passed.
				pmStmt.setNull(index, Types.NULL);
			} else if (data instanceof Values.NValue) {
				// NValue carries its SQL type, so the driver is told, for example, VARCHAR for a
				// null string.
				pmStmt.setNull(index, ((Values.NValue) data).getType());
			} else if (data instanceof Values.BValue) {
				final Values.BValue value = (Values.BValue) data;
				if ("PGSQL".equals(pmType)) {
					// PostgreSQLのBLOB/CLOBはOID型(ラージオブジェクト)として渡す
					pmStmt.setBlob(index, value.getInputStream(), value.length());
				} else {
					// The byte length is passed so the driver reads that many bytes from the
					// stream.
					pmStmt.setBinaryStream(index, value.getInputStream(), value.length());
				}
			} else if (data instanceof Values.CValue) {
				final Values.CValue value = (Values.CValue) data;
				if ("PGSQL".equals(pmType)) {
					// PostgreSQLのドライバはReaderからのCLOB設定を持たないため、Clobとして渡す
					try {
						// The whole content is read into memory and decoded as UTF-8 to build the
						// Clob. An IOException while reading is rethrown as SQLException to fit
						// this method's signature.
						pmStmt.setClob(index, new SerialClob(new String(value.getBytes(), StandardCharsets.UTF_8).toCharArray()));
					} catch (IOException ex) {
						throw new SQLException(ex);
					}
				} else {
					// length()はバイト数のため、文字数を指定しない形式で設定する
					pmStmt.setCharacterStream(index, value.getInputStreamReader());
				}
			} else if (data instanceof java.util.Date
					&& !(data instanceof java.sql.Date || data instanceof java.sql.Time || data instanceof Timestamp)) {
				// Only java.util.Date values not from java.sql reach here. They are bound as a
				// Timestamp of the same milliseconds, so the time of day is kept; java.sql dates,
				// times and timestamps fall through to setObject.
				pmStmt.setTimestamp(index, new Timestamp(((java.util.Date) data).getTime()));
			} else {
				// Any other value goes to setObject, leaving the SQL type to the driver.
				pmStmt.setObject(index, data);
			}
		}
	}

	/**
	 * Private constructor: the class offers only the static method.
	 */
	private ParameterMapper() {
	}
}

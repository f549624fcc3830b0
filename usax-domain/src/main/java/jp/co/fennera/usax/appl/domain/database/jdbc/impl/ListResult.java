/*
 * Exposes a list of rows already held in memory, each a map from column name to value, through a
 * forward-only cursor in the style of a JDBC result set. The constructor stores the rows together
 * with parallel arrays of column names and types. next() advances the row index and caches the
 * current row map, and every typed getter reads from that cached map, either by column name or by
 * turning a 0-based index into a name through the name array. Callers must get true from next()
 * before reading values; before the first next(), after next() returns false, or after close(),
 * the cached row is null and each getter throws DataBaseException.
 */
package jp.co.fennera.usax.appl.domain.database.jdbc.impl;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;

/**
 * 簡易SQLエグゼキュータのLIST（データ配列）用結果Wrapper
 */
public class ListResult implements JDBCResultIF {
	/**
	 * 選択したカラム名を全て返す
	 * @return カラム名の配列
	 */
	public String[] getColumnNames() {
		// Returns the array given to the constructor by reference, so later changes by the caller
		// show through here; after close() it is null.
		return _keys;
	}

	/**
	 * カラム名を返す。
	 * @param pmNo カラム番号（0からスタート）
	 * @return カラム名
	 */
	public String getColumnName(int pmNo) {
		// The index is 0-based into the name array; an out-of-range index throws
		// ArrayIndexOutOfBoundsException, which this method does not wrap.
		return _keys[pmNo];
	}

	/**
	 * カラムの型を返す。
	 * @param pmNo カラム番号（0からスタート）
	 * @return 型（java.sql.Typesの定数）
	 */
	public int getColumnType(int pmNo) {
		// The type is taken from the constructor's type array at the same position as the name and
		// is never checked against the value objects in the rows.
		return _type[pmNo];
	}

	/**
	 * BigDecimal型のデータを取得する。
	 * @param pmName カラム名
	 */
	public BigDecimal getDecimal(String pmName) throws DataBaseException {
		try {
			// A null cached row means there is no current record, so a SQLException is raised here
			// only to be caught below and wrapped like any other failure.
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				// Map.get returns null for a name the row lacks, so a misspelled column gives null
				// rather than an error, while a value of another class fails the cast with
				// ClassCastException.
				return (BigDecimal) _temp.get(pmName);
			}
		} catch (Exception ex) {
			// Every Exception is caught, so the no-record case, bad casts and, in the index
			// overloads, bad indexes all reach the caller as DataBaseException with the column
			// name or number in the message.
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * BigDecimal型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public BigDecimal getDecimal(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				// The index is turned into a name and then looked up in the row map, so this works
				// only if the row maps use exactly the names given to the constructor.
				return (BigDecimal) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * Integer型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Integer getInteger(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Integer) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * Integer型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Integer getInteger(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Integer) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * TimeStamp型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Timestamp getTimestamp(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Timestamp) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * TimeStamp型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Timestamp getTimestamp(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Timestamp) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * Date型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Date getDate(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Date) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * Date型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Date getDate(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Date) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * Time型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Time getTime(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Time) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * Time型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Time getTime(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Time) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * BLOB型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Blob getBlob(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Blob) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * BLOB型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Blob getBlob(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Blob) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * CLOB型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Clob getClob(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Clob) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * CLOB型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Clob getClob(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (Clob) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * String型のデータを取得する。
	 * @param pmName カラム名
	 */
	public String getString(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (String) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * String型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public String getString(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (String) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * バイナリ型のデータを取得する。
	 * @param pmName カラム名
	 */
	public byte[] getBytes(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (byte[]) _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * バイナリ型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public byte[] getBytes(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return (byte[]) _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * オブジェクト型のデータを取得する。
	 * @param pmName カラム名
	 */
	public Object getObject(String pmName) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				// Returns the stored value without a cast, so the caller gets whatever class the
				// row map holds, or null.
				return _temp.get(pmName);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - " + pmName);
		}
	}

	/**
	 * オブジェクト型のデータを取得する。
	 * @param pmNo カラム番号(0からスタート)
	 */
	public Object getObject(int pmNo) throws DataBaseException {
		try {
			if (_temp == null) {
				throw new SQLException("レコードがありません");
			} else {
				return _temp.get(_keys[pmNo]);
			}
		} catch (Exception ex) {
			throw new DataBaseException(ex, "データの取得に失敗 - No." + pmNo);
		}
	}

	/**
	 * 現在の行を返す。
	 * @return 現在の行(1オリジン)。next前は0
	 */
	public int getRow() {
		// Converts the 0-based index to 1-based: before any next() _row is -1, giving 0, and after
		// the first successful next() it is 0, giving 1.
		return _row + 1;
	}

	/**
	 * 次の行を返す。
	 * @return 次の行があればTRUE
	 */
	public boolean next() {
		// With 3 rows, calls made with _row at -1, 0 and 1 pass this test and load rows 0, 1 and
		// 2; at _row 2 the test 3 < 3 fails.
		if ((_row + 1) < _data.size()) {
			_temp = _data.get(++_row);
			return true;
		} else {
			// Clearing the cached row makes later getters fail with "no record", while _row keeps
			// the last index, so getRow() still reports the last row (3 in the example above).
			_temp = null;
			return false;
		}
	}

	/**
	 * リソースを閉じる。
	 */
	public void close() {
		// Dropping every reference leaves _row at -1 and the arrays null, so getColumnNames()
		// returns null and the index-based accessors throw afterwards.
		_data = null;
		_temp = null;
		_row = -1;
		_keys = null;
		_type = null;
	}

	//////////////////////////////////////////////////////

	/**
	 * コンストラクタ
	 * @param pmData Select結果の行データのリスト
	 * @param pmName カラム名の配列
	 * @param pmType カラムタイプの配列(java.sql.Typesの定数)
	 * @throws DataBaseException
	 */
	public ListResult(List<Map<String, Object>> pmData,
			String[] pmName, int[] pmType) throws DataBaseException {
		try {
			_data = pmData;
			// Any null argument is rejected; the exception is caught below and rethrown as
			// DataBaseException.
			if ((_data == null) || (pmName == null) || (pmType == null)) {
				throw new IllegalArgumentException(
						"引数の構成情報が正しくありません - Some parameters are NULL");
			}
			int size = _data.size();
			// Names and types must pair one to one; whether the row maps actually contain these
			// names is not checked here.
			if (pmName.length != pmType.length) {
				throw new IllegalStateException("引数の構成情報が正しくありません"
						+ System.getProperty("line.separator") + " Names:"
						+ pmName + System.getProperty("line.separator")
						+ " Types:" + pmType
						+ System.getProperty("line.separator") + " Columns :"
						+ size);
			}
		} catch (Exception ex) {
			// Both argument checks end here as DataBaseException with the original exception
			// attached, so callers see a single exception type.
			throw new DataBaseException(ex, "結果セットの初期化に失敗");
		}
		// These assignments run only after both checks pass, and the arrays are kept by reference
		// rather than copied.
		_keys = pmName;
		_type = pmType;
	}

	/** 現在行（0オリジン） */
	protected int _row = (-1);

	/** Select句で指定されたカラム名 */
	protected String[] _keys;

	/** カラムのType（JDBC TYPE） */
	protected int[] _type;

	/** 問い合わせ結果 */
	protected List<Map<String, Object>> _data;

	/** 現在行のデータ */
	protected Map<String, Object> _temp;
}

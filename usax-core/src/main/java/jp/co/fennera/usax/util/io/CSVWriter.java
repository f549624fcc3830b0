/*
 * Writes rows of delimited text to a byte stream in a given charset (Windows-31J when null). The
 * caller sets values by column name with put or putAll, then next() writes them in column order,
 * formatting each by its runtime type with number and date formatters chosen from the current
 * user's language and country, and clears the pending values. When setHeader(true) is called
 * before the first next(), that call writes a header line first. Column names may carry
 * colon-separated prefixes; the last segment is used as the header text and as the putAll lookup
 * key.
 */
package jp.co.fennera.usax.util.io;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.sql.Timestamp;
import java.util.Map;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;
import jp.co.fennera.usax.util.text.format.number.NumberFactory;
import jp.co.fennera.usax.util.text.format.number.NumberIF;

public class CSVWriter implements AutoCloseable {

	/**
	 * 出力ヘッダー項目名を取得する
	 *
	 * @return String[] - 項目名
	 */
	public String[] getColumnNames() {
		return _keys.clone();
	}

	/**
	 * 出力項目数を取得する
	 *
	 * @return int - 出力項目数
	 */
	public int getCols() {
		return _keys.length;
	}

	/**
	 * 実行行数を取得する
	 *
	 * @return int - 実行行数
	 */
	public int getRows() {
		return _line;
	}

	/**
	 * 指定項目にデータを設定する
	 *
	 * @param pmName String - 項目名
	 * @param pmData Object - 設定データ
	 */
	public void put(String pmName, Object pmData) {
		Object data = pmData;
		// Trimming happens at put time, so changing setTrim later does not alter values already
		// set.
		if (_trim && pmData instanceof String) {
			data = ((String) pmData).trim();
		}
		_temp.put(pmName, data);
	}


	/**
	 * Mapで指定されている項目にデータを設定する
	 *
	 * @param pmData Map<String, Object> - データMap
	 */
	public void putAll(Map<String, Object> pmData) {
		// For a column "emp:name" the value is looked up under "name" but stored under "emp:name";
		// a missing key stores null, which becomes an empty field.
		for (String key : _keys) {
			String[] addr = key.split(":");
			put(key, pmData.get(addr[addr.length - 1]));
		}
	}


	/**
	 * 次行の書き出し
	 */
	public void next() throws USAXException {
		// Formatters are resolved again on every row from the current user.
		UserInfo user = UserInfo.getUserInfo();

		String language = user.getLanguage();
		String country = user.getCountry();

		StringBuilder buff = new StringBuilder();

		try {
			DateTimeIF dFormat = DateTimeFactory.get(language, country);
			NumberIF nFormat = NumberFactory.get(language, country);

			// - ヘッダーの場合
			if (_line == 0 && _header) {
				// - すべての項目をループ
				for (int i = 0; i < _keys.length; i++) {
					// The header is written in the same call as the first data row and uses only
					// the last colon segment of each name.
					String[] names = _keys[i].split(":");

					if (i > 0) buff.append(_delimiter);
					buff.append(names[names.length - 1]);
				}

				// - 一行分データの書き込み
				write(buff.toString());
				// Emptied so the data row starts from a fresh buffer.
				buff.delete(0, buff.length());
			}

			// - すべての項目をループ
			for (int i = 0; i < _keys.length; i++) {
				// - 書き込むデータの取得
				Object tmp = _temp.get(_keys[i]);

				// The delimiter is added before the null check, so a null value yields an empty
				// field: a,null,c becomes "a",,"c". Strings and dates are quoted, numbers are not;
				// Timestamp, java.sql.Date and java.sql.Time are tested before java.util.Date
				// because they are its subclasses.
				if (i > 0) buff.append(_delimiter);

				// - データの種類より書き込む
				if (tmp != null) {
					// - 文字データの場合
					if (tmp instanceof String) buff.append(escape((String) tmp));

						// - 数値データの場合
					else if (tmp instanceof Number) buff.append(nFormat.formatDecimal((Number) tmp));

						// - 時刻データの場合
					else if (tmp instanceof Timestamp)
						buff.append(escape(dFormat.formatDateTime((Timestamp) tmp)));

						// - 日付データの場合
					else if (tmp instanceof java.sql.Date)
						buff.append(escape(dFormat.formatDate((java.sql.Date) tmp)));

						// - 時間データの場合
					else if (tmp instanceof java.sql.Time)
						buff.append(escape(dFormat.formatTime((java.sql.Time) tmp)));

						// - 日付データの場合
					else if (tmp instanceof java.util.Date)
						buff.append(escape(dFormat.formatDateTime((java.util.Date) tmp)));

						// - NValueの場合
					else if (tmp instanceof Values.NValue) {
						// - 何も出力しない（空文字出力）
					} else throw new UnsupportedOperationException("[未サポート]対応するためにはFrameworkの拡張が必要です - " + tmp.getClass().getName());
				}
			}
		} catch (Exception ex) {
			// Any failure, including an unsupported type, throws before anything is written,
			// leaving the pending values and row count unchanged.
			throw new USAXException(ex, "CSV出力データの編集に失敗");
		}

		// - 一行分データの書き込み
		write(buff.toString());

		// - Temporary Data Map Reset
		_temp.clear();

		// - 行位置カウント
		_line++;
	}


	/**
	 * ファイルをクローズする
	 *
	 */
	public void close() throws USAXException {
		try {
			// - ファイルをクローズ
			if (_file != null) _file.close();
		} catch (Exception ex) {
			throw new USAXException(ex, "ファイルを閉じる際にエラーが発生しました");
		}
	}


	/**
	 * A missing stream or empty column list throws IllegalArgumentException unwrapped, since only
	 * IOException is converted; unlike the reader, an empty charset name is not replaced with the
	 * default.
	 */
	public CSVWriter(OutputStream pmObje, String pmCode, String[] pmKeys) throws USAXException {
		try {
			// - 異常パラメータの確認
			if (pmObje == null || pmKeys == null || pmKeys.length == 0)
				throw new IllegalArgumentException("CSVファイルの出力先及び項目名は必須です");

			// - 文字コードの設定
			_code = (pmCode == null) ? "Windows-31J" : pmCode;

			// - ファイルを開く
			_file = new PrintWriter(new BufferedWriter(new OutputStreamWriter(pmObje, _code)));

			_keys = pmKeys;
		}
		// - ファイル異常・文字コード異常発生
		catch (IOException ex) {
			// - アプリケーション例外に変換
			throw new USAXException(ex, "CSVファイルの書込みに失敗");
		}
	}

	public CSVWriter(OutputStream pmObje, String[] pmKeys) throws USAXException {
		this(pmObje, null, pmKeys);
	}

	/**
	 * CSVデータの部分の区切り文字を設定する
	 *
	 * @param pmPart 区切り文字
	 */
	public void setDelimiter(char pmPart) {
		_delimiter = pmPart;
	}

	/**
	 * 入力データのtrim処理有無を設定する
	 *
	 * @param pmFlag true : trim処理を行う　false : trim処理を行わない
	 */
	public void setTrim(boolean pmFlag) {
		_trim = pmFlag;
	}


	/**
	 * ヘッダーの出力有無を設定する
	 *
	 * @param pmFlag true:ヘッダーを出力　false:ヘッダー出力しない
	 */
	public void setHeader(boolean pmFlag) {
		_header = pmFlag;
	}

	// ファイル入出力関連
	private final PrintWriter _file;
	private int _line = 0;
	private boolean _header = false;

	/**
	 * Kept because write() chooses line endings by comparing it with Windows-31J.
	 */
	private final String _code;
	private final String[] _keys;
	/**
	 * Pending values for the next row, keyed by full column name.
	 */
	private final Map<String, Object> _temp = new DataMap.UnSynchronizeDataMap<>();

	private boolean _trim = false;
	private char _delimiter = CSVReader.DELIMITER_COMMA;


	// ------------------------
	// - プライベートファンクション群
	// ------------------------

	/**
	 * データをエスケープする
	 *
	 * @param pmText String - エスケープするデータ
	 * @return String - エスケープされたデータ
	 */
	private String escape(String pmText) {
		// - NULLの場合
		if (pmText == null || pmText.length() == 0) {
			// Null and empty give an empty unquoted field; anything else is quoted with quotes
			// doubled: say "hi" becomes "say ""hi""".
			return "";
		}

		// - エスケープ
		return "\"" + pmText.replace("\"", "\"\"") + "\"";
	}


	/**
	 * ファイルデータを書き込む
	 *
	 * @param pmText String - 書き込むデータ
	 */
	private void write(String pmText) throws USAXException {

		try {
			// NULLの場合
			String text = (pmText == null || pmText.length() == 0) ? "" : pmText;
			// &nbsp;半角スペースに対応
			text = text.replace('\u00a0', ' ');
			// CRをLFに対応
			text = text.replace("\r\n", "\n");
			// CRLF and lone CR become LF first, including breaks inside quoted values.
			text = text.replace("\r", "\n");
			// -CRLFに変換
			if ("Windows-31J".equals(_code)) {
				// Only for Windows-31J is every LF in the text expanded to CRLF.
				text = text.replace("\n", "\r\n");
			}

			// - ファイル書き込み
			_file.print(text);
			// The row terminator is printed after that conversion, so it is a bare LF whatever the
			// charset.
			_file.print("\n");
			// Flushed after every row, so each row has reached the stream when next() returns.
			_file.flush();
		} catch (Exception ex) {
			throw new USAXException(ex, "CSVファイルの書込みに失敗");
		}
	}
}

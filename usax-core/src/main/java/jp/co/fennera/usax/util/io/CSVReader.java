/*
 * Reads delimited text line by line from a byte stream decoded with a given charset (Windows-31J
 * when none is given), splits each line into fields with double-quote handling, and exposes the
 * current row by position or by column name. Column names come from the constructor or, when none
 * are given, from the first line, which the constructor consumes through next(). Each next() call
 * replaces the current row and advances the row counter, so next() must succeed before any row
 * accessor is used. Delimiter and trim settings apply only to lines parsed after they are set, so
 * a header read in the constructor is always split on commas without trimming.
 */
package jp.co.fennera.usax.util.io;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.util.common.DataMap;

public class CSVReader implements AutoCloseable {
	public static final char DELIMITER_COMMA = ',';
	/**
	 * Not final; pass it to setDelimiter to read tab-separated data.
	 */
	public static char DELIMITER_TAB = '\t';

	/**
	 * 読込ヘッダー項目名を取得する
	 *
	 * @return String[] - 項目名
	 */
	public String[] getColumnNames() {return _keys.clone();}

	/**
	 * ファイルの次行読み込み
	 *
	 * @return boolean - 次行読み込み結果 true:次行読み込み完了 false:CSV終端
	 */
	public boolean next() throws USAXException {
		try {
			// - 行読込
			String temp = _file.readLine();

			// - 終端判定
			if (temp == null) {
				// End of input leaves _vals untouched, so the last row stays readable after false
				// is returned.
				return false;
			}

			// - データ内容設定
			_vals = parseCSV(temp);

			// - 行位置カウント
			_line++;

			// - 項目列数とのチェック
			if (_validate && _keys != null) {

				// The row has already replaced _vals and been counted before this check, so a
				// mismatch still leaves the bad row as the current one.
				int k = _keys.length;
				int v = _vals.length;
				if (k != v) {
					throw new USAXException("読込みデータの列数が項目数と異なります - key = " + k + " : v = " + v);
				}
			}

			// - 結果返戻
			return true;
		}
		// - ファイル入出力異常発生
		catch (IOException ex) {
			// - アプリケーション例外に変換
			throw new USAXException(ex, "次行データの読込みに失敗");
		}
	}


	/**
	 * 読み込みデータを取得する
	 *
	 * @return String[] - 読み込みデータ
	 */
	public String[] getArray() {
		// - 初回読込み前の場合
		if (_vals == null) {
			throw new IllegalStateException("読込まれた行データはありません");
		}

		// - 配列の返戻
		return _vals;
	}

	/**
	 * 行読みデータ内項目データMapを取得する
	 *
	 * @return Map<String, String> - 項目データMap
	 */
	public Map<String, String> getMap() {
		// - 結果オブジェクトの作成
		Map<String, String> ret = new DataMap.UnSynchronizeDataMap<>();

		// - すべての項目をループ
		for (int i = 0; i < _keys.length; i++) {
			// Pairs names and values by position, which relies on the row having at least as many
			// fields as there are names; length validation enforces that.
			ret.put(_keys[i], _vals[i]);
		}

		// - 結果返戻
		return ret;
	}


	/**
	 * 読み込みデータを取得する
	 *
	 * @param pmName String - 項目名
	 * @return String - 読み込みデータ
	 */
	public String get(String pmName) {
		// - すべての項目を検索
		for (int i = 0; i < _keys.length; i++) {
			// - ヒットにより値返戻
			if (_keys[i].equals(pmName)) {
				// With duplicate column names, the first match wins.
				return _vals[i];
			}
		}

		// - 異常パラメータ例外発生
		throw new IllegalArgumentException("指定された項目名のデータはありません - " + pmName);
	}


	/**
	 * 項目の総数を取得する
	 *
	 * @return int - 項目の総数
	 */
	public int getCol() {return _keys.length;}


	/**
	 * 実行行数の取得
	 *
	 * @return int - 実行行数
	 */
	public int getRow() {return _line;}


	/**
	 * ファイルをクローズする
	 *
	 */
	public void close() throws USAXException {
		try {
			// - ファイルをクローズ
			if (_file != null) _file.close();
		} catch (IOException ex) {
			throw new USAXException(ex, "ファイルを閉じる際にエラーが発生しました");
		}
	}


	public CSVReader(InputStream pmFile, String pmCode, String[] pmKeys) throws USAXException {

		// A null or empty charset name falls back to Windows-31J.
		String code = (pmCode == null || pmCode.length() == 0) ? "Windows-31J" : pmCode;

		// - ファイルを開く
		try {
			// - ファイルを開く
			_file = new BufferedReader(new InputStreamReader(new BufferedInputStream(pmFile), code));
			_keys = pmKeys;

			// - CSVファイルではヘッダー文字列が含まれていない場合、
			// - ファイルの先頭行より読み込んだデータをヘッダーとして取扱う
			if ((_keys == null || _keys.length == 0) && this.next()) {
				_keys = _vals;
				// Cleared so getArray() throws until a data row has been read.
				_vals = null;
			}
		}
		// - ファイル異常・文字コード異常発生
		catch (IOException ex) {
			// - アプリケーション例外に変換
			throw new USAXException(ex, "CSVファイルの読込みに失敗");
		}
	}

	public CSVReader(InputStream pmFile, String pmCode) throws USAXException {
		this(pmFile, pmCode, null);
	}

	public CSVReader(InputStream pmFile) throws USAXException {
		this(pmFile, null, null);
	}


	/**
	 * 最大コラム数のチェックを設定する
	 *
	 * @param pmFlag boolean - true : チェックを行う false : チェックを行わない
	 */
	public void setLengthValidate(boolean pmFlag) {this._validate = pmFlag;}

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


	// ファイル入出力関連
	private final BufferedReader _file;
	private String[] _vals;
	private String[] _keys;
	private int _line = 0;

	/**
	 * On by default: a row whose field count differs from the header raises USAXException.
	 */
	private boolean _validate = true;
	private boolean _trim = false;
	private char _delimiter = DELIMITER_COMMA;


	// ------------------------
	// - プライベートファンクション群
	// ------------------------

	/**
	 * データ部分の範囲分解
	 *
	 * @param pmText String - データ部分
	 * @return String[] - データ列
	 */
	private String[] parseCSV(String pmText) {
		List<String> data = new ArrayList<>();
		StringBuilder text = new StringBuilder();
		// True while inside a quoted section, where delimiters are kept as text.
		boolean region = false;

		for (int i = 0; i < pmText.length(); i++) {
			char c = pmText.charAt(i);

			// - 文字列範囲内のデータ
			if (region) {
				// A doubled quote inside a quoted section is a literal quote: "a""b",c gives a"b
				// and c.
				if (c == '\"') {
					if (i + 1 == pmText.length()) {
						region = false;
					} else {
						c = pmText.charAt(i + 1);
						if (c == '\"') {
							text.append(c);
							i++;
						} else {
							// A lone quote ends the section; later characters join the same field,
							// so "ab"cd gives abcd.
							region = false;
						}
					}
				} else {
					text.append(c);
				}
			} else if (c == '\"') {
				// A quote anywhere outside a section opens one and is not kept.
				region = true;
			} else if (c == _delimiter) {
				String temp = text.toString();
				if (_trim) temp = temp.trim();
				data.add(temp);
				text.delete(0, text.length());
			} else {
				text.append(c);
			}
		}

		// The last field is always added, so an empty line gives one empty field and "a," gives
		// "a" and "".
		String temp = text.toString();
		if (_trim) temp = temp.trim();
		data.add(temp);

		return data.toArray(new String[0]);
	}
}

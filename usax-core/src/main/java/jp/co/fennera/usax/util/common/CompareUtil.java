package jp.co.fennera.usax.util.common;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * 比較用のユーティリティです。
 * 
 */
public final class CompareUtil {

	/**
	 * 処理実行制御などの対象要素かのチェック処理と判断します。 <br>
	 * void:false / null:false / 配列のサイズが0:false / <br>
	 * 
	 * @param pmObje 処理実行制御などの対象要素かのチェック処理 対象の要素
	 * @return ture=対象要素です。false=これ以外です。
	 */
	public static boolean isNotEmpty(Object pmObje) {
		return !isEmpty(pmObje);
	}

	/**
	 * 処理実行制御などの対象外判定処理だと判断します。 <br>
	 * void:true / null:true / 配列のサイズが0:true / <br>
	 * 
	 * @param pmObje 処理実行制御などの対象外の判定処理 対象の要素
	 * @return ture=対象外です。false=これ以外です。
	 */
	public static boolean isEmpty(Object pmObje) {

		if (pmObje instanceof String) {

			// An empty string, List or Map counts as empty; the instanceof checks return false for
			// null, which is handled in the last branch.
			if (((String) pmObje).length() == 0) {
				// 長さ0は空
				return true;
			}
			return false;
		} else if (pmObje instanceof List) {
			if (((List) pmObje).size() == 0) {
				// 長さ0は空
				return true;
			}
			return false;
		} else if (pmObje instanceof Map) {
			if (((Map) pmObje).size() == 0) {
				// 長さ0は空
				return true;
			}
			return false;
		} else if (pmObje == null || pmObje instanceof Values.NValue) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * nullではない判定処理です。
	 * 
	 * @param pmData 判定対象のデータ
	 * @return isNull 結果
	 */
	public static boolean isNotNull(Object pmData) {
		return !isNull(pmData);
	}

	/**
	 * NULLの判定処理です。
	 * 
	 * @param pmData 判定対象のデータ
	 * @return isNull 結果
	 */
	public static boolean isNull(Object pmData) {

		// Values.NValue is treated the same as null.
		if (pmData == null || pmData instanceof Values.NValue) {
			return true;
		}

		return false;
	}

	public static int compareTo(BigDecimal pmDat1, BigDecimal pmDat2) {
		// A null on either side compares as equal (0), so callers cannot rely on this to order
		// nulls.
		if (pmDat1 == null || pmDat2 == null) {
			return 0;
		}
		return pmDat1.compareTo(pmDat2);
	}

	public static int compareTo(Integer pmDat1, Integer pmDat2) {
		if (pmDat1 == null || pmDat2 == null) {
			return 0;
		}
		return pmDat1.compareTo(pmDat2);
	}

	public static int compareTo(Date pmDat1, Date pmDat2) {
		if (pmDat1 == null || pmDat2 == null) {
			return 0;
		}
		return pmDat1.compareTo(pmDat2);
	}

	/**
	 * 異なると判断する。
	 * 
	 * @param pmDat1 BigDecimal 等値対象１
	 * @param pmDat2 BigDecimal 等値対象２
	 * @return true=異なる。 false=異ならない。
	 */
	public static boolean notEquals(BigDecimal pmDat1, BigDecimal pmDat2) {
		return !equals(pmDat1, pmDat2);
	}

	/**
	 * 異なると判断する。
	 * 
	 * @param pmDat1 Integer 等値対象１
	 * @param pmDat2 Integer 等値対象２
	 * @return true=異なる。 false=異ならない。
	 */
	public static boolean notEquals(Integer pmDat1, Integer pmDat2) {
		return !equals(pmDat1, pmDat2);
	}
	
	
	/**
	 * 異なると判断する。
	 * 
	 * @param pmDat1 Date 等値対象１
	 * @param pmDat2 Date 等値対象２
	 * @return true=異なる。 false=異ならない。
	 */
	public static boolean notEquals(Date pmDat1, Date pmDat2) {
		return !equals(pmDat1, pmDat2);
	}

	/**
	 * 異なると判断する。
	 * 
	 * @param pmDat1 Boolean 等値対象１
	 * @param pmDat2 Boolean 等値対象２
	 * @return true=異なる。 false=異ならない。
	 */
	public static boolean notEquals(Boolean pmDat1, Boolean pmDat2) {
		return !equals(pmDat1, pmDat2);
	}

	/**
	 * 異なると判断する。 <br>
	 * null、空白を区別しない。<br>
	 * null、空白を同値とみなす。<br>
	 * 
	 * @param pmDat1 String 等値対象１
	 * @param pmDat2 String 等値対象２
	 * @return true=異なる。 false=異ならない。
	 */
	public static boolean notEquals(String pmDat1, String pmDat2) {
		return !equals(pmDat1, pmDat2);
	}

	/**
	 * 引数のオプジェは両方とも同じ値とみなせるかを判断します。
	 * 
	 * @param pmDat1 比較対象１
	 * @param pmDat2 比較対象２
	 * @return true=同一値。 false=別物。
	 */
	public static boolean equals(BigDecimal pmDat1, BigDecimal pmDat2) {

		if (pmDat1 == null) {
			if (pmDat2 == null) {
				return true;
			}
			return false;
		} else if (pmDat2 == null) {
			return false;
		}

		// compareTo ignores scale, so 1.0 and 1.00 count as equal, unlike BigDecimal.equals.
		if (pmDat1.compareTo(pmDat2) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 引数のオプジェが同一かの判断処理です。
	 * 
	 * @param pmDat1 比較対象１
	 * @param pmDat2 比較対象２
	 * @return true=同一値。 false=別物。
	 */
	public static boolean equals(Integer pmDat1, Integer pmDat2) {

		if (pmDat1 == null) {
			if (pmDat2 == null) {
				return true;
			}
			return false;
		} else if (pmDat2 == null) {
			return false;
		}

		return pmDat1.equals(pmDat2);
	}

	/**
	 * 引数のオプジェが同一日時かの判断処理です。
	 * 
	 * @param pmDat1 比較対象１
	 * @param pmDat2 比較対象２
	 * @return true=同一値。 false=別物。
	 */
	public static boolean equals(Date pmDat1, Date pmDat2) {

		if (pmDat1 == null) {
			if (pmDat2 == null) {
				return true;
			}
			return false;
		} else if (pmDat2 == null) {
			return false;
		}

		if (pmDat1.compareTo(pmDat2) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * 引数のオプジェが同一かの判断処理です。
	 * 
	 * @param pmDat1 比較対象１
	 * @param pmDat2 比較対象２
	 * @return true=同一値。 false=別物。
	 */
	public static boolean equals(Boolean pmDat1, Boolean pmDat2) {

		if (pmDat1 == null) {
			if (pmDat2 == null) {
				return true;
			}
			return false;
		} else if (pmDat2 == null) {
			return false;
		}

		// Reference comparison works only for the cached Boolean.TRUE and Boolean.FALSE; a Boolean
		// made with new Boolean(true) does not equal TRUE here.
		if (pmDat1 == pmDat2) {// 参照一致で判定
			return true;
		}
		return false;
	}

	/**
	 * 引数のオプジェが同一かの判断処理です。 <br>
	 * null、空白を同値とみなします。 <br>
	 * 
	 * @param pmDat1 比較対象１
	 * @param pmDat2 比較対象２
	 * @return true=同一値。 false=別物。
	 */
	public static boolean equals(String pmDat1, String pmDat2) {

		// Null and "" count as equal, so equals(null, "") is true.
		if (pmDat1 == null || pmDat1.length() == 0) {

			if (pmDat2 == null || pmDat2.length() == 0) {
				return true;
			}
			return false;

		} else if (pmDat2 == null || pmDat2.length() == 0) {
			return false;
		}

		return pmDat1.equals(pmDat2);
	}

	/**
	 * 引数のオプジェが一致しないかの判断処理です。 <br>
	 * ＊による前方、後方、中間一致処理 <br>
	 * 
	 * @param pmDat1 比較対象
	 * @param pmDat2 パターン
	 * @return true=不一致。 false=一致。
	 */
	public static boolean notLikes(String pmDat1, String pmDat2) {
		return !likes(pmDat1, pmDat2);
	}

	/**
	 * 引数のオプジェが一致するかの判断処理です。 <br>
	 * ＊による前方、後方、中間一致処理 <br>
	 * 
	 * @param pmDat1 比較対象
	 * @param pmDat2 パターン
	 * @return true=一致。 false=不一致。
	 */
	public static boolean likes(String pmDat1, String pmDat2) {
		int i =0;
		if (pmDat1 == null || pmDat1.length() == 0) {

			if (pmDat2 == null || pmDat2.length() == 0) {
				return true;
			}
			return false;

		} else if (pmDat2 == null) {
			return false;
		}

		if (!pmDat2.contains("*")) {
			return pmDat1.equals(pmDat2);
		}

		// 末尾の空要素も残し、中間部分が part[1]..part[length-2] に収まるようにする
		String[] part = pmDat2.split("\\*", -1);

		// The text before the first "*" must start the value (empty for "*ab"), the middle parts
		// follow in order, and the text after the last "*" must end it without overlapping them.
		if (!pmDat1.startsWith(part[0])) {// 前一致
			return false;
		}
		
		int pos = part[0].length();
		/* 中間一致の判定 */
		for(i = 1;i< part.length - 1;i++){
			if (-1 == ( pos = pmDat1.indexOf(part[i], pos))) {
				return false;
			}
			pos = pos + part[i].length();
		}

		// 後半一致
		return pmDat1.endsWith(part[part.length - 1]) && pos <= pmDat1.length() - part[part.length - 1].length();
	}

	/**
	 * 引数のオプジェが範囲内かの判断処理です。
	 * 
	 * @param pmDate チェック対象
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=範囲内。 false=範囲外。
	 */
	public static boolean isInnerRange(BigDecimal pmDate, BigDecimal pmF, BigDecimal pmT) {

		// A null value and a null bound count as unbounded, so null is always in range; both ends
		// are inclusive.
		if (pmDate == null) {
			return true;
		}
		if (pmF != null && pmF.compareTo(pmDate) > 0) {// 開始の前
			return false;
		}
		if (pmT == null) {
			return true;
		}
		if (pmT.compareTo(pmDate) < 0) {// 終了の後
			return false;
		}

		return true;
	}

	/**
	 * 引数のオプジェが範囲外かの判断処理です。
	 * 
	 * @param pmDate チェック対象
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=範囲外。 false=範囲内。
	 */
	public static boolean isOuterRange(BigDecimal pmDate, BigDecimal pmF, BigDecimal pmT) {
		return !isInnerRange(pmDate, pmF, pmT);
	}

	/**
	 * 引数のオプジェが範囲内かの判断処理です。
	 * 
	 * @param pmDate チェック対象
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=範囲内。 false=範囲外。
	 */
	public static boolean isInnerRange(Integer pmDate, Integer pmF, Integer pmT) {

		if (pmDate == null) {
			return true;
		}
		if (pmF != null && pmF.compareTo(pmDate) > 0) {// 開始の前
			return false;
		}
		if (pmT == null) {
			return true;
		}
		if (pmT.compareTo(pmDate) < 0) {// 終了の後
			return false;
		}

		return true;
	}

	/**
	 * 引数のオプジェが範囲外かの判断処理です。
	 * 
	 * @param pmDate チェック対象
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=範囲外。 false=範囲内。
	 */
	public static boolean isOuterRange(Integer pmDate, Integer pmF, Integer pmT) {
		return !isInnerRange(pmDate, pmF, pmT);
	}

	/**
	 * 引数の日付が有効日かの判断処理です。
	 * 
	 * @param pmDate チェック対象
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=有効日。 false=無効。
	 */
	public static boolean isInnerRange(Date pmDate, Date pmF, Date pmT) {

		if (pmDate == null) {
			return true;
		}
		if (pmF != null && pmF.compareTo(pmDate) > 0) {// 開始日の前
			return false;
		}
		if (pmT == null) {
			return true;
		}
		if (pmT.compareTo(pmDate) < 0) {// 終了日の後
			return false;
		}

		return true;
	}

	/**
	 * 引数の日付が無効日かの判断処理です。
	 * 
	 * @param pmDate チェック対象
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=無効日。 false=有効。
	 */
	public static boolean isOuterRange(Date pmDate, Date pmF, Date pmT) {
		return !isInnerRange(pmDate, pmF, pmT);
	}

	/**
	 * 二つの範囲が重なるかの判断処理です。
	 * 
	 * @param pmRen1 チェック対象1
	 * @param pmRen2 チェック対象2
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=重なる。 false=重ならない。
	 */
	public static boolean isOverlapRange(BigDecimal pmRen1, BigDecimal pmRen2, BigDecimal pmF, BigDecimal pmT) {

		// Both ranges are treated as closed; the two spans overlap if an end of one lies inside
		// the other, and a shared endpoint counts as overlap.
		if (isInnerRange(pmRen1, pmF, pmT) || isInnerRange(pmRen2, pmF, pmT) || isInnerRange(pmF, pmRen1, pmRen2) || isInnerRange(pmT, pmRen1, pmRen2)) {
			return true;
		}
		return false;

	}

	public static boolean isOverlapRange(Integer pmRen1, Integer pmRen2, Integer pmF, Integer pmT) {

		if (isInnerRange(pmRen1, pmF, pmT) || isInnerRange(pmRen2, pmF, pmT) || isInnerRange(pmF, pmRen1, pmRen2) || isInnerRange(pmT, pmRen1, pmRen2)) {
			return true;
		}
		return false;

	}

	/**
	 * 二つの期間が重なるかの判断処理です。
	 * 
	 * @param pmRen1 チェック対象1
	 * @param pmRen2 チェック対象2
	 * @param pmF FROM 対象
	 * @param pmT TO 対象
	 * @return true=重なる。 false=重ならない。
	 */
	public static boolean isOverlapRange(Date pmRen1, Date pmRen2, Date pmF, Date pmT) {

		if (isInnerRange(pmRen1, pmF, pmT) || isInnerRange(pmRen2, pmF, pmT) || isInnerRange(pmF, pmRen1, pmRen2) || isInnerRange(pmT, pmRen1, pmRen2)) {
			return true;
		}
		return false;

	}

	/**
	 * 入力の書式を確かめます。
	 * 
	 * 通貨符号が書かれている時、チェックします。
	 * 
	 * @param pmText 検証値
	 * @return true=有効値。 false=無効値。
	 */
	public static boolean isCurrencyNumber(String pmText) {

		// Null or "" passes as valid.
		if (isEmpty(pmText)) {
			return true;
		}

		// ▲・▼はマイナス符号として扱う
		String text = pmText.replace('▲', '-');
		text = text.replace('▼', '-');

		// 通貨符号が先頭に付く書式。
		// 数字は基本 算用数字を。
		Pattern ptn = Pattern.compile("\\p{Sc}?[\\-]?[\\d.,]+");

		if (ptn.matcher(text).matches()) {
			return true;
		}

		// 逆も有りえます。
		ptn = Pattern.compile("^-?[\\d.,]+\\p{Sc}?");

		if (ptn.matcher(text).matches()) {
			return true;
		}

		return false;
	}

	/**
	 * 英字は、a-z A-Z．，
	 * 
	 * 英字の後に数字が続く形式を許容します。
	 * 
	 * @param pmText 検証値
	 * @return true=有効値。 false=無効値。
	 */
	public static boolean isAlphabetNumber(String pmText) {

		// Letters must all come before digits; "" matches, and null throws NullPointerException.
		Pattern ptn = Pattern.compile("[a-zA-Z.,]*[\\d.,]*");

		return ptn.matcher(pmText).matches();
	}

	/**
	 * 数字は、数字のみ許容します。
	 * 
	 * @param pmText 検証値
	 * @return true=有効値。 false=無効値。
	 */
	public static boolean isNumber(String pmText) {

		// Also matches "", and null throws NullPointerException.
		Pattern ptn = Pattern.compile("[\\d.,]*");

		return ptn.matcher(pmText).matches();
	}

	private CompareUtil() {

	}
}

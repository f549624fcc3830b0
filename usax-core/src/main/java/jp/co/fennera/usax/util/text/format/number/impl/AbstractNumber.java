/*
 * Holds the pattern-driven format and parse logic shared by number formatters, and leaves the
 * choice of DecimalFormat to the subclass through getNumberFormatInstance. Each call gets a
 * formatter from that method, applies the given pattern, then formats or parses. A pattern
 * starting with ▲ or ▼ has the marker stripped, and the marker stands in for the minus sign in
 * both directions.
 */
package jp.co.fennera.usax.util.text.format.number.impl;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.ParseException;

import jp.co.fennera.usax.util.text.format.number.NumberIF;

/**
 * 数値形式操作クラスの共通変換ロジック実装クラス.<br>
 * <br>
 *
 * @title AbstractNumber.java<br>
 */
public abstract class AbstractNumber implements NumberIF {

    /**
     * {@inheritDoc}
     */
    public String format(Number pmData, String pmText) {

    	// format宣言
        DecimalFormat format = getNumberFormatInstance();

    	// null値の場合はnullを返却
        if (pmData == null) {
            return null;
        } else if (pmText == null) {
        	// フォーマットがnullの場合は文字列化して返却
        	return pmData.toString();
        } else if (pmText.startsWith("▲") || pmText.startsWith("▼")) {

            // Building a BigDecimal from toString lets the sign test work for any Number type. For
            // example, -1500 with "▲#,###" formats as "-1,500" and becomes "▲1,500".
            BigDecimal num = new BigDecimal(pmData.toString());
            format
                    .applyPattern(pmText.replace("▲", "").replace("▼", ""));

            // マイナス記号を▲/▼に置換
            if (num.compareTo(new BigDecimal("0")) < 0) {
            	if (pmText.startsWith("▲")) {
                    return format.format(num).replace("-", "▲");
            	} else {
                    return format.format(num).replace("-", "▼");
            	}
            } else {
                // Non-negative values have no minus sign to replace, so they are formatted as they
                // are with the stripped pattern.
                return format.format(pmData);
            }
        } else {
            format.applyPattern(pmText);
            return format.format(pmData);
        }
    }

    /**
     * {@inheritDoc}
     */
    public Number parse(String pmData, String pmText) {
    	
        Number ret = null;

        // format宣言
        DecimalFormat format = getNumberFormatInstance();

        // nullもしくは空の場合はNULLを返却
        if (pmData == null || pmData.length() == 0) {
            return null;
        }

        try {

        	// A null pattern makes startsWith throw here, and the catch below turns that into an
        	// IllegalArgumentException.
        	if (pmText.startsWith("▲")) {
                format.applyPattern(pmText.substring(1));
                // 入力値が▲で始まる場合は▲を除いて解析する
                if (pmData.startsWith("▲")) {
                    // The marker is stripped before parsing and turned back into a minus, so
                    // "▲1,500" parses to -1500.
                    ret = new BigDecimal(format.parse(pmData.substring(1)).toString()).negate();
                } else {
                    // Input without the marker is parsed as a plain number with the stripped
                    // pattern, and any leading "-" is left to DecimalFormat.
                    ret = new BigDecimal(format.parse(pmData).toString());
                }
            } else if (pmText.startsWith("▼")) {
                format.applyPattern(pmText.substring(1));
                if (pmData.startsWith("▼")) {
                    ret = new BigDecimal(format.parse(pmData.substring(1)).toString()).negate();
                } else {
                    ret = new BigDecimal(format.parse(pmData).toString());
                }
            } else {
                format.applyPattern(pmText);
                ret = format.parse(pmData);
            }

            // 余計な文字列判定 (書式中の記号を除いた残りが整数であること)
            String temp = pmData;
            // Removes each pattern character other than # and 0 from the input; e.g. "3,000.25"
            // with "#,###.##" leaves "300025". This catches characters the pattern does not allow,
            // which DecimalFormat.parse would otherwise stop at without failing.
            for (char c : pmText.toCharArray()) {
                if (c != '#' && c != '0') {
                    temp = temp.replace(String.valueOf(c), "");
                }
            }
            // Input made only of pattern symbols, such as "," for "#,###", gives null instead of a
            // number.
            if (temp.length() == 0) {
                return null;
            }

            if (!temp.matches("[\\-+]?[0-9]+")) { // 数字以外文字列
                throw new ParseException(new StringBuilder(
                        "数値フォーマットが正しくありません - ").append(pmData).append(
                        "(").append(pmText).append(")").toString(), -1);
            }

        } catch (Exception ex) {
            throw new IllegalArgumentException(new StringBuilder(
                    "文字列からの数値変換に失敗 - ").append(pmData).append(
                    "(").append(pmText).append(")").toString(), ex);
        }

        return ret;
    }


    /**
     * {@inheritDoc}
     */
	public abstract DecimalFormat getNumberFormatInstance();
}

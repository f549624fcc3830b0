/*
 * Default number formatter, used when no class named for the language or country is found.
 * Currency, decimal and integer formatting build fixed DecimalFormat patterns and pass them to the
 * inherited format. parseDecimal and parseInteger instead strip commas and check the text with a
 * regular expression.
 */
package jp.co.fennera.usax.util.text.format.number.impl.lang;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

import jp.co.fennera.usax.util.text.format.number.impl.AbstractNumber;

/**
 * 数値形式操作のデフォルト実装クラス.<br>
 * <br>
 *
 * @title FormatNumber.java<br>
 * @see jp.co.fennera.usax.util.text.format.number.NumberIF<br>
 *
 */
public class FormatNumber extends AbstractNumber {

    /**
     * {@inheritDoc}
     */
    public String formatCurrency(Number pmData) {
        // Groups by thousands and keeps up to four fraction digits; e.g. 1234.5 gives "1,234.5"
        // and 3000000 gives "3,000,000".
        return format(pmData, "#,###.####");
    }

    /**
     * {@inheritDoc}
     */
    public String formatDecimal(Number pmData, int pmScale) {

        StringBuilder temp = new StringBuilder();

        if (pmData == null) {
            return null;
        }

        // A pmScale of 2 builds ".00" and the pattern "#0.00", so 3000000 gives "3000000.00". A
        // zero or negative scale leaves just "#0".
        for (int i = 0; i < pmScale; i++) {

            if (i == 0) {
                temp.append(".");
            }
            temp.append("0");
        }
        return format(pmData, new StringBuilder("#0").append(temp.toString())
                .toString());

    }

    /**
     * {@inheritDoc}
     */
    public String formatDecimal(Number pmData) {

        if (pmData == null) {
            return null;
        }

        return pmData.toString();
    }
    
   /**
    * {@inheritDoc}
    */
    public String formatInteger(Number pmData) {

        if (pmData == null) {
            return null;
        }
        return format(pmData, "#0");
    }

    /**
     * {@inheritDoc}
     */
    public BigDecimal parseDecimal(String pmData) {

        // 余計な「,」を除去しBigDecimalに変換
        String text = pmData;
        
        // nullもしくは空の場合はNULLを返却
        if (pmData == null || pmData.length() == 0) {
            return null;
        }

        try {
            text = text.replace(",", "");
            
            // After comma removal "3,000.50" becomes "3000.50" and passes. A sign, digits and at
            // most one dot are allowed; anything else raises the ParseException that is rewrapped
            // below.
            if (!text.matches("[\\-+]?[0-9]+[.]?[0-9]*")) {
                throw new ParseException(new StringBuilder(
                		"数値フォーマットが正しくありません - ").append(pmData).toString(), -1);
            }

            return new BigDecimal(text);
        } catch (Exception ex) {
            throw new IllegalArgumentException(new StringBuilder(
                    "文字列からの数値変換に失敗 - ").append(pmData)
                    .toString(), ex);
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public Integer parseInteger(String pmData) {

        // 余計な「,」を除去しIntegerに変換
        String text = pmData;
        
        // nullもしくは空の場合はNULLを返却
        if (pmData == null || pmData.length() == 0) {
            return null;
        }
        
        try {
            text = text.replace(",", "");
            
            if (!text.matches("[\\-+]?[0-9]+")) {
                throw new ParseException(new StringBuilder(
                		"数値フォーマットが正しくありません - ").append(pmData).toString(), -1);
            }

            // Digits that pass the regex can still exceed the int range, in which case parseInt
            // throws and the input is reported as a conversion failure.
            return Integer.parseInt(text);
        } catch (Exception ex) {
            throw new IllegalArgumentException(new StringBuilder(
                    "文字列からの数値変換に失敗 - ").append(pmData)
                    .toString(), ex);
        }
    }

    /** {@inheritDoc} */
    public DecimalFormat getNumberFormatInstance() {
        // A new instance per call keeps the patterns applied in AbstractNumber from leaking
        // between calls. UK symbols fix "." as the decimal sign and "," as the grouping sign
        // whatever the default locale.
        return new DecimalFormat("#.#",
                new DecimalFormatSymbols(Locale.UK));
    }
}

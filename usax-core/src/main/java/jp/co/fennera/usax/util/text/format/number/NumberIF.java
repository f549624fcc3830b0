package jp.co.fennera.usax.util.text.format.number;

import java.math.BigDecimal;
import java.text.DecimalFormat;

/**
 * 数値形式操作クラスの インターフェース .<br>
 * <br>
 * 数値形式操作クラスは本インターフェースを実装してください.
 *
 * @title NumberIF.java<br>
 *
 */
public interface NumberIF {

    /**
     * 数値を、通貨書式に変換します.<br>
     * <p>
     * 例 :<br>
     * <code>     3000000</code><br>
     * を<br>
     * <code>     3,000,000</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 数値入力値
     * @return 数値形式出力値
     */
    public String formatCurrency(Number pmData);

    /**
     * 数値を.付き数値書式に変換します.<br>
     * <p>
     * 小数点以下の書式は引数pmScaleにて指定してください.<br>
     * 例 : pmScaleを2とした場合<br>
     * <code>     3000000</code><br>
     * を<br>
     * <code>     3000000.00</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 数値入力値
     * @param pmScale 少数点以下の桁数
     * @return 数値形式出力値
     */
    public String formatDecimal(Number pmData, int pmScale);

    /**
     * Numberをそのまま数値書式に変換します.<br>
     * <p>
     * 小数点以下の書式はNumberに設定された小数点以下桁数が適用されます.<br>
     * </p>
     *
     * @param pmData 数値入力値
     * @return 数値形式出力値
     */
    public String formatDecimal(Number pmData);

    /**
     * 数値を整数書式に変換します.<br>
     * <p>
     * 小数点以下の書式は含まれません.<br>
     * <code>     3000000</code><br>
     * を<br>
     * <code>     3000000</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 数値入力値
     * @return 数値形式出力値
     */
    public String formatInteger(Number pmData);

    /**
     * 数値を指定書式に変換します.<br>
     * 書式が ▲ / ▼ で始まる場合は、マイナス値の符号を ▲ / ▼ で表します.
     * <p>
     * 例 :<br>
     * <code>     3000000</code><br>
     * 書式<br>
     * <code>     #,###.#</code><br>
     * を<br>
     * <code>     3,000,000</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 数値入力値
     * @param pmText 整形書式
     * @return 数値形式出力値
     */
    public String format(Number pmData, String pmText);

    /**
     * .付き数値書式を数値変換します.<br>
     * <p>
     * 「,」は除去して変換します.<br>
     * 例 :<br>
     * <code>     3,000,000.00</code><br>
     * を<br>
     * <code>     3000000.00</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 数値入力値
     * @return 数値形式出力値
     */
    public BigDecimal parseDecimal(String pmData);

    /**
     * 整数通貨書式を数値へ変換します.<br>
     * <p>
     * 小数点以下の書式はありません.<br>
     * 例 :<br>
     * <code>     3,000,000</code><br>
     * を<br>
     * <code>     3000000</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 数値入力値
     * @return 数値形式出力値
     */
    public Integer parseInteger(String pmData);

    /**
     * 指定書式の文字列を数値に変換します.<br>
     * <p>
     * 例 :<br>
     * <code>     3,000,000.250</code><br>
     * 書式<br>
     * <code>     #,###.###</code><br>
     * を<br>
     * <code>     3000000.25</code><br>
     * として返却.
     * </p>
     *
     * @param pmData 文字列入力値
     * @param pmText 整形書式
     * @return 数値
     */
    public Number parse(String pmData, String pmText);

    /**
     * 数値整形クラスのインスタンスを返却します.<br>
     * <p>
     * (decimalformat形式にて、各国の数値につき書式を設定します.)<br>
     *
     * @return DecimalFormatクラス
     */
    public DecimalFormat getNumberFormatInstance();
}

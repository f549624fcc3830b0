/*
 * Leaf node holding a number as text, or a null text for a function marker. Its value is the
 * parsed number, rounded, then negated when the sign is -1.
 */
package jp.co.fennera.usax.rule.util.calc.impl;

import java.math.BigDecimal;

/**
 * 単一の計算オブジェクト。
 * 数値または関数を保持する。
 */
public class CalcObject extends AbstractCalc {

    @Override
    public BigDecimal calc() {

        if (isFunction()) {
            throw new UnsupportedOperationException("[実装の問題]関数は単一で計算できません");
        }

        BigDecimal ret = null;
        try {

            ret = new BigDecimal(_core);
        } catch (NumberFormatException ex) {
            throw new UnsupportedOperationException("[実装の問題]数式が正しくありません");
        }

        // Rounding comes before negation, so with 切り下げ at scale 0 and sign -1 the text 2.7 gives 2
        // and then -2, not -3.
        ret = super.round(ret);
        if (super.getSign() == -1) {
            ret = ret.negate();
        }
        return ret;
    }

    public CalcObject(String pmCalc, int pmSign, int pmType) {
        _core    = pmCalc;
        _sign    = pmSign;
        // 未対応の関数チェック
        String yobi         = (pmCalc == null || pmCalc.length() == 0) ? null : pmCalc.toLowerCase();
        // The text "nan" in any case, which String.valueOf produces for a NaN double, becomes type
        // NAN and skips the numeric check.
        if ("nan".equals(yobi)) {
            _type    = NAN;
        } else {
            _type    = pmType;
            // Function markers carry no number, so only non-function types are checked here, and
            // bad text fails early with NumberFormatException.
            if (!isFunction()) {
                // 関数以外は数値でなければならない
                try {
                    new BigDecimal(_core);
                } catch (Exception ex) {
                    throw new NumberFormatException("数値に変換できません(未対応の関数または文字列)");
                }
            }
        }
    }


    @Override
    public String toString() {

        StringBuilder temp = new StringBuilder();
        if (super.getSign() == -1) {
            temp.append("-");
        }
        temp.append(_core);
        return temp.toString();
    }

    // ************************************************************************
    // * インフラ
    // ************************************************************************
    /** 数式本体 */
    private final String       _core;
}

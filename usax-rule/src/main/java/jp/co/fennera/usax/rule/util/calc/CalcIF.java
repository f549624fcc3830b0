/*
 * Defines the contract for one node of a parsed arithmetic expression, together with the integer
 * type codes that tag each node. Operator codes sit in the 100s and 200s and function codes start
 * at 800. CalcSet.calc uses the hundreds band of a code as its evaluation priority, and
 * AbstractCalc.isFunction treats any code of 800 or more as a function.
 */
package jp.co.fennera.usax.rule.util.calc;

import java.math.BigDecimal;

/**
 * 計算用のi/f。
 */
public interface CalcIF {
    // 四則演算
    public static final int おはじめ    = 100;
    /**
     * Marks a node whose text was "nan" in any letter case; CalcSet.calc returns null as soon as a
     * pass meets such a node.
     */
    public static final int NAN        = -1;
    public static final int 減算     = おはじめ + 1;
    public static final int 加算    = おはじめ + 2;
    /**
     * Multiply and divide share the 200 band, so they are reduced before the add and subtract
     * codes of the 100 band.
     */
    public static final int 乗算    = 201;
    public static final int 除算    = 202;
    // 関数_

    public static final int べき乗  = 900;
    /**
     * Percent shares the 900 band with power, the first band CalcSet.calc reduces.
     */
    public static final int 割合い  = 901;

    // 関数__
    public static final int 平方根          = 800;
    public static final int SIN           = 平方根 + 1;
    public static final int COS           = 平方根 + 2;
    public static final int TAN           = 平方根 + 3;
    public static final int ASIN          = 平方根 + 4;
    public static final int ACOS          = 平方根 + 5;
    public static final int ATAN          = 平方根 + 6;
    // 関数___
    public static final int RANGE         = 881;
    public static final int MIN           = RANGE + 1;
    public static final int MAX           = RANGE + 2;
    public static final int SUM           = RANGE + 3;
    // 関数____
    public static final int 切り下げ    = 891;
    public static final int 切り上げ    = 切り下げ + 1;
    public static final int 四捨五入    = 切り下げ + 2;
    /**
     * Serves as the plain positive sign value, and CalcSet.toString also reads it as a type code.
     */
    public static final int 引数       = 1;

    // ************************************************************************
    // * 抽象的な使い方
    // ************************************************************************
    /**
     * 実際の計算処理
     */
    public BigDecimal calc();

    /**
     * 計算オブジェクト内が関数の場合のみtrue
     */
    public boolean isFunction();

    // ************************************************************************
    // * 特殊な使い方
    // ************************************************************************
    /**
     * 丸めの設定を行う
     * @param pmScale       丸めの位置
     * @param pmType        丸めの種別
     */
    public void setRound(int pmScale, int pmType);

    /**
     * 計算種別を設定する
     * @param pmType
     */
    public void setType(int pmType);

    public int getType();

    /**
     *  ± の変更
     * @param pmSign 1 or -1
     */
    public void setSign(int pmSign);

    public int getSign();

    // ************************************************************************
    // * 共通
    // ************************************************************************
    @Override
    public String toString();
}

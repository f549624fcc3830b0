/*
 * Holds the type, sign and rounding state shared by CalcObject and CalcSet, and applies that
 * rounding to a computed value; each subclass supplies calc and toString.
 */
package jp.co.fennera.usax.rule.util.calc.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;

import jp.co.fennera.usax.rule.util.calc.CalcIF;

public abstract class AbstractCalc implements CalcIF {

    // 平方根以降のコードは関数
    public boolean isFunction() {
        // Any code of 800 or above counts as a function, power and percent included; NAN (-1) does
        // not.
        if (平方根 <= _type) { return true; }
        return false;
    }

    @Override
    public void setRound(int pmScale, int pmType) {
        // Only the three rounding codes are accepted, while the scale is stored as given.
        switch (pmType) {
            case 切り下げ:
            case 切り上げ:
            case 四捨五入:
                _round  = pmType;
                _scale  = pmScale;
                break;
            default:
                throw new UnsupportedOperationException("[実装の問題]指定の丸め種別は正しくありません - " + pmType);
        }
    }

    @Override
    public void setType(int pmType) {
        _type = pmType;
    }

    @Override
    public int getType() {
        return _type;
    }

    @Override
    public void setSign(int pmSign) {
        _sign = pmSign;
    }

    @Override
    public int getSign() {
        return _sign;
    }

    // * 基本
    int      _type    = おはじめ;

    /**
     * Only -1 negates a result; 0 or 1 leave it unchanged.
     */
    int _sign    = 0;

    // * 丸め
    int      _round   = -1;
    int      _scale   = 0;

    /**
     * 丸め処理
     * @param pmVal        丸める値
     * @return        丸めた値
     */
    BigDecimal round(BigDecimal pmVal) {

        BigDecimal ret = pmVal;
        // Rounds only when the value has more decimals than _scale and a mode is set: with _scale
        // 1 and 四捨五入, 2.45 becomes 2.5 and 2.4 is returned as is, and while _round is still -1
        // nothing changes.
        if (_scale < pmVal.scale()) {
            switch (_round) {
                case 切り下げ:
                    ret = ret.setScale(_scale, RoundingMode.FLOOR);
                    break;
                case 切り上げ:
                    ret = ret.setScale(_scale, RoundingMode.CEILING);
                    break;
                case 四捨五入:
                    ret = ret.setScale(_scale, RoundingMode.HALF_UP);
                    break;
            }
        }
        return ret;
    }
}

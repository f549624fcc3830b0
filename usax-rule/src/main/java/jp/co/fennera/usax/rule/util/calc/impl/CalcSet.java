/*
 * Parses a formula string into a flat list of operand nodes for each parenthesis level and
 * evaluates it with BigDecimal. The public constructor first sends the text through compile, which
 * rewrites function words and full-width symbols into '@' markers. parse then splits the text at
 * top-level operators, turning each parenthesised group into a recursive CalcSet and each range,
 * min, max, sum or rounding call into a value computed while parsing. Every node's type code
 * records the operator written before it. calc reduces the list in passes ordered by the hundreds
 * band of those codes, from power and percent down to add and subtract.
 */
package jp.co.fennera.usax.rule.util.calc.impl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

import jp.co.fennera.usax.rule.util.calc.CalcIF;

/**
 * 複数のCalcIFで構成された複合的なクラス。
 */
public class CalcSet extends AbstractCalc {

    @Override
    public BigDecimal calc() {

        // Each pass works on copies and no node is modified, so evaluation leaves _calc intact and
        // calc can run repeatedly.
        List<CalcIF>        list        = new ArrayList<CalcIF>(_calc);
        List<CalcIF>        next        = new ArrayList<CalcIF>();

        // 数値のためnullにするのはNG
        BigDecimal ret = BigDecimal.ZERO;

        // 優先度の高い種別から順に処理する
        for (int i = べき乗 ;i > 0;i -= 100) {

            // Pass i handles only codes in [i, i+100) and copies every other node into next; i
            // runs 900, 800 and on down to 100, and no codes fall in the 300 to 700 bands, so
            // those passes only copy.
            for (int col = 0;col < list.size();col++) {

                CalcIF calc = list.get(col);
                int type = calc.getType();
                // A NaN node met in any pass, for example the result of sqrt of a negative number,
                // makes calc return null.
                if (type == NAN) {
                    // 何かしらの原因で計算に失敗
                    return null;
                } else if (i <= type && type < (i + 100)) {

                    if (calc.isFunction()) {
                        // **************************************** 関数のほう
                        switch (calc.getType()) {
                            case 平方根:
                            case SIN:
                            case COS:
                            case TAN:
                            case ASIN:
                            case ACOS:
                            case ATAN:
                            {
                                CalcIF      a;
                                try {
                                    // The node right after the function, normally its
                                    // parenthesised group, is consumed as the argument, and col++
                                    // keeps it out of next.
                                    a     = list.get(col + 1);
                                    col++;
                                } catch (IndexOutOfBoundsException ex) {
                                    throw new IllegalStateException("[実装の問題]関数の指定が正しくありません");
                                }
                                String      answer        =   null;
                                // 直後の値を引数としてdoubleで計算する
                                switch (calc.getType()) {
                                    case 平方根:
                                        // The argument is evaluated as a double, so the result has
                                        // double precision and is carried back as its decimal
                                        // string.
                                        answer      = String.valueOf( Math.sqrt(a.calc().doubleValue()) );
                                        break;

                                    case SIN:
                                        answer      = String.valueOf( Math.sin(a.calc().doubleValue()) );
                                        break;
                                    case COS:
                                        answer      = String.valueOf( Math.cos(a.calc().doubleValue()) );
                                        break;
                                    case TAN:
                                        answer      = String.valueOf( Math.tan(a.calc().doubleValue()) );
                                        break;

                                    case ASIN:
                                        answer      = String.valueOf( Math.asin(a.calc().doubleValue()) );
                                        break;
                                    case ACOS:
                                        answer      = String.valueOf( Math.acos(a.calc().doubleValue()) );
                                        break;
                                    case ATAN:
                                        answer      = String.valueOf( Math.atan(a.calc().doubleValue()) );
                                        break;
                                }

                                // The result takes the function node's sign and the argument's
                                // type code, which holds the operator written before the function;
                                // in 1+sin(0) the result therefore enters the 100 pass as an
                                // addition.
                                next.add(new CalcObject(answer, calc.getSign(), a.getType()));
                                break;
                            }

                            case べき乗:
                                try {
                                    // 続くべき乗は直前のべき乗の結果を底にする(^ と % は左から順に計算)
                                    CalcIF      a             = next.get(next.size() - 1);
                                    // The base is the last node already moved to next, and the
                                    // exponent is the following node, skipped by col++; for 2^3^2
                                    // the first power leaves 8 in next and the second computes 8^2
                                    // = 64.
                                    CalcIF      b             = list.get(col + 1);
                                    col++;
                                    next.remove(next.size() - 1);
                                    // A whole, non-negative exponent uses exact BigDecimal.pow;
                                    // any other exponent, such as -1 or 0.5 or even 2.0, goes
                                    // through Math.pow in double.
                                    if (b.calc().scale() == 0 && 0 <= b.calc().signum()) {
                                        next.add( new CalcObject(String.valueOf(a.calc().pow(b.calc().intValue())), 引数, a.getType()) );
                                    } else {
                                        next.add( new CalcObject(String.valueOf(Math.pow(a.calc().doubleValue(), b.calc().doubleValue())), 引数, a.getType()) );
                                    }
                                } catch (IndexOutOfBoundsException ex) {
                                    throw new IllegalStateException("[実装の問題]べき乗計算の指定が正しくありません");
                                }
                                break;

                            case 割合い: {
                                    try {
                                        CalcIF      a         = next.get(next.size() - 1);
                                        next.remove(next.size() - 1);
                                        // The value is widened to _scale + 16 decimals before
                                        // dividing by 100, so the quotient keeps that scale; with
                                        // no rounding set, 50% gives 0.5000000000000000, which
                                        // replaces the operand in next.
                                        BigDecimal  num       = a.calc().setScale(_scale + 16, RoundingMode.HALF_UP);
                                        num                   = num.divide(new BigDecimal(100), RoundingMode.HALF_UP);
                                        next.add(new CalcObject(super.round( num ).toString(), 引数, a.getType()) );
                                    } catch (IndexOutOfBoundsException ex) {
                                        throw new IllegalStateException("[実装の問題]割合計算の指定が正しくありません");
                                    }
                                }
                                break;
                        }

                    } else {
                        // **************************************** 四則演算のほう
                        BigDecimal      tmp     =  calc.calc();

                        // In the 100 pass the codes drive an accumulator: おはじめ replaces it, so a
                        // group's first operand starts the sum, and each 減算 or 加算 node is then
                        // applied in list order; 5-2+1 gives 5, 3, 4.
                        switch (calc.getType()) {
                            // 足し算 & 引き算
                            case おはじめ:
                                ret     = tmp;
                                break;
                            case 減算:
                                ret     = ret.subtract(tmp);
                                break;
                            case 加算:
                                ret     = ret.add(tmp);
                                break;
                            // 掛け算 & 割り算
                            case 乗算:
                            {
                                // The left operand is the last entry of next, which is removed and
                                // replaced by the product; the product keeps that operand's type,
                                // so an earlier + or - still applies in the 100 pass.
                                CalcIF                      a   = list.get(col - 1);
                                next.remove(next.size() - 1);
                                next.add( new CalcObject(String.valueOf(a.calc().multiply(tmp)), 引数, a.getType()) );
                                // Only one product is formed per pass: the rest is copied
                                // unchanged and i is raised by 100 so that the decrement repeats
                                // the 200 pass. This keeps multiply and divide left to right, so
                                // 2*3/4 becomes 6/4 and then 1.5000000000000000.
                                col++;
                                while (col < list.size()) {
                                    next.add( list.get(col) );
                                    col++;
                                }
                                // ** 同じ優先度をもう一度処理する
                                i += 100;
                                break;
                            }
                            case 除算:
                            {
                                CalcIF                      a   = list.get(col - 1);
                                CalcIF                      b   = null;
                                //   丸めの指定が有れば指定桁、無ければ16桁で割る
                                switch (_round){
                                    case 切り下げ:
                                        b = new CalcObject(String.valueOf(a.calc().divide(tmp, _scale, RoundingMode.FLOOR)), 引数, a.getType()) ;
                                        break;
                                    case 切り上げ:
                                        b = new CalcObject(String.valueOf(a.calc().divide(tmp, _scale, RoundingMode.CEILING)), 引数, a.getType());
                                        break;
                                    case 四捨五入:
                                        b = new CalcObject(String.valueOf(a.calc().divide(tmp, _scale, RoundingMode.HALF_UP)), 引数, a.getType());
                                        break;
                                    default:
                                        b = new CalcObject(String.valueOf(a.calc().divide(tmp, 16, RoundingMode.HALF_UP)), 引数, a.getType());
                                        break;
                                }
                                next.remove(next.size() - 1);
                                next.add(b);
                                col++;
                                // ** 残りはそのまま次へ
                                while (col < list.size()) {
                                    next.add( list.get(col) );
                                    col++;
                                }
                                // ** 同じ優先度をもう一度処理する
                                i += 100;
                                break;
                            }
                        }
                    }
                } else {

                    // Nodes outside the current band move on unchanged to the next pass.
                    next.add(calc);
                }
            }

            // next becomes the list for the following pass and is emptied for reuse.
            list.clear();
            list.addAll(next);
            next.clear();
        }

        // The accumulator is rounded by this group's own setting and then negated for a -1 sign,
        // so the group in -(1+2) yields -3.
        ret = super.round( ret );
        if (super.getSign() == -1) {
            ret = ret.multiply(new BigDecimal(-1));
        }
        return ret;
    }


    /**
     * TOP専用
     */
    public CalcSet(String pmCalc) {
        // 式の変換は最上位で一度だけ行う(内側の式は変換済み)
        this(pmCalc == null ? null : compile(pmCalc), 引数, おはじめ);
    }

    /**
     * INSIDE用
     */
    CalcSet(String pmCalc, int pmSign, int pmType) {
        // A null or blank formula is rejected, which is also how a null given to the public
        // constructor ends.
        if (pmCalc == null || pmCalc.trim().length() == 0) {
            throw new IllegalArgumentException("[実装の問題]計算式を指定してください");
        } else {

            super.setType(pmType);
            super.setSign(pmSign);

            // Type and sign act through the setters above; parse only fills _calc with the nodes
            // of this level.
            parse(pmCalc, pmSign, pmType);
        }
    }


    /**
     * 関数と括弧の引数をまとめる
     */
    private CalcSet(CalcIF pmFunc, CalcIF pmArg) {
        // Wraps a function node and its argument group so that a following ^ or % applies to the
        // function's result. The wrapper takes the argument's type code, and the argument is reset
        // to おはじめ so that it starts the accumulator inside the wrapper after the function consumes
        // it in the 800 pass.
        super.setType(pmArg.getType());
        super.setSign(引数);
        pmArg.setType(おはじめ);
        _calc.add(pmFunc);
        _calc.add(pmArg);
    }

    @Override
    public String toString() {
        StringBuilder       temp        = new StringBuilder();

        // Rebuilds a readable formula: the group's own operator and sign come first, then each
        // child with its operator. Function markers are held in l and written before the next
        // child.
        switch (_type) {
            case 除算:   temp.append("/"); break;
            case 乗算:     temp.append("*"); break;
            case 減算:      temp.append("-");  break;
            case 加算:       temp.append("+");  break;
        }
        // 符号
        if (super.getSign()  == -1) { temp.append("-"); }

        temp.append("(");
        String      l           = null;
        String      r           = null;
        for (CalcIF c : _calc) {
            // 関数と引数区切りは次の要素の前後に付ける
            switch (c.getType()) {
                case 減算:     temp.append("-");  break;
                case 加算:      temp.append("+");  break;
                case 乗算:      temp.append("*"); break;
                case 除算:    temp.append("/"); break;

                case 平方根:  l = "";
                    if (c.getSign() == -1) { l = "-" + l; }   continue;
                case SIN: l = "sin";
                    if (c.getSign() == -1) { l = "-" + l; }   continue;
                case COS: l = "cos";
                    if (c.getSign() == -1) { l = "-" + l; }   continue;
                case TAN: l = "tan";
                    if (c.getSign() == -1) { l = "-" + l; }   continue;

                case RANGE:  l = "Range("; if (c.getSign() == -1) { l = "-" + l; }   continue;
                case MIN:    l = "Min("; if (c.getSign() == -1) { l = "-" + l; }   continue;
                case MAX:    l = "Max("; if (c.getSign() == -1) { l = "-" + l; }   continue;

                case 切り下げ:    l = "Rounddown("; if (c.getSign() == -1) { l = "-" + l; }   continue;
                case 切り上げ:    l = "Roundup("; if (c.getSign() == -1) { l = "-" + l; }   continue;
                case 四捨五入:    l = "Round("; if (c.getSign() == -1) { l = "-" + l; }   continue;

                case べき乗:    l = "^";  continue;
                case 割合い:     l = "%";  continue;

                // An 引数 node writes a comma and queues a closing parenthesis after the next child.
                case 引数:  temp.append(",");  r = ")"; continue;
            }
            if (l != null) { temp.append(l); l = null; }
            temp.append(c.toString());
            if (r != null) { temp.append(r); r = null; }
        }
        temp.append(")");
        return temp.toString();
    }

    // ************************************************************************
    // * インフラ
    // ************************************************************************
    /** 階層内を示すカタマリ */
    private final List<CalcIF>      _calc      = new ArrayList<CalcIF>();

    // ************************************************************************
    /**
     * 数式解析
     *    もっぱら括弧を解析したりする
     */
    private void parse(String pmCalc, int pmSign, int pmType) {

        // Characters at depth 0 are split into nodes. While idx is above 0, everything, nested
        // parentheses included, is copied into temp so the whole group can be parsed recursively
        // when its closing ')' arrives.
        char[]                      calc        = pmCalc.toCharArray();

        StringBuilder               temp        = new StringBuilder();

        // 括弧の前の種別と符号の退避用
        int                         type_bk     = おはじめ;
        // type_bk and sign_bk keep the operator and sign written before an opening '(' so that the
        // group built at its ')' receives them.
        int                         sign_bk     = 引数;

        int                         type        = おはじめ;
        int                         sign        = 引数;

        int                         idx         = 0;// 括弧の深さ
        // fnc holds the function code named by '@' before a parenthesis, or 0 for a plain group,
        // and selects how parseFunction treats the text between the parentheses.
        int                         fnc         = 0;// 括弧に対応する関数

        for (int i = 0;i < calc.length;i++) {

            char           c           = calc[i];
            if (idx == 0 || c == '(' || c == ')') {
            // ************************************************** 括弧の外
                switch  (c) {
                    case '%':
                    case '^':
                        // The operand before ^ or % is stored with the pending sign and type,
                        // followed by the operator node; the operand after it then starts with
                        // type おはじめ.
                        parseFunction(temp, c, sign, type);
                        type = おはじめ;
                        sign = 引数;
                        break;

                    case '(':
                        idx++;
                        // If no text precedes the group, its operator and sign are saved for it;
                        // otherwise the pending text is first stored as its own node.
                        if (idx == 1) {
                        // ******************************************** INSIDE START /
                            if (temp.length() == 0) {
                                // 括弧の後に使うため退避
                                type_bk = type;
                                sign_bk = sign;
                            }
                            createFunction(temp, sign, type);
                            type = おはじめ;
                            sign = 引数;
                        } else {
                            // 入れ子の表現のためにそのまま格納
                            temp.append(c);
                        }
                        break;

                    case ')':
                        --idx;
                        // Closing the outermost group hands its collected text to parseFunction
                        // with the saved sign and type, then clears the saved state for the next
                        // group.
                        if (idx == 0) {
                        // ******************************************** INSIDE END   \
                            parseFunction(temp, fnc, sign_bk, type_bk);
                            type_bk = おはじめ;
                            sign_bk = 引数;
                            fnc     = 0;
                        } else {
                            // 入れ子の表現のためにそのまま格納
                            temp.append(c);
                        }
                        break;

                    case '*':
                    case '/':
                        // Any pending number is stored first, and the next operand then carries 乗算
                        // or 除算.
                        createFunction(temp, sign, type);
                        type = getFunction(c);
                        sign = 引数;
                        break;

                    case '+':
                    case '-':
                        // A + or - after text is an operator. With no text before it, it is either
                        // a sign, as decided by isSign, or the operator after a closing
                        // parenthesis, as in (1)-2.
                        if (temp.length() != 0) {
                            // ここまでの数値を確定
                            createFunction(temp, sign, type);
                            type = c == '+' ? 加算 : 減算;
                            sign = 引数;
                        } else {
                            // 値の前なら符号として扱う
                            if (isSign(sign, type) == true) {
                                // A '+' sign keeps the current sign and '-' sets -1; any further
                                // sign after that is rejected inside isSign.
                                sign  = c == '+' ? sign : -1;
                                break;
                            }
                            type  = c == '+' ? 加算 : 減算;
                        }
                        break;

                    case '@':
                        // 直後の一字で関数を判断する
                        if (i + 1 < calc.length) {
                            // compile emits '@' followed by one marker character. The trig and
                            // square-root markers create their function node at once, and i++
                            // consumes the marker.
                            switch (calc[i + 1]) {

                                case 's': // sin
                                case 'c': // cos
                                case 't': // tan

                                case 'S': // asin
                                case 'C': // acos
                                case 'T': // atan

                                case '√': // √

                                    // 単純な関数はこのタイミングで作る
                                    createFunction(calc[i + 1], sign);
                                    sign = 引数;
                                    i++;
                                    break;

                                default:
                                    // For other markers, such as rounding and range functions, the
                                    // code waits in fnc until the following group closes; an
                                    // unknown marker leaves only the '@' in temp.
                                    if ((fnc=getFunction(calc[++i])) == 0) {
                                        temp.append(c);
                                    }
                                    break;
                            }
                        }
                        break;
                    default:
                        temp.append(c);
                        break;
                }

            } else {
            // ************************************************** 括弧の中
                temp.append(c);
            }
        }

        // ************************************************** 最後の数値
        if ((temp.length() == 0 && (type != おはじめ || sign != 引数)) || idx != 0) {
            // The formula is rejected when it ends with an operator or sign and no value, as in
            // 1+, or when parentheses do not balance, including an extra ')' that drives idx below
            // zero.
            throw new IllegalStateException("数式の構成が正しくありません - " + pmCalc);
        }
        createFunction(temp, sign, type);
    }

    // ************************************************************************
    /**
     * 括弧内や関数の数式解析
     */
    private void parseFunction(StringBuilder pmCalc, int pmFunc, int pmSign, int pmType) {

        // ^ と % の前が括弧なら、その値は ) で格納済み
        if (pmCalc.length() == 0 && (pmFunc != '^' && pmFunc != '%' || pmType != おはじめ || _calc.isEmpty() || _calc.get(_calc.size() - 1).isFunction())) {
            // Empty text is allowed only for ^ or % right after a stored non-function node with no
            // pending operator, as in (1+2)^2, where ')' has already stored the base.
            throw new IllegalStateException("式が正しくありません(数値の指定がない) - " + pmCalc);
        }
        try {
            // A failure in any branch, such as a bad number inside the group, surfaces as
            // IllegalStateException, and the finally block empties the caller's buffer so its text
            // is not stored twice.
            switch (pmFunc) {
                // ********************************* 単なる数式
                case 0:
                    // 自身の再帰
                    _calc.add(new CalcSet(pmCalc.toString(), pmSign, pmType));
                    break;
                // ********************************* べき乗
                case '^':
                case '%':
                    int last = _calc.size() - 1;
                    // If the base is the parenthesised argument of sqrt, sin or another function
                    // from 平方根 to ATAN, the function and argument are first wrapped into one
                    // group, so sin(x)^2 squares the sine and not x.
                    if (pmCalc.length() == 0 && 0 < last && 平方根 <= _calc.get(last - 1).getType() && _calc.get(last - 1).getType() <= ATAN) {
                        // 関数の括弧の後なら、関数の結果にかける
                        CalcIF arg = _calc.remove(last);
                        _calc.add(new CalcSet(_calc.remove(last - 1), arg));
                    }
                    // Any operand text is stored first, then the operator node; with empty text
                    // only the operator node is added.
                    createFunction(    pmCalc, pmSign, pmType);
                    createFunction(pmFunc,  引数);
                    break;

                // ********************************* 範囲
                case RANGE:
                case MIN:
                case MAX:
                case SUM:  {
                    // Range, min, max and sum are evaluated now, during parsing, and stored as a
                    // single number with the group's sign and type.
                    createFound(pmCalc.toString(), pmFunc, pmSign, pmType);
                }
                break;

                // ********************************* 丸め
                case 切り下げ:
                case 切り上げ:
                case 四捨五入:  {
                    // func[value, scale]
                    createRound(pmCalc.toString(), pmFunc, pmSign, pmType);
                }
                break;
            }
        } catch (Exception ex) {
            throw new IllegalStateException("functionの指定が正しくありません - " + pmCalc);
        } finally {
            // 部品の利用は一回のみ
            pmCalc.delete(0, pmCalc.length());
        }
    }

    /**
     * 符号判断。連続した符号は許さない。
     * @param pmSign    符号保持
     * @return true:符号として扱う false:演算子として扱う
     */
    private boolean isSign(int pmSign, int pmType) {

        // %の後は演算子
        boolean ret = _calc.size() == 0 || pmType != おはじめ || (_calc.get(_calc.size() - 1).isFunction() && _calc.get(_calc.size() - 1).getType() != 割合い);
        // A sign is expected at the very start, after a pending operator, or after a function node
        // other than %. In 2*-3 the '-' is a sign, while after 50% a '-' is a subtraction. If the
        // sign is already -1 and another sign is expected, the formula is rejected.
        if (pmSign  == -1 && ret) {
            throw new IllegalStateException("連続した±符号は使用できません");
        }
        return ret;
    }

    // ************************************************************************
    /**
     * 計算オブジェクトの生成
     */
    private void createFunction(StringBuilder pmCalc, int pmSign, int pmType) {
        // Empty text adds nothing, so callers may flush at any time; stored text is cleared so
        // that it is not added twice.
        if (pmCalc.length() != 0) {
            _calc.add( new CalcObject(pmCalc.toString(), pmSign, pmType) );
            pmCalc.delete(0, pmCalc.length());
        }
    }

    private void createFunction(int pmFunc, int pmSign) {
        // Function markers carry no text; getFunction turns the marker character into its type
        // code.
        _calc.add( new CalcObject(null, pmSign, getFunction(pmFunc)) );
    }

    private void createFound(String pmText, int pmFunc, int pmSign, int pmType) {
        // 入れ子の関数の引数のカンマは区切りにしない
        StringBuilder   text    = new StringBuilder(pmText);
        // Commas inside nested parentheses are hidden as '\0' so that the split below cuts only at
        // this call's own arguments; each argument is then restored and evaluated as its own
        // formula.
        for (int i = 0, depth = 0;i < text.length();i++) {
            depth += text.charAt(i) == '(' ? 1 : text.charAt(i) == ')' ? -1 : 0;
            if (depth != 0 && text.charAt(i) == ',') {
                text.setCharAt(i, '\0');
            }
        }
        String[]        parm    = text.toString().split(",");
        BigDecimal      top     = null;
        for (int i = 0;i < parm.length;i++) {
            // 空の値(リストの値なし)は対象外
            BigDecimal now = (parm[i] = parm[i].trim()).length() == 0 ? null : new CalcSet( parm[i].replace('\0', ','), 引数, おはじめ).calc();
            // Empty arguments and those whose value is NaN, for which calc returns null, are
            // skipped but keep their position.
            if (now != null) {
                switch (pmFunc) {
                    // For range the last argument is a 1-based position, so range(10,20,30,2)
                    // yields 20; the position argument itself is never chosen.
                    case RANGE:
                        if (i + 1 == parm.length) {
                            // ** 最後は位置の指定
                        } else if ((i + 1) == Integer.parseInt(parm[(parm.length -1)])) {
                            // ** 指定位置の値
                            top = now;
                        }
                        break;
                    case MIN:
                        if (top == null) {
                            top = now;
                        } else if(now.compareTo(top) < 0) {
                            top = now;
                        }
                        break;
                    case MAX:
                        if (top == null) {
                            top = now;
                        } else if(top.compareTo(now) < 0) {
                            top = now;
                        }
                        break;
                    case SUM:
                        if (top == null) {
                            top = now;
                        } else {
                            top = top.add(now);
                        }
                        break;
                }
            }
        }
        // If no argument gave a value, the empty text fails CalcObject's numeric check, which
        // parseFunction reports as IllegalStateException.
        if (top == null) {
            _calc.add(new CalcObject("", pmSign, pmType));
        } else {
            _calc.add(new CalcObject(top.toString(), pmSign, pmType));
        }
    }

    private void createRound(String pmText, int pmFunc, int pmSign, int pmType) {
        //*** 最後のカンマ以降が丸めの位置
        int             find    = pmText.lastIndexOf(",");
        CalcIF          core    = new CalcSet(pmText.substring(0, find).trim(), pmSign, pmType);
        core.setRound(Integer.parseInt(pmText.substring(find + 1).trim()), pmFunc);
        this._calc.add(core);
    }

    // ************************************************************************
    /**
     * 記号から計算種別を取得。
     * @param pmCmd
     * @return 該当なしは0
     */
    private static int getFunction(int pmCmd) {

        // Maps an operator, or the marker character after '@', to its type code; 0 means no match,
        // and parse then keeps the '@' as text.
        switch (pmCmd) {

            case '+':   return CalcIF.加算;
            case '-':   return CalcIF.減算;

            case '*':   return CalcIF.乗算;

            case '/':   return CalcIF.除算;

            case '^':   return CalcIF.べき乗;

            case '%':   return CalcIF.割合い;

            case '√':   return CalcIF.平方根;

            case 38598: return CalcIF.SUM;
            case 8595:  return CalcIF.MIN;
            case 8593:  return CalcIF.MAX;
            case 8660:  return CalcIF.RANGE;

            case 's':   return CalcIF.SIN; // sin
            case 'S':   return CalcIF.ASIN; // asin

            case 'c':   return CalcIF.COS; // cos
            case 'C':   return CalcIF.ACOS; // acos

            case 't':   return CalcIF.TAN; // tan
            case 'T':   return CalcIF.ATAN; // atan

            case 'd':   return CalcIF.切り下げ;
            case 'u':   return CalcIF.切り上げ;
            case 'r':   return CalcIF.四捨五入;

        }
        return 0;
    }

    /**
     * 数式を解析用の文字列に変換する
     * @param pmCalc 処理する数式
     * @return 変換後の数式
     */
    private static String compile(String pmCalc) {

        String              yobi       = null;

        // Lowercasing first means the uppercase markers S, C and T can only come from the
        // replacements below.
        yobi = pmCalc.toLowerCase();

        // * 関数
        yobi = yobi.replace("rounddown",     "@d");
        yobi = yobi.replace("roundup",       "@u");
        // round is replaced only after rounddown and roundup have become markers, so it cannot
        // split those words.
        yobi = yobi.replace("round",         "@r");
        // int is turned into the same marker as rounddown.
        yobi = yobi.replace("int",           "@d");

        yobi = yobi.replace("range",         "@⇔");
        yobi = yobi.replace("max",           "@↑");
        yobi = yobi.replace("min",           "@↓");
        yobi = yobi.replace("sum",           "@集");

        // asin, acos and atan go before sin, cos and tan for the same reason, so each word keeps
        // its own marker.
        yobi = yobi.replace("asin",          "@S");
        yobi = yobi.replace("acos",          "@C");
        yobi = yobi.replace("atan",          "@T");

        yobi = yobi.replace("sin",           "@s");
        yobi = yobi.replace("cos",           "@c");
        yobi = yobi.replace("tan",           "@t");

        // Full-width operators and parentheses are folded to their ASCII forms, the only ones
        // parse recognises.
        yobi = yobi.replace("＾",             "^");
        yobi = yobi.replace("％",             "%");

        // * 括弧
        yobi = yobi.replace("（",             "(");
        yobi = yobi.replace("）",             ")");

        // * 加減乗除
        yobi = yobi.replace("＋",             "+");
        yobi = yobi.replace("－",             "-");
        yobi = yobi.replace("＊",             "*");
        yobi = yobi.replace("／",             "/");

        // * 単なる置換
        yobi = yobi.replace(new String(new char[] {' '}),  "");
        // A bare √ gets the '@' prefix so that parse handles it like the other one-character
        // functions.
        yobi = yobi.replace(new String(new char[] {'√'}),  "@√");

        return yobi;
    }
}

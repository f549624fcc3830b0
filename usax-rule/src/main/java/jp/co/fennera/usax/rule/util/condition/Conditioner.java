/*
 * Builds a tree of conditions from configuration maps or from a one-line expression, then
 * evaluates that tree against a data bean. ConditionParser turns each map or expression into
 * CaseOne leaves, CaseDataExists entries, classes named in the configuration, nested Conditioner
 * instances or CaseSet groups. The constructors store the results in _condition. When evaluating,
 * the when method walks _condition in order, combines the results and logs the parts that matched.
 * It inverts the outcome when the instance was built as an unless condition. Parsing happens once,
 * in a constructor; evaluation only reads state and can be repeated.
 */
package jp.co.fennera.usax.rule.util.condition;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.util.condition.impl.CaseDataExists;
import jp.co.fennera.usax.rule.util.condition.impl.CaseOne;
import jp.co.fennera.usax.rule.util.condition.impl.CaseSet;

/**
 * <p>{@link jp.co.fennera.usax.rule.util.condition}パッケージ
 * 複数の「case {bool} then {SymbolDo}」を纏めて処理する実装<br>
 * 単位<condition>中にこの機能を使って記述可能<br>
 * <pre><code>{@literal
 * <!-- ①AND構成：AND条件 -->
 * 例１：<condition when="(08&&10&&11)">...
 *
 * <!-- ②OR構成：OR条件 -->
 * 例１：<condition when="(15||11||0A)">...
 *
 * <!-- 基本単位：区切りはスペースで-->
 * <!-- ③CONTAINS条件 -->
 * 例１：<condition when="08 [10]">...
 * 例２：<condition when="08 like [10]">...
 * 例３：<condition when="08 like% [10]">...
 *
 * <!-- ④EQUAL条件 -->
 * 例１：<condition when="08 eq [10]">...</condition>
 * 例２：<condition when="08 == [10]">...</condition>
 *
 * <!-- ⑤[NOT EQUAL EQ]条件 -->
 * 例１：<condition when="08 ne [10]">...</condition>
 * 例２：<condition when="08 != [10]">...</condition>
 *
 * <!-- ⑥[LE LESS_EQUAL]条件 -->
 * 例１：<condition when="08 le [10]">...</condition>
 *
 * <!-- ⑦[LT LESS_THAN]条件 -->
 * 例１：<condition when="08 lt [10]">...</condition>
 *
 * <!-- ⑧[GE GRATER_EQUAL]条件 -->
 * 例１：<condition when="08 ge [10]">...</condition>
 *
 * <!-- ⑨[GT GARTHER_THAN]条件 -->
 * 例１：<condition when="08 gt [10]">...</condition>
 * }</code></pre></p>
 *
 * @see jp.co.fennera.usax.rule.util.condition
 */
public class Conditioner implements CaseIF {

    /**
     * Walks _condition in list order. A CaseSet entry must match for evaluation to go on: a match
     * is recorded and the loop continues, and a miss sets the result to false and stops. Any other
     * entry that matches sets the result to true and stops; one that misses is skipped and leaves
     * the result as it was. Example: [CaseOne false, CaseOne true] gives true, and [CaseSet true,
     * CaseSet false] gives false.
     */
    @Override
    public boolean when(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException {

        // With no conditions, as after the list constructor received null, the answer is true even
        // for an unless condition, because this return skips the _case comparison below.
        if (_condition.size() == 0) {
            return true;
        }

        // Stays false unless some entry matches, so a list holding only non-CaseSet entries that
        // miss yields false.
        boolean flag = false;

        /* ★変数バッファ & LOOP実行 */
        try {
            // Collects the descriptions of matched CaseSet entries so they are logged together,
            // and only when the final result is a match.
            StringBuilder tmp = new StringBuilder();

            //case-LOOP実行
            for (CaseIF obje : _condition) {
                // Consecutive CaseSet entries act together: each must match, and the first miss
                // ends the loop with false even if earlier sets matched.
                if (obje instanceof CaseSet) {
                    if (obje.when(pmParm, pmRess, pmBean)) {
                        tmp.append(" L 条件判定(複合条件)：適合\n").append(obje);
                        flag = true;
                        continue;
                    } else {
                        log.debug(new StringBuilder(" L 条件判定(複合条件)：不適合-確定\n").append(obje).toString());
                        flag = false;
                    }
                    break;
                }
                // A non-CaseSet entry that misses does not decide the result; the loop tries the
                // next entry with the flag unchanged.
                if (!obje.when(pmParm, pmRess, pmBean)) {
                    log.debug(new StringBuilder(" L 条件判定(単一条件)：不適合\n").append(obje).toString());
                    continue;
                }

                // A matching leaf logs itself and clears the buffered CaseSet descriptions, so
                // that leaf alone decides what is logged. A nested Conditioner leaves the buffer
                // alone, since its own when writes its log lines.
                if (!(obje instanceof Conditioner)) {
                    log.debug(new StringBuilder(" L 条件判定(単一)：適合-確定\n").append(obje).toString());
                    tmp.delete(0, tmp.length());
                }

                flag = true;
                break;
            }

            //条件判定結果ログ
            if (flag && tmp.length() > 0) {
                log.debug(tmp.toString());
            }
        } catch (Exception ex) {
            //例外発生したら中断
            throw new RuleException(ex, "[実装の問題]<condition>の実行に失敗");
        }

        // For a when condition (_case true) the flag is returned as it is. For an unless condition
        // the flag is inverted, so a match gives false.
        if (_case == flag) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean when(DataBeanIF pmBean) throws RuleException {
        // Evaluates without the two maps; nested conditions receive null for both.
        return when(null, null, pmBean);
    }

    @Override
    public String toString() {
        // Joins the text of each entry with ' OR ' for the log messages written by when.
        StringBuilder buff = new StringBuilder();
        for (CaseIF temp : _condition) {
            if (buff.length() != 0) {
                buff.append(" OR ");
            }
            buff.append(temp);
        }
        return buff.toString();
    }

    /**
     * コンストラクタ<br>
     * 複数見合い条件として組み立てます。<br>
     *
     * @param pmConf 対象設定情報
     * @throws RuleException 処理中に生じたエラー
     */
    public Conditioner(List<Map<String, Object>> pmConf) throws RuleException {
        // A null list counts as empty, which leaves a Conditioner whose when always returns true.
        // Each map becomes one entry through parseCaseSet, and _case keeps its default of true.
        int len = (pmConf == null) ? 0 : pmConf.size();
        for (int i = 0; i < len; i++) {
            _condition.add(ConditionParser.parseCaseSet(pmConf.get(i)));
        }
    }

    /**
     * コンストラクタ<br>
     * 複数見合い条件を一行の文章に組み立てます。<br>
     *
     * @param pmText 条件文章
     * @param pmCase true: when, else: unless
     * @throws RuleException 処理中に生じたエラー
     */
    public Conditioner(String pmText, boolean pmCase) throws RuleException {
        // The expression parser always returns a CaseSet, so this instance holds exactly one
        // entry, and pmCase then decides whether its result is inverted.
        _case = pmCase;
        _condition.add(ConditionParser.parseCaseSet(pmText));
    }

    //##########################################################################

    /** case条件群 */
    private final List<CaseIF> _condition = new ArrayList<CaseIF>();

    /** true: when, else: unless */
    private boolean _case = true;

    /**
     * Receives the evaluation trace written by when; obtained once per instance from
     * DebuggerFactory.
     */
    private final DebuggerIF log = DebuggerFactory.get();

    //##########################################################################

    /**
     * <p>{@link jp.co.fennera.usax.rule.util.condition.Conditioner}パーサ<br>
     * {@link jp.co.fennera.usax.rule.util.condition}パッケージの判定クラス類を各種処理構文解析を行い、実装<br>
     * </p>
     *
     * @see jp.co.fennera.usax.rule.util.condition.Conditioner
     * @see jp.co.fennera.usax.rule.util.condition
     */
    public static class ConditionParser {

        /**
         * 複数の判定条件の生成<br>
         * 設定情報より{@link jp.co.fennera.usax.rule.util.condition#impl}の判定クラスなどの判定処理のOR/AND条件で結合<br>
         *
         * @param pmConf 対象設定情報
         * @return 判定系
         * @throws RuleException 処理中に生じたエラー
         */
        public static CaseIF parseCaseSet(Map<String, Object> pmConf) throws RuleException {
            // Gathers conditions from the case, else and select entries, in that order; the final
            // count decides the shape of the return value below.
            List<CaseIF> list = new ArrayList<CaseIF>();

            //■ 明示的指定判定
            // Then条件
            if (pmConf.containsKey(TAG_CASE)) {
                // Each map under case becomes a condition built with pmCase true; a null list adds
                // nothing.
                List<Map<String, Object>> conf = (List<Map<String, Object>>) pmConf.get(TAG_CASE);
                if (conf != null) {
                    for (Map<String, Object> temp : conf) {
                        list.add(parseCaseOne(temp, true));
                    }
                }
            }
            // UnThen条件
            if (pmConf.containsKey("else")) {
                // Maps under else are built with pmCase false; for a when expression, that makes
                // the nested Conditioner invert its result.
                List<Map<String, Object>> conf = (List<Map<String, Object>>) pmConf.get("else");
                if (conf != null) {
                    for (Map<String, Object> temp : conf) {
                        list.add(parseCaseOne(temp, false));
                    }
                }
            }
            // select条件
            if (pmConf.containsKey("select")) {
                List<Map<String, Object>> conf = (List<Map<String, Object>>) pmConf.get("select");
                // Each select map becomes a CaseDataExists entry.
                for (Map<String, Object> temp : conf) {
                    list.add(new CaseDataExists(temp));
                }
            }

            int size = list.size();
            // No entries gives null, and a single entry is returned unwrapped. Two or more entries
            // are grouped into a new CaseSet through entryCase, in gathering order. Example: one
            // case map plus one select map gives a CaseSet of two entries.
            switch (size) {
            case 0:
                //判定なしを意味する
                return null;
            case 1:
                //単一判定
                return list.get(0);
            default:
                //複数判定
                CaseSet set = new CaseSet();
                for (CaseIF temp : list) {
                    set.entryCase(temp);
                }
                return set;
            }
        }

        /**
         * 複数の判定条件の生成（一行）<br>
         * 指定の文章の判定条件の組み立て<br>
         *
         * @param pmText 条件文章
         * @return 判定系
         * @throws RuleException 処理中に生じたエラー
         */
        public static CaseIF parseCaseSet(String pmText) throws RuleException {

            CaseSet caseSet = new CaseSet();
            // After trimming, the words and and or are recognised only with one space on each
            // side, and only in lower, capitalised or upper case. Each replacement also drops
            // those spaces, so 'a and b' becomes 'a&&b'.
            String temp = pmText.trim();

            //期待されている条件文字列を統一化にあわせる
            temp = temp.replace(" and ", "&&");
            temp = temp.replace(" And ", "&&");
            temp = temp.replace(" AND ", "&&");
            temp = temp.replace(" or ", "||");
            temp = temp.replace(" Or ", "||");
            temp = temp.replace(" OR ", "||");

            //■PHASE１ AND条件
            if (!temp.contains("||")) {
                //OR[||]は含まれていない-->AND条件のみ
                temp = temp.replace("(", "").replace(")", "");
                // Without any OR, every parenthesis is removed, so grouping has no effect here.
                // Each part between && becomes its own CaseSet holding one parsed leaf, which is
                // added to the result through andCase. Example: '(08&&10&&11)' gives the parts
                // '08', '10' and '11'.
                String[] rule = temp.split("\\&\\&");
                for (String part : rule) {
                    CaseIF casePart = new CaseSet();
                    ((CaseSet) casePart).andCase(parseCase(part.trim()));
                    caseSet.andCase(casePart);
                }
                return caseSet;
            }

            //■PHASE２ OR条件
            if (!temp.contains("(")) {
                //()の括弧は含まれていない-->OR条件のみ
                String[] rule = temp.split("\\|\\|");
                // Without parentheses, each part between || is parsed again by this method, which
                // lands in the AND-only branch, and the returned set is added through entryCase.
                // Example: '15||11&&0A' gives one entry for '15' and one for '11&&0A'.
                for (String part : rule) {
                    caseSet.entryCase(parseCaseSet(part.trim()));
                }
                return caseSet;
            }

            //■PHASE３ ()を含む（&&, ||を含む）AND OR条件
            int mode = -1;
            // mode holds the connector that followed the previous part (-1 before the first part),
            // and next holds the one after the current part; 0 stands for && and 1 for ||.
            int next = 0;
            while (temp.length() > 0) {
                CaseIF casePart = null;
                // A part starting with '(' takes everything up to its matching ')', found by
                // counting depth, so nested groups stay together as one part.
                if (temp.startsWith("(")) {
                    //()類に到達した
                    //対応するカッコまで探す
                    StringBuilder buff = new StringBuilder();
                    int size = 0;
                    char word;
                    for (int i = 0; i < temp.length(); i++) {
                        buff.append(word = temp.charAt(i));
                        switch (word) {
                        case '(':
                            size++;
                            break;
                        case ')':
                            size--;
                            break;
                        default:
                            break;
                        }
                        // Stops at the character that brings the depth back to zero, which is the
                        // close of the first '('.
                        if (size == 0) {
                            break;
                        }
                    }
                    //対応するカッコあるかを確認
                    if (size != 0) {
                        // Reaching the end with the depth above zero means a group was never
                        // closed; the message reports the whole original text.
                        throw new RuleException("[実装の問題]対応するカッコがありません - " + pmText);
                    }
                    // What follows a group must be empty, && or ||; anything else is rejected
                    // below.
                    temp = temp.substring(buff.length()).trim();
                    //不意AND条件有るかの確認
                    if (temp.length() > 0) {
                        if (temp.startsWith("&&")) {
                            //AND条件
                            temp = temp.substring("&&".length()).trim();
                            next = 0;
                        } else if (temp.startsWith("||")) {
                            //OR条件
                            temp = temp.substring("||".length()).trim();
                            next = 1;
                        } else {
                            //AND/OR以外が来た
                            throw new RuleException("[実装の問題]AND/OR条件の記述がありません - " + pmText);
                        }
                    }
                    // Strips the outer pair of parentheses and parses the inside as a full
                    // expression, so '(a||b)' recurses on 'a||b'.
                    buff.delete(0, 1);
                    buff.delete(buff.length() - 1, buff.length());
                    casePart = parseCaseSet(buff.toString());
                } else {
                    // Outside a group, the nearest operator decides where to split; the two
                    // indexes cannot be equal, because && and || never start at the same position.
                    int point2 = temp.indexOf("&&");
                    int point3 = temp.indexOf("||");
                    // With no operator left, the rest is the last leaf, and next keeps the
                    // connector read before it.
                    if (point2 == -1 && point3 == -1) {
                        casePart = parseCase(temp.trim());
                        temp = "";
                    } else {
                        // A leaf followed by && is wrapped in its own CaseSet, as in the AND-only
                        // branch, while a leaf followed by || is used directly.
                        if (point2 != -1 && (point3 == -1 || point2 < point3)) {
                            //AND条件
                            casePart = new CaseSet();
                            ((CaseSet) casePart).andCase(parseCase(temp.substring(0, point2).trim()));
                            temp = temp.substring(point2 + "&&".length()).trim();
                            next = 0;
                        }
                        if (point3 != -1 && (point2 == -1 || point3 < point2)) {
                            //OR条件
                            casePart = parseCase(temp.substring(0, point3).trim());
                            temp = temp.substring(point3 + "||".length()).trim();
                            next = 1;
                        }
                    }
                }
                // Each part is joined by the connector in front of it, except the first part,
                // which uses the connector after it. Example: 'a||(b&&c)' adds 'a' through
                // entryCase (next 1) and then the group through entryCase (mode 1); '(a||b)&&c'
                // adds both parts through andCase.
                switch (((mode == -1) ? next : mode)) {
                case 0:
                    caseSet.andCase(casePart);
                    break;
                case 1:
                    caseSet.entryCase(casePart);
                    break;
                default:
                    break;
                }
                mode = next;
            }
            return caseSet;
        }

        //##########################################################################

        /**
         * 判定クラスの生成<br>
         * 実装クラス、もしくは単一組み立てを行う。<br>
         *
         * @param pmConf 設定系
         * @param pmCase 生成条件
         * @return 判定クラス
         * @throws RuleException 処理中に生じたエラー
         */
        private static CaseIF parseCaseOne(Map<String, Object> pmConf, boolean pmCase) throws RuleException {

            /* ■分岐第一判定：className */
            if (pmConf.containsKey(CLASS)) {
                // A className entry takes precedence over when and over the plain fields. The
                // named class is loaded and must offer a public constructor taking (Map, Boolean),
                // with the wrapper type, which receives the whole map and pmCase.
                try {
                    Class<CaseIF> type = (Class<CaseIF>) Class.forName((String) pmConf.get(CLASS));
                    Constructor<CaseIF> make = type.getConstructor(Map.class, Boolean.class);
                    return make.newInstance(pmConf, pmCase);
                } catch (Exception ex) {
                    // A failure in loading, in the constructor lookup or in construction,
                    // including an exception thrown inside the constructor, is rethrown as a
                    // RuleException naming the class.
                    throw new RuleException(ex, "[実装の問題]指定の判定クラスの生成に失敗しました - " + pmConf.get(CLASS));
                }
            }
            /* ■分岐第二判定：expression */
            if (pmConf.containsKey(WHEN)) {
                // A when expression becomes a nested Conditioner, so pmCase false makes it an
                // unless check.
                return new Conditioner((String) pmConf.get(WHEN), pmCase);
            }
            /* ★分岐第三判定：単体判定 */
            return new CaseOne(pmConf, pmCase);
        }

        /**
         * 判定クラスの生成（一行）<br>
         * 指定の文章の判定に該当する判定クラスを生成<br>
         *
         * @param pmText 条件文字列
         * @return 判定クラス
         */
        private static CaseIF parseCase(String pmText) {
            /* ■解析し始めて */
            String tmp;
            CaseIF obje;
            String[] rule;
            // Each operator branch puts the text before the operator in KEY, the text after it in
            // VAL and the operator name in TYPE, then builds a CaseOne with true.
            Map<String, Object> conf = new HashMap<String, Object>();
            // Operators are checked in this fixed order, so text containing several matches takes
            // the first; the like branches leave the not like forms to their own branches.
            if (pmText.contains(" eq ") || pmText.contains("==")) {
                tmp = pmText;
                // '==' is rewritten to ' eq ' so that both spellings split the same way;
                // '08==[10]' gives key '08', val '[10]' and type 'eq'.
                tmp = tmp.replace("==", " eq ");
                // split takes a regular expression, and none of the operator texts here contain
                // characters that are special in one. If the operator occurs twice, only the first
                // two pieces are kept: 'a eq b eq c' gives key 'a' and val 'b'.
                rule = tmp.split(" eq ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "eq");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" ne ") || pmText.contains("!=")) {
                tmp = pmText;
                // '!=' is handled like '==' above and becomes ' ne '.
                tmp = tmp.replace("!=", " ne ");
                rule = tmp.split(" ne ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "ne");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" le ")) {
                tmp = pmText;
                rule = tmp.split(" le ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "le");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" lt ")) {
                tmp = pmText;
                rule = tmp.split(" lt ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "lt");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" ge ")) {
                tmp = pmText;
                rule = tmp.split(" ge ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "ge");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" gt ")) {
                tmp = pmText;
                rule = tmp.split(" gt ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "gt");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" like ") && !pmText.contains("not like ")) {
                tmp = pmText;
                rule = tmp.split(" like ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "like");
                // Example: '08 like [10]' gives key '08', val '[10]' and type 'like'.
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" not like ")) {
                tmp = pmText;
                rule = tmp.split(" not like ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                // The stored type uses an underscore (not_like), although the expression text uses
                // a space.
                conf.put(TYPE, "not_like");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" like% ") && !pmText.contains(" not like% ")) {
                tmp = pmText;
                rule = tmp.split(" like% ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "like%");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" not like% ")) {
                tmp = pmText;
                rule = tmp.split(" not like% ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "not_like%");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" %like ")) {
                tmp = pmText;
                rule = tmp.split(" %like ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "%like");
                obje = new CaseOne(conf, true);
            } else if (pmText.contains(" %not like ")) {
                tmp = pmText;
                rule = tmp.split(" %not like ");
                rule[0] = rule[0].trim();
                rule[1] = rule[1].trim();
                conf.put(KEY, rule[0]);
                conf.put(VAL, rule[1]);
                conf.put(TYPE, "%not_like");
                obje = new CaseOne(conf, true);
            } else {
                //単値指定の場合
                conf.put(KEY, pmText);
                // Text with no recognised operator becomes a CaseOne with only KEY set, holding
                // the whole text; '08 [10]' gives the key '08 [10]' with no VAL or TYPE.
                obje = new CaseOne(conf, true);
            }
            return obje;
        }

    }
}

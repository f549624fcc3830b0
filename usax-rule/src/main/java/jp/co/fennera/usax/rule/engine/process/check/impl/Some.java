/*
 * Counts how many of the comma-separated items in targetfields are entered, using the inherited
 * isInput, and checks that count against the optional min and max. While counting, it builds a
 * quoted, comma-separated list of the items' display names from each item's base bean attribute
 * resource. With neither bound set, every item must be entered; otherwise the lower and upper
 * bounds are checked separately, and the error code depends on which bounds are present. Each
 * failure records an error carrying the name list, min, max and count.
 */
package jp.co.fennera.usax.rule.engine.process.check.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;

/**
 * 入力チェック(項目数指定)です.<br>
 * 指定した項目の入力数の範囲(min,max)をチェックします.<br>
 * ここで言う入力とは次の項目が存在することと定義します.
 * <ul>
 * <li>リクエストパラメータ</li>
 * <li>処理用パラメータ</li>
 * <li>DataBean</li>
 * </ul>
 * static項目や特殊な項目は非対応です.<br>
 * <hr>
 */
public class Some extends AbstractCheck {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean execute() throws RuleException {

        // The number of listed items that isInput reports as entered.
        int validCount = 0;

        // targetfields
        String temp = (String) _rule.get("targetfields");
        String[] targets;
        // targetfields is required; after trimming, it is split on commas, and each piece is
        // trimmed again in the loop.
        if (temp == null || (temp = temp.trim()).length() == 0) {

            throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <some>のtargetfieldsは必須です" + _rule);
        } else {

            targets = temp.split(",");
        }

        // min
        int min = -1;
        // A missing or blank min keeps the default -1, which means no lower bound; max below
        // follows the same rule.
        temp = (String) _rule.get("min");
        if (temp == null || (temp = temp.trim()).length() == 0) {

            ;
        } else {

            try {

                // A non-numeric value such as "two" is a configuration error; note that "0" also
                // disables the lower check, because the check below requires min > 0.
                min = Integer.parseInt(temp);
            } catch (Exception ex) {

                throw new IllegalArgumentException(
                        "[実装の問題]入力チェックの設定が正しくない - <some>のminは数値で設定してください - " + _rule);
            }
        }

        // max
        int max = -1;
        temp = (String) _rule.get("max");
        if (temp == null || (temp = temp.trim()).length() == 0) {

            ;
        } else {

            try {

                max = Integer.parseInt(temp);
            } catch (Exception ex) {

                throw new IllegalArgumentException(
                        "[実装の問題]入力チェックの設定が正しくない - <some>のmaxは数値で設定してください - " + _rule);
            }
        }

        // 入力値チェック
        StringBuilder works = new StringBuilder();
        for (int idx = 0; idx < targets.length; idx++) {

            // Each item name is trimmed in place, and an empty name, e.g. from "a,,b", is rejected
            // as a configuration error.
            targets[idx] = targets[idx].trim();
            if (targets[idx].length() == 0) {

                throw new IllegalArgumentException("[実装の問題]項目名の指定が正しくない - " + _rule);
            }

            // Counting happens before the display-name lookup, but a failure in that lookup still
            // aborts the whole check with a RuleException.
            if (super.isInput(targets[idx])) {

                validCount++;
            }

            //////////////////////
            // 入力チェックでの表示
            //////////////////////

            // 許可されるフィールド名を事前に装飾
            DataBeanIF temp_bean;
            // Resolves the bean that holds the item and the plain item key; a null bean or any
            // exception here is rethrown as a RuleException.
            try {
                temp_bean = CommandUtil.getBaseBean(this.getBean(), targets[idx]);
                temp = CommandUtil.getKey(targets[idx]);

                // 取得できない場合は実装不備と判定
                if (temp_bean == null) {
                    throw new IllegalStateException("[実装の問題]カレントのDataBeanの取得に失敗");
                }

            } catch (Exception ex) {
                String eTxt = "[実装の問題]DataBeanの展開に失敗";
                String help = "(項目名およびDataBeanの構成を確認してください)";

                throw new RuleException(ex, eTxt + help);
            }

            AttributeResourceIF res = temp_bean.getAttributeResource();
            // The display name replaces the plain key when the resource defines the attribute;
            // otherwise the key itself is listed.
            if (res != null && res.hasAttribute(temp)) {

                temp = res.getAttribute(temp).getName();
            }

            // Separates names with ", ", so items a, b, c named A, B, C give A, B, C.
            if (idx != 0) {
                works.append(", ");
            }
            works.append(temp);
        }
        // Wraps the whole list in double quotes, giving "A, B, C" as the first error parameter.
        works = new StringBuilder('"' + works.toString() + '"');

        /////////////////////////
        // エラーチェック
        /////////////////////////
        String[] errParams = new String[]{works.toString(), String.valueOf(min), String.valueOf(max),
                String.valueOf(validCount)};
        // The all-items rule applies only when both bounds are exactly -1; for example, min=0 with
        // max unset skips every check and passes.
        if (min == -1 && max == -1) {
            // min,maxの設定が無い場合は全ての項目が入力されているかチェック

            if (validCount != targets.length) {

                super.addError("COM0008", null, errParams);
                if (!_rule.containsKey("targetfields")) {
                    // ルールで指定したキーでない場合、エラーフィールドとして追加する

                    super.addField(targets);
                }
                log.debug(" L ERROR");
                return false;
            }
        }
        // Below the minimum: COM0007 when min equals max, COM0004 when there is no usable max,
        // otherwise COM0006. For example, targetfields "a, b, c" with min=2, no max and only a
        // entered gives count 1 and COM0004 with parameters quoted names, "2", "-1", "1".
        if (min > 0 && validCount < min) {

            if (max == min) {

                super.addError("COM0007", null, errParams);
            } else if (max <= 0) {

                super.addError("COM0004", null, errParams);
            } else {

                super.addError("COM0006", null, errParams);
            }

            if (!_rule.containsKey("targetfields")) {

                super.addField(targets);
            }

            log.debug(" L ERROR");
            return false;
        }
        // Above the maximum: COM0007 when the bounds are equal, COM0005 when there is no usable
        // min, otherwise COM0006. For example, max=1 with no min and two items entered gives
        // COM0005.
        if (max > 0 && max < validCount) {

            if (min == max) {

                super.addError("COM0007", null, errParams);
            } else if (min <= 0) {
                super.addError("COM0005", null, errParams);
            } else {

                super.addError("COM0006", null, errParams);
            }

            if (!_rule.containsKey("targetfields")) {

                super.addField(targets);
            }

            log.debug(" L ERROR");
            return false;
        }

        // Passes when no configured bound is violated.
        return true;

    }//End of execute(2)

    /**
     * デフォルトコンストラクタです.
     *
     * @param pmRule ルール情報
     */
    public Some(Map<String, Object> pmRule) {
        super(pmRule);
    }

}//End of Some

/*
 * Checks that the value under the rule's key differs from the rule's val, which is literal text
 * or, when CommandUtil treats it as command text, another item resolved through
 * CommandUtil.getVal. Selected entries of list beans are joined with commas first. A String target
 * is compared as text, and BigDecimal, Integer, Timestamp, Date, Time and Boolean targets have the
 * other side converted to their type beforehand. When the values match, COM0003 is recorded with
 * the displayed val and the target value.
 */
package jp.co.fennera.usax.rule.engine.process.check.impl;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.common.CompareUtil;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;

/**
 * バリエーションチェック(非等価).
 * 指定したキーの値と指定値が等しくないことをチェックします.
 * キーと指定値には以下のものが指定できます.
 * <ul>
 * <li>リクエストパラメータ</li>
 * <li>処理用パラメータ</li>
 * <li>DataBeanの項目値</li>
 * <li>任意の文字列</li>
 * </ul>
 * <p>
 * 例えば入力されたコードがある特定の値でないかといった場合などに使用できます.
 * <p>
 * <hr>
 */
public class NotEquals extends AbstractCheck {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean execute() throws RuleException {

        // The parameters, response and bean fetched here feed every getVal lookup below, for both
        // the target and the compared value.
        Map<String, Object> param = super.getParameter();
        Map<String, Object> response = super.getResponse();
        DataBeanIF inBean = super.getBean();

        /////////////////////////////
        // 各パラメータの取得チェック
        /////////////////////////////

        String key = (String) _rule.get("key");
        // The trimmed key is assigned inside the condition and used from here on; val is checked
        // only for emptiness and keeps any surrounding spaces.
        if (key == null || (key = key.trim()).length() == 0) {
            throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <notEqual>のkeyは必須です");
        }

        String val = (String) _rule.get("val");
        if (val == null || val.length() == 0) {
            throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <notEqual>のvalは必須です");
        }

        /////////////////////////
        // 対象の項目値を取得する
        /////////////////////////

        Object targetVal = CommandUtil.getVal(param, response, inBean, key);
        // A null target passes without any comparison, so an absent item never causes this check
        // to fail.
        if (targetVal == null) {
            //キーが定義されていない場合はnullとなる
            return true;
        } else if (targetVal instanceof ListBeanIF) {
            // チェックの対象がListBeanの場合、選択されている値を取得
            StringBuilder work = null;
            // Joins the SELECTED values of all entries in order with commas; selections "X" and
            // "Y" with one unselected entry in between give the target "X,Y".
            for (int idx = 0; idx < ((ListBeanIF) targetVal).getSize(); idx++) {

                ListBeanIF.SubListBeanIF entry = ((ListBeanIF) targetVal).get(idx);

                // 選択されたラジオボタンの値を保持
                if (entry != null && entry.getString("SELECTED") != null) {

                    if (work == null) {

                        work = new StringBuilder(entry.getString("SELECTED"));
                    } else {

                        work.append(",");
                        work.append(entry.getString("SELECTED"));
                    }
                }

            }
            // No selected entry also counts as a pass, the same as a null target.
            if (work == null) {
                //キーが定義されていない場合はnullとなる
                return true;
            }

            targetVal = work.toString();
        }

        //////////////////////////////////////
        // 指定値の項目値を取得する(Bean活用時)
        //////////////////////////////////////

        Object dstVal;
        // Only command text is looked up as an item; any other val is taken as the literal
        // comparison string.
        if (CommandUtil.isCommandText(val)) {
            // <notEqual val="fieldname"/>形式
            dstVal = CommandUtil.getVal(param, response, inBean, val);
            // The compared side is joined the same way, but with nothing selected it becomes null
            // and the comparison still runs against it.
            if (dstVal instanceof ListBeanIF) {
                // チェックの対象がListBeanの場合、選択されている値を取得
                StringBuilder work = null;
                for (int idx = 0; idx < ((ListBeanIF) dstVal).getSize(); idx++) {

                    ListBeanIF.SubListBeanIF entry = ((ListBeanIF) dstVal).get(idx);

                    // 選択されたラジオボタンの値を保持
                    if (entry != null && entry.getString("SELECTED") != null) {

                        if (work == null) {

                            work = new StringBuilder(entry.getString("SELECTED"));
                        } else {

                            work.append(",");
                            work.append(entry.getString("SELECTED"));
                        }
                    }

                }

                if (work == null) {
                    //キーが定義されていない場合はnullとなる
                    dstVal = null;
                } else {

                    dstVal = work.toString();
                }
            }

            // For @resource: values, val is cut to the text after the prefix and swapped for the
            // attribute's display name when the base bean's resource defines it. Only the error
            // text changes; dstVal stays as fetched.
            if (val.startsWith("@resource:")) {
                // 指定した項目の名称を出力対象に含める

                val = val.split("@resource:")[1];
                DataBeanIF tempBean = CommandUtil.getBaseBean(inBean, val);
                if (tempBean != null) {

                    AttributeResourceIF res = tempBean.getAttributeResource();
                    if (res != null && res.hasAttribute(val)) {

                        val = res.getAttribute(val).getName();
                    }
                }
            } else {

                // Otherwise the error shows the resolved value as text, or null when the lookup
                // found nothing.
                val = (dstVal == null ? null : String.valueOf(dstVal));
            }
        } else {

            // A literal val is both the compared value and the text shown in the error.
            dstVal = val;
        }

        ///////////////////////
        // 項目値を対比する
        ///////////////////////

        if (targetVal instanceof String) {
            // String型の場合

            if (CompareUtil.notEquals((String) targetVal, dstVal == null ? null : String.valueOf(dstVal))) {

                return true;
            }
        } else {

            // For non-String targets, the conversion format is the dataformat setting of the key's
            // attribute in the current bean's resource, or null when that attribute is not
            // defined.
            AttributeResourceIF res = inBean.getAttributeResource();
            String format = null;
            if (res != null && res.hasAttribute(key)) {

                format = res.getAttribute(key).getConf("dataformat");
            }

            // Every typed branch converts dstVal to the target's class with SimpleDataConverter
            // first, so a literal "5" is converted before it meets an Integer target.
            if (targetVal instanceof BigDecimal) {
                // 数値型の項目の場合

                dstVal = SimpleDataConverter.conversion(BigDecimal.class.getName(), format, dstVal);
                if (CompareUtil.notEquals((BigDecimal) targetVal, (BigDecimal) dstVal)) {

                    return true;
                }
            } else if (targetVal instanceof Integer) {

                dstVal = SimpleDataConverter.conversion(Integer.class.getName(), format, dstVal);
                if (CompareUtil.notEquals((Integer) targetVal, (Integer) dstVal)) {

                    return true;
                }
            } else if (targetVal instanceof Timestamp) {
                // 日付型の項目の場合

                dstVal = SimpleDataConverter.conversion(Timestamp.class.getName(), format, dstVal);
                if (CompareUtil.notEquals((Timestamp) targetVal, (Timestamp) dstVal)) {

                    return true;
                }
            } else if (targetVal instanceof Date) {
                // 日付型の項目の場合

                dstVal = SimpleDataConverter.conversion(Date.class.getName(), format, dstVal);
                if (CompareUtil.notEquals((Date) targetVal, (Date) dstVal)) {

                    return true;
                }
            } else if (targetVal instanceof Time) {
                // 日付型の項目の場合

                dstVal = SimpleDataConverter.conversion(Time.class.getName(), format, dstVal);
                if (CompareUtil.notEquals((Time) targetVal, (Time) dstVal)) {

                    return true;
                }
            } else if (targetVal instanceof Boolean) {
                // 論理型の項目の場合

                dstVal = SimpleDataConverter.conversion(Boolean.class.getName(), dstVal);
                // Unlike the other types, the Boolean conversion above receives no dataformat
                // format.
                if (CompareUtil.notEquals((Boolean) targetVal, (Boolean) dstVal)) {

                    return true;
                }
            } else {

                // Target types outside the handled list, for example Long, raise an exception
                // instead of a validation error.
                throw new UnsupportedOperationException(
                        "[未対応]指定データの型は比較できません - " + targetVal.getClass().getName());
            }

        }

        ////////////////////////
        // エラーの場合
        ////////////////////////

        super.addError("COM0003", key, new String[]{val, String.valueOf(targetVal)});
        // Reached only when the values were found equal; the message carries the displayed val and
        // the target's text.
        log.debug(" L ERROR");
        return false;

    }//End of execute(2)

    /**
     * デフォルトコンストラクタです.
     *
     * @param pmRule ルール情報
     */
    public NotEquals(Map<String, Object> pmRule) {
        super(pmRule);
    }

}//End of NotEquals

/*
 * Checks whether a query finds a record and compares that with the expectation held in the rule's
 * exists setting. execute works out the expectation, and check runs an SQLSelect in fill mode
 * against the current parameters, response and bean. A non-null response entry under the data key
 * counts as found. A mismatch records an error and yields false.
 */
package jp.co.fennera.usax.rule.engine.process.check.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.process.run.impl.SQLSelect;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * データ存在チェックです.<br>
 * 指定したキーの存在チェックを行います.<br>
 * キーはQueryBeanに対するエンティティ名を使用します.<br>
 */
public class DataExists extends AbstractCheck {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean execute() throws RuleException {

        // A missing or empty exists value, or "1", means the record must exist; any other text is
        // lowercased, so Boolean.valueOf gives true only for "true" in any case, e.g. "TRUE"
        // expects a record while "yes" or "0" expects none.
        String temp = (String) _rule.get("exists");
        if (temp == null
                || temp.length() == 0
                || "1".equals(temp)) {

            temp = "true";
        } else {

            temp = temp.toLowerCase();
        }

        boolean exists = Boolean.valueOf(temp);

        // Passes whenever the lookup result equals the expectation, so exists=false with no record
        // found also passes.
        if (check() != exists) {

            // COM8002 reports a record that was expected but not found; COM8001 reports a record
            // found where none should be.
            if (exists) {

                super.addError("COM8002", null);
            } else {

                super.addError("COM8001", null);
            }

            log.debug(" L ERROR");
            return false;
        } else {

            return true;
        }

    }//End of execute(2)

    /**
     * デフォルトコンストラクタです.
     *
     * @param pmRule ルール情報
     */
    public DataExists(Map<String, Object> pmRule) {
        super(pmRule);
    }

    /**
     * エンティティの存在チェックを実行します.
     *
     * @return エンティティの存在有無
     */
    private boolean check() throws RuleException {

        Map<String, Object> param = super.getParameter();
        Map<String, Object> response = super.getResponse();
        DataBeanIF inBean = super.getBean();

        // Works on a new map built from _rule, and the type and id settings below are applied to
        // it for the SQLSelect call.
        Map<String, Object> rule = new DataMap.UnSynchronizeDataMap(_rule);

        String key = (String) rule.get("id"); // チェック対象のデータキー
        // When id is missing or empty, the entity name serves as the data key.
        if (key == null || key.length() == 0) {
            key = (String) rule.get("entity");
        }

        // The select runs with type fill and id set to the data key, and its outcome is read back
        // from the response under that same key.
        rule.put("type", "fill");
        rule.put("id", key);

        SQLSelect sql = new SQLSelect(rule);
        sql.execute(param, response, inBean);

        // Existence is judged only by whether the response entry is non-null after the select.
        if (response.get(key) != null) {

            return true;
        } else {

            // 取得できなかった場合はNulｌが設定される
            return false;
        }

    }//End of check(0)

}//End of DataExists

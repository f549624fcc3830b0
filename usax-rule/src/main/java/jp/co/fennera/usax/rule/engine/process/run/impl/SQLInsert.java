/*
 * Inserts one row into the entity held by the superclass, using the rule map _rule. Entries from
 * "formula" and then from "value" are passed to mappingValue when RuleUtil.isAliveCommand accepts
 * them. The request parameters are then copied into the filter's condition map, insert() runs, and
 * its result is stored in the response under "id" or the domain name.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;

/**
 * O/Rマッピングの登録処理部です。<br>
 */
public class SQLInsert extends AbstractSQLService {

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean connect() throws RuleException {

        final Map<String, Object> parm = super.getParameter();
        final Map<String, Object> ress = super.getResponse();
        final DataBeanIF bean = super.getBean();

        try {

            List<Map<String, Object>> formula = null;
            List<Map<String, Object>> value = null;

            try {
                // The cast checks only that the value is a List; element types are not checked
                // here.
                formula = (List<Map<String, Object>>) _rule.get("formula");
            } catch (ClassCastException ex) {
                throw new IllegalArgumentException("[実装の問題]formulaの定義が正しくない - " + _rule, ex);
            }

            try {
                value = (List<Map<String, Object>>) _rule.get("value");
            } catch (Exception ex) {
                throw new IllegalArgumentException("[実装の問題]valueの定義が正しくない - " + _rule, ex);
            }

            // At least one of formula or value must be present; both may be given.
            if (formula == null && value == null) {
                throw new IllegalArgumentException("[実装の問題]createの実行にはvalueまたはformulaタグは必須です");
            }

            if (formula != null) {

                for (Map<String, Object> temp : formula) {

                    if (RuleUtil.isAliveCommand(temp, parm, ress, bean)) {

                        // Every alive formula entry must carry "map", or the insert is refused
                        // before any value mapping runs.
                        if (!temp.containsKey("map")) {
                            throw new IllegalArgumentException("[実装の問題]createのformulaタグはmapの設定が必須です");
                        }

                        super.mappingValue(temp);
                    }
                }
            }

            // Value entries are mapped after all formula entries, so mappingValue sees formula
            // entries first.
            if (value != null) {

                for (Map<String, Object> temp : value) {

                    if (RuleUtil.isAliveCommand(temp, parm, ress, bean)) {
                        super.mappingValue(temp);
                    }
                }
            }

            String entity = super.getEntity().getDomainName();
            String id = (String) _rule.get("id");

            // A missing or empty id falls back to the entity's domain name as the response key.
            if (id == null || id.length() == 0) {
                id = entity;
            }

            // Request parameters are copied into the condition map before insert() runs.
            super.getEntity().getFilter().getConditionMap().putAll(parm);
            ress.put(id, super.getEntity().insert());

        } catch(Exception ex) {
            // Every failure above, including the IllegalArgumentException cases, reaches the
            // caller as a RuleException.
            throw new RuleException(ex, "データの登録に失敗しました");
        }

        return true;
    }

    public SQLInsert(Map<String, Object> pmRule) throws RuleException {
        super(pmRule);
    }
}

/*
 * Deletes rows of the entity held by the superclass, driven by the rule map _rule. Outer joins
 * come from "join", equi-joins from "link" and filter groups from "where", each entry gated by
 * RuleUtil.isAliveCommand against the same parameter, response and bean. The request parameters
 * are then copied into the filter's condition map, delete() runs, and its count is stored in the
 * response under "id" or the domain name. When "exclusion" names columns, a count of zero or less
 * records error COM8000 and stops the rule run with RuleEngine.Break.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.impl.RuleEngine;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * O/Rマッピングの削除処理部です。<br>
 */
public class SQLDelete extends AbstractSQLView {

    /**
     * {@inheritDoc}
     */
    @Override
    @SuppressWarnings("unchecked")
    protected boolean connect() throws RuleException {

        final Map<String, Object> parm = super.getParameter();
        final Map<String, Object> ress = super.getResponse();
        final DataBeanIF bean = super.getBean();

        // Stays 0 unless delete() completes; the exclusion check after the try block reads it.
        int result = 0;
        String exclusion = null;

        try {

            List<List<Map<String, Object>>> where = null;
            List<Map<String, Object>> link = null;
            List<Map<String, Object>> join = null;

            // The generic cast only checks that the value is a List (or null); wrong element types
            // fail later, inside the loops below.
            try {
                where = (List<List<Map<String, Object>>>) _rule.get("where");
            } catch (ClassCastException ex) {
                throw new IllegalArgumentException("[実装の問題]検索条件の定義が正しくない - " + _rule, ex);
            }

            try {
                link = (List<Map<String, Object>>) _rule.get("link");
            } catch (ClassCastException ex) {
                throw new IllegalArgumentException("[実装の問題]等結合の設定が正しくない - " + _rule, ex);
            }

            try {
                join = (List<Map<String, Object>>) _rule.get("join");
            } catch (ClassCastException ex) {
                throw new IllegalArgumentException("[実装の問題]外部結合の設定が正しくない - " + _rule, ex);
            }

            // Read before the where loop because the loop may trim it or set it to null. That
            // decides whether the final zero-row check applies.
            exclusion = (String) _rule.get("exclusion");

            if (join != null) {

                try {

                    for (Map<String, Object> temp : join) {

                        if (RuleUtil.isAliveCommand(temp, parm, ress, bean)) {

                            String joinSchema = (String) temp.get("schema");
                            String joinEntity = (String) temp.get("entity");
                            String joinType = (String) temp.get("type");
                            String joinBase = (String) temp.get("base");
                            String joinKeys = (String) temp.get("keys");

                            // Outer joins must name their keys; an empty or blank value is
                            // rejected. This RuleException is caught below and rethrown as
                            // IllegalArgumentException, then wrapped again in RuleException.
                            if (joinKeys == null || joinKeys.trim().length() == 0) {
                                throw new RuleException("[実装の問題]外部結合の結合キー(keys)は必須です - " + join);
                            }

                            // Keys are split on commas without trimming, so "a, b" gives "a" and "
                            // b".
                            super.addJoinEntity(joinSchema, joinEntity, joinType, joinBase, joinKeys.split(","));
                        }
                    }
                } catch(Exception ex) {
                    throw new IllegalArgumentException("[実装の問題]join定義が正しくない - " + _rule, ex);
                }
            }

            if (link != null) {

                try {

                    for (Map<String, Object> temp : link) {

                        if (RuleUtil.isAliveCommand(temp, parm, ress, bean)) {

                            String linkSchema = (String) temp.get("schema");
                            String linkEntity = (String) temp.get("entity");
                            String linkBase = (String) temp.get("base");
                            String linkKeys = (String) temp.get("keys");

                            // Unlike join, link keys are optional, and a missing value passes null
                            // through.
                            super.addLinkEntity(linkSchema, linkEntity, linkBase, linkKeys == null ? null : linkKeys.split(","));
                        }
                    }
                } catch(Exception ex) {
                    throw new IllegalArgumentException("[実装の問題]link定義が正しくない - " + _rule, ex);
                }
            }

            // Each element of where is a group of filter configs. The group itself and each config
            // inside it must pass isAliveCommand.
            if (where != null) {

                // Fetched once; nextEntry() below moves it on so each alive group fills its own
                // entry.
                final FilterIF filter = super.getEntity().getFilter();
                final int size = where.size();

                try {

                    for (List<Map<String, Object>> temp : where) {

                        if (RuleUtil.isAliveCommand(temp, parm, ress, bean)) {

                            for (Map<String, Object> conf : temp) {

                                // Configs carrying a "condition" key are skipped by this loop and
                                // never mapped here.
                                if (!conf.containsKey("condition")) {

                                    if (RuleUtil.isAliveCommand(conf, parm, ress, bean)) {
                                        super.mappingFilter(conf);
                                    }
                                }
                            }

                            // The trimmed text is written back to exclusion, and a blank value
                            // becomes null in the else branch. A blank exclusion therefore never
                            // triggers the zero-row error once a where group has run.
                            if (exclusion != null && (exclusion = exclusion.trim()).length() != 0) {

                                for (String key : exclusion.split(",")) {

                                    Map<String, Object> conf = new DataMap.UnSynchronizeDataMap();
                                    // "VER:version, ID" gives the pairs (VER, version) and (ID,
                                    // ID); a single name is used as both map and key, and "a:b:c"
                                    // is rejected.
                                    String[] tmp = key.trim().split(":");

                                    if (tmp.length == 1) {
                                        tmp = new String[] {tmp[0], tmp[0]};
                                    } else if (2 < tmp.length) {
                                        throw new RuleException("[実装の問題]exclusionの指定が正しくありません - " + exclusion);
                                    }

                                    conf.put("type", "eq");
                                    conf.put("map", tmp[0].trim());
                                    conf.put("key",  tmp[1].trim());
                                    // Each exclusion column is added as an equality filter with
                                    // "def" set to "NULL", next to the group's own filters.
                                    conf.put("def",  "NULL");

                                    super.mappingFilter(conf);
                                }

                            } else {
                                exclusion = null;
                            }

                            // Inside the loop size is at least 1, so every alive group ends with
                            // nextEntry().
                            if (size > 0) {
                                filter.nextEntry();
                            }
                        }
                    }

                } catch(Exception ex) {
                    throw new IllegalArgumentException("[実装の問題]where定義が正しくない - " + _rule, ex);
                }
            }

            String entity = super.getEntity().getDomainName();
            String id = (String) _rule.get("id");

            // A missing or empty id falls back to the entity's domain name as the response key.
            if (id == null || id.length() == 0) {
                id = entity;
            }

            // All request parameters are copied into the condition map before delete() runs.
            super.getEntity().getFilter().getConditionMap().putAll(parm);
            ress.put(id, (result = super.getEntity().delete()));

        } catch(Exception ex) {
            // Every failure above, including the IllegalArgumentException wrappers, reaches the
            // caller as a RuleException.
            throw new RuleException(ex, "データの削除に失敗しました");
        }

        // Outside the try block, so RuleEngine.Break is not wrapped. A delete that removed nothing
        // while exclusion is set ends with error COM8000.
        if (exclusion != null && result <= 0) {
            super.addError("COM8000", null);
            throw new RuleEngine.Break();
        }

        return true;
    }

    public SQLDelete(Map<String, Object> pmRule) throws RuleException {
        super(pmRule);
    }
}

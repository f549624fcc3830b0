/*
 * Wraps a configuration map of rule definitions into a lookup of RuleIF objects by rule ID. The
 * constructor keeps RuleIF values as they are, turns each map value into a Rule named by its key
 * and ignores other values. Rule reads the "check", "initialize", "finalize", "run" and "mapping"
 * step lists and a normalised "current" setting once, at construction. Lookups go through hasRule,
 * which rejects a null or empty ID.
 */
package jp.co.fennera.usax.rule.bean.resource.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.resource.RuleResourceIF;
import jp.co.fennera.usax.util.common.DataMap;

public class RuleResource implements RuleResourceIF {
    @Override
    public Map<String, RuleIF> getRuleAll() {
        return _conf;
    }

    @Override
    public RuleIF getRule(String pmCode) throws RuleException {
        if (hasRule(pmCode) == false) {
            throw new RuleException("[実装の問題]指定されたルール定義は存在しません - " + pmCode);
        }
        return _conf.get(pmCode);
    }

    @Override
    public boolean hasRule(String pmCode) {
        // This check is stricter than AttributeResource.hasAttribute, which returns false instead
        // of throwing.
        if (pmCode == null || pmCode.length() == 0) {
            throw new IllegalArgumentException("[実装の問題]ルール定義の識別IDの指定は必須です");
        }
        return _conf.containsKey(pmCode);
    }

    @Override
    public String[] getkeys() {
        // Returns a sorted copy of the keys. The method is spelled getkeys here, as the interface
        // declares it.
        String[] list = _conf.keySet().toArray(new String[0]);
        Arrays.sort(list);
        return list;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String toString() {
        StringBuilder buff = new StringBuilder();
        String[] keys = this.getkeys();
        buff.append(getName());
        buff.append("={");
        buff.append(System.getProperty("line.separator"));
        for (int i = 0; i < keys.length; i++) {
            if (i == 0) {
                buff.append("  ");
            } else {
                buff.append(" ,");
            }
            buff.append(keys[i]).append("=");
            try {
                buff.append(this.getRule(keys[i]));
            } catch (Exception ex) {
                buff.append("@ERROR");
            }
            buff.append(System.getProperty("line.separator"));
        }
        buff.append("}");
        return buff.toString();
    }

    public RuleResource(Map<String, Object> pmConf, String pmName) throws RuleException {
        // Any failure, including a RuleException from a Rule constructor, is wrapped in a new
        // RuleException with a generic message. Construction stops at the first bad entry.
        try {
            for (String key : pmConf.keySet()) {
                Object val = pmConf.get(key);
                if (val instanceof RuleIF) {
                    _conf.put(key, (RuleIF)val);
                } else if (val instanceof Map<?, ?>) {
                    // The map key becomes the rule's code, whatever "id" the map itself holds.
                    _conf.put(key, new Rule( (Map<String, Object>)val,  key));
                }
            }
        } catch (Exception ex) {
            throw new RuleException(ex, "ルールの生成に失敗");
        }
        _name = pmName;

    }

    private final Map<String, RuleIF> _conf = new DataMap.SynchronizeDataMap<String, RuleIF>();
    private final String _name;

    /**
     * Holds a single rule definition. Each of the five step lists is a list of groups of step
     * maps, and any list is null when its key is absent.
     */
    public static final class Rule implements RuleIF {
        @Override
        public List<List<Map<String, Object>>> getCheck() {
            return _check;
        }

        @Override
        public List<List<Map<String, Object>>> getInitialize() {
            return _initialize;
        }

        @Override
        public List<List<Map<String, Object>>> getFinalize() {
            return _finalize;
        }

        @Override
        public List<List<Map<String, Object>>> getRun() {
            return _run;
        }

        @Override
        public List<List<Map<String, Object>>> getMap() {
            return _map;
        }

        @Override
        public Map<String, Object> get() {
            return _conf;
        }

        @Override
        public String getCurrent() {
            return _current;
        }

        @Override
        public String getCode() {
            return _code;
        }

        @Override
        public String toString() {
            StringBuilder buff = new StringBuilder();
            buff.append(this.getCode());
            buff.append("={");
            buff.append(System.getProperty("line.separator"));
            buff.append("  ").append("id").append(" = ").append(this._conf.get("id"));
            buff.append(System.getProperty("line.separator"));
            buff.append(" ,").append("description").append(" = ").append(this._conf.get("description"));
            buff.append(System.getProperty("line.separator"));
            if (this._conf.containsKey("current")) {
                buff.append(" ,").append("current").append(" = ").append(this._conf.get("current"));
            } else {
                buff.append(" ,").append("current").append(" = ").append("ROOT");
            }
            buff.append(System.getProperty("line.separator"));
            buff.append(" ,").append("initialize").append(" = ").append(this._conf.get("initialize"));
            buff.append(System.getProperty("line.separator"));
            buff.append(" ,").append("check").append(" = ").append(this._conf.get("check"));
            buff.append(System.getProperty("line.separator"));
            buff.append(" ,").append("run").append(" = ").append(this._conf.get("run"));
            buff.append(System.getProperty("line.separator"));
            buff.append(" ,").append("mapping").append(" = ").append(this._conf.get("mapping"));
            buff.append(System.getProperty("line.separator"));
            buff.append(System.getProperty("line.separator"));
            buff.append("}");
            return buff.toString();
        }

        protected Rule(Map<String, Object> pmConf, String pmCode) throws RuleException {
            try {
                // Because of erasure, these casts only check that each value is a List. Wrong
                // element types pass here and fail later, where the elements are used.
                _check = (List<List<Map<String, Object>>>) pmConf.get("check");
                _initialize = (List<List<Map<String, Object>>>) pmConf.get("initialize");
                _finalize = (List<List<Map<String, Object>>>) pmConf.get("finalize");
                _run = (List<List<Map<String, Object>>>) pmConf.get("run");
                _map = (List<List<Map<String, Object>>>) pmConf.get("mapping");
                _current = (String) pmConf.get("current");
                if (_current != null) {
                    // 空または this の場合は未指定として扱う
                    _current = _current.trim();
                    if (_current.length() == 0 || "this".equals(_current.toLowerCase())) {
                        _current = null;
                    }
                }
            } catch(Exception ex) {
                // A failing cast, such as a non-List step value or a non-String "current", is
                // reported as RuleException with the rule code.
                throw new RuleException(ex, "[実装の問題]指定されたルール定義が正しくありません - " + pmCode);
            }
            _conf = pmConf;
            _code = pmCode;
        }

        private final List<List<Map<String, Object>>> _check;
        private final List<List<Map<String, Object>>> _initialize;
        private final List<List<Map<String, Object>>> _finalize;
        private final List<List<Map<String, Object>>> _run;
        private final List<List<Map<String, Object>>> _map;
        /**
         * This field is not final, because the constructor normalises it after the first
         * assignment.
         */
        private String _current;
        private final Map<String, Object> _conf;
        private String _code;
    }
}

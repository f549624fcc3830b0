/*
 * Builds a lookup of attribute definitions from a configuration map and serves them by ID. The
 * constructor works in two passes. First, each wildcard key that holds a map has its settings
 * merged underneath every non-wildcard key that CompareUtil.likes matches. Second, every map entry
 * follows its "ref" chain to gather inherited settings and becomes an Attribute, while ready-made
 * AttributeIF values are kept as they are. After construction the maps are only read, except
 * through the map returned by getAttributeAll.
 */
package jp.co.fennera.usax.rule.bean.resource.impl;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.util.common.CompareUtil;
import jp.co.fennera.usax.util.common.DataMap;

public class AttributeResource implements AttributeResourceIF {
    @Override
    public Map<String, AttributeIF> getAttributeAll() {
        return _conf;
    }

    @Override
    public AttributeIF getAttribute(String pmCode) throws RuleException {
        if (pmCode == null) {
            throw new RuleException("[実装の問題]項目IDの指定は必須です");
        }
        AttributeIF data;
        if ( (data = _conf.get(pmCode)) == null) {
            throw new RuleException("[実装の問題]指定されたアトリビュート定義は存在しません - " + pmCode);
        }
        return data;
    }

    @Override
    public boolean hasAttribute(String pmCode) {
        // Unlike getAttribute, this never throws: a null or empty ID simply gives false.
        return (pmCode != null && pmCode.length() != 0 && _conf.containsKey(pmCode));
    }

    @Override
    public String[] getKeys() {
        // The keys are copied into a new array and sorted, so callers get a stable order and
        // changing the array does not touch the resource.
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
        String[] keys = getKeys();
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
                buff.append(this.getAttribute(keys[i]));
            } catch(Exception ex) {
                buff.append("@ERROR");
            }
            buff.append(System.getProperty("line.separator"));
        }
        buff.append("}");
        return buff.toString();
    }

    public AttributeResource(Map<String, Object> pmConf, String pmName) {
        Object data;
        DebuggerIF log = DebuggerFactory.get();
        for (String key : pmConf.keySet()) {
            // ワイルドカードの指定があるか？
            if (key.contains("*") && (data = pmConf.get(key)) instanceof Map<?, ?>) {
                Map<String, Object> conf = (Map<String, Object>)data;
                for (String tmp : pmConf.keySet()) {
                    if (tmp.contains("*") == false && CompareUtil.likes(tmp, key)) {
                        data = pmConf.get(tmp);
                        if (data instanceof AttributeIF) {
                            data = ((AttributeIF)data).getParameterAll();
                        } else if (data instanceof Map<?, ?> == false) {
                            continue;
                        }
                        Map<String, Object> temp = new DataMap.SynchronizeDataMap<String, Object>();
                        temp.putAll(conf);
                        temp.putAll((Map<String, Object>)data);
                        pmConf.put(tmp, temp);
                    }
                }
            }
        }
        for (String key : pmConf.keySet()) {
            data = pmConf.get(key);
            // Second pass. Wildcard entries are maps too, so they also become attributes here.
            if (data instanceof AttributeIF) {
                _conf.put(key, (AttributeIF) data);
            } else if (data instanceof Map<?, ?>) {
                // 共通設定の参照先取得
                Map<String, Boolean> refs = new DataMap.SynchronizeDataMap<String, Boolean>();
                Map<String, Object> base = new DataMap.SynchronizeDataMap<String, Object>();
                // ベースの設定取得
                Map<String, Object> conf = (Map<String, Object>)data;
                String link = (String) conf.get("ref");
                // Walks the "ref" chain. refs records every ID already visited, so a cycle ends
                // with a warning instead of looping forever.
                while (link != null) {
                    if (refs.containsKey(link) == false) {
                        refs.put(link, Boolean.TRUE);
                        // 参照先IDから定義を取得
                        if (pmConf.containsKey(link)) {
                            data = pmConf.get(link);
                            if (data instanceof AttributeIF) {
                                data = ((AttributeIF)data).getParameterAll();
                            } else {
                                if (data instanceof Map<?, ?> == false) {
                                    log.warning("Attributeの参照設定が正しくありません(Attribute定義を見直してください)", link);
                                    // link is left unchanged, so the next pass finds it already in
                                    // refs, logs the circular-reference warning and leaves the
                                    // loop.
                                    continue;
                                }
                            }
                            Map<String, Object> temp = (Map<String, Object>)data;
                            link = (String) temp.get("ref");
                            // ベース設定をマージ
                            Map<String, Object> copy = new DataMap.SynchronizeDataMap<String, Object>();
                            copy.putAll(temp);
                            copy.putAll(base);
                            base = copy;
                        } else {
                            log.warning("Attributeの参照設定先に指定されたIDが見つかりません(Attribute定義を見直してください)", link);
                            link = null;
                        }
                    } else {
                        DebuggerFactory.get().warning("Attributeの参照設定が循環参照しています(Attribute定義を見直してください)", key);
                        break;
                    }
                }
                if (_conf.containsKey(key)) {
                    throw new UnsupportedOperationException("同じIDのアトリビュートが既に存在します - " + key);
                } else {
                    // ベース設定とコンフィグをマージしたアトリビュート定義を作成
                    _conf.put(key, new Attribute(base, conf));
                }
            }
        }
        _name = pmName;
    }

    /**
     * Copies the name and the ID-to-attribute entries. The attribute objects themselves are shared
     * with the source.
     */
    public AttributeResource(AttributeResource pmCopy) {
        _name = pmCopy.getName();
        _conf.putAll(pmCopy.getAttributeAll());
    }

    /**
     * Holds one merged attribute definition. The "conversion" and "validate" sections are nested
     * maps, and "id" and "name" are read once at construction.
     */
    public static class Attribute implements AttributeIF {
        @Override
        public Map<String, Object> getConversion() {
            return getParameter("conversion");
        }

        @Override
        public Map<String, Object> getValidate() {
            return getParameter("validate");
        }

        @Override
        public List<Map<String, Object>> getValues() {
            Map<String, Object> rule = getValidate();
            if (rule == null) {
                return null;
            } else {
                return (List<Map<String, Object>>) rule.get("value");
            }
        }

        @Override
        public String getLabel(String pmData) {
            List<Map<String, Object>> vals = getValues();
            if (vals == null) {
                return pmData;
            }
            for (Map<String, Object> tmp : vals) {
                Object val = tmp.get("value");
                if (pmData == null || pmData.length() == 0) {
                    // In this branch a non-null "value" must be a String, or the cast fails.
                    if (val == null || ((String)val).length() == 0) {
                        return (String) tmp.get("label");
                    }
                } else {
                    if (pmData.equals(val)) {
                        return (String) tmp.get("label");
                    }
                }
            }
            return pmData;
        }

        @Override
        public Map<String, Object> getParameterAll() {
            return _conf;
        }

        @Override
        public Map<String, Object> getParameter(String pmName) {
            // The generic casts are unchecked. A value that is not a map fails here with
            // ClassCastException, and a missing key gives null.
            return (Map<String, Object>) _conf.get(pmName);
        }

        @Override
        public String getConf(String pmName) {
            return (String) _conf.get(pmName);
        }

        @Override
        public String getName() {
            return _name;
        }

        public String getID() {
            return _code;
        }

        @Override
        public String toString() {
            return _conf.toString();
        }

        /**
         * pmSuper is copied first and pmConf second, so pmConf's keys win. "id" and "name" are
         * read from the merged map, so both can be inherited.
         */
        public Attribute(Map<String, Object> pmSuper, Map<String, Object> pmConf) {
            if (pmSuper != null) {
                _conf.putAll(pmSuper);
            }
            if (pmConf != null) {
                _conf.putAll(pmConf);
            }
            _code = (String)_conf.get("id");
            _name = (String)_conf.get("name");
        }

        private final Map<String, Object> _conf = new DataMap.SynchronizeDataMap<String, Object>();
        private final String _code;
        private final String _name;
    }

    /**
     * Attribute definitions keyed by their configuration key. The field is package-private.
     */
    final Map<String, AttributeIF> _conf = new DataMap.SynchronizeDataMap<String, AttributeIF>();
    final String _name;
}

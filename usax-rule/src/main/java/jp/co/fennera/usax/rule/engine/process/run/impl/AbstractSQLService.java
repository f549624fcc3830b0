/*
 * Abstract base for database run commands that builds an entity from the rule map and fills it
 * from small configuration maps. The constructor resolves the transaction, database, schema and
 * entity names and creates the entity once; execute just returns the subclass's connect result.
 * The mapping methods each take one configuration map, validate its keys, resolve a value through
 * getKey or getVal, convert it by data type, and write values, filter conditions, groupings or
 * sort orders into the shared entity. Formula text passes through a rewrite that turns word
 * comparison operators into SQL symbols outside quoted text, and transform swaps the held entity
 * for a converted view.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.lang.reflect.Array;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.entity.ActiveEntitiesView;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.process.util.EntityUtil;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;

public abstract class AbstractSQLService extends AbstractCommonService implements SQLCommandIF {
    
    /**
     * Entity built from the rule map, or null when the rule has no entity entry; the mapping
     * methods dereference it, so they need one from the constructor or from transform.
     */
    private EntityObjectIF _entity;

    public EntityObjectIF getEntity() {
        return _entity;
    }
    
    protected AbstractSQLService(Map<String, Object> pmRule) throws RuleException {
        super(pmRule);
        // Any failure while reading the names or creating the entity, including a
        // ClassCastException from a non-String rule value, is rethrown as a RuleException.
        try {
            String trax = (String) pmRule.get("transaction");
            String db = (String) pmRule.get("database");
            String schema = (String) pmRule.get("schema");
            String entity = (String) pmRule.get("entity");
            if (entity != null) {
                // With no schema given, a dotted entity name supplies it: "sales.orders" becomes
                // schema "sales" and entity "orders", and only the first two segments are used.
                if ((schema == null || schema.length() == 0)
                        && entity.contains(".")) {
                    String[] tmp = entity.split("\\.");
                    schema = tmp[0];
                    entity = tmp[1];
                }
                _entity = EntityUtil.createEntity(trax, db, schema, entity);
            }
        } catch (Exception ex) {
            throw new RuleException(ex, "サービスの初期化に失敗しました");
        }
    }

    @Override
    public boolean execute() throws RuleException {
        return connect();
    }
    
    /**
     * <p><b>【SQLサービス共通】データベースの接続、呼び出しを実行する
     */
    protected abstract boolean connect() throws RuleException;
    

    /**
     * <p><b>【SQLサービス共通】値をデータタイプに変換する
     */
    protected Object conversionValue(Object pmData, String pmType, String pmText) {
        Object ret = pmData;
        // The string "null" in any letter case becomes a real null before conversion.
        if ((ret instanceof String) && "null".equals(((String) ret).toLowerCase())) {
            ret = null;
        }
        // Arrays other than byte[] are converted element by element: a one-element array returns
        // that element converted on its own, so it keeps its converted type, while {1,2,3} becomes
        // the string "1,2,3" and an empty array becomes "". Byte arrays go on as a single value.
        if (ret != null && ret.getClass().isArray() && !(ret instanceof byte[])) {
            int len = Array.getLength(ret);
            if (len == 1) {
                return SimpleDataConverter.conversion(pmType, pmText, Array.get(ret, 0));
            }
            StringBuilder buff = new StringBuilder();
            for (int i = 0; i < len; i++) {
                if (buff.length() != 0) {
                    buff.append(",");
                }
                buff.append(SimpleDataConverter.conversion(pmType, pmText, Array.get(ret, i)));
            }
            return buff.toString();
        }
        
        // Scalars are converted only when a data type is given; otherwise the value passes through
        // unchanged.
        if (pmType != null && pmType.length() > 0) {
            ret = RuleUtil.conversion(ret, pmType, pmText);
        }
        return ret;
    }

    /**
     * <p><b>【SQLサービス共通】データ条件をマッピングする
     */
    protected void mappingValue(Map<String, Object> pmConf) throws RuleException {
        String map = (String) pmConf.get("map");
        String key = (String) pmConf.get("key");
        String val = (String) pmConf.get("val");
        String def = (String) pmConf.get("def");
        String cal = (String) pmConf.get("formula");
        String dataType = (String) pmConf.get("datatype");
        // The format is read only when a data type is set, so a format without a type is ignored.
        String dataText = null;
        if (dataType != null && dataType.length() > 0) {
            dataText = (String) pmConf.get("dataformat");
        }
        // Validation runs before any lookup, so an invalid combination fails before the entity is
        // changed.
        checkValue(pmConf);

        if (cal == null) {
            Object tmp = null;
            if (key != null) {
                tmp = getKey(key, def);
                // With no explicit data type, the datatype and dataformat settings of the
                // attribute with the same name as key are used.
                if (dataType == null || dataType.length() == 0) {
                    AttributeResourceIF attr = super.getBean().getAttributeResource();
                    if (attr.hasAttribute(key)) {
                        dataType = attr.getAttribute(key).getConf("datatype");
                        if (dataType != null && dataType.length() > 0) {
                            dataText = attr.getAttribute(key).getConf("dataformat");
                        }
                    }
                }
            } else if (val != null) {
                tmp = getVal(val, def);
            }
            // A null value is still passed to setObject here; unlike mappingFilter, nothing is
            // skipped.
            getEntity().setObject(map, conversionValue(tmp, dataType, dataText));
        } else {
            // Formula text is first expanded against the parameter, response and bean, then its
            // word operators are rewritten before it is set on the map column.
            cal = CommandUtil.conversionCommandText(getParameter(), getResponse(), getBean(), cal);
            getEntity().setFormula(map, conversionFormula(cal));
        }
    }

    /**
     * <p><b>【SQLサービス共通】条件をマッピングする
     */
    protected void mappingFilter(Map<String, Object> pmConf) throws RuleException {
        FilterIF filter = getEntity().getFilter();
        String base = (String) pmConf.get("base");
        String key = (String) pmConf.get("key");
        String val = (String) pmConf.get("val");
        String def = (String) pmConf.get("def");
        String map = (String) pmConf.get("map");
        String cal = (String) pmConf.get("formula");
        String type = (String) pmConf.get("type");
        if (type != null) {
            type = type.toLowerCase();
        }
        String dataType = (String) pmConf.get("datatype");
        String datatext = null;
        if (dataType != null && dataType.length() > 0) {
            datatext = (String) pmConf.get("dataformat");
        }
        checkFilter(pmConf);
        
        // A non-empty base is passed to setCurrent before the condition is added.
        if (base != null && base.length() > 0) {
            filter.setCurrent(base);
        }
        
        Object tmp = null;
        if (key != null) {
            // 全角・半角の「|」区切りで複数キーを指定できる
            String[] keys = key.replace("｜", "|").split("\\|");
            int size = keys.length;
            // Several keys give an Object array of looked-up values, so "a|b" gives {getKey("a"),
            // getKey("b")}, each using the same def; a single key gives the single value.
            if (size != 1) {
                tmp = new Object[size];
                for (int i = 0; i < size; i++) {
                    ((Object[]) tmp)[i] = getKey(keys[i], def);
                }
            } else {
                tmp = getKey(key, def);
            }
            if (dataType == null || dataType.length() == 0) {
                AttributeResourceIF attr = super.getBean().getAttributeResource();
                if (attr.hasAttribute(key)) {
                    dataType = attr.getAttribute(key).getConf("datatype");
                    if (dataType != null && dataType.length() > 0) {
                        datatext = attr.getAttribute(key).getConf("dataformat");
                    }
                }
            }
            // A key that resolves to null with no def drops the condition entirely; with several
            // keys the value is an array and is never null here.
            if (def == null && tmp == null) {
                return;
            }
        } else if (val != null) {
            // A val of "NULL" in any case asks getVal for a null value, and this branch never
            // skips the condition.
            if ("NULL".equals(val.toUpperCase())) {
                tmp = getVal(null, def);
            } else {
                tmp = getVal(val, def);
                if (def == null && tmp == null) {
                    return;
                }
            }
            // Comparison types that take arrays receive the value as a String array.
            if (EntityUtil.isArrayComparisonType(type)) {
                tmp = EntityUtil.toStringArray(tmp);
            }
        }
        // Unlike conversionValue, conversion here is applied whether or not a data type is set.
        tmp = RuleUtil.conversion(tmp, dataType, datatext);

        if (cal == null) {
            EntityUtil.putFilterValue(filter, map, tmp, type);
        } else {
            cal = CommandUtil.conversionCommandText(super.getParameter(),
                    super.getResponse(), super.getBean(), cal);
            cal = conversionFormula(cal);
            // Type "formula" adds the whole expression straight to the filter and must not name a
            // map; it is wrapped as @(...) unless it starts with @, so "a eq 1" becomes "@(a =
            // 1)".
            if ("formula".equals(type)) {
                if (map != null) {
                    throw new RuleException("[実装の問題]比較条件「formula」ではmapは指定できません - " + pmConf);
                }
                if (!cal.startsWith("@")) {
                    cal = "@(" + cal + ")";
                }
                filter.addDirect(cal);
            } else if (map != null || (key == null && val == null)) {
                EntityUtil.putFilterFormula(filter, map, cal, type);
            } else {
                // Here key or val is present without map, so the wrapped formula takes the place
                // of the column name and is compared with the resolved value.
                if (!cal.startsWith("@")) {
                    cal = "@(" + cal + ")";
                }
                EntityUtil.putFilterValue(filter, cal, tmp, type);
            }
        }
    }

    /**
     * <p><b>【SQLサービス共通】グループ条件をマッピングする
     */
    protected void mappingGroup(Map<String, Object> pmConf) throws RuleException {
        FilterIF filter = getEntity().getFilter();
        String base = (String) pmConf.get("base");
        String map = (String) pmConf.get("map");
        // A grouping needs a non-blank map; base is passed through even when null.
        if (map == null || map.trim().length() == 0) {
            throw new RuleException("[実装の問題]集約項目(group)のmapは必須です - " + pmConf);
        }
        filter.getGroup().addGroup(base, map);
    }

    /**
     * <p><b>【SQLサービス共通】ソート順をマッピングする
     */
    protected void mappingOrder(Map<String, Object> pmConf) throws RuleException {
        FilterIF filter = getEntity().getFilter();
        FilterIF.OrderIF order = filter.getOrder();
        String base = (String) pmConf.get("base");
        String sort = (String) pmConf.get("sort");
        String map = (String) pmConf.get("map");    
        String cache = (String) pmConf.get("cache");
        // A cache entry names a bean string holding a whole order list; when that string exists it
        // clears all existing orders, replaces them and ignores base, map and sort, and when it is
        // null the map and sort path below is used.
        if (cache != null) {
            String code = super.getBean().getString(cache);
            if (code != null) {
                // A leading @ is dropped and entries are comma separated, so "@name desc, id"
                // gives name descending, then id ascending.
                if (code.startsWith("@")) {
                    code = code.substring(1);
                }
                String[] keys = code.split(",");
                order.clearOrder();
                for (int i = 0; i < keys.length; i++) {
                    keys[i] = keys[i].trim();
                    String tmp = keys[i].toLowerCase();
                    // Suffixes are matched on a lowercased copy while the column name keeps its
                    // case; " dec" is read like " desc", and an entry with no suffix sorts
                    // ascending.
                    if (tmp.endsWith(" desc")) {
                        order.addDecOrder(keys[i].substring(0, keys[i].length() - " desc".length()).trim());
                    } else if (tmp.endsWith(" dec")) {
                        order.addDecOrder(keys[i].substring(0, keys[i].length() - " dec".length()).trim());
                    } else if (tmp.endsWith(" asc")) {
                        order.addAscOrder(keys[i].substring(0, keys[i].length() - " asc".length()).trim());
                    } else {
                        order.addAscOrder(keys[i]);
                    }
                }
                return;
            }
        }
        if (map == null || map.trim().length() == 0) {
            throw new RuleException("[実装の問題]ソート順(order)のmapは必須です - " + pmConf);
        }
        // A blank sort defaults to asc, and after lowercasing anything other than asc or desc is
        // rejected.
        if (sort == null || sort.trim().length() == 0) {
            sort = "asc";
        } else {
            sort = sort.toLowerCase();
        }
        if ("desc".equals(sort)) {
            order.addDecOrder(base, map);
        } else if ("asc".equals(sort)) {
            order.addAscOrder(base, map);
        } else {
            throw new RuleException("[実装の問題]ソート順の指定が正しくない - " + sort);
        }
    }

    /**
     * <p><b>【SQLサービス共通】エンティティを変換する
     */
    protected ActiveEntitiesView transform(EntityObjectIF pmEntity) throws RuleException {
        // The converted entity replaces the held one, so later getEntity and mapping calls use it;
        // a result that is not an ActiveEntitiesView raises ClassCastException at the cast.
        _entity = EntityUtil.transform(pmEntity);
        return (ActiveEntitiesView) _entity;
    }



    private static String conversionComparision(String pmCalc) {
        // Only operators with a single space on each side are replaced, so "a eq b" becomes "a =
        // b" but "a eq(b)" is left as is.
        return pmCalc.replace(" eq ", " = ")
            .replace(" ne ", " <> ")
            .replace(" le ", " <= ")
            .replace(" ge ", " >= ")
            .replace(" lt ", " < ")
            .replace(" gt ", " > ");
    }

    private static String conversionFormula(String pmCalc) {
        String calc = pmCalc;
        StringBuilder ret = new StringBuilder();
        int top;
        int end;

        // 引用符で囲まれた部分は比較演算子の置換対象外とする
        while ((top = calc.indexOf("'")) != -1) {
            if ((end = calc.indexOf("'", top + 1)) == -1) {
                break;
            }
            ret.append(conversionComparision(calc.substring(0, top)));
            ret.append(calc, top, end + 1);
            calc = calc.substring(end + 1);
        }
        ret.append(conversionComparision(calc));
        return ret.toString();
    }

    /**
     * Value mappings need exactly one of key, val or formula, a map, and non-empty formula or key
     * text; with exactly one source set, the def check can only fail when formula is the source.
     */
    private static void checkValue(Map<String, Object> pmConf) throws RuleException {
        String cal = (String) pmConf.get("formula");
        String key = (String) pmConf.get("key");
        String val = (String) pmConf.get("val");
        String def = (String) pmConf.get("def");
        String map = (String) pmConf.get("map");
        int check = 0;
        if (key != null) {
            check++;
        }
        if (val != null) {
            check++;
        }
        if (cal != null) {
            check++;
        }
        if (check != 1) {
            throw new RuleException("[実装の問題]key/val/formulaは何れか１つを指定してください - " + pmConf);
        }
        if (map == null) {
            throw new RuleException("[実装の問題]更新処理においてmapの指定は必須です - " + pmConf);
        }
        if (cal != null && cal.length() == 0) {
            throw new RuleException("[実装の問題]formulaに式が指定されていません - " + pmConf);
        }
        if (key != null && key.length() == 0) {
            throw new RuleException("[実装の問題]keyに項目名が指定されていません - " + pmConf);
        }
        if (def != null && key == null && val == null) {
            throw new RuleException("[実装の問題]defはkey/valにのみ対応します - " + pmConf);
        }
    }

    private static void checkFilter(Map<String, Object> pmConf) throws RuleException {
        String cal = (String) pmConf.get("formula");
        String key = (String) pmConf.get("key");
        String val = (String) pmConf.get("val");
        String def = (String) pmConf.get("def");
        String map = (String) pmConf.get("map");
        String type = (String) pmConf.get("type");
        // A filter condition always needs a non-empty type.
        if (type == null || type.length() == 0) {
            throw new RuleException("[実装の問題]条件にはtypeの設定が必要です - " + pmConf);
        }
        int check = 0;
        if (key != null) {
            check++;
        }
        if (val != null) {
            check++;
        }
        if (map != null) {
            check++;
        }
        if (cal != null) {
            check++;
        }
        // Of key, val, map and formula, one alone is accepted only when it is formula; otherwise
        // exactly two are needed, and key with val is rejected below, leaving key+map, val+map,
        // formula+map, key+formula and val+formula.
        if (check == 1) {
            if (cal == null) {
                throw new RuleException("[実装の問題]値の設定が正しくありません - " + pmConf);
            }
        } else if (check != 2) {
            throw new RuleException("[実装の問題]値の設定が正しくありません - " + pmConf);
        }
        if (cal != null && cal.length() == 0) {
            throw new RuleException("[実装の問題]formulaに式が指定されていません - " + pmConf);
        }
        if (key != null) {
            if (key.length() == 0) {
                throw new RuleException("[実装の問題]keyに項目名が指定されていません - " + pmConf);
            }
            if (val != null) {
                throw new RuleException("[実装の問題]keyの指定時はvalは指定できません(keyとvalの比較はconditionを使用してください) - " + pmConf);
            }
        }
        // def is allowed only when key or val supplies the value.
        if (def != null && key == null && val == null) {
            throw new RuleException("[実装の問題]defはkey/valにのみ対応します - " + pmConf);
        }
    }
    
}

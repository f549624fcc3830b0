/*
 * Declares the contract for conditions that answer true or false for a DataBeanIF, together with
 * the key names that condition configuration maps use.
 */
package jp.co.fennera.usax.rule.util.condition;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * <p>{@link jp.co.fennera.usax.rule.util.condition}パッケージ
 * 判定処理をするための実装<br>
 * </p>
 *
 * @see jp.co.fennera.usax.rule.util.condition
 */
public interface CaseIF {

    /** 場合 */
    public static final String TAG_CASE = "case";

    /** key */
    public static final String KEY = "key";
    /** val */
    public static final String VAL = "val";
    /** min */
    public static final String MIN = "min";
    /** max */
    public static final String MAX = "max";
    /** type */
    public static final String TYPE = "type";
    /** when */
    public static final String WHEN = "when";
    /** class */
    public static final String CLASS = "className";

    /**
     * Evaluates with two extra maps beside the bean; Conditioner passes both maps unchanged to
     * every nested condition it holds.
     */
    boolean when(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException;

    boolean when(DataBeanIF pmBean) throws RuleException;

    @Override
    String toString();

}

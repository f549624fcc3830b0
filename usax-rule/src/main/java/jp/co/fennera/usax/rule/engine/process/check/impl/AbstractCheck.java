/*
 * Serves as the common base for the check commands in this package: it hands the rule map to
 * AbstractCommand and marks each subclass as a CheckIF implementation.
 */
package jp.co.fennera.usax.rule.engine.process.check.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.engine.process.AbstractCommand;
import jp.co.fennera.usax.rule.engine.process.check.CheckIF;

/**
 * チェック系業務ロジック実装のベースクラスです.
 */
public abstract class AbstractCheck extends AbstractCommand implements CheckIF {

    /**
     * デフォルトコンストラクタです.
     *
     *
     * @param pmRule ルール情報
     */
    protected AbstractCheck(Map<String, Object> pmRule) {
        super(pmRule);
    }

}//End of AbstractCheck

/*
 * Abstract base for run commands that hands the rule map to AbstractCommand and marks the class as
 * RunIF, adding no behaviour.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.engine.process.AbstractCommand;
import jp.co.fennera.usax.rule.engine.process.run.RunIF;

public abstract class AbstractCommonService extends AbstractCommand implements RunIF {

    protected AbstractCommonService(Map<String, Object> pmRule) {
        super(pmRule);
    }

}

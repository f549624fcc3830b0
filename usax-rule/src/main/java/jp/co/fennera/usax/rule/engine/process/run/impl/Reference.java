/*
 * Runs another named rule as one step of the current rule. It creates an engine for that rule on
 * the same bean, copies this command's parameters and the current responses into the engine, and
 * runs check and then run. A finally block copies the engine's responses back into the caller's
 * response, so values set by the referenced rule are visible to the caller even when check fails
 * or an exception is thrown.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.engine.RuleEngineFactory;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;
import jp.co.fennera.usax.rule.engine.process.AbstractCommand;
import jp.co.fennera.usax.rule.engine.process.run.RunIF;

/**
 * 他のルールを参照して実行するコマンド。
 * 
 * <pre>
 * 【定義】
 * { rule:実行ルール名 }
 * </pre>
 * 
 */
public class Reference extends AbstractCommand implements RunIF {

    // 引用ルールのルール名
    private final String _rule;
    
    /*
     * @see jp.co.fennera.usax.rule.engine.process.run.RunIF#execute()
     */
    public boolean execute() throws RuleException {

        // ルールエンジンの生成。
        RuleEngineIF ref = RuleEngineFactory.create(super.getBean(), _rule);

        Map<String, Object> grobalRess = super.getResponse();
        Map<String, Object> localParm = ref.getParameter();
        Map<String, Object> localRess = ref.getResponse();
        
        try {
            // グローバルな外部情報を先に持っていく
            localParm.putAll(super.getParameter());
    
            // 戻り値情報を引き継ぐ
            localRess.putAll(grobalRess);
    
            // A failed check returns false without calling run, yet the finally block still merges
            // the responses.
            if(!ref.check()) {
               return false;
            }
            return ref.run();
        } finally {
           // 参照ルールの戻り値を呼び出し元へ反映
           grobalRess.putAll(localRess);
        }
    }

    /**
     * @param pmRule
     * @throws RuleException
     */
    public Reference(Map<String, Object> pmRule) throws RuleException {
        super(pmRule);
        
        _rule = (String) pmRule.get("rule");
        // A missing or empty rule name throws RuleException when the command is built, not when it
        // runs.
        if ((_rule == null) || (_rule.length() == 0)) {
            throw new RuleException(
                    "referenceコマンドの属性:ruleは必須です");
        }
    }
}

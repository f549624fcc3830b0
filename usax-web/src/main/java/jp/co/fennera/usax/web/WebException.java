package jp.co.fennera.usax.web;

import jp.co.fennera.usax.rule.RuleException;

/**
 * WEB層の例外基底クラス<br>
 */
public class WebException extends RuleException {

    /**
     * Fixed serialization version; change it only when the serialized form is meant to break.
     */
    private static final long serialVersionUID = 2015L;

    /**
     * コンストラクタ
     * 
     * @param pmCore 原因例外
     * @param pmText エラーメッセージ
     */
    public WebException(Throwable pmCore, String pmText) {
        // Keeps the cause so callers unwrapping RuleException still see the original failure.
        super(pmCore, pmText);
    }

    /**
     * コンストラクタ
     * 
     * @param pmText エラーメッセージ
     */
    public WebException(String pmText) {
        super(pmText);
    }
}

/*
 * Checks that the item named by the rule's key has been entered, as judged by the inherited
 * isInput. The key is required and trimmed, and a missing or blank key raises
 * IllegalArgumentException as a configuration problem rather than adding a validation error.
 */
package jp.co.fennera.usax.rule.engine.process.check.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * 入力チェック(空でない)です.<br>
 * 指定したアイテムが入力されていることをチェックします.<br>
 * ここで言う入力とは次の項目のいずれかに存在することを指します.
 * <ul>
 * <li>リクエストパラメータ</li>
 * <li>処理用パラメータ</li>
 * <li>DataBean</li>
 * </ul>
 * static項目や特殊な項目は非対応です.<br>
 * <hr>
 */
public class NotEmpty extends AbstractCheck {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean execute() throws RuleException {

        // A missing key and one that trims to an empty string both end in the same exception.
        if (_rule.containsKey("key")) {

            String key = (String) _rule.get("key");
            key = key.trim();
            if (key.length() == 0) {
                throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <required>のkeyは必須です");
            }

            // Passes when the item is entered; otherwise it records COM0000 for the key and
            // returns false.
            if (super.isInput(key)) {

                return true;
            } else {

                super.addError("COM0000", key);
                return false;
            }
        } else {

            throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <required>のkeyは必須です");
        }

    }//End of execute(2)

    /**
     * デフォルトコンストラクタです.
     *
     * @param pmRule ルール情報
     */
    public NotEmpty(Map<String, Object> pmRule) {
        super(pmRule);
    }

}//End of NotEmpty

/*
 * Checks that the item named by the rule's key has not been entered, as judged by the inherited
 * isInput. The key is required and trimmed, and a missing or blank key is a configuration problem
 * raised as IllegalArgumentException rather than a validation error.
 */
package jp.co.fennera.usax.rule.engine.process.check.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * 入力チェック(空)です.<br>
 * 指定したアイテムが入力されていないことをチェックします.<br>
 * ここで言う入力とは次の項目が存在することを指します.
 * <ul>
 * <li>リクエストパラメータ</li>
 * <li>処理用パラメータ</li>
 * <li>DataBean</li>
 * </ul>
 */
public class Empty extends AbstractCheck {

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean execute() throws RuleException {

        // A missing key and a key that trims to empty both raise the same exception.
        if (_rule.containsKey("key")) {

            String key = (String) _rule.get("key");
            key = key.trim();
            if (key.length() == 0) {
                throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <blank>のkeyは必須です");
            }

            // Passes when nothing is entered; otherwise it records COM0001 against the key and
            // returns false.
            if (!super.isInput(key)) {

                return true;
            } else {

                super.addError("COM0001", key);
                return false;
            }
        } else {

            throw new IllegalArgumentException("[実装の問題]入力チェックの設定が正しくない - <blank>のkeyは必須です");
        }

    }//End of execute(2)

    /**
     * デフォルトコンストラクタです.
     *
     * @param pmRule ルール情報
     */
    public Empty(Map<String, Object> pmRule) {
        super(pmRule);
    }

}//End of Empty

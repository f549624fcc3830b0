package jp.co.fennera.usax.rule.bean.resource;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

/**
 * ルール定義ファイル管理IF
 *
 */
public interface RuleResourceIF {

	//--------------------------------------------------------------------------
	//	定数定義
	//--------------------------------------------------------------------------
    /** 共通ルール定義 */
    String COMMON_RULE = "Rule";
    /** デフォルト処理クラス */
    String DEFAULT_CLASS = "controller";
    /** 拡張インポート */
    String EXTENDS = "import";

	//--------------------------------------------------------------------------
	//	内部インタフェース定義
	//--------------------------------------------------------------------------
    /**
     * ルール情報
     */
    public interface RuleIF {
    	//--------------------------------------------------------------------------
    	//	定数定義
    	//--------------------------------------------------------------------------
        /** ルールタグ */
        String TAG_RULE = "rule";
        /** ルールID */
        String ID = "id";
        /**
         * This key has no javadoc, unlike the others. It names the rule description attribute.
         */
        String DESCRIPTION = "description";
        /** カレントBEAN */
        String CURRENT_BEAN = "current";
        /** ルールチェック処理 */
        String RULE_CHECK = "check";
        /** ルール初期化 */
        String RULE_INITIALIZE = "initialize";
        /** ルール終了化 */
        String RULE_FINALIZE = "finalize";
        /** ルール実行 */
        String RULE_RUN = "run";
        /** ルール変換マッピング */
        String RULE_MAP = "mapping";
    	//--------------------------------------------------------------------------
    	//	公開API定義
    	//--------------------------------------------------------------------------
        /**
         * ルール解析後の情報
         * @return ルール解析後の情報
         */
        List<List<Map<String, Object>>> getCheck ();
        /**
         * ルール解析後の情報
         * @return ルール解析後の情報
         */
        List<List<Map<String, Object>>> getInitialize ();
        /**
         * ルール解析後の情報
         * @return ルール解析後の情報
         */
        List<List<Map<String, Object>>> getFinalize ();
        /**
         * ルール解析後の情報
         * @return ルール解析後の情報
         */
        List<List<Map<String, Object>>> getRun ();
        /**
         * ルール解析後の情報
         * @return ルール解析後の情報
         */
        List<List<Map<String, Object>>> getMap ();
        /**
         * ルールの生データ情報を取得
         * @return ルールの生データ
         */
        Map<String, Object> get ();
        /**
         * カレントBEAN指示子を取得
         * @return カレントBEAN指示子
         */
        String getCurrent ();
        /**
         * ルール実行コードを取得
         * @return ルール実行コード
         */
        String getCode ();
    }

	//--------------------------------------------------------------------------
	//	公開API定義
	//--------------------------------------------------------------------------
    /**
     * ルール情報を取得
     * @return ルール群
     */
    Map<String, RuleIF> getRuleAll ();
    /**
     * 指定のルールを取得
     * @param pmName ルール名
     * @return ルール情報
     * @throws RuleException 該当するルールが存在ない
     */
    RuleIF getRule (String pmName) throws RuleException;
    /**
     * 指定のルールが存在するか確認
     * @param pmName ルール名
     * @return 存在する場合true
     */
    boolean hasRule (String pmName);
    /**
     * 定義されたルールの一覧を取得
     * @return ルール一覧
     */
    String[] getkeys ();
    /**
     * ルールセットを取得
     * @return ルール名
     */
    String getName ();
    /**
     * ルールのデータが文字列化
     */
    @Override
    String toString ();
}

package jp.co.fennera.usax.web.event;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.RuledDataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;
import jp.co.fennera.usax.web.event.io.ScreenControllerIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.event.io.UserIO;

/**
 * 画面イベントインターフェース<br>
 * 画面イベント、フレーム機能
 */
public interface EventIF extends RuledDataBeanIF {

    /** type 現在のイベント を RequestMap で保持するための定数 */
    public static final String REQUESTKEY_CURRENT_EVENT = "USAX:" + EventIF.class.getName();

    /**
     * 初期ロード状態かを設定します。
     * 
     * @see #isInitialize()
     * @param pmFlag
     *            true=初期化されたインスタンス
     */
    public void setInitialize(boolean pmFlag);

    /**
     * 初期ロード状態かを取得します。
     * 
     * @return boolean true=初期化されたインスタンス
     * @see #setInitialize(boolean)
     */
    public boolean isInitialize();

    /**
     * サービス（画面実行）の処理でポストバックされたかを確認します。
     * <dl>
     * <dt>通常事務画面
     * <dd>画面遷移判断前のイベント（入力チェックイベント）から呼び出された場合にtrue
     * <dt>ゲートウェイ
     * <dd>通常と同じ
     * </dl>
     * 
     * @return 画面の実行処理
     */
    public boolean isPostBack();

    /**
     * 読取専用が設定されているかを確認します。
     * 
     * @return boolean 実行権限が読取専用である
     * @throws RuleException 例外発生時
     */
    public boolean isReadOnly() throws RuleException;

    /**
     * 画面のフレーム名を取得します。
     * 
     * @return フレーム名
     */
    public String getFrame();

    /**
     * 画面のフレーム名を設定します。
     * 
     * @param pmName フレーム名
     */
    public void setFrame(String pmName);

    /**
     * 読み込む画面（URL）を取得します。
     * 
     * @return 画面名
     */
    public String getPage();

    /**
     * 読み込む画面（URL）を設定します。
     * 
     * @param pmPage 画面名
     */
    public void setPage(String pmPage);

    /**
     * 画面制御インターフェースを取得します。
     * 
     * @return 画面制御インターフェース
     */
    public ScreenControllerIF getPageCtrl();

    /**
     * 画面からのイベントを取得します。
     * 
     * @return イベント名
     */
    public String getEvent();

    /**
     * 画面からのイベントを設定します。
     * 
     * @param pmExec イベント名
     */
    public void setEvent(String pmExec);

    /**
     * 画面ロード時の処理を実装します。
     * 
     * @throws RuleException ロード時例外
     */
    public void page_load() throws RuleException;

    /**
     * 画面終了時の処理を実装します。
     * 
     * @throws RuleException 例外発生時
     */
    public void page_end() throws RuleException;

    /**
     * 画面の入力チェックをするか否かを判断します。
     * 
     * @return true=チェックする
     * @throws RuleException 例外発生時
     */
    public boolean cueValidation() throws RuleException;

    /**
     * 入力を行います。
     * 
     * @throws RuleException 例外発生時
     */
    public void input() throws RuleException;

    /**
     * 画面ロード中かを設定します。<br>
     * <ul>
     * <li>データバインド中
     * <li>入力コントロールの再生成
     * <li>入力値設定によるイベント
     * </ul>
     * 
     * @param pmFlag true=ロード中
     */
    public void setLoading(boolean pmFlag);

    /**
     * 画面ロード中かを確認します。
     * 
     * @return boolean true=ロード中
     */
    public boolean isLoading();

    /**
     * 入力I/Oを設定します。
     * 
     * @param pmIO 入力I/O
     */
    public void setUserIO(UserIO pmIO);

    /**
     * 入力I/Oを取得します。
     * 
     * @return 入力I/O
     */
    public UserIO getUserIO();

    /**
     * デフォルトの画面遷移ページを指定するための、処理機能コードを取得します。
     * 
     * @return 処理機能コード
     */
    public String getProcessCode();

    /**
     * デフォルトの画面遷移ページを指定するための、処理機能コードを設定します。
     * 
     * @param pmCode 処理機能コード
     */
    public void setProcessCode(String pmCode);

    /**
     * インスタンスを復旧します。
     * 
     * @throws RuleException 例外発生時
     */
    public void repairInstance() throws RuleException;

    /**
     * 入力で自画面へ戻ってくる場合の画面を取得します。
     * 
     * @return 自画面
     */
    public EventIF getInitialBackPage();

    /**
     * 入力で自画面へ戻ってくる場合の画面を設定します。
     * 
     * @param pmPage 自画面
     */
    public void setInitialBackPage(EventIF pmPage);

    /**
     * １つ前に実行していた画面を取得します。
     * 
     * @return １つ前に実行していた画面
     */
    public EventIF getBackPage();

    /**
     * 実際に読込まれた画面の情報を設定します。
     * 
     * @param pmPage 直前の画面
     */
    public void setBackPage(EventIF pmPage);

    /**
     * 次に読み込む画面を取得します。
     * 
     * @return 次の画面
     */
    public EventIF getNextPage();

    /**
     * 次に読み込む画面を設定します。
     * 
     * @param pmPage 次の画面
     */
    public void setNextPage(EventIF pmPage);

    /**
     * サブ・イベントインターフェース<br>
     * イベントの処理を分散、コンポーネント化するためのインターフェース<br>
     */
    public interface SubEventIF extends ListBeanIF.SubListBeanIF {

        /**
         * 親イベントを取得します。
         * 
         * @return 画面イベント
         */
        EventIF getParentEvent();

        /**
         * ビジネスルールからイベント名で命令を実行します。
         * 
         * @param pmExec イベント名
         * @return 処理結果
         * @throws RuleException 例外発生時
         */
        boolean data_command(String pmExec) throws RuleException;

        /**
         * サブ画面の画面制御を取得します。
         * 
         * @return SubLockIF
         */
        ScreenLockIF.SubLockIF getSubCtrl();

        /**
         * ビジネスルールからコンポーネントのルールエンジンを取得します。
         * 
         * @param pmName コンポーネント名
         * @return コンポーネントのルールエンジン
         * @throws RuleException 例外発生時
         */
        RuleEngineIF getRuleEngine(String pmName) throws RuleException;
    }
}

/*
 * Base for screen events that keeps per-screen navigation and display state: the frame name, the
 * page path, the loading and initialize flags, the user I/O, and back and next screen links.
 * Linking a next screen copies this frame to it and back-links it to this screen, and isPostBack
 * uses the back link to tell a postback on the same screen from an arrival. The page path falls
 * back to a per-class attribute and gets the frame name appended as a query parameter. The screen
 * controller is created lazily and rebound to the copy on clone, and selection lists are compared
 * by value while the screen loads.
 */
package jp.co.fennera.usax.web.event.impl;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.impl.AbstractRuledDataBean;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web._ExceptionMessageConstants_ja;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenControllerIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.event.io.UserIO;
import jp.co.fennera.usax.web.event.io.impl.ScreenController;

/**
 * 画面基底<br>
 */
@USAXAnnotations.UnSupportedAttribute
public abstract class AbstractScreenCommon extends AbstractRuledDataBean implements EventIF {

    private static final long serialVersionUID = -2019L;
    private ScreenController _controller;

    /**
     * 初期ロード状態かを設定します。
     * 
     * @param pmFlag true=初期化されたインスタンス
     */
    public void setInitialize(boolean pmFlag) {
        _initialize = pmFlag;
    }

    /**
     * 初期ロード状態かを取得します。
     * 
     * @return boolean true=初期化されたインスタンス
     * @see #setInitialize(boolean)
     */
    public boolean isInitialize() {
        return _initialize;
    }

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
    public boolean isPostBack() {
        // A postback needs two things: the back page is this screen itself, as set when
        // setBackPage received null or this, and an event name is present; a screen reached from
        // another one returns false.
        if (getBackPage() != this) {
            return false;

        } else if (getEvent() == null) {
            return false;
        }

        return true;
    }

    /**
     * 読取専用が設定されているかを確認します。
     * 
     * @return boolean 実行権限が読取専用である
     * @throws RuleException 例外発生時
     */
    public boolean isReadOnly() throws RuleException {

        // Both READONLY_LABEL and READONLY count as read-only, and any other mode returns false.
        final ScreenLockIF.READONLY lock = getPageCtrl().getReadOnlyModeAll();

        if (lock == ScreenLockIF.READONLY.READONLY_LABEL) {
            return true;

        } else if (lock == ScreenLockIF.READONLY.READONLY) {
            return true;
        }

        return false;
    }

    /**
     * 画面データをセーブした時の処理を実装します。
     * <p>
     * 初期ロード状態に戻してから、親クラスの処理を実行します。
     * 
     * @throws RuleException 例外発生時
     */
    public void saved() throws RuleException {
        // The flag is raised before the parent's save step runs, returning the screen to the
        // initial-load state that repairInstance clears.
        setInitialize(true);
        super.saved();
    }

    /**
     * 画面のフレーム名を取得します。
     * 
     * @return フレーム名
     */
    public String getFrame() {
        return _frame;
    }

    /**
     * 画面のフレーム名を設定します。
     * 
     * @param pmName フレーム名
     */
    public void setFrame(String pmName) {
        // Null or empty names fall back to "default", which getPage treats as needing no frame
        // parameter.
        if (pmName == null || pmName.length() == 0) {
            _frame = "default";

        } else {
            _frame = pmName;
        }
    }

    /**
     * 読み込む画面（URL）を取得します。
     * 
     * @return 画面名
     */
    public String getPage() {

        // The default page is looked up only while no page has been set, and a found value is kept
        // in _page for later calls.
        if (_page == null) {
            // For a class named a.b.MyEvent, the attribute key looked up is
            // "a.b.MyEvent@DefaultPage".
            final String KEY_DEFAULT_PAGE = getClass().getName() + "@DefaultPage";

            try {
                final AttributeResourceIF attr = super.getAttributeResource();

                // If the attribute is absent, _page stays null and the lookup is tried again on
                // the next call.
                if (attr.hasAttribute(KEY_DEFAULT_PAGE)) {
                    _page = attr.getAttribute(KEY_DEFAULT_PAGE).getName();
                }

            } catch (Exception ex) {
                // Any exception from reading the attributes becomes an IllegalStateException that
                // asks for the JSP path to be set under this key.
                String eTxt = "[実装の問題]イベントの標準画面が設定されていません";
                String help = "(アトリビュート定義の" + KEY_DEFAULT_PAGE + "にJSPのパスを設定してください)";

                throw new IllegalStateException(eTxt + help);
            }
        }
        String path = _page;

        // The path is returned unchanged for the default frame, or when it already carries a frame
        // parameter after '?' or '&'.
        if ("default".equals(getFrame())
                || (path.contains("?USAX_FRAME_NAME=") ||
                        path.contains("&USAX_FRAME_NAME="))) {
            return path;

        } else if (path.contains("?")) {
            // With frame "sub", "/a.jsp?x=1" becomes "/a.jsp?x=1&USAX_FRAME_NAME=sub" here, and
            // "/a.jsp" becomes "/a.jsp?USAX_FRAME_NAME=sub" below; only the returned string
            // changes, and _page keeps the bare path.
            path += "&USAX_FRAME_NAME=" + getFrame();

        } else {
            path += "?USAX_FRAME_NAME=" + getFrame();
        }

        return path;
    }

    /**
     * 読み込む画面（URL）を設定します。
     * 
     * @param pmPage 画面名
     */
    public void setPage(String pmPage) {
        _page = pmPage;
    }

    /**
     * 画面制御インターフェースを取得します。
     * 
     * @return 画面制御インターフェース
     */
    public ScreenControllerIF getPageCtrl() {
        // Created on first use and bound to this screen; clone gives each copy its own rebound
        // controller.
        if (_controller == null) {
            _controller = new ScreenController(this);
        }

        return _controller;
    }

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
    public void setLoading(boolean pmFlag) {
        _loading = pmFlag;
    }

    /**
     * 画面ロード中かを確認します。
     * 
     * @return boolean true=ロード中
     */
    public boolean isLoading() {
        return _loading;
    }

    public void setUserIO(UserIO pmIO) {
        _io = pmIO;
    }

    public UserIO getUserIO() {
        return _io;
    }

    public void input() throws RuleException {
        // An UnsupportedOperationException from the user I/O is passed through unchanged, and any
        // other exception is wrapped in a WebException.
        try {
            getUserIO().addInput(this);

        } catch (UnsupportedOperationException wr) {
            throw wr;

        } catch (Exception ex) {
            throw new WebException(ex, "データの読込み中にエラーが発生");
        }
    }

    /**
     * 入力で自画面へ戻ってくる場合の画面を取得します。
     * 
     * @return 自画面
     */
    public EventIF getInitialBackPage() {
        return _initBackPage;
    }

    /**
     * 入力で自画面へ戻ってくる場合の画面を設定します。
     * 
     * @param pmPage 自画面
     */
    public void setInitialBackPage(EventIF pmPage) {
        _initBackPage = pmPage;
    }

    /**
     * １つ前に実行していた画面を取得します。
     * 
     * @return １つ前に実行していた画面
     */
    public EventIF getBackPage() {
        return _backPage;
    }

    /**
     * 実際に読込まれた画面の情報を設定します。
     * 
     * @param pmPage 直前の画面
     */
    public void setBackPage(EventIF pmPage) {
        // A null argument links the screen to itself, which is the state isPostBack checks for.
        _backPage = (pmPage == null) ? this : pmPage;

        // The first back page set here is kept as the initial back page, and later calls of this
        // method only change _backPage.
        if (_initBackPage == null) {
            _initBackPage = _backPage;
        }
    }

    /**
     * 次に読み込む画面を取得します。
     * 
     * @return 次の画面
     */
    public EventIF getNextPage() {
        return _nextPage;
    }

    /**
     * 次に読み込む画面を設定します。
     * 
     * @param pmPage 次の画面
     */
    public void setNextPage(EventIF pmPage) {
        _nextPage = pmPage;

        // The next screen inherits this frame and gets this screen as its back page, so after a
        // transition the chain can be followed backwards.
        if (_nextPage != null) {
            _nextPage.setFrame(getFrame());
            _nextPage.setBackPage(this);
        }
    }

    @Override
    public DataBeanIF clone() throws CloneNotSupportedException {
        AbstractScreenCommon ret = (AbstractScreenCommon) super.clone();

        try {
            // The controller is cloned and rebound to the copy so it does not drive the original;
            // a null controller is left null and created lazily for the copy.
            if (_controller != null) {
                ret._controller = _controller.clone();
                ret._controller.init(ret);
            }

        } catch (Exception ex) {
            // A failure while cloning or rebinding the controller is reported as
            // CloneNotSupportedException.
            throw new CloneNotSupportedException("[例外]複製に失敗しました");
        }

        return ret;
    }

    public void repairInstance() throws RuleException {

        // page_load runs between begin and close; close always runs, and its failure is only
        // logged, so it cannot replace an exception thrown by page_load.
        try {
            begin();
            page_load();

        } finally {

            try {
                close();

            } catch (Exception wr) {
                DebuggerFactory.get().warning(_ExceptionMessageConstants_ja.WARNING_DISCONNECT_ERROR, wr);
            }
        }

        // Reached only when page_load succeeds, after which the screen no longer counts as
        // initially loaded.
        setInitialize(false);
    }

    @Override
    protected void compareValue(String pmName, Object pmData) throws RuleException {
        // Outside loading, the method returns without comparing, so changes are tracked only while
        // the screen is loading.
        if (!isLoading()) {
            return;
        }

        // Selection lists are compared by their selected value here, while other lists and plain
        // fields go to the parent's comparison.
        if (super.isList(pmName)) {
            ListBeanIF list = super.getSubList(pmName);

            if (list instanceof SelectionList) {
                // Non-string data is turned into text before comparison, for example Integer 3
                // becomes "3", and null stays null.
                String value = (pmData instanceof String || pmData == null) ? (String) pmData : String.valueOf(pmData);

                // A differing value marks the bean as updated, and the debug line is written only
                // in development mode.
                if (((SelectionList) list).equals(value) == false) {
                    DebuggerIF log = DebuggerFactory.get();

                    if (log.isDevelopmentMode()) {
                        log.debug("(U)" + pmName, "[" + list + "] -> [" + pmData + "]");
                    }

                    super.updated();
                }

                return;
            }
        }

        super.compareValue(pmName, pmData);
    }

    // ----- ▼フィールド領域 ---------------------------------------------------

    private String _frame = "default";
    /**
     * Holds the explicitly set page path, or the default page cached by getPage, always without
     * the frame parameter.
     */
    private String _page;
    private UserIO _io;
    // フラグ
    private boolean _loading = false;
    /**
     * Starts true; repairInstance clears it and saved raises it again.
     */
    private boolean _initialize = true;

    // 画面遷移参照履歴
    private EventIF _initBackPage;
    /**
     * Back link that points to this screen itself during a postback.
     */
    private EventIF _backPage;
    private EventIF _nextPage;

}

/*
 * Runs a named screen event: optional validation first, then dispatch to a screen-control command,
 * to this screen's own check and event methods, or to a sub-event component that owns the name.
 * The dispatch runs inside one begin/close bracket. A successful local event commits, and a failed
 * one cancels and then calls an optional error method that opens its own begin and commits or
 * cancels. Validation runs only for an updated bean and can be switched off per event through a
 * validateFlag attribute setting.
 */
package jp.co.fennera.usax.web.event.impl;

import java.lang.reflect.Method;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web._ExceptionMessageConstants_ja;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.util.WebCommandUtil;

/**
 * 画面イベント基底<br>
 * <p>
 * イベント名に対応するメソッドをリフレクションで実行します。
 * <ul>
 * <li>xxx_check()<br>
 * 入力チェック（メソッドがない場合は省略）
 * <li>xxx_event()<br>
 * イベント実行処理
 * <li>xxx_error()<br>
 * チェックまたはイベント処理が失敗した場合のエラー処理（メソッドがない場合は省略）
 * </ul>
 */
@USAXAnnotations.UnSupportedAttribute
public abstract class AbstractScreenEvent extends AbstractScreenCommon {

    private static final long serialVersionUID = -2020L;

    @Override
    public void page_load() throws RuleException {
        DebuggerFactory.get().debug("page_load - 処理なし");
    }

    @Override
    public void page_end() throws RuleException {
        DebuggerFactory.get().debug("page_end - 処理なし");
    }

    @Override
    public boolean cueValidation() throws RuleException {
        // An unchanged bean skips validation entirely.
        if (super.isUpdated() == false) {
            return false;
        }

        boolean ret = true;
        final AttributeResourceIF attr = super.getAttributeResource();
        String name = getEvent();

        if (name != null) {
            // Only the part after the last '$' is used as the attribute name, so "sub$save"
            // becomes "save", and a name without '$' stays as it is.
            final String[] tmp = name.split("\\$");
            name = tmp[tmp.length - 1];
        }

        if (name != null && attr.hasAttribute(name)) {
            final AttributeResourceIF.AttributeIF conf = attr.getAttribute(name);
            final String flag = conf.getConf("validateFlag");

            try {
                if (flag != null) {
                    // Boolean.valueOf yields true only for "true" in any case, so a value such as
                    // "yes" turns validation off.
                    ret = Boolean.valueOf(flag.toLowerCase());
                }

            } catch (Exception wr) {
                throw new WebException("validateの設定はtrue/falseで指定してください - " + flag);
            }
        }

        return ret;
    }

    @Override
    public boolean run() throws RuleException {
        // A failed validation returns false before begin, so nothing is opened or closed.
        if (cueValidation()) {

            if (validate() == false) {
                return false;
            }
        }

        String name = getEvent();
        boolean ret = false;

        try {
            begin();

            // Screen-control commands go to WebCommandUtil and return its result directly, and
            // close still runs through finally.
            if (WebCommandUtil.isCommand(name)) {
                // 画面制御
                return WebCommandUtil.command(this, name);

            } else {
                // Resolves which bean owns the event name: this screen means a local event, and a
                // sub-event component means delegated handling.
                final DataBeanIF base = CommandUtil.getBaseBean(this, name);

                if (base == this) {
                    // If check fails, event is not called and ret stays false, so the failure path
                    // below runs: cancel, then the optional error handler.
                    if (check(name)) {
                        ret = event(name);
                    }

                    if (ret) {
                        commit();

                    } else {
                        cancel();
                        error(name);
                    }

                } else if (base instanceof EventIF.SubEventIF) {
                    // 分散イベントの実行
                    final EventIF.SubEventIF sub = (EventIF.SubEventIF) base;
                    // A sub-event failure returns false here without cancel or error handling.
                    boolean result = sub.data_command(name);

                    if (result) {
                        commit();
                        return true;

                    } else {
                        return false;
                    }

                } else {
                    throw new IllegalStateException("[実装の問題]イベントクラスでないため実行できません - " + name);
                }
            }

        } catch (Exception ex) {
            // Every exception, including those from check, event and error, is wrapped with the
            // class name and event name.
            throw new WebException(ex, "イベントの実行中にエラーが発生 - " + getClass().getName() + "@" + name);

        } finally {

            try {
                close();

            } catch (Exception wr) {
                // A close failure is logged without its exception and does not change the result.
                DebuggerFactory.get().warning(_ExceptionMessageConstants_ja.WARNING_DISCONNECT_ERROR);
            }
        }

        return ret;
    }

    /**
     * 画面からのイベントを取得します。
     * 
     * @return イベント名
     */
    public String getEvent() {
        return _exec;
    }

    /**
     * 画面からのイベントを設定します。
     * 
     * @param pmExec イベント名
     */
    public void setEvent(String pmExec) {
        // Null or empty names are stored as null, which isPostBack reads as no event; otherwise
        // surrounding whitespace is removed.
        if (pmExec == null || pmExec.length() == 0) {
            _exec = null;

        } else {
            _exec = pmExec.trim();
        }
    }

    /**
     * デフォルトの画面遷移ページを指定するための、処理機能コードを取得します。
     * 
     * @return 処理機能コード
     */
    public String getProcessCode() {
        return _processCode;
    }

    /**
     * デフォルトの画面遷移ページを指定するための、処理機能コードを設定します。
     * 
     * @param pmCode 処理機能コード
     */
    public void setProcessCode(String pmCode) {
        if (pmCode == null || pmCode.length() == 0) {
            _processCode = null;

        } else {
            _processCode = pmCode.trim();
        }
    }

    /**
     * 画面のイベント入力チェックを実行します。
     * 
     * <p>
     * このメソッドはxxx_checkメソッドが定義されている場合に実行します。
     * 
     * @param pmExec イベント名
     * @return true=正常 / false=チェックエラーで処理をキャンセルする
     * @throws RuleException 例外発生時
     */
    protected boolean check(final String pmExec) throws RuleException {
        // Method names are lower-cased, so event "Save" looks for save_check(); getMethod finds
        // only public no-argument methods, inherited ones included.
        String method = pmExec.toLowerCase() + "_check";

        try {
            // イベントメソッド実行
            DebuggerFactory.get().debug("#" + method + "()");
            Object ret = super.getClass().getMethod(method).invoke(this);

            // WebCommandUtil.isError judges the return value, and any return it does not judge an
            // error counts as passed.
            if (WebCommandUtil.isError(ret)) {
                DebuggerFactory.get().debug(" L error");
                return false;
            }

            return true;

        } catch (NoSuchMethodException wr) {
            // A missing check method counts as passed.
            DebuggerFactory.get().debug(" L skip");
            return true;

        } catch (Exception wr) {
            throw new RuleException(wr, "イベントの入力チェック処理で例外発生 - " + method);
        }
    }

    /**
     * 画面のイベントを実行します。
     * 
     * @param pmExec イベント名
     * @return true=正常 / false=エラーで処理をキャンセルする
     * @throws RuleException 例外発生時
     */
    protected boolean event(final String pmExec) throws RuleException {
        // Unlike check, a missing event method is not skipped: its NoSuchMethodException is
        // wrapped in a RuleException.
        final String method = pmExec.toLowerCase() + "_event";

        try {
            // イベントメソッド実行
            DebuggerFactory.get().debug("#" + method + "()");
            Object ret = getClass().getMethod(method).invoke(this);

            if (WebCommandUtil.isError(ret)) {
                DebuggerFactory.get().debug(" L error");
                return false;
            }

            return true;

        } catch (Exception wr) {
            throw new RuleException(wr, "イベントの処理で例外発生 - " + method);
        }
    }

    /**
     * 画面のイベントエラー処理を実行します。
     * 
     * <p>
     * このメソッドはxxx_errorメソッドが定義されている場合に実行します。
     * 
     * @param pmExec イベント名
     * @throws RuleException 例外発生時
     */
    protected void error(final String pmExec) throws RuleException {
        final String method = pmExec.toLowerCase() + "_error";
        final Method exe;

        try {
            // A missing error method ends the call without any action.
            exe = getClass().getMethod(method);

        } catch (NoSuchMethodException wr) {
            return; // ignore - メソッドがない場合は処理なし
        }

        try {
            // イベントメソッド実行
            DebuggerFactory.get().debug("#" + method + "()");

            // The error method gets its own begin after run has already cancelled, and its work is
            // committed unless its return is judged an error.
            begin();
            Object ret = exe.invoke(this);

            if (WebCommandUtil.isError(ret)) {
                cancel();

            } else {
                commit();
            }

        } catch (Exception wr) {
            throw new RuleException(wr, "イベントのエラー処理でエラーが発生 - " + method);
        }
    }

    // --- フィールド領域 --------------------------------------------------
    private String _processCode;
    private String _exec;
}

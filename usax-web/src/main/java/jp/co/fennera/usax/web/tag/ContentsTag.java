/*
 * Drives one JSP screen: doStart picks the screen's event object, checks access and runs the
 * event's load steps, and doClose fills an HTML master template and writes it as the response.
 * doStart gets the event in one of three ways: from the session on a first display, from the
 * request attribute on a postback, or from that event's next page on a screen change. A new event
 * is created by class name when none of these gives one. Events are stored in the session under
 * "USAX:frame@class", so the frame name in _frame decides which stored event is found. _contents
 * (filled through setContent) and _isPostBack (set in doStart) are read by doClose, so doStart
 * must run before doClose, and clear resets both for the next use of the tag.
 */
package jp.co.fennera.usax.web.tag;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import jp.co.fennera.usax.configuration.MessageResourceIF;
import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.io.FileIO;
import jp.co.fennera.usax.util.text.Crypt;
import jp.co.fennera.usax.web.WebAnnotations;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.context.WebUserInfo;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenControllerIF;
import jp.co.fennera.usax.web.event.io.UserIO;
import jp.co.fennera.usax.web.tag.util.BeanTracer;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;

/**
 * 画面JSPの親コンテンツとなるCustomTag.
 */
public final class ContentsTag extends AbstractCustomTag {

  /** @see java.io.Serializable */
  private static final long serialVersionUID = -2020L;

  static {
    // WebUserInfoの静的初期化(settings.userinfo.class未指定時の登録)を実行
    new WebUserInfo();
  }

  /* CustomTag Property */
  /**
   * 説明の設定(未使用).<br/>
   * @param pmText 説明
   */
  @Override
  public void setDescription(final String pmText) { /* NONE */ }

  /**
   * 共通マスタHTMLページの設定.<br/>
   * @param pmPage マスタHTMLページ ※未指定時は、"~/master.jsp"
   */
  public void setMaster(final String pmPage) {

    // Null or empty falls back to "~/master.jsp". The "~/" prefix is later replaced with the
    // context root path, both in getTemplate and on the rendered HTML.
    if (pmPage == null || pmPage.length() == 0) {
      this._master = "~/master.jsp";

    } else {
      // 先頭が「/」の場合
      if (pmPage.startsWith("/")) {
        // A leading slash means relative to the application root. For example, "/tpl/m.jsp"
        // becomes "~/tpl/m.jsp", so getTemplate handles it in its "~/" branch.
        this._master = new StringBuilder("~").append(pmPage).toString();

      // 上記以外の場合
      } else {
        // Any other value (a filesystem path, a URL, or a relative name such as "../m.jsp") is
        // kept as given and classified in getTemplate.
        this._master = pmPage;
      }
    }
  }

  /**
   * Titleの設定.<br/>
   * @param pmText Title ※未指定時は、"Universal X project"
   */
  public void setTitle(final String pmText) {

    // Null or empty gives the default title, which is why clear can reset this field by passing
    // null.
    if (pmText != null && pmText.length() != 0) {
      this._title = pmText;

    } else {
      this._title = "Universal X project";
    }
  }

  /**
   * Frame名の設定.<br/>
   * @param pmText Frame ※未指定時は、"default"
   */
  public void setFrame(final String pmText) {

    // The frame name is part of the session key "USAX:frame@class" and is echoed in the hidden
    // USAX_FRAME_NAME field, so changing it changes which stored event is found on the next
    // request.
    if (pmText != null && pmText.length() != 0) {
      this._frame = pmText;

    } else {
      this._frame = "default";
    }
  }

  /**
   * 画面JSPに対応するEventクラス名の設定.<br/>
   * @param pmBean CONTENTEXTに対応するEventクラス名
   */
  public void setBean(final String pmBean) { this._bean = pmBean; }

  /**
   * <code>CONTENTS</code>部分の(子)Clobのcodeの設定.<br/>
   * @param pmCode CustomTagで設定したcodeの値
   * @param pmText 結合する文字列
   */
  public void setContent(final String pmCode, final String pmText) {
    // Keys are template placeholder codes. A repeated code replaces the earlier text, and doClose
    // substitutes each key's text into the template.
    this._contents.put(pmCode, pmText);
  }

  /* AbstractCustomTag Method Override */
  /**
   * 同期画面用の判定処理(イベントクラスの生成・復元).<br/>
   */
  @Override
  protected int doStart() throws JspException {

    final HttpServletResponse response = super.getResponse();
    final HttpServletRequest request = super.getRequest();
    EventIF proc1stView;

    // The user context is cleared and restored from the session before anything else, so later
    // calls such as UserInfo.getUserInfo in getTemplate and doClose see this session's language
    // and country.
    try {
      /* ユーザー・コンテキストの初期化 */
      this.initialize();

      this.log.debug("***************************************************************************");
      this.log.debug("画面表示", this._bean);
      this.log.debug("***************************************************************************");
      this.log.debug("session", super.getSession().getId());
      // The same timer name is stopped in doClose's finally block and in this method's catch
      // block.
      this.log.startTimer("output");
      /* ユーザーI/Oインスタンス生成の準備 */
      final UserIO io = new UserIO(request, response);

      /* Eventクラスのインスタンス生成の準備 */
      final EventIF proc2ndView = (EventIF)request.getAttribute(EventIF.REQUESTKEY_CURRENT_EVENT);

      /* *****初回表示判定******* */

      // 2回目表示の準備なし＝初回表示
      if (proc2ndView == null) {
        /* INPUTイベントの起動 */
        final Map<String, Object> map = io.preInput();

        // マルチ・フレーム対応(優先する)
        if (map.containsKey("USAX_FRAME_NAME")) {
          // A frame name posted with the request takes priority over the tag attribute, so the
          // stored event is looked up under the posting frame.
          this.setFrame((String)map.get("USAX_FRAME_NAME"));
        }

        // SCREEN DEBUG指示を取得
        final String exec = (String)map.get("USAX_EVENT_EXEC");

        /* EventIFクラスの特定 */
        // SessionからEventIFを取得
        proc1stView = io.load(this._frame, this._bean);

        // SCREEN DEBUGモード
        if ("SCREEN DEBUG".equals(exec) && proc1stView != null) {
          // In SCREEN DEBUG mode a stored event is reused as it is: the scope check, the closed
          // check and input are all skipped. doClose later appends a bean trace for this mode.
          proc1stView.setEvent(exec);

        } else {
          // SCOPEチェック
          if (proc1stView != null) {

            // 画面イベントに設定したアノテーション(Scope)を取得
            final Annotation[] annotation = proc1stView.getClass().getAnnotations();

            // アノテーションが存在する場合
            if (annotation != null) {

              // 取得したアノテーション分Loop
              for (final Annotation tmp : annotation) {

                // 取得したアノテーションが指定のアノテーションか否か
                if (tmp instanceof WebAnnotations.PageScope == false) { continue; }

                // リクエスト・スコープの判定
                if ("request".equals(((WebAnnotations.PageScope)tmp).value())) {

                  // 分割アップロードとREQUEST SCOPEアノテーション同時利用チェック
                  if ("RESUMEDATA".equals(exec) || "REMOVEDATA".equals(exec)) {
                    // This is only a warning. The stored event is still discarded just below, so
                    // any partially uploaded data held in it is lost.
                    this.log.warning(new WebException("Request scopeでは分割アップロードは使用できません(Request scopeのため消えます)"));
                  }

                  // リクエスト・スコープ場合、強制的に新規生成させる指定
                  proc1stView = null;
                }
                // Only the first PageScope annotation is examined; the loop ends after it whether
                // or not its value was "request".
                break;
              }
            }
          }

          // This is reached when nothing was stored for this frame and bean, or when the event is
          // request-scoped. createPageEvent also saves the new event to the session.
          if (proc1stView == null) {
            this.log.debug("★ 新規イベント", this._bean);

            // 新規作成
            proc1stView = this.createPageEvent(this._bean);
          }

          // 画面イベントをRequest Scopeに保存
          request.setAttribute(EventIF.REQUESTKEY_CURRENT_EVENT, proc1stView);

          // 画面遷移チェック(Frame + Page)
          if (proc1stView.isClosed() == false) {
            /* SKIP TAG BODY(Template) */
            return BodyTag.SKIP_BODY;
          }

          // Execution reaches here only when isClosed returned true; an event that is not closed
          // makes the tag skip its body above. doClose sets this flag back to false after
          // rendering.
          proc1stView.setInitialize(true);

          /* LOAD依存Information */
          // サーバ側処理情報初期化
          proc1stView.setBackPage(null);
          // Clears the back page and event command left by an earlier request, so input and
          // page_load start without them.
          proc1stView.setEvent(null);

          // ユーザーI/O指定
          proc1stView.setUserIO(io);

          // 自動読込み指定(query-auto-loading)、または分割アップロード時はINPUTを実行
          String auto = ResourceFactory.get().get("query-auto-loading");
          // Input runs when query-auto-loading is unset or "true". Boolean.valueOf gives false for
          // any other text, for example "false" or "yes", and then input runs only for RESUMEDATA
          // or REMOVEDATA uploads.
          if (auto == null  || Boolean.valueOf(auto) || "RESUMEDATA".equals(exec) || "REMOVEDATA".equals(exec)) {
            proc1stView.input();
          }
        }

        // The event is stored again because the SCREEN DEBUG path never reached the earlier
        // setAttribute.
        request.setAttribute(EventIF.REQUESTKEY_CURRENT_EVENT, proc1stView);

      // 2回目以降の表示＝ポストバック
      } else {

        // 事前にRequest Scopeにあるイベントクラスを取得
        proc1stView = proc2ndView;

        // 同一画面(ポストバック)か否かの判定
        this._isPostBack = this._bean.equals(proc2ndView.getClass().getName());

        // 次画面で指定されたイベントクラスを取得
        if (this._isPostBack == false) {
          /* 次画面に遷移した場合の処理 ************************************* */
          // 次画面で指定されたイベントクラスを取得
          proc1stView = proc2ndView.getNextPage();

          // 画面に指定されたイベントクラスがない場合
          if (proc1stView == null) {
            // This happens when the previous event names no next page. An event for this tag's
            // bean is created and saved under the current frame.
            this.log.debug("★ 新規イベント", this._bean);

            // 指定のイベントクラスが存在しない場合、新規生成
            proc1stView = this.createPageEvent(this._bean);
          }

          // Request Scopeに次画面イベントを格納
          request.setAttribute(EventIF.REQUESTKEY_CURRENT_EVENT, proc1stView);
          /* ---------------------------------------------------- */
        }

        // An event that is not closed gets message COM9002 and the body is skipped; this stops a
        // screen being shown while its event is still open.
        try {

          // Event(次画面)を整合性チェックを行う
          if (proc1stView.isClosed() == false) {

            // 現在表示するEventクラスに対して発行
            // ページの遷移(Frame + Page)が指定されていますが、直接アクセスされた可能性が有る為、次画面への遷移を止めます。
            final MessageIF msg = proc1stView.getMessage();
            msg.addError(msg.getMessageResource().get("COM9002"));

            /* SKIP TAG BODY */
            return BodyTag.SKIP_BODY;
          }
        } catch (final Exception ex) {
          // Failures here are wrapped in WebException, which the outer catch wraps again as a
          // JspException.
          throw new WebException(ex, "二重起動の確認中に例外が発生しました");
        }
      }

      /* ************ 表示直前共通処理(マルチFrame/Event対応) ************* */
      super.setPageEvent(proc1stView);

      /* アプリケーション権限チェック */
      final AttributeResourceIF attr = proc1stView.getAttributeResource();

      // グループ別権限の設定(対象範囲：画面単位)
      if (attr.hasAttribute(new StringBuilder(String.valueOf(this._bean)).append("@GroupAuthority").toString())) {
        // The attribute key is the bean name plus "@GroupAuthority", for example
        // "a.B@GroupAuthority". The attribute's name becomes the group authority that isVisibility
        // checks below.
        super.setVisibleGroupAuthority(attr.getAttribute(new StringBuilder(String.valueOf(this._bean)).append("@GroupAuthority").toString()).getName());
      }
      // 個人別権限の設定(対象範囲：画面単位)
      if (attr.hasAttribute(new StringBuilder(String.valueOf(this._bean)).append("@Authority").toString())) {
        // This works the same way with the "@Authority" suffix, for per-user authority.
        super.setVisibleAuthority(attr.getAttribute(new StringBuilder(String.valueOf(this._bean)).append("@Authority").toString()).getName());
      }

      // 閲覧権限がない場合
      if (super.isVisibility() == false) {
        /* タイムアウト時処理(初期画面を強制表示させる) */
        this.timeout(io);

        /* SKIP TAG BODY */
        return BodyTag.SKIP_BODY;
      }

      /* 画面遷移先の指定 */
      final String root = request.getContextPath();
      final String path = request.getRequestURI();
      // Strips the context path from the URI. For example, context "/app" and URI
      // "/app/a/view.jsp" give page "/a/view.jsp"; the URI is expected to start with the context
      // path.
      proc1stView.setPage(path.substring(root.length()));

      this.log.debug("画面", proc1stView.getPage());

      this.log.debug("#output()");
      // EVENT入出力インスタンスを指定
      proc1stView.setUserIO(io);
      // If begin or page_load throws, the event is closed so that the next request does not find
      // it still open, and the exception goes on to the outer catch.
      try {
        // 事前処理
        proc1stView.begin();
        // 画面事前処理
        proc1stView.page_load();
      } catch (final Exception ex) {
        // 失敗したイベントは閉じる(次の表示・操作を二重起動としない)
        proc1stView.close();
        throw ex;
      }

      // The event command, which page_load may have set, decides whether this request is a step of
      // a chunked upload.
      final String exec = proc1stView.getEvent();
      // 分割アップロード：途中経過判定のため処理を返す
      if ("RESUMEDATA".equals(exec)) {
        // アップロードした分割Fileを最後のFileに追加
        this.resumeUploadFile(proc1stView);
        // Upload steps are treated as postbacks, so doClose reports SUCCESS or ERROR with the
        // rewrite list instead of NEXTVIEW.
        this._isPostBack = true;

        // Returns the same value as the normal path, but skips the REMOVEDATA check below.
        return 2;

      }
      // 分割アップロード：項目破棄
      if ("REMOVEDATA".equals(exec)) {
        // アップロードした分割Fileを破棄
        this.removeUploadFile(proc1stView);
        this._isPostBack = true;
      }

      return 2;

    } catch (final Exception ex) {
      // Every failure, including WebException from the nested steps, is turned into a single
      // JspException after the timer is stopped.
      this.log.stopTimer("output");

      throw new JspException("画面(JSP)の表示に失敗しました", ex);
    }
  }


  /**
   * 画面表示処理(コントロールのレンダリング).<br/>
   */
  @Override
  protected int doClose() throws JspException {

    // 画面イベントクラスを取得
    final EventIF page = super.getPageEvent();
    // Nothing is rendered when no page event has been set on the tag.
    if (page == null) { return Tag.EVAL_PAGE; }
    final String exec = page.getEvent();
    try {
      // The master template is fetched on each render through getTemplate, which uses the current
      // user's country and language.
      final StringBuilder html = new StringBuilder(this.getTemplate());

      /* CONTENTSのキー一覧を取得 */
      final List<String> keys = new ArrayList<String>(this._contents.keySet());
      /* <title>タグの置換 */
      HTMLTemplate.conversion(html, this._title, "USAX_TITLE");

      /* 再描写用の項目取得 */
      final ScreenControllerIF ctrl = page.getPageCtrl();
      // The controller's rewrite list is joined into the result marker on postbacks and then
      // cleared.
      final List<String> rewirte = ctrl.getRewriteList();
      /* メッセージ情報の取得 */
      final MessageIF msg = page.getMessage();

      /* メッセージ処理の取得＆置換 */
      if (msg.hasError()) {

        // POSTBACKの場合
        if (this._isPostBack) {

          // リライト指示があれば、再描写
          if (rewirte.size() != 0) {
            // For example, errors on a postback with the rewrite list ["a","b"] produce
            // "ERROR/REWRITE:a,b" in USAX_MESSAGE_RESULT.
            final StringBuilder buff = new StringBuilder("ERROR/REWRITE:");
            for (int i = 0, s = rewirte.size(); i < s; i++) {
              if (i != 0) { buff.append(","); }
              buff.append(rewirte.get(i));
            }
            ctrl.clearRewrite();
            HTMLTemplate.conversion(html, buff.toString(), "USAX_MESSAGE_RESULT");

          // リライトなし
          } else {
            HTMLTemplate.conversion(html, "ERROR", "USAX_MESSAGE_RESULT");
          }

        // 画面遷移ありの場合
        } else {
          // A non-postback display (arriving from another screen) reports ERROR/NEXTVIEW whatever
          // the rewrite list holds, and that list is left as it is.
          HTMLTemplate.conversion(html, "ERROR/NEXTVIEW", "USAX_MESSAGE_RESULT");
        }

      // エラーメッセージなし
      } else {

        // POSTBACKの場合
        if (this._isPostBack) {

          // リライト指示があれば、再描写
          if (rewirte.size() != 0) {

            // This mirrors the error branch with a SUCCESS prefix, for example
            // "SUCCESS/REWRITE:a,b".
            final StringBuilder buff = new StringBuilder("SUCCESS/REWRITE:");
            for (int i = 0, s = rewirte.size(); i < s; i++) {
              if (i != 0) { buff.append(","); }
              buff.append(rewirte.get(i));
            }
            ctrl.clearRewrite();
            HTMLTemplate.conversion(html, buff.toString(), "USAX_MESSAGE_RESULT");

          // リライトなし
          } else {
            HTMLTemplate.conversion(html, "SUCCESS", "USAX_MESSAGE_RESULT");
          }

          // 再描写リストの初期化
          rewirte.clear();

        // 画面遷移ありの場合
        } else {
          // On a screen change without errors the marker is SUCCESS/NEXTVIEW.
          HTMLTemplate.conversion(html, "SUCCESS/NEXTVIEW", "USAX_MESSAGE_RESULT");
        }
      }
      /* 表示情報の置換 */
      // メッセージ情報を一括置換(表示用)
      final String msgTxt = HTMLTag.conversionHTMLText(msg.toString());
      // Message text is HTML-escaped before insertion, while the mapping from fields to messages
      // is JSON-encoded for USAX_MESSAGE_FIELD.
      HTMLTemplate.conversion(html, msgTxt, "USAX_MESSAGES");
      // メッセージ情報を一括置換(フィールド関連付用)
      final String msgKey = HTMLTag.conversionJsonValue(msg.toFields());
      HTMLTemplate.conversion(html, msgKey, "USAX_MESSAGE_FIELD");

      // SCREEN DEBUGモード
      if ("SCREEN DEBUG".equals(exec)) {
        // 画面置換コメント
        String trace = "<!--@USAX_SCREEN_DEBUG-->";
        // 改行追加
        trace = new StringBuilder(String.valueOf(trace)).append(System.getProperty("line.separator")).toString();
        // Bean情報に追記
        trace = new StringBuilder(String.valueOf(trace)).append(BeanTracer.trace(page)).toString();
        // 画面(JSP)に置換
        HTMLTemplate.conversion(html, trace, "USAX_SCREEN_DEBUG");

      // 通常表示の場合
      } else {
        // #Page更新のため処理開始時間を退避(排他制御用)
        page.setProcessCode(String.valueOf(System.currentTimeMillis()));
     }

      // Eventクラスを保存
      this.savePageEvent(page);
      {
        /* システム制御用情報 */
        final StringBuilder sys = new StringBuilder();
        // 排他制御用キー
        {
          // The process code set just above (current milliseconds, or left unchanged in SCREEN
          // DEBUG mode) goes into USAX_PROCESS_ID and into the security hash. The event was saved
          // to the session first, so the stored copy carries the same code.
          final HTMLTag tmp = new HTMLTag("input");
          tmp.setAttribute("type", "hidden");
          tmp.setAttribute("id", "USAX_PROCESS_ID");
          tmp.setAttribute("name", "USAX_PROCESS_ID");
          tmp.setAttribute("value", page.getProcessCode());
          sys.append(tmp.toString()).append("\n");
        }
        // 変更状態保持用項目
        {
          final HTMLTag tmp = new HTMLTag("input");
          tmp.setAttribute("type", "hidden");
          tmp.setAttribute("id", "USAX_IS_UPDATED");
          tmp.setAttribute("name", "USAX_IS_UPDATED");
          // The event's updated state is sent as "1" or "0".
          tmp.setAttribute("value", (page.isUpdated() ? "1" : "0"));
          sys.append(tmp.toString()).append("\n");
        }
        // 遷移元フレーム名
        {
          final HTMLTag tmp = new HTMLTag("input");
          tmp.setAttribute("type", "hidden");
          tmp.setAttribute("id", "USAX_FRAME_NAME");
          tmp.setAttribute("name", "USAX_FRAME_NAME");
          // _frame may have been switched to the event's own frame by savePageEvent just above.
          tmp.setAttribute("value", this._frame);
          sys.append(tmp.toString()).append("\n");
        }
        // [処理画面のクラス]Event情報
        {
          final HTMLTag tmp = new HTMLTag("input");
          tmp.setAttribute("type", "hidden");
          tmp.setAttribute("id", "USAX_EVENT_NAME");
          tmp.setAttribute("name", "USAX_EVENT_NAME");
          // The event class name is escaped as a form value before it is written into the
          // attribute.
          tmp.setAttribute("value", HTMLTag.conversionFormValue(page.getClass().getName()));
          sys.append(tmp.toString()).append("\n");
        }
        // [処理画面」のJSP情報
        {
          final HTMLTag tmp = new HTMLTag("input");
          tmp.setAttribute("type", "hidden");
          tmp.setAttribute("id", "USAX_EVENT_PAGE");
          tmp.setAttribute("name", "USAX_EVENT_PAGE");
          tmp.setAttribute("value", page.getPage());
          sys.append(tmp.toString()).append("\n");
        }
        // セキュリティ情報(HASH)
        {
          final String hash = new StringBuilder(String.valueOf(this._frame))
                     .append("@").append(page.getClass().getName())
                     .append("(").append(page.getPage()).append(")")
                     .append(page.getProcessCode())
                     .toString();
          final HTMLTag tmp = new HTMLTag("input");
          tmp.setAttribute("type", "hidden");
          tmp.setAttribute("id", "USAX_SECURITY_HASH");
          tmp.setAttribute("name", "USAX_SECURITY_HASH");
          tmp.setAttribute("value", Crypt.toHash(hash));
          sys.append(tmp.toString()).append("\n");
        }

        // マルチFrame対応
        HTMLTemplate.conversion(html, sys.toString(), "USAX_SYSTEM_INFORMATION");

        // Event Servlet
        if (super.getRequest().isRequestedSessionIdFromCookie()) {
          // When the session ID came from a cookie the event path is used as it is. Otherwise
          // encodeURL may add the session ID to the URL so that the event servlet can find the
          // session. The "~/" prefix is replaced later in either case.
          HTMLTemplate.conversion(html, "~/event", "USAX_EVENTPATH");

        } else {
          HTMLTemplate.conversion(html, super.getResponse().encodeURL("~/event"), "USAX_EVENTPATH");
        }
      }

      // CONTENTS(所有子Clob)の置換
      for (final String k : keys) { HTMLTemplate.conversion(html, this._contents.get(k), k); }

      /* 定型ボタン・コマンド情報 */
      HTMLTemplate.conversionCommandText(html, page);

      /* 画面イベント名 */
      // 画面イベントのクラスを取得(完全パッケージ名)
      String product = page.getClass().getName();
      // パッケージ区切りを含む場合、最下位(Bean名のみ)を取得
      if (-1 < product.lastIndexOf(".")) {
        // Keeps only the simple class name, for example "a.b.Sample" becomes "Sample"; a name
        // without a dot is used whole.
        product = product.substring(product.lastIndexOf(".") + 1);
      }
      HTMLTemplate.conversion(html, product, "USAX_PRODUCT_ID");

      /* 画面使用ユーザ情報 */
      final UserInfo info = UserInfo.getUserInfo();
      // User code and name come from the user context that initialize restored at the start of
      // doStart.
      HTMLTemplate.conversion(html, info.getUserCode(), "USAX_USERCODE");
      HTMLTemplate.conversion(html, info.getUserName(), "USAX_USERNAME");

      // 終了イベント
      page.page_end();
      // 入出力データのコミット処理
      page.commit();

      // HTML上の「~/」表記を実際のパスに置換
      final String text = html.toString().replace("~/", this.getRootPath("/"));

      // page_end and commit run before anything is written, and "~/" has just been replaced by the
      // root path: "~/event" becomes "/app/event" for context "/app", or "/event" when the context
      // is the root.
      final JspWriter out = super.getWriter();
      // ★出力前にBufferをクリアする(JSPが出力・その後Tag側が出力の場合、二重出力されるのを防ぐ)
      out.clear();

      // 画面表示(Response返却)
      out.print(text.trim());

      // 初期化フラグを指定
      page.setInitialize(false);

      // 次画面・イベント指定をクリア
      page.setNextPage(null);
      // Next page, event command and messages are cleared so the event stored in the session
      // starts clean on the next request.
      page.setEvent(null);

      // 次処理へのMessageが設定されている場合、Messageを削除
      page.getMessage().clear();

    } catch (final Exception ex) {
      // A failure anywhere in rendering, including in the template fetch, page_end or commit,
      // reaches this catch and is reported as a JspException.
      throw new JspException("画面(JSP)の表示に失敗しました", ex);

    } finally {
      // The finally block always detaches the UserIO and closes the event, even after a failure. A
      // failure while closing is only logged, so it never replaces the result or the original
      // exception.
      this.log.stopTimer("output");
      try {
        page.setUserIO(null);
        page.close();

      } catch (final Exception ex) {
        this.log.warning("切断時にエラーを検出", ex);
      }
    }

    return Tag.EVAL_PAGE;
  }

  /* AbstractCustomTag Method */
  @Override
  protected void clear() {
    // Resets every attribute through its setter, giving master "~/master.jsp", the default title,
    // frame "default" and a null bean. The constructor calls this, so a new tag starts with these
    // defaults.
    this.setMaster(null);
    this.setTitle(null);
    this.setFrame(null);
    this.setBean(null);
    this._isPostBack = false;

    // 所有CONTENTS情報を初期化
    this._contents.clear();
  }

  /**
   * Constructor.
   */
  public ContentsTag() { this.clear(); }

  /* Private Method */
  private EventIF createPageEvent(final String pmName) throws JspException {

    // Loads the class by name through its public no-argument constructor. A class that is missing
    // or does not implement EventIF fails inside the try and is reported with the bean name. The
    // new event is bound to the current frame and saved to the session before it is returned.
    try {
      @SuppressWarnings("unchecked")
      final Class<EventIF> type = (Class<EventIF>)Class.forName(pmName);
      final EventIF ret = type.getConstructor().newInstance();

      // フレーム名指定
      ret.setFrame(this._frame);

      // 生成した画面イベントクラスを保存
      this.savePageEvent(ret);

      return ret;

    } catch (final Exception ex) {
      throw new JspException("[実装の問題]指定のイベント・クラスが生成できません - " + this._bean, ex);
    }
  }

  private void savePageEvent(final EventIF pmEvent) throws JspException {

    final String frame = pmEvent.getFrame();
    final String name = pmEvent.getClass().getName();

    // After storing, _frame is switched to the event's frame if they differ, so the fields
    // rendered later and later lookups use that frame.
    try {
      super.getSession().setAttribute(
                  new StringBuilder("USAX:").append(frame)
                                    .append("@").append(name)
                                    .toString(), pmEvent);

      // 現在のFrame名に指定(次画面も同一Frameの前提)
      if (this._frame.equals(frame) == false) { this.setFrame(frame); }

    } catch (final Exception ex) {
      throw new JspException("[実装の問題]指定のイベント・クラスが生成できません - " + this._bean, ex);
    }
  }

  /**
   * Prefixes a path with the context root. For example, context "/app" with "/" gives "/app/",
   * with "/x.jsp" gives "/app/x.jsp", and "/app/x.jsp" is returned unchanged.
   */
  private String getRootPath(final String pmPath) {
    // CustomTagのRequest情報を取得
    final HttpServletRequest request = super.getRequest();

    // Context情報を取得
    String root = request.getContextPath();

    // An empty context path (application deployed at the root) is treated as "/", so with "/" the
    // result is "/".
    if (root == null || root.length() == 0) {
      root = "/";
    }

    // 一番最後がルートパスの場合
    if ("/".equals(root) == false && root.endsWith("/")) {

      // Root部 - Path部のみに置換
      root = root.substring(0, root.length() - 1);
    }

    // With no path given, only the root is returned, without a trailing slash unless the root is
    // "/".
    if (pmPath == null || pmPath.length() == 0) {
      // 何も指定がない場合
      return root;

    } else if (pmPath.startsWith(root)) {
      // 既にルート部がある場合
      return pmPath;
    }

    // The path is expected to start with "/"; "x.jsp" with root "/app" would give "/appx.jsp".
    return new StringBuilder(String.valueOf(root)).append(pmPath).toString();
  }

  private StringBuilder getTemplate() throws RuleException {

    // CustomTagのRequest情報を取得
    final HttpServletRequest request = super.getRequest();

    try {
      // パス記号を展開
      final String path;

      // そのままのパスで判断する
      if (new File(this._master).exists()) {
        // A value naming an existing file on the server's filesystem is used directly.
        path = this._master;

      // URL指定の場合
      } else if (this._master.startsWith("http://") || this._master.startsWith("https://")) {
        // http and https URLs are passed to HTMLTemplate.get unchanged.
        path = this._master;

      // ファイル相対指定の場合
      } else {

        // リクエストURIを取得
        String host = request.getRequestURL().toString();

        // URI部を切り取ってHOST部のみに編集
        host = host.substring(0, host.indexOf(request.getRequestURI()));

        // グローバル指定の場合
        if (this._master.startsWith("~/")) {

          // URIとルートパス変換治具
          path = new StringBuilder(String.valueOf(host)).append(this._master.replace("~/", this.getRootPath("/"))).toString();

        // ローカルパス指定の場合
        } else {

          /* --------------------------------------------------------------------------
           * アプリケーション名以下のパスに編集
           */

          // 起動画面のフルパス名を取得
          String base = request.getRequestURL().toString();

          // ContextPathを取得
          final String root = this.getRootPath("/");

          // 絶対パス指定 or 相対パス指定の場合
          if (this._master.startsWith("/") || this._master.startsWith("./") || this._master.startsWith("../")) {

            // 以降の処理でルートからのパスに相対パス指定されるのを回避する為
            // ROOTパス(ソースファイル取得用のパス)を除外する
            if ("/".equals(root) == false) { base = base.substring(base.indexOf(root) + root.length()); } else { base = base.substring(host.length() + root.length()); }

            // パスを"/"で分割し、階層数を取得
            final String[] part = base.split("/");
            int len = part.length;

            //　相対パス指定のパス名を指定 ex.["./"/"../"]=[2/A/./B/Z.txt]
            final StringBuilder temp = new StringBuilder(this._master);

            //　同じ階層を示すパターンか否かのチェック
            //　同じ階層→"./"、一つ上の階層→"../"で評価
            while (temp.indexOf("./") > -1) {

              // 探求すべき階層があるか否かの判定(検索総数より階層が多い場合、即FileNotFound)
              // File指定が、本ファイルまで遡って、まだ"../"があると処理できません
              if (len <= 0) {
                // More "../" steps than there are directory levels end the search with
                // FileNotFoundException, which is reported as a WebException.
                throw new FileNotFoundException(new StringBuilder("file not found - ").append(this._master).toString());
              }

              /* *
               * 指定ファイルの先頭文字列を確認
               */
              // 先頭が"./" →　同じ階層を示す文字列のためそのまま
              if (temp.substring(0, "./".length()).equals("./")) {

                // 先頭"./"の削除
                temp.delete(0, "./".length());

              // 先頭が"../" →　当ソースの1つ上の階層を示す文字列のため一度検索階層のポイント(基底点)を上げる
              } else if (temp.substring(0, "../".length()).equals("../")) {

                // 先頭"../"の削除
                temp.delete(0, "../".length());

                // 先頭が"../"であれば、一つ上の階層を示すため比較ポイントを一つ上げる
                len--;

              // 先頭が"./"でも"../"でもない場合は、ベース位置が推定できないため終了させる
              } else {
                // The loop stops at the first leading segment that is neither "./" nor "../".
                break;
              }
            }

            // スラッシュで区切った階層の中で、一つ上の階層基準で切り取った残りの階層分を再組み立て
            for (int i = len - 1; i > 0; i--) {
              // Puts back the directories up to level len - 1, skipping the page's own file name
              // in the last part.
              temp.insert(0, "/").insert(0, part[i - 1]);
            }

            // URLのルートパスとHOST部を追加
            temp.insert(0, root).insert(0, host);
            // The host and root path go in front, giving a full URL for HTMLTemplate.get.
            path = temp.toString();

          // 上記以外の場合
          } else {
            // Other relative names, such as "m.jsp" without a "./" prefix, are passed on
            // unchanged.
            path = this._master;
          }
        }
      }

      final UserInfo userInfo = UserInfo.getUserInfo();
      // The template is requested for the current user's country and language, so the result can
      // differ by locale.
      return new StringBuilder(HTMLTemplate.get(path, userInfo.getCountry(), userInfo.getLanguage()));

    } catch (final Exception ex) {
      // Any failure in building the path or fetching the template is reported as a single
      // WebException.
      throw new WebException(ex, "HTMLテンプレートの取得に失敗しました");
    }
  }

  /**
   * Runs once per display. A saved UserInfo is reinstated; otherwise a new one is given a language
   * and country and stored in the session for later screens.
   */
  private void initialize() throws RuleException {

    final HttpServletRequest request = super.getRequest();
    final HttpSession session = super.getSession();

    // UserContextを一度、初期化
    UserContext.get().clear();

    try {
      // 保存中のユーザーコンテキストを取得
      UserInfo userInfo = (UserInfo)session.getAttribute(UserInfo.CONTEXT_SAVE_KEY);

      // 未設定の場合
      if (userInfo == null) {
        // ブラウザ情報
        final Locale locale = request.getLocale();

        // 定義情報
        final ResourceIF conf = ResourceFactory.get();
        String language = conf.get("locale.default.language");
        String country = conf.get("locale.default.country");

        // 未指定の場合は、ブラウザから
        if (language == null || language.length() == 0) { language = locale.getLanguage(); }
        // The language falls back from configuration to the browser and then to "en". The country
        // has no final default, so it can stay empty when the browser sends none.
        if (language == null || language.length() == 0) { language = "en"; }
        if (country == null || country.length() == 0) { country = locale.getCountry(); }

        // 初期化
        userInfo = UserInfo.getUserInfo();
        userInfo.setLanguage(language);
        userInfo.setCountry(country);

        // 次画面用に保存
        session.setAttribute(UserInfo.CONTEXT_SAVE_KEY, userInfo);

      // 設定済みの場合
      } else {
        // Makes the session's saved UserInfo the current one for this request.
        UserInfo.setUserInfo(userInfo);
      }

    } catch (final Exception ex) {
      // A failure here is wrapped in WebException with an empty message.
      throw new WebException(ex, "");
    }
  }

  /**
   * Runs when the screen's access check fails: the configured timeout event is executed and the
   * browser is redirected to that event's next page.
   */
  private void timeout(final UserIO pmIO) throws RuleException {

    final HttpServletResponse response = super.getResponse();
    final HttpSession session = super.getSession();

    this.log.debug("============================================================");
    this.log.debug("[ERROR]必要な権限が確認できませんでした");
    this.log.debug("============================================================");

    final ResourceIF conf = ResourceFactory.get();

    // タイムアウト処理クラス取得
    final String time;
    try {
      // Both a missing value and a failed configuration lookup end in the same WebException, which
      // tells the reader to check session.timeout.event.
      time = conf.get("session.timeout.event");
      if (time == null || time.length() == 0) {
        throw new IllegalStateException("[実装の問題]Sessionタイムアウトの処理クラスが未設定です");
      }

    } catch (final Exception ex) {
      final String eMsg = "[実装の問題]Sessionタイムアウトの設定が正しくありません";
      final String help = "(common.propertiesのsession.timeout.eventを確認してください)";
      throw new WebException(eMsg + help);
    }

    // タイムアウトClass起動
    try {
      // The configured class must have a public no-argument constructor and implement EventIF.
      final Class<?> c = Class.forName(time);
      final EventIF page = (EventIF)c.getConstructor().newInstance();

      // タイムアウトEvent実行
      super.setPageEvent(page);

      // The finally block detaches the UserIO and closes the timeout event even when begin,
      // page_load or commit fails. The next page is then stored under "USAX:frame@class" with the
      // current frame, and its page becomes the redirect target.
      try {
        page.setUserIO(pmIO);
        page.begin();
        page.page_load();
        page.commit();

      } finally {
        page.setUserIO(null);
        page.close();
      }

      // タイムアウトEventの遷移先を取得
      final EventIF next = page.getNextPage();

      // タイムアウト時のEventをSession格納
      session.setAttribute(new StringBuilder("USAX:").append(this._frame).append("@").append(next.getClass().getName()).toString(), next);

      // ページ遷移
      response.sendRedirect(this.getRootPath(next.getPage()));

    } catch (final Exception ex) {
      // Any failure while starting the timeout event, storing its next page or redirecting is
      // wrapped with a hint to check session.timeout.event.
      final String eMsg = "[実装の問題]Sessionタイムアウトの処理クラスの起動に失敗しました";
      final String help = "(common.propertiesのsession.timeout.eventを確認してください)";
      throw new WebException(ex, eMsg + help);
    }
  }

  /**
   * Joins one upload chunk (USAX_TEMPORARY_FILE) onto the accumulated file
   * (USAX_TEMPORARY_RESUME), and on the last chunk moves the result into the target field.
   */
  private void resumeUploadFile(final EventIF pmBean) throws RuleException {

    final Values.BValue blob = pmBean.getBlob("USAX_TEMPORARY_FILE");
    Values.BValue resume = pmBean.getBlob("USAX_TEMPORARY_RESUME");
    try {
      // 初回アップロード時は、そのまま登録
      if (resume == null) {
        // The first chunk becomes the accumulated blob itself, with no copying.
        resume = blob;
        pmBean.setBlob("USAX_TEMPORARY_RESUME", blob);

      // 既にアップロード済みの場合は、末尾に追記
      } else {
        try {
          // Later chunks are appended to the accumulated file (the FileOutputStream is opened in
          // append mode), and the incoming chunk's blob is closed afterwards whether or not the
          // copy succeeds.
          FileIO.copyStream(new FileOutputStream(resume.getFile(), true), blob.getInputStream());

        } finally {
          blob.close();
        }
      }

      // 追記指示がない(最終分割)場合は、項目に登録
      if (pmBean.getBoolean("USAX_TEMPORARY_APPEND") == false) {
        // When USAX_TEMPORARY_APPEND is false the upload is complete. For field code "photo", the
        // file name goes to "photo_path" and the blob to "photo_file".
        final String code = pmBean.getString("USAX_TEMPORARY_FIELD");
        final String name = pmBean.getString("USAX_TEMPORARY_NAME");
        final String file = new StringBuilder(String.valueOf(code)).append("_file").toString();

        if (resume != null) {
          // ファイル名の保持
          pmBean.setString(new StringBuilder(String.valueOf(code)).append("_path").toString(), name);
          // ファイル実体の保持
          pmBean.setBlob(file, resume);
        }

        // 項目初期化
        pmBean.setBlob("USAX_TEMPORARY_RESUME", null);
        // The temporary upload items are reset so that a later upload starts fresh.
        pmBean.setBlob("USAX_TEMPORARY_APPEND", null);
        pmBean.setBlob("USAX_TEMPORARY_FIELD", null);
        pmBean.setBlob("USAX_TEMPORARY_NAME", null);
      }

    } catch (final Exception ex) {

      // アップロード失敗の場合も保存領域を初期化
      pmBean.setBlob("USAX_TEMPORARY_RESUME", null);

      // アップロード済みFileを削除
      if (resume != null) { resume.close(); }

      // エラーメッセージの追加
      final MessageResourceIF msgs = pmBean.getMessage().getMessageResource();
      // On failure the accumulated file is closed, the stored chunk state is dropped, and message
      // COM9100 is added. USAX_TEMPORARY_FILE is cleared in every case.
      pmBean.getMessage().addError(msgs.get("COM9100"));

    } finally {

      // アップロード情報の削除
      pmBean.setBlob("USAX_TEMPORARY_FILE", null);
    }
  }

  /**
   * Discards an upload for the field named in USAX_TEMPORARY_FIELD. For code "photo", the blob in
   * "photo_file" is closed and "photo", "photo_path" and "photo_file" are set to null.
   */
  private void removeUploadFile(final EventIF pmBean) throws RuleException {
    final String code = pmBean.getString("USAX_TEMPORARY_FIELD");
    final String file = new StringBuilder(String.valueOf(code)).append("_file").toString();

    Values.BValue b;
    if ((b = pmBean.getBlob(file)) != null) {
      b.close();
    }

    // アップロード済みの値を削除
    pmBean.setObject(new StringBuilder(String.valueOf(code)).append("_path").toString(), null);
    // The field's own value is cleared along with its path and file entries.
    pmBean.setObject(code, null);
    pmBean.setObject(file, null);

    // 項目初期化
    pmBean.setBlob("USAX_TEMPORARY_RESUME", null);
    pmBean.setBlob("USAX_TEMPORARY_APPEND", null);
    pmBean.setBlob("USAX_TEMPORARY_FIELD", null);
    pmBean.setBlob("USAX_TEMPORARY_NAME", null);
  }

  /* Property */
  private final Map<String, String> _contents = new HashMap<String, String>();
  /**
   * Set in doStart (same bean name, or an upload step) and read in doClose to choose between
   * REWRITE and NEXTVIEW results.
   */
  private boolean _isPostBack;
  /**
   * Holds the master template location as normalised by setMaster, with a "~/" prefix for paths
   * from the application root.
   */
  private String _master;
  private String _title;
  /**
   * Holds the frame name used in session keys and hidden fields; it can be changed by the posted
   * USAX_FRAME_NAME and by savePageEvent.
   */
  private String _frame;
  /**
   * Holds the event class name. It is compared with the request's event class to detect a postback
   * and is used to create new events.
   */
  private String _bean;

  /* Debugger Member */
  final DebuggerIF log = DebuggerFactory.get();
}

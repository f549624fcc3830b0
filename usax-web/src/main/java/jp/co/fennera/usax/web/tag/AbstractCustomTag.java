/*
 * Base for the framework's JSP tags. Subclasses supply doStart, doClose and clear, and
 * doStartTag/doEndTag wrap them so that any failure becomes a JspException. That exception is kept
 * in _ex and in the request attribute "usax.exception". The class holds the shared attributes: id,
 * css, the visible and disable flags, and the authority strings. isVisibility checks these against
 * the current UserInfo, and doEndTag resets most of them after every use. getAddress builds a
 * "$"-joined address by prefixing the address of an enclosing list column or CurrentTag.
 */
package jp.co.fennera.usax.web.tag;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTagSupport;
import javax.servlet.jsp.tagext.Tag;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.tag.list.ListColumnIF;

/**
 * USAXカスタムタグ、抽象クラスです.
 */
public abstract class AbstractCustomTag extends BodyTagSupport {

  private static final long serialVersionUID = 2015L;

  /**
   * 例外をタグ終了時に評価します.
   */
  protected JspException _ex;

  /**
   * タグ処理で発生した例外を格納するリクエスト属性名.
   */
  private final static String USAX_EXCEPTION = "usax.exception";

  /**
   * 画面要素の説明を設定します.
   * @param pmText 説明
   */
  public void setDescription(String pmText) {
  }

  /**
   * 画面要素のアドレスを取得します(id$?$?の組み合わせで提供を受けます).
   * @return アドレス名
   */
  public String getAddress() {
    String id = _id;
    // A null or empty id gives no address. Callers such as LabelTag then skip bean lookup and the
    // client id.
    if (_id == null || _id.length() == 0) {
      return null;
    }
    Tag ts = super.getParent();
    // VisibleTag ancestors are skipped, so wrapping a tag in a visible tag does not change its
    // address.
    while (ts instanceof VisibleTag) {
      ts = ts.getParent();
    }
    if (ts instanceof ListColumnIF) {
      // Example: id "NAME" inside a CurrentTag whose address is "CUSTOMER" gives "CUSTOMER$NAME".
      // Nested parents chain further, since the parent's own getAddress applies the same rule.
      id = ((ListColumnIF)ts).getAddress() + "$" + _id;
    } else if (ts instanceof CurrentTag) {
      id = ((CurrentTag)ts).getAddress() + "$" + _id;
    }
    return id;
  }

  /** ID. */
  private String _id;

  /**
   * ID を取得します.
   * @return IDのセット状態
   */
  public String getId() {
    return _id;
  }

  /**
   * IDをセットします(大文字に変換されます).
   * @param pmText ID
   */
  public void setId(String pmText) {
    // Ids are stored upper-cased, so "name" and "NAME" give the same address and key.
    _id = pmText == null ? null : pmText.toUpperCase();
  }

  /** タグのクラス名. */
  private String _css;
  
  /**
   * CSSを取得します.
   * @return css
   */
  public String getCss() {
    return _css;
  }

  /**
   * CSSを設定します.
   * @param pmText css
   */
  public void setCss(String pmText) {
    _css = pmText;
  }

  /**
   * 画面要素の表示/非表示を設定します.
   * @param pmFlag 表示する場合はtrue
   */
  public void setVisible(boolean pmFlag) {
    _visible = pmFlag;
  }

  /** 表示/非表示. */
  private boolean _visible = true;

  /** true…使用不可、false…使用可能. */
  private boolean _disable = false;
  
  /**
   * 画面要素の使用可能かどうかを設定します.
   * @param pmFlag disabledを設定したい場合はtrue
   */
  public void setDisable(boolean pmFlag) {
    _disable = pmFlag;
  }

  /**
   * 画面要素に対して、表示/非表示の属性を設定します.
   * @param pmAuth 権限文字列
   */
  public void setVisibleAuthority(String pmAuth) {
    // An empty authority string is stored as null, so isVisibility skips that check entirely.
    if (pmAuth == null || pmAuth.length() == 0) {
      _visibleAuthority = null;
    } else {
      _visibleAuthority = pmAuth;
    }
  }

  /** 表示/非表示(権限). */
  private String _visibleAuthority;

  /**
   * 画面要素に対して、使用可否の属性を設定します.
   * @param pmAuth 権限文字列
   */
  public void setDisableAuthority(String pmAuth) {
    if (pmAuth == null || pmAuth.length() == 0) {
      _disableAuthority = null;
    } else {
      _disableAuthority = pmAuth;
    }
  }

  /** 編集可否(権限). */
  private String _disableAuthority;

  /**
   * 画面要素に対して、表示/非表示の属性を設定します.
   * @param pmAuth グループ権限文字列
   */
  public void setVisibleGroupAuthority(String pmAuth) {
    if (pmAuth == null || pmAuth.length() == 0) {
      _visibleGroupAuthority = null;
    } else {
      _visibleGroupAuthority = pmAuth;
    }
  }

  /** 表示/非表示(権限). */
  private String _visibleGroupAuthority;

  /**
   * 画面要素に対して、使用可否の属性を設定します.
   * @param pmAuth グループ権限文字列
   */
  public void setDisableGroupAuthority(String pmAuth) {
    if (pmAuth == null || pmAuth.length() == 0) {
      _disableGroupAuthority = null;
    } else {
      _disableGroupAuthority = pmAuth;
    }
  }

  /** 編集可否(権限). */
  private String _disableGroupAuthority;

  /**
   * レスポンスを取得します.
   * @return レスポンス
   */
  public HttpServletResponse getResponse() {
    return (HttpServletResponse)super.pageContext.getResponse();
  }

  /**
   * リクエスト情報を取得します.
   * @return リクエスト
   */
  public HttpServletRequest getRequest() {
    return (HttpServletRequest)super.pageContext.getRequest();
  }

  /**
   * セッション情報を取得します.
   * @return セッション
   */
  public HttpSession getSession() {
    // Passing true creates a session if the request has none.
    return getRequest().getSession(true);
  }

  /**
   * 出力用ライターを取得します.
   * @return jsp用ライター
   */
  public JspWriter getWriter() {
    return super.pageContext.getOut();
  }

  /**
   * ページイベントを提供します.
   * @return ページで利用するイベントBean
   */
  public EventIF getPageEvent() {
    // The event bean is the request attribute "event". It is null when nothing has been set, and
    // getAttribute falls back in that case.
    return (EventIF)super.pageContext.getAttribute("event", PageContext.REQUEST_SCOPE);
  }

  /**
   * ページイベントを再設定します.
   * @param pmBean イベントBean
   */
  public void setPageEvent(EventIF pmBean) {
    super.pageContext.setAttribute("event", pmBean, PageContext.REQUEST_SCOPE);
  }

  /**
   * アトリビュートリソースを取得します.
   * @throws JspException JSP例外
   * @return 条件アトリビュートの定義クラス
   */
  public AttributeResourceIF getAttribute() throws JspException {
    EventIF ev = getPageEvent();
    try {
      // Without an event bean, the resource is looked up for the current user's language and
      // country. A missing UserInfo ends in the wrapped JspException below.
      if (ev == null) {
        UserInfo info = UserInfo.getUserInfo();
        return AttributeResourceFactory.get(null, info.getLanguage(), info.getCountry());
      } else {
        return ev.getAttributeResource();
      }
    } catch (Exception e) {
      throw new JspException("アトリビュート定義管理クラスの取得に失敗", e);
    }
  }

  /** デバッガーを提供します.
   */
  protected final DebuggerIF log = DebuggerFactory.get();

  /* (非 Javadoc)
   * @see javax.servlet.jsp.tagext.TagSupport#doStartTag()
   */
  public int doStartTag() throws JspException {
    try {
      return doStart();
    } catch (Exception ex) {
      // A JspException is kept as is, and any other exception is wrapped with the tag's address to
      // help locate the failing element.
      if (ex instanceof JspException) {
        _ex = (JspException)ex;
      } else {
        _ex = new JspException("カスタムタグの処理中にエラーが発生 - " + this.getAddress(), ex);
      }
      // The error is also stored on the request under "usax.exception", so it stays available
      // after the tag is gone.
      getRequest().setAttribute(USAX_EXCEPTION, _ex);
      throw _ex;
    }
  }

  /* (非 Javadoc)
   * @see javax.servlet.jsp.tagext.TagSupport#doEndTag()
   */
  public int doEndTag() throws JspException {
    try {
      // An exception already held in _ex is raised here instead of running doClose.
      if (_ex != null)	 {
        throw _ex;
      }
      return doClose();
    } catch (Exception ex) {
      if (ex instanceof JspException) {
        _ex = (JspException)ex;
      } else {
        _ex = new JspException("カスタムタグの処理中にエラーが発生 - " + this.getAddress(), ex);
      }
      getRequest().setAttribute(USAX_EXCEPTION, _ex);
      throw _ex;
    } finally {
      // This reset always runs, even after an error, so a reused tag instance does not carry over
      // the id, css, visibility or visible-authority settings. It ends with the subclass's own
      // clear.
      _ex = null;
      this.setId(null);
      this.setCss(null);
      this.setVisible(true);
      this.setVisibleAuthority(null);
      this.setVisibleGroupAuthority(null);
      this.clear();
    }
  }

  /**
   * 初期処理です.
   * @throws JspException JSP実行時例外
   * @return 略
   */
  protected int doStart() throws JspException {
    // By default the body is skipped; subclasses that need it return EVAL_BODY_BUFFERED.
    return Tag.SKIP_BODY;
  }

  /**
   * 終了処理です.
   * @throws JspException JSP実行時例外
   * @return 略
   */
  protected int doClose() throws JspException {
    return Tag.EVAL_PAGE;
  }

  /**
   * Tag再使用時のためのリセット処理です.
   */
  protected abstract void clear();

  /**
   * 表示/非表示の判定を行います.
   * @return 表示可能かどうか
   */
  protected boolean isVisibility() {
    // All checks must pass for the element to show. visible=false or disable=true hides it. A
    // required visible authority hides it when there is no user or the user lacks that authority.
    // A disable authority hides it only when a user holds that authority. For example, a user
    // holding the disable authority never sees the element, even with visible=true.
    UserInfo info = UserInfo.getUserInfo();
    if (!_visible) {
      return false;
    }
    if (_disable) {
      return false;
    }
    if (_visibleAuthority != null) {
      if (info == null || !info.hasAuthority(_visibleAuthority)) {
        return false;
      }
    }
    if (_disableAuthority != null) {
      if (info != null && info.hasAuthority(_disableAuthority)) {
        return false;
      }
    }
    if (_visibleGroupAuthority != null) {
      if (info == null || !info.hasGroupAuthority(_visibleGroupAuthority)) {
        return false;
      }
    }
    if (_disableGroupAuthority != null) {
      if (info != null && info.hasGroupAuthority(_disableGroupAuthority)) {
        return false;
      }
    }
    return true;
  }
}

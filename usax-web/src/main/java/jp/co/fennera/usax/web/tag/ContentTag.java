package jp.co.fennera.usax.web.tag;

import javax.servlet.jsp.tagext.BodyTag;

/**
 * 画面複合要素内のContentタグ.
 * コンテントをContentsに設定します.
 */
public final class ContentTag extends AbstractCustomTag {

  private static final long serialVersionUID = 2015L;

  /** ContentのID. */
  private String _id;

  /**
   * idを設定します.
   * @param pmName 名称
   */
  public void setId(String pmName) {
    _id = pmName;
  }

  /**
   * コンストラクタ.
   */
  public ContentTag() {
    clear();
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doStart()
   */
  protected int doStart() {
    // The body is buffered so doClose can read it.
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doClose()
   */
  protected int doClose() {
    ContentsTag tag = (ContentsTag)super.getParent();
    // The parent tag must be a ContentsTag. An empty body is stored as an empty string under this
    // id.
    tag.setContent(_id, super.bodyContent == null ? "" : super.bodyContent.getString());
    return BodyTag.EVAL_PAGE;
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#clear()
   */
  protected void clear() {
    setId(null);
  }
}

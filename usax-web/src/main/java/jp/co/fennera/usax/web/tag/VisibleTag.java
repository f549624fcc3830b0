/*
 * Shows or hides its body using the inherited visibility rules. When shown, it buffers the body
 * and copies it to the page output. It refuses to run anywhere inside a ListTag, and getAddress
 * skips it, so tags wrapped in it keep their addresses.
 */
package jp.co.fennera.usax.web.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import jp.co.fennera.usax.web.tag.list.ListTag;

/**
 * 複合要素における、表示制限専用タグ. ListTag内では使用できません.
 */
public final class VisibleTag extends AbstractCustomTag {

  private static final long serialVersionUID = -2019L;

  /**
   * コンストラクタ.
   */
  public VisibleTag() {
    clear();
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doStart()
   */
  protected int doStart() throws JspException {
    // Walks every ancestor up to the root. A ListTag at any depth raises IllegalStateException,
    // which doStartTag wraps into a JspException.
    Object tg = this;
    do {
      tg = ((Tag)tg).getParent();
      if (tg instanceof ListTag) {
        throw new IllegalStateException(
            "[実装の問題]本タグはListTagタグ内では使用できないタグです(JSPを見直してください) - " + this.getClass().getName());
      }
    } while (tg != null);
    if (!super.isVisibility()) {
      return Tag.SKIP_BODY;
    }
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doClose()
   */
  protected int doClose() throws JspException {
    try {
      JspWriter out = super.pageContext.getOut();
      if (super.bodyContent != null) {
        out.print(super.bodyContent.getString());
        // The buffer is cleared after printing, so a reused body content does not repeat old
        // output.
        super.bodyContent.clear();
      }
      return Tag.EVAL_PAGE;
    } catch (IOException e) {
      throw new JspException("画面出力時にエラー発生", e);
    }
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#clear()
   */
  protected void clear() {
  }
}

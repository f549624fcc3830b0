/*
 * Opens a scope on a sub-bean of the page's event bean. It looks up the sub-bean named by the tag
 * id, or creates and registers one of the configured class when it is missing. It then publishes
 * the bean as the request attribute "current" and writes its buffered body through unchanged. Tags
 * nested inside use this tag's address as the prefix of their own.
 */
package jp.co.fennera.usax.web.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;
import javax.servlet.jsp.tagext.BodyTag;
import javax.servlet.jsp.tagext.Tag;

import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.impl.DataBean;
import jp.co.fennera.usax.rule.util.CommandUtil;

/**
 * 画面複合要素内のカレント表示タグ.
 */
public final class CurrentTag extends AbstractCustomTag {

  private static final long serialVersionUID = -2016L;

  /** SubBeanの実装クラス名称. */
  private String _bean;

  /**
   * Beanの完全修飾クラス名を設定します(DataBeanIF.SubBeanIFを実装している必要があります).
   * @param pmVal クラス名称
   */
  public void setBean(String pmVal) {
    // A null or empty class name falls back to DataBean.SubBean, which clear() also restores.
    if (pmVal == null || pmVal.length() == 0) {
      _bean = DataBean.SubBean.class.getName();
    } else {
      _bean = pmVal;
    }
  }

  /**
   * コンストラクタ.
   */
  public CurrentTag() {
    clear();
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doStart()
   */
  protected int doStart() throws JspException {
    // A hidden tag skips its body and neither looks up nor creates a sub-bean.
    if (!super.isVisibility()) {
      return Tag.SKIP_BODY;
    }
    DataBeanIF bn = super.getPageEvent();

    DataBeanIF bl;
    try {
      bl = CommandUtil.getCurrentBean(bn, getId());
    } catch (Exception e1) {
      // The cause is not kept, so check the id against the DataBean's structure when this appears.
      throw new JspException("[実装の問題]DataBeanの展開に失敗(項目名およびDataBeanの構成を確認してください)");
    }
    if (bl == null) {
      try {
        // The class must have a public no-argument constructor and implement SubBeanIF. Otherwise
        // the cast or reflection fails and is reported with the class name.
        bl = (DataBeanIF)Class.forName(_bean).getConstructor().newInstance();
        // Registering the new instance on the event bean lets later requests and sibling tags find
        // the same sub-bean.
        bn.setSubBean(getId(), (DataBeanIF.SubBeanIF)bl);
      } catch (Exception e) {
        throw new JspException("指定されたSubBeanの初期化に失敗 - " + _bean, e);
      }
    }
    super.pageContext.setAttribute("current", bl, PageContext.REQUEST_SCOPE);
    return BodyTag.EVAL_BODY_BUFFERED;
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doClose()
   */
  protected int doClose() throws JspException {
    try {
      JspWriter out = super.pageContext.getOut();
      // The body content is null when the body was empty or skipped, so nothing is written.
      if (super.bodyContent != null) {
        out.print(super.bodyContent.getString());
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
    setBean(null);
  }

}

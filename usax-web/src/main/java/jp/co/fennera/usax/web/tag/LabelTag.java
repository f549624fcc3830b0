/*
 * Writes a label in doStart and never evaluates its body. The text comes from one of four sources:
 * the attribute-definition name of the id's key, a "@resource:" string from the bean, a value
 * evaluated from command text, or literal text. In html mode the text is wrapped in a span whose
 * client id comes from "LABEL_" plus the address. The plain and text modes write the text as is.
 */
package jp.co.fennera.usax.web.tag;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.Tag;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * 画面要素のラベルタグです。IDが指定されている場合、アトリビュート定義から名称を取得します。
 * typeがhtmlの場合、<span id=LABEL_?$?>タグで出力します(title属性は開発モード時のみ付加します)。
 */
public final class LabelTag extends AbstractCustomTag {

  private static final long serialVersionUID = -2019L;

  /** spanタグで囲まずに出力する. */
  private static final String MODE_PLAIN = "plain";

  /** spanタグで囲まずに出力する. */
  private static final String MODE_TEXT = "text";

  /** クライアント用IDを付加したspanタグで出力する. */
  private static final String MODE_HTML = "html";

  /**
   * タグの挙動を制御します.
   */
  private String _type;

  /**
   * 出力する文字列(idを設定されたい場合はnullのこと).
   */
  private String _text;

  /**
   * 直接文字列表記する場合の文字列を設定します.
   * @param pmText 書き出し文字列
   */
  public void setText(String pmText) {
    _text = pmText;
  }

  /**
   * labelタグの出力形式を設定します.
   * @param pmType plain, text, html
   */
  public void setType(String pmType) {
    // Matching ignores case, and null or empty means html. An unknown type fails when the
    // attribute is set, not when the tag is rendered.
    if (pmType == null || pmType.length() == 0) {
      _type = MODE_HTML;
    } else {
      switch (pmType.toLowerCase()) {
        case MODE_PLAIN:
          _type = MODE_PLAIN;
          break;
        case MODE_TEXT:
          _type = MODE_TEXT;
          break;
        case MODE_HTML:
          _type = MODE_HTML;
          break;
        default:
          throw new UnsupportedOperationException("[実装の問題]未対応の出力形式です - " + pmType);
      }
    }
  }
  /**
   * コンストラクタ.
   */
  public LabelTag() {
    clear();
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#doStart()
   */
  protected int doStart() throws JspException {
    if (!super.isVisibility()) {
      return Tag.SKIP_BODY;
    }
    String key = null;
    // The address is used for both the bean lookup and the span id.
    String nm = super.getAddress();

    if (super.getId() == null && _text == null) {
      throw new JspException("[実装の問題]labelタグはidまたはtextの何れかを指定してください");
    }
    DataBeanIF data = super.getPageEvent();
    DataBeanIF bn = data;

    if (nm != null && nm.length() != 0) {
      try {
        // Resolves the bean that holds the item and the item's key from the full address.
        bn = CommandUtil.getBaseBean(bn, nm);
        key = CommandUtil.getKey(nm);
      } catch (Exception e1) {
        throw new JspException("[実装の問題]DataBeanの展開に失敗(項目名およびDataBeanの構成を確認してください)");
      }
    }
    String val;
    try {
      // With no text, the key's display name comes from the attribute definitions. An undefined
      // key is shown as the key itself, and no address gives an empty label.
      if (_text == null) {
        if (key == null) {
          val = "";
        } else {
          AttributeResourceIF at;
          // Without an event bean, the default attribute resource is used.
          if (data == null) {
            at = AttributeResourceFactory.get();
          } else {
            at = data.getAttributeResource();
          }
          if (at.hasAttribute(key)) {
            val = at.getAttribute(key).getName();
          } else {
            val = key;
          }
        }
      } else if (CommandUtil.isCommandText(_text)) {
        // For example, "@resource:TITLE" writes bn.getString("TITLE"), or an empty label when
        // there is no bean.
        if (_text.startsWith("@resource:")) {
          val = _text.substring("@resource:".length());
          if (bn == null) {
            val = null;
          } else {
            val = bn.getString(val);
          }
        } else { // データ
          Object obj = CommandUtil.getVal(null, null, bn, _text);
          // A list value becomes the comma-joined LABEL of each row whose SELECTED is non-null.
          // Rows A (selected), B and C (selected) give "A,C", and no selected rows give an empty
          // label.
          if (obj instanceof ListBeanIF) {
            StringBuilder sb = null;
            for (int i = 0; i < ((ListBeanIF)obj).getSize(); i++) {
              ListBeanIF.SubListBeanIF sub = (ListBeanIF.SubListBeanIF)((ListBeanIF)obj).get(i);
              if (sub != null && sub.getString("SELECTED") != null) {
                if (sb == null) {
                  sb = new StringBuilder(sub.getString("LABEL"));
                } else {
                  sb.append(",");
                  sb.append(sub.getString("LABEL"));
                }
              }
            }
            obj = sb == null ? null : sb.toString();
          }
          val = obj == null ? null : String.valueOf(obj);
        }
      } else {
        val = _text;
      }
      // A null result is turned into "" so that nothing prints "null".
      if (val == null || val.length() == 0) {
        val = "";
      }
    } catch (Exception e) {
      throw new JspException("出力の編集でエラーが発生", e);
    }
    String dat;
    if (MODE_HTML.equals(_type)) {
      HTMLTag tg = new HTMLTag("span");
      if (nm != null) {
        tg.setID(USAXCustomTagUtil.conversionClientID("LABEL_" + nm));
        // The title attribute shows the raw address only in development mode, to help find the
        // element.
        if (DebuggerFactory.get().isDevelopmentMode()) {
          tg.setAttribute("title", "LABEL_" + nm);
        }
      }
      if (super.getCss() != null) {
        tg.setAttribute("class", super.getCss());
      }
      tg.setHTMLValue(val);
      dat = tg.toString();
    } else {
      dat = val;
    }
    try {
      JspWriter out = super.pageContext.getOut();
      out.print(dat);
      return Tag.SKIP_BODY;
    } catch (IOException e) {
      throw new JspException("画面出力時にエラー発生", e);
    }
  }

  /* (非 Javadoc)
   * @see jp.co.fennera.usax.web.tag.AbstractCustomTag#clear()
   */
  protected void clear() {
    // Resetting type to null restores the html default for a reused instance.
    setText(null);
    setType(null);
  }

}

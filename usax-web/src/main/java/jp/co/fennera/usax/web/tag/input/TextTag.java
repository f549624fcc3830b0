/*
 * Renders a form field tag as HTML: a text-like input, a textarea, a hidden input, or a read-only
 * span or div. The setters normalise the tag attributes into fields, and the constructor resets
 * them through clear(). doStart then resolves the bound DataBean and key from the tag address and
 * reads the display value. It fills in missing cols, rows, IME, max length, data type and format
 * from the item's attribute definition, and validates cols and rows. The read-only mode from
 * checkReadOnly and the lower-cased type choose the markup, which is written to the page, followed
 * by a join command when the parent list joins more than one row.
 */
package jp.co.fennera.usax.web.tag.input;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.impl.DataBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.tag.list.ListColumnIF;
import jp.co.fennera.usax.web.tag.list.impl.ListCustomTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * [View機能用クラス]<br>
 * 機能　：入力および表示用表示部品の生成処理を行います<br>
 * 補足　：type="text|email|tel|url|password|number|hidden"に対応<br>
 *        ：項目定義のデータ型(datatype), データ長(cols/maxcols)およびIME指定を元に、<br>
 *        ：表示部品の属性を設定します<br>
 *@解説<pre>
 * value(初期/固定値)か、DataBeanから取り出した値を設定します。
 * rows属性に2以上を指定することでtextareaとしても機能します。
 * ListCustomTag内に配置される場合、joinRows属性の設定値が
 * 1より大きければ連結情報を出力します。
 *</pre>
 */
public final class TextTag extends AbstractFormTag
{
  //=== [インスタンス変数:定数定義] =====================================================================================================

  private static final long serialVersionUID = -2019L;

  //=== [インスタンス変数:メンバ変数] ===================================================================================================

  private String _onchange;
  /**
   * Unlike the other handlers, this field is not reset by clear(), so it keeps whatever setOnClick
   * last stored.
   */
  private String _onclick;
  private String _onfocus;
  private String _onblur;

  private String _value;
  private String _type;
  private String _cols;
  private String _rows;

  //=== [パブリックメソッド] ===========================================================================================================

  /**
   * [取得] JoinRows値<br>
   * 機能　：joinRows属性情報で指定される状態値を返します
   */
  public int getJoinRows()
  {
    // Used by doStart after the tag is written: a join command is printed only when this returns
    // more than 1, which needs a ListCustomTag parent.
    if (super.getParent() instanceof ListCustomTag) return ((ListCustomTag)super.getParent()).getJoinRows();
    return 1;
  }

  /**
   * [取得] 配置されたRow番号<br>
   * 機能　：配置されたRow値番号を取得します<br>
   */
  public int getRow()
  {
    // ListColumnIF配下でない場合、常に1を返す
    if (super.getParent() instanceof ListColumnIF) return ((ListColumnIF)super.getParent()).getRow();
    // The row number is passed to the list join command together with the join count.
    return 1;
  }

  /**
   * [設定] value<br>
   * 機能　：value属性情報を設定します<br>
   *@param pmText value属性情報文字列
   */
  public void setValue(String pmText)
  {
    // Both null and empty mean no fixed value, so doStart's fallback to this field yields null.
    if (pmText == null || pmText.length() == 0) _value = null;
    else
    {
      _value = pmText;

      // value属性に含まれる改行文字表記の変換を行う
      _value = _value.replace("\\r\\n", "\n"); // 文字列表記の\r\nを改行に変換
      // The two-character "\r\n" text is replaced first; otherwise it would become two newlines.
      _value = _value.replace("\\r", "\n");    // 文字列表記の\rを改行に変換
      _value = _value.replace("\\n", "\n");    // 文字列表記の\nを改行に変換
      // Undoes the previous step for a doubled backslash: the text a\\nb becomes a, backslash,
      // newline, b after the previous line, and this turns it back into a\nb with a literal
      // backslash-n.
      _value = _value.replace("\\\n", "\\n");  // エスケープされた\nは文字列表記に戻す
    }
  }

  /**
   * [設定] type<br>
   * 機能　：type属性情報を設定します<br>
   *@param pmText type属性情報文字列
   */
  public void setType(String pmText)
  {
    // Lower-casing makes "TEXT" match the string cases in doStart; an unlisted type such as "date"
    // is rejected there with a JspException.
    if (pmText == null || pmText.length() == 0) _type = "text";
    else _type = pmText.toLowerCase();
  }

  /**
   * [設定] cols<br>
   * 機能　：cols属性情報を設定します<br>
   *@param pmText cols属性情報文字列
   */
  public void setCols(String pmText)
  {
    if (pmText == null || pmText.length() == 0) _cols = null;
    else _cols = pmText;
  }

  /**
   * [設定] rows<br>
   * 機能　：rows属性情報を設定します<br>
   *@param pmText rows属性情報文字列
   */
  public void setRows(String pmText)
  {
    if (pmText == null || pmText.length() == 0) _rows = null;
    else _rows = pmText;
  }

  /**
   * [設定] onchange<br>
   * 機能　：onchange属性情報を設定します<br>
   *@param pmText onchange属性情報文字列
   */
  public void setOnChange(String pmText)
  {
    if (pmText == null || pmText.length() == 0) _onchange = null;
    else
    {
      _onchange = pmText;
      // The trailing semicolon lets doStart prepend or append other statements without merging
      // them into one.
      if (!pmText.endsWith(";")) _onchange += ";";
    }
  }

  /**
   * [設定] onclick<br>
   * 機能　：onclick属性情報を設定します<br>
   *@param pmText onclick属性情報文字列
   */
  public void setOnClick(String pmText)
  {
    if (pmText == null || pmText.length() == 0) _onclick = null;
    else
    {
      _onclick = pmText;
      if (!pmText.endsWith(";")) _onclick += ";";
    }
  }

  /**
   * [設定] onfocus<br>
   * 機能　：onfocus属性情報を設定します<br>
   *       ：出力時にUSAX.setFocus(this)(フォーカス設定時JS共通処理)を先頭に追加します<br>
   *@param pmText onfocus属性情報文字列
   */
  public void setOnFocus(String pmText)
  {
    if (pmText == null || pmText.length() == 0) _onfocus = null;
    else
    {
      _onfocus = pmText;
      // doStart prepends USAX.setFocus(this); to the command-converted text, so the output handler
      // always starts with that call.
      if (!pmText.endsWith(";")) _onfocus += ";";
    }
  }

  /**
   * [設定] onblur<br>
   * 機能　：onblur属性情報を設定します<br>
   *       ：出力時にUSAX.setBlur(this)(フォーカス喪失時JS共通処理)を先頭に追加します<br>
   *@param pmText onblur属性情報文字列
   */
  public void setOnBlur(String pmText)
  {
    if (pmText == null || pmText.length() == 0) _onblur = null;
    else
    {
      _onblur = pmText;
      // doStart likewise prepends USAX.setBlur(this); to this handler.
      if (!pmText.endsWith(";")) _onblur += ";";
    }
  }

    /**
   * [開始出力] TextTag<br>
   * 機能　：開始タグ出力処理を行います(End Tag処理無し)<br>
   * 機能　：処理終了後にSKIP_BODYを返して処理を戻します<br>
   *@exception JspException TagのBEGIN処理で発生した例外情報
   */
  protected int doStart() throws JspException
  {
    // 非表示の場合処理無し
    if (super.isVisibility() == false) return SKIP_BODY;

    // フォームの情報を取得して演算処理
    EventIF event = super.getPageEvent();

    // 連携用データベースアドレス解析
    String addr = super.getAddress();
    // The address is required because it is both the bean lookup key and the submitted field name.
    if (addr == null) throw new JspException("[実装の問題]textタグはidを指定してください");

    // フォーム情報からベースBeanを取得
    Object item;
    String key;
    try
    {
      // Without a page event there is no form data, so a fresh DataBean is used and the whole
      // address serves as the key; the value then comes only from the value attribute.
      if (event == null)
      {
        // フォームなしの場合は空のDataBeanを使用
        item = new DataBean();
        key = addr;
      }
      else
      {
        // アドレスに従ってベースBeanを取得
                item = CommandUtil.getBaseBean(event, addr);
                // With a form, the address is split into the base bean it points into and the key
                // within that bean.
                key = CommandUtil.getKey(addr);

        // BaseItem の取得に失敗
        if (item == null) throw new IllegalStateException("[実装の問題]カレントのDataBeanの取得に失敗");
      }
    }
    catch (Exception ex)
    {
      // 該当するBeanが存在しない
      String eTxt = "[実装の問題]DataBeanの展開に失敗";
      String help = "(項目名およびDataBeanの構成を確認してください)";
      // Any failure in the lookup, including the null-bean case above, is reported with this fixed
      // message; the original exception is not attached.
      throw new JspException(eTxt + help);
    } 

    // 必要な情報を定義
    String cols = _cols;          // cols属性 textarea(row2以上), input text の列幅
    // A cols or rows given on the tag overrides the attribute definition, which is consulted only
    // when these are null.
    String rows = _rows;          // rows属性 textarea時の行の高さ指定
    String ime = null;            // ime属性 入力時IME状態
    String max = null;            // maxcols属性 入力文字最大長
    String pattern = null;        // dataformat属性 データ書式
    boolean isDt = false;         // 項目がDateTime型であるか否かのチェックフラグ
    boolean isNm = false;         // 項目がNumber型であるか否かのチェックフラグ
    DataBeanIF bean;
    String value;
    String onchange;
    String onclick;
    String onfocus;
    String onblur;

    // XML情報を展開してフォーミング処理を行う
    try
    {
      // 表示文字列を取得(null-Enabled)
      AttributeResourceIF attr = super.getAttribute();
      bean = (DataBeanIF) item;
      // The bean's own value takes priority over the tag's value attribute.
      value = bean.getString(key);
      // プロパティに対してtextがnullだった場合、属性要素のvalueから設定した値で再設定
      if (value == null)
      {
        value = _value;
        // value内にコマンド定義がある場合、そのコマンドを有効な値に変換(動的なvalue指定時)
        if (CommandUtil.isCommandText(value))
        {
          // コマンドの有効化値をBeanに設定してから改めて取得
          bean.setObject(key, CommandUtil.getVal(null, null, bean, value));
          // The evaluated command result is stored in the bean and read back through getString, so
          // the displayed text is the bean's string form of that result.
          value = bean.getString(key);
        }
      }
      // Defaults apply only when the item has a definition; otherwise cols and rows stay as given
      // on the tag and may remain null.
      if (attr.hasAttribute(key))
      {
        AttributeResourceIF.AttributeIF conf = attr.getAttribute(key);
        if (cols == null)
        {
          cols = conf.getConf("cols");
          // cols falls back to maxcols, and then to "10" on the next line.
          if (cols == null || cols.length() == 0) cols = conf.getConf("maxcols");
        }
        if (cols == null || cols.length() == 0) cols = "10";

        if (rows == null)
        {
          rows = conf.getConf("rows");
          // rows falls back to maxrows, and then to "1", which renders as a single-line input or
          // span.
          if (rows == null || rows.length() == 0) rows = conf.getConf("maxrows");
        }
        if (rows == null || rows.length() == 0) rows = "1";
        
        // IME指定を取得
        ime = conf.getConf("ime");
        // A blank IME setting counts as absent, so no style attribute is emitted for it.
        if (ime == null || (ime = ime.trim()).length() == 0) ime = null;
        // 最大長を取得(項目長指定がなければnull -> 無効)
        if ((max = conf.getConf("maxcols")) == null || (max = max.trim()).length() == 0) max = null;

        // データ定義からデータが数値型かどうかを判断
        String datatype = conf.getConf("datatype");
        // 入力チェック補助機能用に数値型/日時型かどうかの判断を行う
        isNm = ("java.lang.Integer".equals(datatype)) || ("java.math.BigDecimal".equals(datatype));
        // These flags add the "number" or "datetime" class and, together with dataformat, the
        // client-side format helper in onchange.
        isDt = ("java.sql.Timestamp".equals(datatype)) || ("java.sql.Date".equals(datatype)) || ("java.sql.Time".equals(datatype));
        // 項目定義からデータ形式を取得
        pattern = conf.getConf("dataformat");
      }

      // 列設定値は数値
      try
      {
        // colsは数値指定、1以上
        if (cols != null && Integer.parseInt(cols) <= 0) throw new WebException("[実装の問題]TextTagのcolsは1以上で指定してください - " + cols);
      } catch (NumberFormatException ex){ throw new WebException("[実装の問題]TextTagのcolsは数値で指定してください - " + cols); }
      // 行設定値は数値
      try
      {
        // rowsは数値指定、1以上
        if (rows != null && Integer.parseInt(rows) <= 0) throw new WebException("[実装の問題]TextTagのrowsは1以上で指定してください - " + rows);
      } catch (NumberFormatException ex){ throw new WebException("[実装の問題]TextTagのrowsは数値で指定してください - " + rows); }

      // on********属性内のコマンド表記を変換
      onchange = HTMLTemplate.conversionCommandText(_onchange, bean);
      // Command notation in the handlers is resolved against the same bean the value came from.
      onclick  = HTMLTemplate.conversionCommandText(_onclick,  bean);
      onfocus  = HTMLTemplate.conversionCommandText(_onfocus,  bean);
      onblur   = HTMLTemplate.conversionCommandText(_onblur,   bean);

      // onfocus, onblurに共通処理を連結
      if (onfocus == null) onfocus = "";
      else if (!onfocus.endsWith(";")) onfocus += ";";
      // After this, onfocus and onblur are never null, so both handlers are always written for
      // rendered input and textarea elements.
      onfocus = "USAX.setFocus(this);" + onfocus;
      if (onblur == null) onblur = "";
      else if (!onblur.endsWith(";")) onblur += ";";            
      onblur = "USAX.setBlur(this);" + onblur;

    }
    catch (Exception ex) { throw new JspException("出力の編集でエラーが発生", ex); }

    // 参照のみ用の出力を行う場合はインターセプトして処理を行う
    ScreenLockIF.READONLY mode = super.checkReadOnly(bean);
    // The raw address becomes the form field name; the converted client ID is used for the id
    // attribute.
    String aid = super.getAddress();
    String name = USAXCustomTagUtil.conversionClientID(aid);

    String tabindex = super.getIndex();
    String css = super.getCss();

    HTMLTag data = null;
    String tmp;

    // READONLY_LABEL renders plain text, while every other mode renders form controls, READONLY
    // adding the readonly attribute.
    switch (mode)
    {
      // 単純な表示のみの場合はDIVかSPANタグとして出力処理を行う
      case READONLY_LABEL:
        
        // 行が定義されている場合はDIVとして扱う
        switch (_type)
        {
          // Password falls through to the text cases with value and rows cleared, so it always
          // becomes an empty span.
          case "password":
            value = null; // パスワードは表示しない
            rows = null;  // row属性は強制的にnull
          case "email":
          case "tel":
          case "text":
          case "url":
          case "number":

            // row属性が存在しない場合はspanで処理を行う
            if (rows == null || rows.length() == 0 || "1".equals(rows)) 
            { 
              // A span holds a single-line value without form semantics, so nothing is submitted
              // for it.
              data = new HTMLTag("span"); 
              data.setAttribute("id", name);
              data.addHTMLValue(value); 
            }
            else // 高さが1でない場合はtextareaセレクタを付けたDIVとして出力
            { 
              data = new HTMLTag("div"); 
              data.setAttribute("id", name);
              data.addHTMLValue(value);
              // The class starts with "textarea", so the separator checks below always add a
              // space; for example, cols 20, rows 3 and css "req" give "textarea col20 row3 req".
              tmp = "textarea";
              if (cols != null && cols.length() != 0) 
              {
                if (tmp.length() != 0) tmp += " ";
                tmp += "col" + cols;
              }
              if (tmp.length() != 0) tmp += " ";
              tmp += "row" + rows;
              if (css != null && css.length() != 0) 
              {
                if (tmp.length() != 0) tmp += " ";
                tmp += css;
              }
              data.setAttribute("class", tmp);
            }
            // 開発モード時は、ブラウザ表示でのマウスホバー時にアドレスを表示する
            if (DebuggerFactory.get().isDevelopmentMode()) data.setAttribute("title", aid);
            break;
          // In label mode a hidden field produces no markup at all, so data stays null and nothing
          // is printed.
          case "hidden":
            // hiddenの場合は出力しない
            data = null;
            break;
          default:
            throw new JspException("[実装の問題]指定されたtypeは未対応の定義です - " + _type);
        }
        break; 

      default:

        // 行が定義されている場合はTEXTAREAとして扱う
        switch (_type)
        {
          // For password, the value is never written into the page and a multi-row setting is
          // ignored, forcing a single input.
          case "password":
            value = null; // パスワードは値を出力しない
            rows = null;  // row属性は強制的にnull
          case "email":
          case "tel": 
          case "text":
          case "url":
          case "number":
            // row属性が存在しない場合はinputで処理を行う
            if (rows == null || rows.length() == 0 || "1".equals(rows))
            {
              data = new HTMLTag("input");
              data.setAttribute("id", name); // ID属性はクライアントIDを使用
              data.setAttribute("name", aid);
              data.setAttribute("type", _type);
              // A missing tab index becomes 0, which keeps the field in the normal tab order.
              if (tabindex == null) data.setAttribute("tabIndex", "0"); // タブ順の設定(定義されていない場合は0)
              else data.setAttribute("tabIndex", tabindex);

              // 項目値に対応するCSSを追加(未設定は空)
              if (css == null) css = "";
              // インジケータ周りの指定内容を反映(DateTime, Number)
              if (isDt) 
              {
                // CSS連結時の区切り
                if (css.length() != 0) css = " " + css;
                // The type class goes before the user class: css "req" becomes "datetime req".
                css = "datetime" + css;
                // データ形式が存在する場合onchangeにフォーマットチェックコマンドを追加
                if (pattern != null && pattern.length() != 0) 
                {
                  if (onchange == null || onchange.length() == 0) onchange = "";
                  else if (!onchange.endsWith(";")) onchange += ";";
                  // The format helper runs before the user's onchange code; the pattern and the
                  // user's language are embedded as quoted JavaScript strings.
                  onchange = "Format.inputHelpDateTime(this, '" + pattern + "', '" + UserInfo.getUserInfo().getLanguage() + "');" + onchange;
                }
              }
              else if (isNm)
              {
                // CSS連結時の区切り
                if (css.length() != 0) css = " " + css;
                // For example, a BigDecimal item with cols "10" and css "req" ends up with class
                // "col10 number req" on the next lines.
                css = "number" + css;
                if (pattern != null && pattern.length() != 0) 
                {
                  // データ形式が存在する場合onchangeにフォーマットチェックコマンドを追加
                  if (onchange == null || onchange.length() == 0) onchange = "";
                  else if (!onchange.endsWith(";")) onchange += ";";
                  onchange = "Format.inputHelpNumber(this, '" + pattern + "', '" + UserInfo.getUserInfo().getLanguage() + "');" + onchange;
                }
              }

              // cols属性を含めてCLASSを構成
              if (css != null && css.length() != 0) data.setAttribute("class", "col" + cols + " " + css);
              else data.setAttribute("class", "col" + cols);

              // IME Modeを設定
              if (ime != null) data.setAttribute("style", "ime-mode:" + ime + ";");
              // Max Length(入力可能文字数)を設定
              if (max != null) data.setAttribute("maxlength", max);
              // value値を設定
              if (value != null && value.length() != 0) data.setAttribute("value", value);
            }
            else // 高さが1以上の場合はTEXTAREAタグとして出力
            {
              // A rows value other than 1 turns any text-like type into a textarea; the input-only
              // type, maxlength and value attributes are not set here.
              data = new HTMLTag("textarea");

              data.setAttribute("id",   name); // ID属性はクライアントIDを使用
              data.setAttribute("name", aid);
              if (tabindex == null) data.setAttribute("tabIndex", "0"); // タブ順の設定(定義されていない場合は0)
              else data.setAttribute("tabIndex", tabindex);
              // 項目値に対応するCSSを取得(未設定は空)
              if (css == null) css = "";
              // インジケータ周りの指定内容を反映(DateTime, Number)
              if (isDt) 
              {
                // CSS連結時の区切り
                if (css.length() != 0) css = " " + css;
                css = "datetime" + css;
                if (pattern != null && pattern.length() != 0) 
                {
                  // データ形式が存在する場合onchangeにフォーマットチェックコマンドを追加
                  if (onchange == null || onchange.length() == 0) onchange = "";
                  else if (!onchange.endsWith(";")) onchange += ";";
                  onchange = "Format.inputHelpDateTime(this, '" + pattern + "', '" + UserInfo.getUserInfo().getLanguage() + "');" + onchange;
                }
              }
              else if (isNm)
              {
                // CSS連結時の区切り
                if (css.length() != 0) css = " " + css;
                css = "number" + css;
                if (pattern != null && pattern.length() != 0) 
                {
                  // データ形式が存在する場合onchangeにフォーマットチェックコマンドを追加
                  if (onchange == null || onchange.length() == 0) onchange = "";
                  else if (!onchange.endsWith(";")) onchange += ";";
                  onchange = "Format.inputHelpNumber(this, '" + pattern + "', '" + UserInfo.getUserInfo().getLanguage() + "');" + onchange;
                }
              }

              // cols属性
              if (cols != null && cols.length() != 0) 
              {
                if (css.length() != 0) css = " " + css;
                // The textarea class is built back to front, so cols 20, rows 3 and a number item
                // with css "req" give "row3 col20 number req".
                css = "col" + cols + css;
              }
              // row属性
              if (css.length() != 0) css = " " + css;
              css = "row" + rows + css;
              // データに従ってCLASSを構成
              data.setAttribute("class", css);

              // IME Modeを設定
              if (ime != null) data.setAttribute("style", "ime-mode:" + ime + ";");

              // value値を設定
              data.addFormValue((value == null) ? "" : value);
            }

            // JS系のコマンド定義を追加
            if (onchange != null) data.setAttribute("onchange", onchange);
            if (onclick  != null) data.setAttribute("onclick", onclick);
            if (onfocus  != null) data.setAttribute("onfocus", onfocus);
            if (onblur   != null) data.setAttribute("onblur", onblur);
            // READONLYの場合
            if (ScreenLockIF.READONLY.READONLY == mode) data.setAttribute("readonly", "readonly");
            // 開発モード時は、ブラウザ表示でのマウスホバー時にアドレスを表示する
            if (DebuggerFactory.get().isDevelopmentMode()) data.setAttribute("title", aid);
            break;
            
          case "hidden":

            // 出来上がりのタグ情報を作成
            data = new HTMLTag("input");
            data.setAttribute("id", name); // ID属性はクライアントIDを使用
            data.setAttribute("name", aid);
            // Hidden fields carry only id, name, type and value: no class, tab index, handlers or
            // readonly flag, even in read-only modes.
            data.setAttribute("type", "hidden");
            // value値を設定(nullの場合は空文字)
            if (value == null) data.setAttribute("value", "");
            else data.setAttribute("value", value);
            break;

          default:
            throw new JspException("[実装の問題]指定されたtypeは未対応の定義です - " + _type);
        }
        break;
    }

    // [Write] 作成したタグを画面出力
    if (data != null)
    {
      try
      {
        // テキストをそのまま出力表示する
        JspWriter out = super.pageContext.getOut();
        // The tag has no body or end-tag output, so the whole element is written here at once.
        out.print(data.toString());
        // ListTag内に配置されている場合は連結/展開情報の付与を行う
        int join = getJoinRows(); // joinRows属性の値
        int row = getRow();       // Row値の番号
        // 連結情報の付与を行う
        if (1 < join) out.print(USAXCustomTagUtil.createListJoinCmd(aid, row, join));
      }
      catch (IOException ex) { throw new JspException("画面出力時にエラー発生", ex); }
    }

    // スキップ
    return SKIP_BODY;
  }

  /**
   * [初期化] 属性情報をクリア<br>
   * 機能　：属性情報を初期化します<br>
   */
  protected void clear()
  {
    // 拡張属性を初期化
    setOnChange(null);
    setOnFocus(null);
    setOnBlur(null);

    setValue(null);
    // Resetting the type restores the "text" default, so a tag without a type attribute renders as
    // a text input.
    setType(null);
    setCols(null);
    setRows(null);
  }

  //=== [インスタンス生成メソッド] ======================================================================================================

  /**
   * [生成] TextTag<br>
   * 機能　：生成時に属性情報を初期化します
   */
  public TextTag() { clear(); }
}

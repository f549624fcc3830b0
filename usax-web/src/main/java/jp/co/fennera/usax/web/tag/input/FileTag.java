/*
 * Renders a file-upload control for a JSP page. The setters store an optional label, four script
 * snippets and a chunk flag, and clear(), which the constructor runs, resets them to their
 * defaults. doStart resolves the data bean for the tag's address. With chunking off it writes one
 * visible file input. With chunking on it writes a hidden file input plus a read-only path box, a
 * select button and a clear button. The private create*Script helpers build the event handler
 * strings from the stored snippets, ChankFileUploader calls and Commons.clickButton.
 */
package jp.co.fennera.usax.web.tag.input;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * ファイルをアップロードする為のファイル選択ダイアログを表示する。
 * 
 */
public final class FileTag extends AbstractFormTag {
   private static final long serialVersionUID = -2020L;

   /**
    * ===== 1.0 コンストラクタ１ =====
    *
    * 既定のコンストラクタです。
    */
   public FileTag() {
      // Keeps all defaults in clear(): every script and the label become null, and chunk upload is
      // turned on.
      clear();
   }

   @Override
   protected void clear() {
      setOnChange(null);
      setOnClick(null);
      setOnClear(null);
      setOnLoad(null);
      setLabel(null);
      // Chunk mode is the default, matching the field initializer, so doStart writes the full path
      // box and buttons unless a page turns it off.
      setChank(true);
   }

   /**
    * ===== 2.0 プロパティ定義 =====
    */

   /**
    * ===== 2.2 チャンクの有無 =====
    *
    * チャンクアップロードを使用するかの指定
    *
    * @param pmFlag  true(チャンク使用) or false(チャンク未使用)
    */
   public void setChank(boolean pmFlag) {
      _chank = pmFlag;
   }
   private boolean _chank = true;

   /**
    * ===== 2.5 ラベル =====
    * ボタンに表示される名称を設定します。
    *
    * @param pmName  指定文字列
    */
   public void setLabel(String pmName) {
      _label = pmName;
   }
   private String _label;

   /**
    * ===== 2.10 onChange =====
    * ファイルが選択された時に実行されるスクリプトを設定する。
    * 末尾に";"が無い場合は付加する。
    *
    * @param pmText  onChangeで実行されるJavaScriptを指定
    */
   public void setOnChange(String pmText) {
      // Null or empty input stores null, so createChangeScript adds no user script. Any other text
      // is made to end with a semicolon, so "doX()" is stored as "doX();".
      if (pmText == null || pmText.length() == 0) {
         _onChange = null;
      } else {
         _onChange = pmText;
         if (!pmText.endsWith(";")) {
            _onChange = _onChange + ";";
         }
      }
   }
   private String _onChange; //. ファイル選択時に実行

   /**
    * ===== 2.15 onClick =====
    * 選択ボタン押下時に実行されるスクリプトを設定する。
    * 末尾に";"が無い場合は付加する。
    *
    * @param pmText
    */
   public void setOnClick(String pmText) {
      // Same rule as setOnChange; the stored text is placed before the Commons.clickButton call in
      // createClickScript.
      if (pmText == null || pmText.length() == 0) {
         _onClick = null;
      } else {
         _onClick = pmText;
         if (!pmText.endsWith(";")) {
            _onClick = _onClick + ";";
         }
      }
   }
   private String _onClick; //. 選択ボタン押下時に実行

   /**
    * ===== 2.20 onClear =====
    * クリアボタン押下時に実行されるスクリプトを設定する。
    * 末尾に";"が無い場合は付加する。
    *
    * @param pmText
    */
   public void setOnClear(String pmText) {
      // Same rule as setOnChange; the stored text becomes the second quoted argument of
      // ChankFileUploader.clear.
      if (pmText == null || pmText.length() == 0) {
         _onClear = null;
      } else {
         _onClear = pmText;
         if (!pmText.endsWith(";")) {
            _onClear = _onClear + ";";
         }
      }
   }
   private String _onClear; //. クリアボタン押下時に実行

   /**
    * ===== 2.25 onLoad =====
    * アップロード完了時に実行されるスクリプトを設定する。
    * 末尾に";"が無い場合は付加する。
    *
    * @param pmText
    */
   public void setOnLoad(String pmText) {
      // Same rule as setOnChange; the stored text is passed to ChankFileUploader.setFileName only
      // in chunk mode.
      if (pmText == null || pmText.length() == 0) {
         _onLoad = null;
      } else {
         _onLoad = pmText;
         if (!pmText.endsWith(";")) {
            _onLoad = _onLoad + ";";
         }
      }
   }
   private String _onLoad;    //. 新たなファイルが選択されてアップロードが完了した時に実行

   /**
    * ===== 3.0 Tagの開始 =====
    *
    */
   @Override
   protected int doStart() throws JspException {

      /* ===== 3.0.1 表示チェック ===== */
      if (!super.isVisibility()) {
         // An invisible tag writes nothing at all.
         return SKIP_BODY;
      }

      EventIF event = super.getPageEvent();
      String address = super.getAddress();
      // The address is required because the bean lookup, the element ids and the element names all
      // come from it.
      if (address == null) {
         throw new JspException("[\u5b9f\u88c5\u306e\u554f\u984c]file\u30bf\u30b0\u306fid\u3092\u6307\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044");
      }

      DataBeanIF baseBean;
      try {
         baseBean = CommandUtil.getBaseBean(event, address);
         address = CommandUtil.getKey(address);
         if (baseBean == null) {
            // Thrown inside the try, so a null bean gets the same rewrapped JspException as a
            // lookup failure, with the current address appended.
            throw new IllegalStateException("DataBean\u306e\u53d6\u5f97\u306b\u5931\u6557");
         }
      } catch (Exception ex) {
         String eTxt = "[\u5b9f\u88c5\u306e\u554f\u984c]DataBean\u306e\u5c55\u958b\u306b\u5931\u6557";
         String help = "(\u9805\u76ee\u540d\u304a\u3088\u3073DataBean\u306e\u69cb\u6210\u3092\u78ba\u8a8d\u3057\u3066\u304f\u3060\u3055\u3044)";
         throw new JspException(eTxt + help + address);
      }

      /* ===== 1.3.3 Attribute情報の取得 ===== */
      AttributeResourceIF attr = super.getAttribute();
      String id = super.getAddress();
      // The converted client id is used for element ids and script arguments, while name
      // attributes keep the raw address.
      String clientID = USAXCustomTagUtil.conversionClientID(id);
      String idx = super.getIndex();
      String css = super.getCss();

      /* ===== 1.3.4 Tagの出力 ===== */
      try {
         JspWriter out = super.pageContext.getOut();

         /* ===== 1.3.4.1 ファイルタグ（通常） ===== */
         HTMLTag file = new HTMLTag("input");
         file.setAttribute("id", clientID);
         file.setAttribute("name", id);
         file.setAttribute("type", "file");
         /*. ファイルが選択された時のスクリプト（チャンク使用時は ChankFileUploader.setFileName() も実行） */
         file.setAttribute("onchange", createChangeScript(baseBean));

         /* ===== 1.3.4.3 チャンクの有無 ===== */
         if (!_chank) {

            /* チャンク未使用 */

            if (css == null) {
               // Without a css value the class falls back to "file". This branch returns right
               // away, so no path box or buttons are written.
               file.setAttribute("class", "file");
            } else {
               file.setAttribute("class", css);
            }

            out.print(file.toString());
            return SKIP_BODY;
         } else {

            /* チャンク使用 */

            file.setAttribute("class", "fileHidden");

            // In chunk mode the native file input is hidden with the fileHidden class. The select
            // button's script passes this input's client id to Commons.clickButton, and the
            // input's onchange then calls ChankFileUploader.setFileName.
            out.print(file.toString());
         }

         /* ===== 1.3.4.4 パス表示タグ ===== */
         String label = _label;
         if (CommandUtil.isCommandText(label)) {
            // Command text is rejected for the label. The exception is caught at the end of
            // doStart and rewrapped as a JspException.
            throw new UnsupportedOperationException("[\u5b9f\u88c5\u306e\u554f\u984c]FileTag.label\u306f\u30b3\u30de\u30f3\u30c9\u30fb\u30c6\u30ad\u30b9\u30c8\u306b\u5bfe\u5fdc\u3057\u3066\u3044\u307e\u305b\u3093 - " + label);
         }

         // The label falls back from the explicit value to the attribute name for the key, and
         // then to the key itself. For example, with no label and no attribute for key "DOC", the
         // button shows "DOC".
         if (attr.hasAttribute(address)) {
            AttributeResourceIF.AttributeIF conf = attr.getAttribute(address);
            if (label == null || label.length() == 0) {
               label = conf.getName();
            }
         } else {
            if (label == null || label.length() == 0) {
               label = address;
            }
         }

         // The displayed path is read from the bean field named key + "_PATH"; a null or empty
         // value renders as an empty box.
         String path = baseBean.getString(address + "_PATH");
         HTMLTag pathTag = new HTMLTag("input");
         pathTag.setAttribute("id", clientID + "_PATH");
         pathTag.setAttribute("name", id + "_PATH");
         pathTag.setAttribute("type", "text");
         // The path box gets tab index 0, while both buttons use the tag's own index.
         pathTag.setAttribute("tabIndex", "0");
         if (path == null || path.length() == 0) {
            pathTag.setAttribute("value", "");
         } else {
            pathTag.setAttribute("value", path);
         }

         if (css == null) {
            pathTag.setAttribute("class", "file");
         } else {
            pathTag.setAttribute("class", css);
         }

         // The same click script goes on the path box and the select button, so clicking either
         // one triggers the hidden file input.
         String onClickScript = createClickScript(baseBean);
         pathTag.setAttribute("onclick", onClickScript);
         // Read-only, so the path changes only through file selection or the clear script.
         pathTag.setAttribute("readonly", "readonly");

         out.print(pathTag.toString());

         /* ===== 1.3.4.5 選択ボタンタグ ===== */
         HTMLTag select = new HTMLTag("button");
         select.setAttribute("id", clientID + "_SELECT");
         select.setAttribute("name", id + "_SELECT");
         select.setAttribute("type", "button");
         select.setAttribute("tabIndex", idx);

         if (css == null) {
            select.setAttribute("class", "file");
         } else {
            select.setAttribute("class", css);
         }
         select.setAttribute("onclick", onClickScript);
         select.setFormValue(label);

         out.print(select.toString());

         /* ===== 1.3.4.6 クリアボタンタグ ===== */
         HTMLTag clear = new HTMLTag("button");
         clear.setAttribute("id", clientID + "_CLEAR");
         clear.setAttribute("name", id + "_CLEAR");
         clear.setAttribute("type", "button");
         clear.setAttribute("tabIndex", idx);
         clear.setAttribute("class", "clear");
         clear.setAttribute("onclick", createClearScript(baseBean));
         // The clear caption comes from the "BTN_CLEAR" attribute name if one is defined, and
         // otherwise is the literal "clear".
         if (attr.hasAttribute("BTN_CLEAR")) {
            clear.setFormValue(attr.getAttribute("BTN_CLEAR").getName());
         } else {
            clear.setFormValue("clear");
         }

         out.print(clear.toString());

         /* ===== 1.3.5 Body部の処理は行わない ===== */
         return SKIP_BODY;

      } catch (Exception ex) {
         // Any failure while writing output, including the label check, becomes a JspException
         // that keeps the original cause.
         throw new JspException("File\u30bf\u30b0\u306e\u51fa\u529b\u6642\u306b\u30a8\u30e9\u30fc\u767a\u751f", ex);
      }
   }

   /**
    * The user onChange script is converted as command text against the bean before it is appended.
    * With chunking off and no onChange, this returns an empty string.
    */
   private String createChangeScript(DataBeanIF pmBean) throws WebException {
      StringBuilder ret = new StringBuilder();
      if (_onChange != null) {
         ret.append(HTMLTemplate.conversionCommandText(_onChange, pmBean));
         if (!_onChange.endsWith(";")) {
            ret.append(";");
         }
      }

      if (_chank) {
         if (_onLoad == null) {
            ret.append("ChankFileUploader.setFileName(this.id, this.value);");
         } else {
            ret.append("ChankFileUploader.setFileName(this.id, this.value");
            // With onLoad "done()", stored as "done();", the result ends in
            // "ChankFileUploader.setFileName(this.id, this.value,'done();');".
            ret.append(",'").append(_onLoad).append("'");
            ret.append(");");
         }
      }

      return ret.toString();
   }

   private String createClickScript(DataBeanIF pmBean) throws WebException {
      // This matches the clientID computed in doStart, so the script targets the hidden file input
      // written there.
      String clientID = USAXCustomTagUtil.conversionClientID(super.getAddress());

      StringBuilder ret = new StringBuilder();
      if (_onClick != null) {
         ret.append(HTMLTemplate.conversionCommandText(_onClick, pmBean));
         if (!_onClick.endsWith(";")) {
            ret.append(";");
         }
      }
      // Any user click script runs first, then Commons.clickButton is called with 'self' and the
      // file input's client id.
      ret.append("Commons.clickButton('self', '").append(clientID).append("');");

      return ret.toString();
   }

   private String createClearScript(DataBeanIF pmBean) throws WebException {
      String clientID = USAXCustomTagUtil.conversionClientID(super.getAddress());
      StringBuilder ret = new StringBuilder();

      if (_onClear == null) {
         // With no onClear the call is ChankFileUploader.clear('id'); otherwise the onClear text
         // is added as a second quoted argument.
         ret.append("ChankFileUploader.clear('").append(clientID).append("');");
      } else {
         ret.append("ChankFileUploader.clear('").append(clientID).append("'");
         ret.append(", '").append(_onClear).append("');");
      }

      return ret.toString();
   }
}

/*
 * Writes a JSP custom tag's HTML: a button that appends rows to an edited list, preceded either by
 * a select menu of row counts or by a hidden field holding a fixed count. The setters collect the
 * access key, label, target id and count. doStart resolves the data bean from the page event and
 * address, builds the label and count choices from attributes, checks the read-only state, then
 * prints the markup; clear resets the settings. The button name and the count field name both
 * embed the address, with the prefixes "USAX_LINE_APPEND:" and "USAX_LINE_APPEND_COUNT:".
 */
package jp.co.fennera.usax.web.tag.list;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.tag.input.AbstractFormTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * <pre>
 * このタグは行追加ボタンを表します
 * 例
 * &lt;usax:listAppend id=&quot;&quot; label=&quot;&quot; accessKey=&quot;&quot; /&gt;
 * </pre>
 * 
 * <table border=1 cellspacing=0>
 *   <tr>
 *     <th width="20%">属性名
 *     <th width="20%">データ型
 *     <th width="20%">省略
 *     <th width="*">説明
 *   <tr>
 *     <td align="center">id
 *     <td align="center">String
 *     <td align="center">×
 *     <td>このリストタグが編集中に利用するエリア上の物理名。<br>
 *         '#&#x007b;'と'&#x007d;'で囲った場合は、その内部をコマンドデータとして解釈する。
 *   <tr>
 *     <td align="center">label
 *     <td align="center">String
 *     <td align="center">&#x25cb;
 *     <td>このタグで出力するラベル。<br>
 *         省略する場合は「usax_line_count_title」属性を表示し、その属性も無い場合は項目キーを表示する。<br>
 *         '#&#x007b;'と'&#x007d;'で囲った場合は、その内部をコマンドデータとして解釈する。
 *   <tr>
 *     <td align="center">accessKey
 *     <td align="center">String
 *     <td align="center">&#x25cb;
 *     <td>このタグで出力する入力要素のアクセスキー。
 *   <tr>
 *     <td align="center">count
 *     <td align="center">int
 *     <td align="center">&#x25cb;
 *     <td>追加する行数。<br>
 *         ゼロより大きい値を指定した場合、その値を追加行数として利用する。<br>
 *         ゼロ以下の場合は、追加行数を選択するメニューを表示する。<br>
 * </table>
 */
public final class ListAppendTag extends AbstractFormTag {
	
	private static final long serialVersionUID = 2016L;
	
	private String _accessKey;
	private String _label;
	/**
	 * Zero or below selects the row-count menu; a positive value is written as a hidden field and
	 * into the bean. A fresh instance starts at 0.
	 */
	private int _count;

	/** アクセスキー文字列を設定します。nullが指定された場合は設定されません */
	public void setAccessKey(String pmText) {
		// Null keeps the previous value, while blank or whitespace-only text resets it to null, so
		// no "(key)" suffix is added to the label.
		if (pmText != null) {
			_accessKey = pmText.trim();
			if (_accessKey.length() == 0) {
				_accessKey = null;
			}
		}
	}
	
	/** 追加ボタンのラベルを設定します。 */
	public void setLabel(String pmTxt) {
		_label = pmTxt;
	}
	
	/** 編集リストタグのIDを設定します。 */
	public void setTarget(String pmTxt) {
		// Stored as the inherited id rather than in a field of this class.
		super.setId(pmTxt);
	}
	
	/**
	 * リスト追加時の追加行数を設定します。
	 * @param pmNum 追加する行数
	 */
	public void setCount(Integer pmNum) {
		_count = pmNum;
	}
	
	@Override
	protected int doStart() throws JspException {
		// 表示無しの場合は即処理を終了する。
		if (!super.isVisibility()) {
			return SKIP_BODY;
		}
		
		// ページデータの取得
		EventIF event = super.getPageEvent();
		// Without an address neither the bean nor the element names can be built, so the tag
		// fails.
		String key = super.getAddress();
		if (key == null) {
			String eTxt = "[実装の問題]buttonタグはidを指定してください";
			throw new JspException(eTxt);
		}
		DataBeanIF bean;
		try {
			// The bean is resolved from the full address before key is replaced by its reduced
			// form, which then serves as the last label fallback.
			bean = CommandUtil.getBaseBean(event, key);
			key = CommandUtil.getKey(key);
		} catch (Exception ex) {
			String eTxt = "[実装の問題]DataBeanの展開に失敗";
			String help = "(項目名およびDataBeanの構成を確認してください)";
			throw new JspException(eTxt + help);
		}
		
		// Built from the full address, not from the reduced key.
		String name = "USAX_LINE_APPEND:" + super.getAddress();
		
		String label = _label;
		String title = null;
		String count = null;
		// 表示に使う属性値を取得する
		try {
			AttributeResourceIF attr = super.getAttribute();
			// ラベルの処理
			if (label == null) {
				if (attr.hasAttribute("usax_line_count_title")) {
					label = attr.getAttribute("usax_line_count_title").getName();
				} else {
					label = key;
				}
				
			} else if (CommandUtil.isCommandText(label)) {
				Object tmp = CommandUtil.getVal(null, null, bean, label);
				label = (tmp == null) ? "" : String.valueOf(tmp);
			}
			// Applied after every fallback, so label "Add" with access key "A" becomes "Add(A)".
			if (_accessKey != null) {
				label += "(" + _accessKey + ")";
			}
			// 繰り返し数の処理
			if (attr.hasAttribute("usax_line_count")) {
				count = attr.getAttribute("usax_line_count").getName();
			}
			// A missing or blank attribute gives "1,5,10", which the menu splits into three
			// options.
			if (count == null || (count = count.trim()).length() == 0) {
				count = "1,5,10";
			}
			// 繰り返し数のタイトル処理
			if (attr.hasAttribute("usax_line_row")) {
				title = attr.getAttribute("usax_line_row").getName();
			}
			// A blank title becomes null so that no span is printed.
			if (title == null || (title = title.trim()).length() == 0) {
				title = null;
			}
		} catch (Exception ex) {
			throw new JspException("出力の編集でエラーが発生", ex);
		}
		
		JspWriter out = super.pageContext.getOut();
		String id = USAXCustomTagUtil.conversionClientID(name);
		String css = super.getCss();
		try {
			// 無効判定を行いHTMLで出力する処理を実施
			boolean readOnly;
			// READONLY_LABEL prints nothing at all, while READONLY prints the controls disabled.
			switch (super.checkReadOnly(bean)) {
			case READONLY_LABEL: return SKIP_BODY;
			case READONLY: readOnly = true; break;
			default:
				readOnly = false;
			}
			HTMLTag tag;
			// カウンターが正の場合は、隠し項目とボタンのみ
			// カウンターの値が無効な場合はメニューを表示する
			if (_count <= 0) {
				// 行数選択メニュー作成
				String optName = "USAX_LINE_APPEND_COUNT:" + USAXCustomTagUtil.conversionClientID(super.getAddress());
				// Both branches use the same name and id, so the count reaches the server under
				// one key whether it comes from the menu or from the hidden field.
				String optId = USAXCustomTagUtil.conversionClientID(optName);
				// ヘッダ部の作成（ラベル）
				if (title != null) {
					tag = new HTMLTag("span");
					tag.setAttribute("class", "LABEL_M");
					tag.setHTMLValue(title);
					out.print(tag.toString());
				}
				tag = new HTMLTag("select");
				tag.setAttribute("id", optId);
				tag.setAttribute("name", optName);
				tag.setAttribute("tabIndex", "-1");
				if (readOnly) {
					tag.setAttribute("disabled", "disabled");
				}
				for (String tmp : count.split(",")) {
					// Each comma-separated entry is trimmed, so "1, 5" yields options "1" and "5";
					// an empty entry such as in "1,,5" yields an empty option.
					tmp = tmp.trim();
					HTMLTag opt = new HTMLTag("option");
					tag.addChildTag(opt);
					opt.setAttribute("value", tmp);
					opt.setHTMLValue(tmp);
				}
				out.print(tag.toString());
			} else {
				// カウンター設定
				String optName = "USAX_LINE_APPEND_COUNT:" + USAXCustomTagUtil.conversionClientID(super.getAddress());
				String optId = USAXCustomTagUtil.conversionClientID(optName);
				tag = new HTMLTag("input");
				tag.setAttribute("id", optId);
				tag.setAttribute("type", "hidden");
				tag.setAttribute("name", optName);
				tag.setAttribute("value", String.valueOf(_count));
				out.print(tag.toString());
				
				if (bean != null) {
					// The bean then holds the same count as the hidden field.
					bean.setString(optName, String.valueOf(_count));
				}
			}
			// ボタンの作成
			tag = new HTMLTag("button");
			tag.setAttribute("id", id);
			// Type "button" keeps the click from submitting the form by itself; the onclick hands
			// the button's own name to USAX.callEvent.
			tag.setAttribute("type", "button");
			tag.setAttribute("name", name);
			tag.setAttribute("tabIndex", "-1");
			if (readOnly) {
				// 無効の場合は追加できないボタン
				tag.setAttribute("disabled", "disabled");
			}
			if(css != null) {
				tag.setAttribute("class", css);
			}
			tag.addFormValue(label);
			tag.setAttribute("onclick", "USAX.callEvent(this.name);");
			out.print(tag.toString());
		} catch (Exception ex) {
			throw new JspException("出力の編集でエラーが発生", ex);
		}
		return SKIP_BODY;
	}

	@Override
	protected void clear() {
		// Label and target are reset through their setters, so the inherited id is cleared too.
		_accessKey = null;
		// After a reset the count is 0, so the default is the menu of row counts.
		setCount(0);
		setLabel(null);
		setTarget(null);
	}
}

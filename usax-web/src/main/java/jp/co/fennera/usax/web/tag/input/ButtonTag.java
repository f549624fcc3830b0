/*
 * Renders a button, a reset input or a link for a page item addressed by the tag's id, and writes
 * nothing when the tag is invisible or the item's read-only state hides it. doStart resolves the
 * item's bean and key through CommandUtil and takes the read-only state from checkReadOnly. It
 * fills in the access key and label from the item's attribute resource when the tag leaves them
 * unset, and expands command text in the label and onclick. It then builds one HTMLTag for the
 * chosen type. clear resets the button-specific settings to their defaults and is run by the
 * constructor.
 */
package jp.co.fennera.usax.web.tag.input;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * ボタンの出力実装を行う。
 */
public final class ButtonTag extends AbstractFormTag {

	/** シリアルVersion情報 */
	private static final long serialVersionUID = -2019L;
	
	/** ボタンタイプ */
	public enum TYPE {
		/** form送信を行うボタン */
		BUTTON,
		/** フォームリセットを行う */
		RESET,
		/** リンク形式のボタン */
		LINK;
	}

	/** アクセスキー */
	private String _accessKey;

	/** ボタン呼称 */
	private String _label;

	/** onclick属性コマンド -- コマンド指定を抜いて処理を行う。 */
	private String _onClick;

	/** ボタンタイプ */
	private TYPE _type;
	
	/**
	 * アクセスキーの設定を行う。
	 * 
	 * @param text アクセスキー
	 */
	public void setAccessKey(final String text) {
		// Whitespace is trimmed, and a blank or null key is stored as null, so later code only
		// tests for null; doStart relies on this when it falls back to the resource's accessKey.
		_accessKey = null;
		if (text != null) {
			_accessKey = text.trim();
			if (_accessKey.length() == 0) {
				_accessKey = null;
			}
		}
	}

	/**
	 * ボタン呼称を設定する。 <br>
	 * 未指定の場合は、リソース定義の名称、又はidタグ値を使用する。
	 * 
	 * @param text ボタン呼称
	 */
	public void setLabel(final String text) {
		_label = text;
	}

	/**
	 * onclick属性に対してコマンドテキストを記載する。
	 * @param text onclickコマンド文字列。
	 */
	public void setOnClick(final String text) {
		if (text == null || text.length() == 0) {
			_onClick = null;
		} else {
			_onClick = text;
			// A semicolon is appended so the text stands as a complete statement in the onclick
			// attribute, e.g. "save()" becomes "save();". Null or empty text clears the value,
			// which lets doStart use its default handler.
			if (!text.endsWith(";")) {
				_onClick = _onClick + ";";
			}
		}
	}

	/**
	 * ボタンの形式を設定する。
	 * @param text ボタン形式(button, reset, link)
	 */
	public void setType(final String text) {
		// Null or empty text means BUTTON, the value clear sets. Matching ignores case, so "LINK"
		// gives LINK, and any other word throws UnsupportedOperationException.
		if(text == null || text.length() == 0){
			_type = TYPE.BUTTON;
			return;
		}
		switch(text.toLowerCase()){
		case "button":
			_type = TYPE.BUTTON;
			return;
		case "link":
			_type = TYPE.LINK;
			return;
		case "reset":
			_type = TYPE.RESET;
			return;
		}
		//他の処理値は未対応のため例外処理
		throw new UnsupportedOperationException("[実装の問題]未対応の出力ボタン形式です - " + text);
	}

	/**
	 * コンストラクタ。
	 */
	public ButtonTag() {
		// タグ情報の初期化
		clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected int doStart() throws JspException {

		if (!super.isVisibility()) {
			return SKIP_BODY;
		}

		DataBeanIF bean = super.getPageEvent();
		String id = super.getAddress();
		// The id is required because it addresses the item both in the bean and in the rendered
		// name attribute.
		if (id == null) {
			throw new JspException("[実装の問題]buttonタグはidを指定してください");
		}
		try {
			// CommandUtil yields the bean and key named by the address. Anything from an "@" on is
			// then dropped before the attribute lookup, e.g. a key "save@row" becomes "save".
			bean = CommandUtil.getBaseBean(bean, id);
			id = CommandUtil.getKey(id);
			if(id.contains("@")){
				id = id.substring(0,id.indexOf("@"));
			}
		} catch (final Exception ex) {
			throw new JspException("[実装の問題]DataBeanの展開に失敗" + "(項目名およびDataBeanの構成を確認してください)");
		}

		// The read-only state is computed against the resolved bean, so items under a sub bean or
		// sub event get their own controller's decision.
		ScreenLockIF.READONLY mode = super.checkReadOnly(bean);
		// The full address, not the stripped key, becomes the name attribute, and its client form
		// from conversionClientID becomes the HTML id.
		String name = super.getAddress();
		String code = USAXCustomTagUtil.conversionClientID(name);
		String idx = super.getIndex();
		String css = super.getCss();
		String label = _label;

		try {
			AttributeResourceIF attr = super.getAttribute();
			AttributeResourceIF.AttributeIF conf;
			if (attr.hasAttribute(id)) {
				conf = attr.getAttribute(id);
			} else {
				conf = null;
			}

			// A resource accessKey is used only when the tag gave none, and it goes through
			// setAccessKey so the same trimming applies.
			if (_accessKey == null && conf != null) {
				setAccessKey(conf.getConf("accessKey"));
			}

			// Without a label attribute, the resource name is used, or the bare key when the item
			// has no resource definition.
			if (label == null) {
				//未指定の場合はプロパティの指定値
				if (conf == null) {
					label = id;
				} else {
					label = conf.getName();
				}
			}else{
				//ラベルの展開処理
				if(CommandUtil.isCommandText(label)){
					Object tmp = CommandUtil.getVal(null, null, bean, label);
					if(tmp == null){
						label = "";
					}else{
						if(label.startsWith("@resource:")){
							//リソース定義で指定されている場合だけ変換定義を反映する
							String temp = label.substring("@resource:".length());
							if (attr.hasAttribute(temp)) {
								String text = attr.getAttribute(temp).getConf("dataformat");
								label = (String) SimpleDataConverter.conversion(
										String.class.getName(), text, tmp);
							}else{
								label = String.valueOf(tmp);
							}
						}else{
							label = String.valueOf(tmp);
						}
					}
				}
			}

			//onclick属性の値（値埋め込み制御含む）
			String click = HTMLTemplate.conversionCommandText(_onClick, bean);
			
			//--------------------------
			// HTMLを作成
			//--------------------------
			HTMLTag tag = null;
			// Each type emits markup only for NONE and READONLY; READONLY_LABEL leaves tag null,
			// so nothing is printed. READONLY adds the disabled attribute, prefixes the class with
			// "disabled" and sets no onclick.
			switch(_type){
			case BUTTON:
				switch (mode) {
				case NONE:
				case READONLY:
					tag = new HTMLTag("button");
					tag.setAttribute("id", code);
					tag.setAttribute("type", "button");
					tag.setAttribute("name", name);
					tag.setAttribute("tabIndex", idx);
					if (mode == ScreenLockIF.READONLY.READONLY) {
						tag.setAttribute("disabled", "disabled");
						if (css == null) {
							tag.setAttribute("class", "disabled");
						} else {
							tag.setAttribute("class", "disabled " + css);
						}
					} else {
						if (css != null) {
							tag.setAttribute("class", css);
						}
						// With no onclick given, the button calls USAX.callEvent with its own name
						// when clicked.
						if (click == null) {
							//指定された「onClick」属性のテキスト指定がない場合の処理
							tag.setAttribute("onclick", "USAX.callEvent(this.name);");
						} else {
							tag.setAttribute("onclick", click);
						}
					}
					if (_accessKey != null) {
						tag.setAttribute("accessKey", _accessKey);
						// For a button or link the access key is also shown in the label, e.g.
						// label "Save" and key "S" give "Save(S)". The reset input only gets the
						// attribute.
						label = label + "(" + _accessKey + ")";
					}
					tag.setFormValue(label);
					break;
				default:
					//画面表示しない
				}
				break;
			case LINK:
				switch (mode) {
				case NONE:
				case READONLY:
					tag = new HTMLTag("a");
					tag.setAttribute("id", code);
					tag.setAttribute("name", name);
					tag.setAttribute("href", "javascript:void(0);");
					// The link's tab index is fixed at "0" instead of the tag's index, and its
					// default handler embeds the name as a quoted literal.
					tag.setAttribute("tabIndex", "0");
					if (mode == ScreenLockIF.READONLY.READONLY) {
						tag.setAttribute("disabled", "disabled");
						if (css == null) {
							tag.setAttribute("class", "disabled");
						} else {
							tag.setAttribute("class", "disabled " + css);
						}
					} else {
						if (css != null) {
							tag.setAttribute("class", css);
						}
						if (click == null) {
							tag.setAttribute("onclick", "USAX.callEvent('" + name + "');");
						} else {
							tag.setAttribute("onclick", click);
						}
					}
					if (_accessKey != null) {
						tag.setAttribute("accessKey", _accessKey);
						label = label + "(" + _accessKey + ")";
					}
					// The link text is passed through HTMLTag.conversionHTMLText and set as a
					// plain value, whereas the button passes its label to setFormValue.
					tag.setPlainValue(HTMLTag.conversionHTMLText(label));
					break;
				default:
					//画面表示しない
				}
				break;
			case RESET:
				switch (mode) {
				case NONE:
				case READONLY:
					tag = new HTMLTag("input");
					tag.setAttribute("id", code);
					tag.setAttribute("type", "reset");
					tag.setAttribute("name", name);
					tag.setAttribute("value", label);
					tag.setAttribute("tabIndex", idx);
					if (mode == ScreenLockIF.READONLY.READONLY) {
						tag.setAttribute("disabled", "disabled");
						if (css == null) {
							tag.setAttribute("class", "disabled");
						} else {
							tag.setAttribute("class", "disabled " + css);
						}
					} else {
						if (css != null) {
							tag.setAttribute("class", css);
						}
						// A reset input gets no default handler, so without an onclick it only
						// performs the browser's reset.
						if (click != null) {
							tag.setAttribute("onclick", click);
						}
					}
					if (_accessKey != null) {
						tag.setAttribute("accessKey", _accessKey);
					}
					break;
				default:
					//画面表示しない
				}
				break;
			}

			//JSPの画面描写
			//（出力対象がある場合のみ描写）
			if(tag != null){
				// The tag is written through the page's JspWriter. Any exception from building or
				// writing is wrapped in a JspException with its cause.
				JspWriter out = super.pageContext.getOut();
				out.print(tag.toString());
			}
		} catch (Exception ex) {
			throw new JspException("buttonタグの出力でエラーが発生", ex);
		}
		return SKIP_BODY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void clear() {
		// Leaves no access key, label or onclick; setType(null) is what supplies the BUTTON
		// default.
		setAccessKey(null);
		setLabel(null);
		setOnClick(null);
		setType(null);
	}
}

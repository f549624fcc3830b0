/*
 * Renders a form selection control for one DataBean field as a JSP tag. doStart resolves the bean
 * and field key from the tag's address, then takes the options from the field itself when it is a
 * list, or else from the target attribute (a bean list, a master list or an attribute definition),
 * marking options whose value matches the field's comma-separated value. It may prepend a blank
 * option, stores the adjusted list back on the bean, and writes either labels, a disabled select
 * plus a hidden input, or an editable select, depending on the screen-lock mode. Setters hold tag
 * attributes that clear() resets to defaults.
 */
package jp.co.fennera.usax.web.tag.input.select;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.resource.MasterLoader;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF.SubListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF.AttributeIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF.READONLY;
import jp.co.fennera.usax.web.tag.input.AbstractFormTag;
import jp.co.fennera.usax.web.tag.list.ListColumnIF;
import jp.co.fennera.usax.web.tag.list.impl.ListCustomTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * 選択肢タグです。<br>
 */
public final class SelectTag extends AbstractFormTag {

	/**
	 * シリアルバージョンUID
	 */
	private static final long serialVersionUID = -2019L;

	/** onchange */
	private String _onchange;
	/** 対象とするDataBeanの名前 */
	private String _target;
	/** ラベル用のフィールド名 */
	private String _label;
	/** 値用のフィールド名 */
	private String _value;
	/** 列数 */
	private int _cols;
	/** 行数 */
	private int _rows;
	/** 未選択入力フラグ */
	private boolean _blank;
	/** ラベル用文字列 */
	private String _blankLabel;

	/**
	 * Join count comes from an enclosing ListCustomTag; outside one it is 1, so doStart never
	 * emits the list join command.
	 */
	public int getJoinRows() {
		if (super.getParent() instanceof ListCustomTag) {
			return ((ListCustomTag)super.getParent()).getJoinRows();
		}
		return 1;
	}

	/**
	 * Row number of the enclosing list column, or 1 when the parent is not a list column; only
	 * used with the join count.
	 */
	public int getRow() {
		if (super.getParent() instanceof ListColumnIF) {
			return ((ListColumnIF)super.getParent()).getRow();
		}
		return 1;
	}

	/**
	 * 選択肢を設定するデータ(Model)を設定します。<br>
	 * <br>
	 * 名称(target属性)の指定については以下の何れかを記述します。<br>
	 * <ul>
	 * <li>「@resource:」で始まる場合、DataBeanの一覧情報。「」以降に一覧の名称を記述する</li>
	 * <li>「@master:」で始まる場合、マスタ情報。「」以降にマスタIDを記述する</li>
	 * <li>「@attribute:」で始まる場合、そのあとの文字列を属性として選択肢一覧を作成</li>
	 * <li>target属性が未設定の場合、対象のidを属性として選択肢一覧を作成</li>
	 * </ul>
	 * @param pmName 一覧情報の定義名
	 */
	public void setTarget(String pmName) {
		// An empty target is stored as null so doStart falls back to the field key as the option
		// source.
		if (pmName == null || pmName.length() == 0) {
			_target = null;
		} else {
			_target = pmName;
		}
	}

	/**
	 * 表示するラベルのフィールド名を設定します。<br>
	 * @param pmName ラベルのフィールド名
	 */
	public void setLabel(String pmName) {
		// Empty input restores the default option field name "label".
		if (pmName == null || pmName.length() == 0) {
			_label = "label";
		} else {
			_label = pmName;
		}
	}

	/**
	 * Empty input restores the default option field name "value".
	 */
	public void setValue(String pmName) {
		if (pmName == null || pmName.length() == 0) {
			_value = "value";
		} else {
			_value = pmName;
		}
	}


	public void setCols(int pmNum) {
		_cols = pmNum;
	}

	public void setRows(int pmNum) {
		_rows = pmNum;
	}

	public void setBlank(Boolean pmFlg) {
		_blank = pmFlg;
	}
	
	public void setBlankLabel(String pmTxt) {
		_blankLabel = pmTxt;
	}

	/**
	 * onchange属性を設定します。<br>
	 * @param pmText onchange属性
	 */
	public void setOnChange(String pmText) {
		if (pmText == null || pmText.length() == 0) {
			_onchange = null;
		} else {
			_onchange = pmText;
			// Guarantees a trailing statement terminator, e.g. "check()" is stored as "check();".
			if (_onchange.endsWith(";") == false) {
				_onchange = _onchange + ";";
			}
		}
	}

	@Override
	protected int doStart() throws JspException {
		// A hidden tag produces no output and leaves the bean untouched.
		if (super.isVisibility() == false) {
			return SKIP_BODY;
		}
		EventIF event = super.getPageEvent();
		String key = super.getAddress();
		// The address is required because it names both the bean field and the HTML control.
		if (key == null) {
			throw new JspException("[実装の問題]selectタグはidを指定してください");
		}
		DataBeanIF bean;
		try {
			// Any failure here, including a null bean, becomes a JspException; key is already
			// stripped by getKey when that call succeeded.
			bean = CommandUtil.getBaseBean(event, key);
			key = CommandUtil.getKey(key);
			if (bean == null) {
				throw new IllegalStateException("DataBeanの取得に失敗");
			}
		} catch(Exception ex) {
			String eTxt = "[実装の問題]DataBeanの展開に失敗";
			String help = "(項目名およびDataBeanの構成を確認してください)";
			throw new JspException(eTxt + help + " - " + key);
		}
		// Local copies let attribute-defined sizes apply without overwriting the tag's own
		// settings.
		int cols = _cols;
		int rows = _rows;
		try {
			AttributeResourceIF attr = super.getAttribute();
			ListBeanIF subList = null;
			String val = null;
			// A list-valued field supplies its own options and skips target resolution and value
			// matching.
			if (bean.isList(key)) {
				subList = bean.getSubList(key);
			} else {
				val = bean.getString(key);
			}
			if (subList == null) {
				// Without a target the field key doubles as the attribute name, so the size lookup
				// below uses the same name.
				if (_target == null) {
					_target = key;
				}
				// Prefixes match case-insensitively while the remainder keeps its case, e.g.
				// "@Master:M01" gives master ID "M01".
				if (_target.toLowerCase().startsWith("@resource:")) {
					String ref = _target;
					ref = ref.substring("@resource:".length());
					subList = bean.getSubList(ref);
					if (subList != null) {
						// The clone, not the list held under the referenced name, is marked and
						// later stored under this field's key.
						subList = (ListBeanIF)subList.clone();
					}
				} else if (_target.toLowerCase().startsWith("@master:")) {
					String ref = _target;
					ref = ref.substring("@master:".length());
					subList = MasterLoader.getInstance().getMasterList(ref);
				} else {
					/* Attributeリソースを利用する場合は、プレフィックス「@attribute:」をつけるが、かなり安直な書き方になる */
					if (_target.toLowerCase().startsWith("@attribute:")) {
						// The prefix is removed from _target itself so the later size lookup sees
						// the bare attribute name.
						_target = _target.substring("@attribute:".length());
					}
					if (attr.hasAttribute(_target)) {
						AttributeResourceIF.AttributeIF conf = attr.getAttribute(_target);
						List<Map<String, Object>> values = conf.getValues();
						// Options are built from the attribute's configured values, mapped through
						// the label and value field names.
						SelectionList selection = new SelectionList(bean);
						selection.setSelection(values, _label, _value);
						subList = selection;
					}
				}
				// No option source found; the WebException is rewrapped as a JspException by the
				// outer catch.
				if (subList == null) {
					String eTxt = "[実装の問題]selectタグの参照データが取得できません";
					String help = "(Attributeなど選択肢の設定を見直してください)";
					throw new WebException(eTxt + help + " - " + _target);
				}
				if (val != null) {
					// For a value "A, B" the trimmed list is ["A","B"]: matching options get
					// SELECTED "1", others are cleared, and options with a null value are left as
					// they are.
					String[] selected = val.split(",");
					List<String> vals = Arrays.asList(Arrays.stream(selected).map(String::trim).toArray(n -> selected));
					for (SubListBeanIF opt: subList.getList()) {
						String tmp = opt.getString(_value);
						if (tmp != null) {
							if (vals.contains(tmp)) {
								opt.setString("SELECTED", "1");
							} else {
								opt.setString("SELECTED", null);
							}
						}
					}
				}
			}
			// Attribute settings apply only when the tag gave no positive size, e.g. tag cols -1
			// with conf cols "3" gives 3; any value still non-positive becomes -1, meaning no size
			// class.
			if (attr.hasAttribute(_target)) {
				AttributeIF conf = attr.getAttribute(_target);
				/* 列数指定 */
				if (cols <= 0 && conf.getConf("cols") != null) {
					cols = Integer.parseInt(conf.getConf("cols"));
				}
				if (cols <= 0) {
					cols = -1;
				}
				/* 行数指定 */
				if (rows <= 0 && conf.getConf("rows") != null) {
					rows = Integer.parseInt(conf.getConf("rows"));
				}
				if (rows <= 0) {
					rows = -1;
				}
			}
			// The blank option is added only if the list is empty or its first option has a
			// non-null value, so a list already starting with a null-value option gets no second
			// one.
			if (_blank) {
				SubListBeanIF field;
				/* 未選択をサポートする場合 (NullまたはLabelをコードと同じにする;"")を設定する */
				if (subList.getSize() == 0 || 
						subList.get(0).getString(_value) != null) {
					List<SubListBeanIF> base = subList.getList();
					field = subList.createSubBean();
					field.setString(_label, _blankLabel);
					field.setString(_value, null);
					field.saved();
					base.add(0, field);
				}
			}
			/* 選択されているものがない場合で未選択フィールドがある場合 */
			SubListBeanIF field = null;
			// If any option is selected the loop stops with nothing to do; otherwise the last
			// null-value option, normally the blank one, becomes selected.
			for (SubListBeanIF opt: subList.getList()) {
				if (opt.getString("SELECTED") == null) {
					if (opt.getString(_value) == null) {
						field = opt;
					}
				} else {
					field = null;
					break;
				}
			}
			if (field != null) {
				field.setString("SELECTED", "1");
			}
			/* 調整後のListBeanをセット */
			bean.setSubList(key, subList);

			/* ScreenLock対応 */
			READONLY mode = super.checkReadOnly(bean);
			/* 画面に表示 */
			String name = super.getAddress();
			// The client ID is derived from the address and used for element ids, while the raw
			// address is used for names.
			String code = USAXCustomTagUtil.conversionClientID(name);
			StringBuilder buff = new StringBuilder();
			String index = super.getIndex();
			String css = super.getCss();
			HTMLTag hidden = null;
			switch(mode) {
				// Each selected option becomes a span with the same id, and its SELECTED flag is
				// replaced by its value.
				case READONLY_LABEL: {
					HTMLTag select = new HTMLTag("span");
					for (int i = 0; i < subList.getSize(); i++) {
						SubListBeanIF sub = subList.get(i);
						if (sub.getString("SELECTED") != null) {
							sub.setString("SELECTED", sub.getString(_value));
							select.setAttribute("id", "LABEL_" + code);
							if (css != null) {
								select.setAttribute("class", css);
							}
							select.setHTMLValue(sub.getString(_label));
							buff.append(select.toString());
							// After a selected option is written, a new span is prepared for the
							// next selected option.
							select = new HTMLTag("span");
						}
					}
				} break;
				// Every other mode renders a select element.
				default: {
					HTMLTag select = new HTMLTag("select");
					switch(mode) {
						// Browsers do not submit disabled controls, so the real name and value go
						// into a hidden input; with several selected options the last one's value
						// wins. Its onchange copies a new value into the visible select.
						case READONLY: {
							select.setAttribute("id", code + "_READONLY");
							select.setAttribute("name", name + "_READONLY");
							select.setAttribute("disabled", "disabled");
							hidden = new HTMLTag("input");
							hidden.setAttribute("id", code);
							hidden.setAttribute("name", name);
							hidden.setAttribute("type", "hidden");
							hidden.setAttribute("onchange", "Commons.setFormValue('self', '" + code + "_READONLY', this.value)");
							for (int i = 0; i < subList.getSize(); i++) {
								SubListBeanIF sub = subList.get(i);
								if (sub.getString("SELECTED") != null) {
									hidden.setAttribute("value", sub.getString(_value));
								}
							}
						} break;
						default: {
							select.setAttribute("id", code);
							select.setAttribute("name", name);
						} break;
					}
					// Size classes are appended to any CSS class, e.g. css "x", cols 2, rows 5
					// gives "x col2 row5".
					if (cols != -1) {
						if (css != null) {
							css += " ";
						} else {
							css = "";
						}
						css += "col"+cols;
					}
					// A row count turns the control into a multi-select list box of that height.
					if (rows != -1) {
						if (css != null) {
							css += " ";
						} else {
							css = "";
						}
						css += "row"+rows;
						select.setAttribute("multiple", "multiple");
						select.setAttribute("size", String.valueOf(rows));
					}
					if (index != null) {
						select.setAttribute("tabIndex", index);
					}
					if (css != null) {
						select.setAttribute("class", css);
					}
					if (_onchange != null) {
						// The onchange script is expanded against the bean before output.
						select.setAttribute("onchange", HTMLTemplate.conversionCommandText(_onchange, bean));
					}
					for (int i = 0; i < subList.getSize(); i++) {
						SubListBeanIF sub = subList.get(i);
						// Authority settings are reset from each option's own keys before
						// isVisibility is checked, so unauthorized options are omitted; the tag's
						// settings stay as the last option left them.
						super.setVisible(true);
						if (sub.hasKey("visibleAuthority")) {
							super.setVisibleAuthority(sub.getString("visibleAuthority"));
						} else {
							super.setVisibleAuthority(null);
						}
						if (sub.hasKey("disableAuthority")) {
							super.setDisableAuthority(sub.getString("disableAuthority"));
						} else {
							super.setDisableAuthority(null);
						}
						if (sub.hasKey("visibleGroupAuthority")) {
							super.setVisibleGroupAuthority(sub.getString("visibleGroupAuthority"));
						} else {
							super.setVisibleGroupAuthority(null);
						}
						if (sub.hasKey("disableGroupAuthority")) {
							super.setDisableGroupAuthority(sub.getString("disableGroupAuthority"));
						} else {
							super.setDisableGroupAuthority(null);
						}
						if (super.isVisibility()) {
							HTMLTag option = new HTMLTag("option");
							select.addChildTag(option);
							option.setAttribute("value", sub.getString(_value));
							option.setHTMLValue(sub.getString(_label));
							if (sub.getString("SELECTED") != null) {
								// The SELECTED flag is replaced by the option's value as it is
								// written.
								sub.setString("SELECTED", sub.getString(_value));
								option.setAttribute("selected", "selected");
							}
						}
					}
					buff.append(select.toString());
				} break;
			}
			// Nothing is written when no markup was built, e.g. label mode with no selected
			// option.
			if (buff.length() != 0) {
				JspWriter out = super.pageContext.getOut();
				out.println(buff.toString());
				if (hidden != null) {
					out.println(hidden.toString());
				}
				int join = this.getJoinRows();
				int row = this.getRow();
				// Inside a list with more than one joined row, the join command for this control
				// and row is appended.
				if (1 < join) {
				    out.print(USAXCustomTagUtil.createListJoinCmd(name, row, join));
					return SKIP_BODY;
				}
			}
		} catch (Exception ex) {
			// Every failure while building or writing output surfaces as a JspException with the
			// cause attached.
			throw new JspException("出力の編集でエラーが発生", ex);
		}
		return SKIP_BODY;
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.web.tag.input.AbstractFormTag#clear()
	 */
	@Override
	protected void clear() {
		// Restores defaults: no target or onchange, the "label"/"value" field names, -1 for
		// unspecified sizes, and no blank option.
		setOnChange(null);
		setTarget(null);
		setLabel(null);
		setValue(null);
		setCols(-1);
		setRows(-1);
		setBlank(false);
		setBlankLabel(null);
	}

	/**
	 * コンストラクタです。<br>
	 */
	public SelectTag() {
		super();
		// Calling clear() gives a new tag the same defaults as a reset one.
		clear();
	}

}

/*
 * Renders one cell of a list table for the current row of the enclosing ListTag and passes the
 * HTML to that list's write method. The setters normalize JSP attributes, and clear() restores
 * their defaults. On data rows, doStart splits the id into property keys, reads or evaluates each
 * value, and can decode it through a code list. It can also merge equal consecutive cells with
 * rowspan, remembering the covered rows in a page-scope attribute. On header and footer lines it
 * writes a label taken from headerText, attribute names or the id, wrapped in a sort link when a
 * sort key is set.
 */
package jp.co.fennera.usax.web.tag.list.impl;

import javax.servlet.jsp.JspException;

import jp.co.fennera.usax.resource.MasterLoader;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.tag.list.ListTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * 一覧の項目要素を表す {@link javax.servlet.jsp.tagext.Tag} の実装です。<br>
 *
 */
public class ListColumnTag extends AbstractColumnTag {
	
	/** シリアルバージョンID */
	private static final long serialVersionUID = -2016L;
	
	/** 複数項目の区切り記号 */
	private String _multiSeparator;
	
	/** 複数項目のキー */
	private String[] _multiKeys;
	
	/** 複数項目の文字 */
	private String[] _multiVals;
	
	/** ヘッダー出力文字 */
	private String _headerText;
	
	/** ヘッダー出力用CSS */
	private String _headerCss;
	
	/** 出力セルサイズ */
	private int _width;
	
	/** セル結合行数 */
	private Integer _joinRows;
	
	/** 出力値 */
	private String _text;
	
	/** CODE変換用項目 */
	private String _decodeValue;
	
	/** CODE対応名 */
	private String _decodeLabel;
	
	/** CODE用データ */
	private String _decode;
	
	/** 結合項目 */
	private String[] _join;

	/** ソート文字 */
	private String _sort;
	
	/** 構築用バッファ */
	private StringBuilder _buff;
	
	
	/**
	 * ヘッダー出力文字の設定です。<br>
	 * 
	 * @param pmText ヘッダー出力文字
	 */
	public void setHeaderText(String pmText) {
		// An empty header text is stored as null, so doStart falls back to attribute names or the
		// id.
		if (pmText == null || pmText.length() == 0) {
			_headerText = null;
		}
		else {
			_headerText = pmText;
		}
	}

	/**
	 * ヘッダー用CSS名<br>
	 * 
	 * 配置を行いたい場合等に使用します。
	 * 
	 * @param pmText CSS名
	 */
	public void setHeaderCss(String pmText) {
		// The base class DEFAULT_LIST_HEADER is always kept; "right" becomes "DEFAULT_LIST_HEADER
		// right".
		if (pmText == null || pmText.length() == 0) {
			_headerCss = "DEFAULT_LIST_HEADER";
		}
		else {
			_headerCss = new StringBuilder()
								.append("DEFAULT_LIST_HEADER ")
								.append(pmText)
								.toString();
		}
	}

	/** {@inheritDoc} */
	public void setCss(String pmText) {
		// Same rule for data cells: empty input leaves only DEFAULT_LIST_CELL, and any given class
		// is appended after it.
		if (pmText == null || pmText.length() == 0) {
			super.setCss("DEFAULT_LIST_CELL");
		}
		else {
			super.setCss(new StringBuilder().append("DEFAULT_LIST_CELL ").append(pmText).toString());
		}
	}

	/**
	 * HTML要素の出力幅を設定します。<br>
	 * px単位で指定してください。
	 * 
	 * @param pmSize 幅
	 */
	public void setWidth(int pmSize) {
		// clear() sets -1, and any value of 0 or below writes no width style.
		_width = pmSize;
	}

	/**
	 * 出力値設定です。<br>
	 * 
	 * @param pmText 出力値
	 */
	public void setText(String pmText) {
		_text = pmText;
	}
	
	/**
	 * コード変換定義を行います。<br>
	 * 
	 * {@link #setDecodeValue(String)}と{@link #setDecodeLabel(String)}を設定してください。
	 * 
	 * @param pmText コード変換の設定名
	 */
	public void setDecode(String pmText) {
		if (pmText == null || pmText.length() == 0) {
			_decode = null;
		}
		else {
			// The "@attribute:" prefix is matched ignoring case and removed, so
			// "@Attribute:status" stores "status", which decode then treats like a plain name. A
			// "@master:" prefix is kept here and resolved in decode.
			if (pmText.toLowerCase().startsWith("@attribute:")) {
				_decode = pmText.substring("@attribute:".length());
			}
			else {
				_decode = pmText;
			}
		}
	}
	
	/**
	 * コードの項目を設定します。<br>
	 * 
	 * @param pmText コードの項目
	 */
	public void setDecodeValue(String pmText) {
		if (pmText == null || pmText.length() == 0) {
			// Empty input falls back to the "value" column of the decode list.
			_decodeValue = "value";
		}
		else {
			_decodeValue = pmText;
		}
	}
	
	/**
	 * コード名の項目を設定します。<br>
	 * 
	 * @param pmText コード名の項目
	 */
	public void setDecodeLabel(String pmText) {
		if (pmText == null || pmText.length() == 0) {
			// Empty input falls back to the "label" column of the decode list.
			_decodeLabel = "label";
		}
		else {
			_decodeLabel = pmText;
		}
	}
	
	/**
	 * 表示内容を連結するための結合項目を設定します。<br>
	 * 
	 * 設定にはカンマ区切りが可能で、複数の条件を指定にも対応しています。
	 * 
	 * @param pmJoin 連結項目
	 */
	public void setJoin(String pmJoin) {
		if (pmJoin == null || pmJoin.length() == 0) {
			_join = null;
		}
		else {
			// Parts are neither trimmed nor filtered here; createJoinKeys trims each part and
			// skips empty ones, so "a,,b" yields {"a","","b"} and the middle part is skipped.
			_join = pmJoin.split(",");
		}
	}
	
	/**
	 * ソートを実装します。<br>
	 * @param pmSort ソートキー
	 */
	public void setSort(String pmSort) {
		if (pmSort == null || pmSort.length() == 0) {
			_sort = null;
		}
		else {
			_sort = pmSort;
		}
	}
	
	/**
	 * 行連結している場合の行数を取得します。<br>
	 * 
	 * @return 連結数
	 */
	public int getJoinRows() {
		return _joinRows;
	}


	/**
	 * コンストラクタです。
	 */
	public ListColumnTag() {
		// clear() also runs from the superclass constructor through dynamic dispatch; both calls
		// leave the same defaults.
		this.clear();
	}
	
	
	/** {@inheritDoc} */
	@Override
	protected int doStart() throws JspException {
		// カラムのインデックスを加算
		super.getParentList().nextCol();
		// The column counter advances before the visibility check, so a hidden column still takes
		// a column index. Each break etc jumps to SKIP_BODY without writing anything.
		etc:{
			if (!super.isVisibility()) {
				break etc;
			}
			EventIF event = super.getPageEvent();
			
			ListTag list = super.getParentList();
			try {
				AttributeResourceIF attr = event.getAttributeResource();
				
				// 行データの取得
				ListBeanIF.SubListBeanIF bean = list.getBean();
				
				// The first separator found, tried in the order "--", "|", "/", "&", decides both
				// the split and the markup between parts. "code|name" gives the keys code and name
				// joined by <br>, while "a|b/c" splits only on "|". A set text is split the same
				// way and needs at least as many parts as the id, or the index error surfaces as a
				// JspException.
				String cellID = super.getId();
				// With no id there are no keys, so a data cell is written with nothing between its
				// td tags.
				if (cellID == null) {
					_multiKeys = new String[0];
					if (_text == null) {
						_multiVals = _multiKeys;
					}
					else {
						_multiVals = new String[]{_text};
					}
				}
				else if (cellID.contains("--")) {
					_multiSeparator = "<hr>";
					_multiKeys = cellID.split("--");
					if (_text == null) {
						_multiVals = _multiKeys;
					}
					else {
						_multiVals = _text.split("--");
					}
				}
				else if (cellID.contains("|")) {
					_multiSeparator = "<br>";
					_multiKeys = cellID.split("\\|");
					if (_text == null) {
						_multiVals = _multiKeys;
					}
					else {
						_multiVals = _text.split("\\|");
					}
				}
				else if (cellID.contains("/")) {
					_multiSeparator = " / ";
					_multiKeys = cellID.split("/");
					if (_text == null) {
						_multiVals = _multiKeys;
					}
					else {
						_multiVals = _text.split("/");
					}
				}
				else if (cellID.contains("&")) {
					_multiSeparator = " ";
					_multiKeys = cellID.split("&");
					if (_text == null) {
						_multiVals = _multiKeys;
					}
					else {
						_multiVals = _text.split("&");
					}
				}
				else {
					_multiKeys = new String[]{super.getId()};
					if (_text == null) {
						_multiVals = _multiKeys;
					}
					else {
						_multiVals = new String[]{_text};
					}
				}
				
				
				if(!list.isHeaderLine() && !list.isFooterLine()) {
					// 作成済みの確認
					if (_join != null) {
						//　前回の結果
						String skipConf = new StringBuilder()
											.append(super.getParentList().getId())
											.append("$")
											.append(super.getCol())
											.append("$")
											.append("skipCount")
											.toString();
						// The attribute, keyed by list id and column, holds the last row number
						// covered by an earlier rowspan. A merge that starts at getRow()=3 over 2
						// rows stores 4, so row 4 (3 < 4) writes no cell, and row 5 removes the
						// attribute and starts again.
						if (pageContext.getAttribute(skipConf) != null) {
							if (super.getRow()-1 < (Integer)pageContext.getAttribute(skipConf)) {
								break etc;
							}
							else {
								pageContext.removeAttribute(skipConf);
							}
						}
						
						// キーを連結
						String joinKey = createJoinKeys(bean, _join);
						
						// 比較対象
						PaginationBean items = super.getParentList().getItems();
						
						// Counts items with the same join key, starting at item index getRow(). It
						// stops at the first difference, at the end of the items, or at an index
						// that is a multiple of getRows() when that is not -1. With getRows()=10
						// and getRow()=8, only indices 8 and 9 are checked.
						for (int i=list.getRow(); i<((ListBeanIF)items).getSize() && (list.getRows()==-1 || i%list.getRows()!=0); i++) {
							ListBeanIF.SubListBeanIF brotherRow = ((ListBeanIF)items).get(i);
							
							// 比較
							if (!joinKey.equals(createJoinKeys(brotherRow, _join))) {
								// 異なる
								break;
							}
							// 同様の場合は加算
							_joinRows = _joinRows + 1;
						}
						// 連結数
						if (1 < _joinRows) {
							// Only a real merge is remembered; a single row clears any leftover
							// marker.
							pageContext.setAttribute(skipConf, super.getRow()-1 + _joinRows);
						}
						else {
							pageContext.removeAttribute(skipConf);
						}
					}
					
					// 表示
					_buff.append("<td ").append(HTMLTag.createHTMLAttribute("class", super.getCss()));
					if (1 < _joinRows) {
						_buff.append(" ").append(HTMLTag.createHTMLAttribute("rowspan", String.valueOf(_joinRows)));
					}
					// Data cells carry the width only when the list has neither header nor footer,
					// because otherwise the header or footer cell writes it.
					if (!list.hasHeader() && !list.hasFooter() && 0<_width) {
						_buff.append(" ").append(HTMLTag.createHTMLAttribute("style", new StringBuilder().append("width:").append(_width).append("px;").toString()));
					}
					_buff.append(">");
					
					// 複合対応
					for (int i=0; i < _multiKeys.length; i++) {
						// The separator goes only between parts and is appended as raw markup,
						// while each value passes through conversionHTMLText.
						if (_multiSeparator != null) {
							if (0 != i) {
								_buff.append(_multiSeparator);
							}
						}
						String key = _multiKeys[i].trim();
						// When text is unset, _multiVals is the same array as _multiKeys, so val
						// is the property name looked up next. Otherwise it is the matching text
						// part, which convert evaluates against the key's attribute.
						String val = _multiVals[i].trim();
						
						if (_text == null) {
							// 通常処理
							val = bean.getString(val);
						}
						else {
							// コマンド処理
							val = convert(bean, key, val);
						}
						
						// A null value prints as a single space and is not decoded, so decode
						// never receives null from here.
						if (val == null) {
							val = " ";
						}
						else {
							val = decode(bean, val);
						}
						
						_buff.append(HTMLTag.conversionHTMLText(val));
					} // 複合の繰り返し終わり
					
					_buff.append("</td>");
				}
				else {
					// ヘッダー行へ出力
					if(list.isHeaderLine() && !list.hasHeader()) {
						break etc;
					}
					if(list.isFooterLine() && !list.hasFooter()) {
						break etc;
					}
					
					// name and id are used only on the sort link.
					String name = new StringBuilder().append("HEADER_").append(super.getAddress()).toString();
					String id = USAXCustomTagUtil.conversionClientID(name);
					
					_buff.append("<td ").append(HTMLTag.createHTMLAttribute("class", _headerCss));
					if (0<_width) {
						_buff.append(" ").append(HTMLTag.createHTMLAttribute("style", new StringBuilder().append("width:").append(_width).append("px;").toString()));
					}
					_buff.append(">");

					// ヘッダー出力文字
					StringBuilder label;
					// Label priority is headerText first (evaluated when it is command text), then
					// the attribute named by the whole id, then each key's attribute name or the
					// key itself joined by the separator, with <br> and <hr> turned into a
					// newline. For "code|name" with attribute names Code and Name, this gives
					// "Code\nName".
					if (_headerText == null) {
						if (attr.hasAttribute(cellID)) {
							label = new StringBuilder(attr.getAttribute(cellID).getName());
						}
						else {
							if (_multiKeys != null) {
								label = new StringBuilder();
								for (String key : _multiKeys) {
									key = key.trim();
									if (_multiSeparator != null && label.length() != 0) {
										if ("<br>".equals(_multiSeparator) || "<hr>".equals(_multiSeparator)) {
											label.append("\n");
										}
										else {
											label.append(_multiSeparator);
										}
									}
									
									if (attr.hasAttribute(key)) {
										label.append(attr.getAttribute(key).getName());
									}
									else {
										label.append(key);
									}
								}
							}
							else {
								label = new StringBuilder(cellID);
							}
						}
					}
					else {
						if (CommandUtil.isCommandText(_headerText)) {
							label = new StringBuilder(String.valueOf(CommandUtil.getVal(null, null, bean, _headerText)));
						}
						else {
							label = new StringBuilder(_headerText);
						}
					}

					// Without a sort key, an empty label leaves the cell empty. With one, the
					// label becomes a link whose text falls back to an arrow mark and which calls
					// USAX.sort with the list address and the sort key.
					if (_sort == null) {
						if (label != null && label.length() != 0) {
							_buff.append(HTMLTag.conversionHTMLText(label.toString()));
						}
					}
					else {
						// HTML要素の作成
						HTMLTag tmp = new HTMLTag("a");
						tmp.setAttribute("id", id);
						tmp.setAttribute("name", name);
						if (label != null && label.length() != 0) {
							tmp.setHTMLValue(label.toString());
						}
						else {
							tmp.setHTMLValue("↑↓");
						}
						String jsTemp = "USAX.sort('{code}', '{sort}');";
						jsTemp = jsTemp.replace("{code}", list.getAddress());
						jsTemp = jsTemp.replace("{sort}", _sort);
						tmp.setAttribute("href", "javascript:" + jsTemp + "");
						_buff.append(tmp.toString());
					}
					
					_buff.append("</td>");
				}
				
				// _buff is emptied only by clear(), so it holds everything appended since the last
				// clear.
				super.getParentList().write(_buff.toString());
			} catch (Exception ex) {
				// Any failure, including WebExceptions from decode and convert and index errors
				// from uneven splits, is rethrown as a JspException naming the column id.
				String eTxt = "[実装の問題]一覧のカラムの出力時にエラーが発生";
				String help = "(listColumnの記述内容を確認)";
				throw new JspException(new StringBuilder().append(eTxt).append(help).append(" - ").append(super.getId()).toString(), ex);
			}
		}
		return SKIP_BODY;
	}
	
	
	/** {@inheritDoc} */
	@Override
	protected void clear() {
		// Resetting through the setters applies their empty-input defaults: cell class
		// DEFAULT_LIST_CELL, header class DEFAULT_LIST_HEADER, width -1, and decode columns value
		// and label. _joinRows returns to 1 and a fresh buffer is created.
		super.clear();
		this.setHeaderText(null);
		this.setHeaderCss(null);
		this.setWidth(-1);
		this.setCss(null);
		this.setText(null);
		this.setDecode(null);
		this.setDecodeValue(null);
		this.setDecodeLabel(null);
		_joinRows = 1;
		this.setJoin(null);
		_buff = new StringBuilder();
		_multiSeparator = null;
		_multiKeys = null;
		_multiVals = null;
	}
	
	
	/**
	 * マスター定義を読込みます。
	 * 
	 * @param pmCode マスター定義名
	 * @return マスターBean
	 * @exception WebException 処理に失敗した場合
	 */
	private ListBeanIF loadMaster(String pmCode)
	throws WebException {
		
		try {
			// A null list raises IllegalStateException inside the try, which the catch wraps, so
			// callers only ever see WebException.
			ListBeanIF master = MasterLoader.getInstance().getMasterList(pmCode);
			if (master == null) {
				String eTxt = "[実装の問題]master参照の移送設定が正しくありません";
				String help = "(master参照ではサービス名と同名の移送処理が必要です)";
				throw new IllegalStateException(new StringBuilder().append(eTxt).append(help).append(" - Beanの移送先名:").append(pmCode).toString());
			}
			return master;
		}
		catch (Exception ex) {
			String eTxt = "[実装の問題]指定されたmaster参照に失敗しました";
			String help = "(rule定義を確認してください)";
			throw new WebException(ex, new StringBuilder().append(eTxt).append(help).append(" - ").append(pmCode).toString());
		}
	}
	
	
	/**
	 * コマンド文字列を変換処理します。
	 * 
	 * @param pmBean 対象Bean
	 * @param pmCode 対象データ
	 * @param pmText コマンド文字列
	 * @return 分解結果
	 * @exception WebException 処理に失敗した場合
	 */
	private String convert(DataBeanIF pmBean, String pmCode, String pmText)
	throws WebException {
		
		try {
			// Text that is not a command is returned unchanged as a literal.
			if (!CommandUtil.isCommandText(pmText)) {
				// 処理なし
				return pmText;
			}
			
			AttributeResourceIF attr = pmBean.getAttributeResource();
			
			// EL実行
			Object tmp = CommandUtil.getVal(null, null, pmBean, pmText);
			
			// データ変換
			if (attr != null && attr.hasAttribute(pmCode)) {
				// エレメントにダイレクトな属性あり
				String pattern = attr.getAttribute(pmCode).getConf("dataformat");
				// When the key has an attribute definition, its "dataformat" setting is the
				// pattern for turning the evaluated value into a String; otherwise the default
				// conversion is used.
				tmp = SimpleDataConverter.conversion(String.class.getName(), pattern, tmp);
			}
			else {
				// 変換
				tmp = SimpleDataConverter.conversion(String.class.getName(), tmp);
			}
			// A result that is not a String yields null, which doStart prints as a space.
			if (!(tmp instanceof String)) {
				return null;
			}
			
			return (String)tmp;
		}
		catch (Exception ex) {
			throw new WebException(ex, new StringBuilder().append("データの変換に失敗しました - ").append(pmText).toString());
		}
	}
	
	
	/**
	 * コードの変換処理を行います。<br>
	 * 
	 * デコード対象にはデフォルトで value label 要素が必要になります。<br>
	 * Beanからデコードを取得する際に属性も取得します。
	 * 
	 * @param pmBean 対象Bean
	 * @param pmText 変換するコード
	 * @return コード名
	 * @exception WebException 処理に失敗した場合
	 */
	private String decode(DataBeanIF pmBean, String pmText)
	throws WebException {
		
		try {
			if (_decode == null) {
				// 非設定では変換不要
				return pmText;
			}
			
			ListBeanIF decodeList;
			String code;
			
			// "@master:name" (any case) loads the named master list; any other setting names a
			// bean property that must hold a ListBeanIF.
			if (_decode.toLowerCase().startsWith("@master:")) {
				code = _decode.substring("@master:".length());
				decodeList = loadMaster(code);
			}
			else {
				code = _decode;
				Object tmp = pmBean.getObject(code);
				if (tmp instanceof ListBeanIF) {
					decodeList = (ListBeanIF)tmp;
				}
				else {
					decodeList = null;
				}
			}
	
			// Without a list, the attribute named by the decode setting supplies the label; with
			// no such attribute the method falls through to the error below.
			if (decodeList == null) {
				// リストが得られない場合
				AttributeResourceIF attr = pmBean.getAttributeResource();
				if (attr != null && attr.hasAttribute(code)) {
					return attr.getAttribute(code).getLabel(pmText);
				}
			}
			else {
				ListBeanIF.SubListBeanIF sub;
				
				for (int i=0; i < decodeList.getSize(); i++) {
					if ((sub = decodeList.get(i)) == null) {
						continue;
					}
					// Rows are scanned in order and the first match wins. A non-empty code matches
					// the row whose value column equals it, and an empty code matches a row whose
					// value column is null.
					if (pmText != null && pmText.length() != 0) {
						// コードが記載されている場合
						if (pmText.equals(sub.getString(_decodeValue))) {
							return sub.getString(_decodeLabel);
						}
					}
					else {
						// コードが未設定でNULLレコードの場合
						if (sub.getString(_decodeValue) == null) {
							return sub.getString(_decodeLabel);
						}
					}
				}
			}
		}
		catch (Exception ex) {
			throw new WebException(ex, new StringBuilder().append("データのデコードに失敗しました - ").append(pmText).toString());
		}
		// Reached when nothing matched. Only a null code returns null; any other unmatched code is
		// an error naming the setting and the code, thrown outside the try so it is not wrapped
		// again.
		if (pmText == null) {
			// 入力コードなし
			return null;
		}
		String eTxt = "[実装の問題]指定されたデコード設定が正しくありません";
		String help = "(decode設定を見直してください)";
		throw new WebException(new StringBuilder().append(eTxt).append(help).append(" - ").append(_decode).append("->").append(pmText).toString());
	}
}

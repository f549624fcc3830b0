/*
 * Renders a list bean as an HTML table inside a div, acting as a JSP body tag that repeats its
 * body once per line. doStart looks up the list by the tag's address and wraps it in a
 * PaginationBean. It writes a hidden sort field and, when a positive page size is in effect, page
 * navigation and page-size links, then opens the table and publishes the bean for the first line
 * as a request attribute. Each body pass appends markup through write into a shared buffer, which
 * doAfterBody flushes as one table row before advancing the header, body and footer state and
 * publishing the next bean. doClose closes the table and div, and clear resets all state.
 */
package jp.co.fennera.usax.web.tag.list;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.PageContext;

import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF.SubListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.impl.EmptySubEvent;
import jp.co.fennera.usax.web.tag.AbstractCustomTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * Row state is kept in fields across doStart, repeated doAfterBody calls and doClose, so one
 * instance renders one list at a time and must be reset by clear before reuse.
 */
public class ListTag extends AbstractCustomTag {
	
	private static final long serialVersionUID = -2016L;
	
	/**
	 * The list being rendered, always held as a PaginationBean so paging calls work on any
	 * ListBeanIF.
	 */
	private PaginationBean _items;
	/**
	 * One-based index of the current row across the whole list, not within the page; getBean reads
	 * element _row - 1.
	 */
	private int _row;
	private int _col;
	/**
	 * Name of the request attribute that carries the current row bean to the body.
	 */
	private String _item;
	private boolean _isHeaderLine;
	private boolean _isFooterLine;
	private boolean _hasHeader;
	private boolean _hasFooter;
	/**
	 * Rows per page; -1 means not set here, and doStart either pushes it into the list or copies
	 * the list's own value back.
	 */
	private int _rows;
	private int _page;
	private int _last;
	
	public PaginationBean getItems() {
		return this._items;
	}
	
	/**
	 * A PaginationBean is kept as is, null stays null and any other list is wrapped; a wrapping
	 * failure is rethrown as WebException.
	 */
	public void setItems(final ListBeanIF pmList)throws WebException {
		try {
			if(pmList instanceof PaginationBean) {
				this._items = (PaginationBean)pmList;
			}else if(pmList == null) {
				this._items = null;
			}else {
				this._items = new PaginationBean(pmList);
			}
		}catch(final Exception ex) {
			throw new WebException(ex, "リストの変換に失敗");
		}
		
		return;
	}
	
	/**
	 * On a header line, returns an EmptySubEvent initialised from the list's parent bean, or from
	 * the page event when there is no list, so header markup still has a bean to read. Otherwise
	 * returns the zero-based element _row - 1, or null when _row is zero or less. Any failure,
	 * including an index outside the list, ends up as a WebException.
	 */
	public SubListBeanIF getBean()throws WebException {
		try {
			if(this.isHeaderLine() == true) {
				final SubListBeanIF ret = new EmptySubEvent();
				
				if(this._items == null) {
					ret.data_init(super.getPageEvent());
				}else {
					ret.data_init(this._items.getParentBean());
				}
				return ret;
			}
			
			try {
				//空のリストの場合
				if(this.getRow() <= 0) {
					return null;
				}
				
				return this._items.get(this.getRow() - 1);
				
			}catch(final Exception ex) {
				throw new IllegalStateException("[予期しないエラー]行NOの取得に失敗");
			}
		}catch(final Exception ex) {
			throw new WebException(ex, "現在行データの取得に失敗");
		}
	}
	
	/**
	 * Builds an id from the tag address and the zero-based row index, for example row 21 gives the
	 * suffix "$20".
	 */
	public String getRowId() {
		return super.getAddress() + "$" + (this.getRow() - 1);
	}
	
	public int getRow() {
		return this._row;
	}
	
	public int getCol() {
		return this._col;
	}
	
	public boolean isHeaderLine() {
		return this._isHeaderLine;
	}
	
	public boolean isFooterLine() {
		return this._isFooterLine;
	}
	
	/**
	 * 0 marks a header line, 2 a footer line, and any other value, as 1 is used here, a body line.
	 */
	public void setLineType(final int pmType) {
		this._isHeaderLine = pmType == 0;
		this._isFooterLine = pmType == 2;
		
		return;
	}
	
	public boolean hasHeader() {
		return this._hasHeader;
	}
	
	public void setHeader(final boolean pmBol) {
		this._hasHeader = pmBol;
		
		return;
	}
	
	public boolean hasFooter() {
		return this._hasFooter;
	}
	
	public void setFooter(final boolean pmBol) {
		this._hasFooter = pmBol;
		
		return;
	}
	
	public void setRows(final int pmNum) {
		this._rows = pmNum;
		
		return;
	}
	
	public int getRows() {
		return this._rows;
	}
	
	public int getPage() {
		return this._page;
	}
	
	public int getLast() {
		return this._last;
	}
	
	/**
	 * Body content is collected here instead of going straight to the page, so doAfterBody can
	 * wrap each pass in a table row.
	 */
	public void write(final String pmHTML) {
		this._buff.append(pmHTML);
		
		return;
	}
	
	/**
	 * Moves to the next row and restarts the column count at zero.
	 */
	public void nextRow()throws WebException {
		this._col = 0;
		this._row++;
		
		return;
	}
	
	public void nextCol() {
		this._col++;
		
		return;
	}
	
	@Override
	protected int doStart()throws JspException {
		final JspWriter out = super.pageContext.getOut();
		final EventIF event = super.getPageEvent();
		final String name = super.getAddress();
		final String id = USAXCustomTagUtil.conversionClientID(name);
		
		try {
			this.setItems(CommandUtil.getCurrentList(event, name));
			
			final String[] addr = name.split("\\$");
			final int lv = addr.length;
			
			{
				if(lv == 1) {
					this._item = "item";
				}else {
					// The attribute name depends on how many "$"-separated segments the address
					// has: one segment gives "item", two give "item1" (2 / 3 + 1), and three give
					// "item2".
					this._item = "item" + (addr.length / 3 + 1);
				}
			}
			
			out.println("<div " + HTMLTag.createHTMLAttribute("id", "BLOCK_" + id) + ">");
			
			final PaginationBean list;
			if((list = this.getItems()) == null) {
				return SKIP_BODY;
			}
			
			// A list with no page size of its own (-1) takes the tag's setting; otherwise the
			// list's value wins and overwrites _rows.
			if(list.getRows() == -1) {
				list.changeRows(this._rows);
			}else {
				this._rows = list.getRows();
			}
			
			HTMLTag ctrl = new HTMLTag("input");
			ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_SORT"));
			ctrl.setAttribute("name", name + "$" + "USAX_SORT");
			ctrl.setAttribute("type", "hidden");
			ctrl.setAttribute("value", list.getSort());
			out.println(ctrl.toString());
			
			if(list.getSize() <= 0) {
				return SKIP_BODY;
			}
			
			//ページ設定が必用な場合
			if(this._rows > 0) {
				final AttributeResourceIF resource = event.getAttributeResource();
				
				this._page = list.getPage();
				this._last = list.getLastPage();
				
				//-------------------------------------------------------
				{
					ctrl = new HTMLTag("input");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$USAX_PAGE"));
					ctrl.setAttribute("name", name + "$USAX_PAGE");
					ctrl.setAttribute("type", "text");
					ctrl.setAttribute("value", String.valueOf(this._page));
					
					// The input width class follows the digit count of the last page, at least 3:
					// a last page of 1234 gives "col4", while 57 gives "col3".
					final int len = String.valueOf(this._last).length();
					if(len <= 3) {
						ctrl.setAttribute("class", "number col3");
					}else {
						ctrl.setAttribute("class", "number col" + len);
					}
					
					out.print(ctrl.toString());
					
					ctrl = new HTMLTag("span");
					ctrl.setHTMLValue(String.valueOf(this._last));
					out.print("<span> / </span>");
					out.println(ctrl.toString());
				}
				
				//----------------------------------------------------------
				{
					// Template for the navigation buttons; {code} becomes the client id and {page}
					// the target page number.
					final String jsJump = "USAX.movePage('{code}', '{page}');";
					
					//入力ページへジャンプ
					ctrl = new HTMLTag("button");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$USAX_LIST_CTRL_JUMP"));
					ctrl.setAttribute("name", name + "$USAX_LIST_CTRL_JUMP");
					ctrl.setAttribute("type", "button");
					ctrl.setAttribute("class", "USAX_LIST_CTRL_JUMP");

					// Each button label comes from the event's attribute resource when it defines
					// that key, else from a fixed fallback text.
					if(resource.hasAttribute("USAX_LIST_CTRL_JUMP") == true) {
						ctrl.setHTMLValue(resource.getAttribute("USAX_LIST_CTRL_JUMP").getName());
					}else {
						ctrl.setHTMLValue("GO");
					}
					// The jump button sends a REWRITE event for this block instead of calling
					// movePage, presumably so the server reads the typed page number from the
					// USAX_PAGE field.
					ctrl.setAttribute("onclick", "USAX.callEvent('REWRITE:BLOCK_" + id +  "');");

					out.println(ctrl.toString());
					
					
					//先頭ページへ移動
					String jsTemp = jsJump;
					
					ctrl = new HTMLTag("button");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$USAX_LIST_CTRL_TOP"));
					ctrl.setAttribute("name", name + "$USAX_LIST_CTRL_TOP");
					ctrl.setAttribute("type", "button");
					ctrl.setAttribute("class", "USAX_LIST_CTRL_TOP");

					if(resource.hasAttribute("USAX_LIST_CTRL_TOP") == true) {
						ctrl.setHTMLValue(resource.getAttribute("USAX_LIST_CTRL_TOP").getName());
					}else {
						ctrl.setHTMLValue("<<");
					}

					jsTemp = jsJump;
					jsTemp = jsTemp.replace("{code}", id);
					jsTemp = jsTemp.replace("{page}", "1");
					// First and previous buttons are disabled on page 1 or lower; on page 3 they
					// jump to pages 1 and 2.
					if(this._page <= 1) {
						ctrl.setAttribute("disabled", "disabled");
					}else {
						ctrl.setAttribute("onclick", jsTemp);
					}

					out.println(ctrl.toString());


					//前ページへ移動
					jsTemp = jsJump;

					ctrl = new HTMLTag("button");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$USAX_LIST_CTRL_BACK"));
					ctrl.setAttribute("name", name + "$USAX_LIST_CTRL_BACK");
					ctrl.setAttribute("type", "button");
					ctrl.setAttribute("class", "USAX_LIST_CTRL_BACK");

					if(resource.hasAttribute("USAX_LIST_CTRL_BACK") == true) {
						ctrl.setHTMLValue(resource.getAttribute("USAX_LIST_CTRL_BACK").getName());
					}else {
						ctrl.setHTMLValue("<");
					}

					jsTemp = jsJump;
					jsTemp = jsTemp.replace("{code}", id);
					jsTemp = jsTemp.replace("{page}", String.valueOf(this._page - 1));
					if(this._page <= 1) {
						ctrl.setAttribute("disabled", "disabled");
					}else {
						ctrl.setAttribute("onclick", jsTemp);
					}

					out.println(ctrl.toString());

					//次ページへ移動
					ctrl = new HTMLTag("button");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$USAX_LIST_CTRL_NEXT"));
					ctrl.setAttribute("name", name + "$USAX_LIST_CTRL_NEXT");
					ctrl.setAttribute("type", "button");
					ctrl.setAttribute("class", "USAX_LIST_CTRL_NEXT");

					if(resource.hasAttribute("USAX_LIST_CTRL_NEXT") == true) {
						ctrl.setHTMLValue(resource.getAttribute("USAX_LIST_CTRL_NEXT").getName());
					}else {
						ctrl.setHTMLValue(">");
					}

					jsTemp = jsJump;
					jsTemp = jsTemp.replace("{code}", id);
					jsTemp = jsTemp.replace("{page}", String.valueOf(this._page + 1));
					// Next and last buttons are disabled once the current page reaches the last
					// page; on page 3 of 5 they jump to pages 4 and 5.
					if(this._last <= this._page) {
						ctrl.setAttribute("disabled", "disabled");
					}else {
						ctrl.setAttribute("onclick", jsTemp);
					}

					out.println(ctrl.toString());


					//最終ページへ移動
					ctrl = new HTMLTag("button");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$USAX_LIST_CTRL_END"));
					ctrl.setAttribute("name", name + "$USAX_LIST_CTRL_END");
					ctrl.setAttribute("type", "button");
					ctrl.setAttribute("class", "USAX_LIST_CTRL_END");

					if(resource.hasAttribute("USAX_LIST_CTRL_END") == true) {
						ctrl.setHTMLValue(resource.getAttribute("USAX_LIST_CTRL_END").getName());
					}else {
						ctrl.setHTMLValue(">>");
					}

					jsTemp = jsJump;
					jsTemp = jsTemp.replace("{code}", id);
					jsTemp = jsTemp.replace("{page}", String.valueOf(this._last));
					if(this._last <= this._page) {
						ctrl.setAttribute("disabled", "disabled");
					}else {
						ctrl.setAttribute("onclick", jsTemp);
					}

					out.println(ctrl.toString());
				}
				
				//------------------------------------------------------
				{
					final String jsRows = "USAX.rows('{code}', '{rows}');";
					// Preset page sizes offered as links; the current size is shown as plain text
					// instead of a link.
					final int[] TYPES_ROWS = {5, 10, 20, 50, 100};
					
					//自動で最小値を設定
					if(list.getMinRows() == -1 && list.getRows() <= 5) {
						list.setMinRows(list.getRows());
					}
					
					//自動で最大値を設定
					if(list.getMaxRows() == -1 && 100 <= list.getRows()) {
						list.setMaxRows(list.getRows());
					}
					
					
					//最小値
					if(list.getMinRows() != -1) {
						if(list.getRows() == list.getMinRows()) {
							ctrl = new HTMLTag("span");
							ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS" + "_MIN"));
							ctrl.setHTMLValue(String.valueOf(list.getMinRows()));
						}else {
							String jsTemp = jsRows;
							jsTemp = jsTemp.replace("{code}", id);
							jsTemp = jsTemp.replace("{rows}", String.valueOf(list.getMinRows()));
							
							ctrl = new HTMLTag("a");
							ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS" + "_MIN"));
							ctrl.setAttribute("name", name + "$" + "USAX_ROWS" + "_MIN");
							ctrl.setHTMLValue(String.valueOf(list.getMinRows()));
							ctrl.setAttribute("href", "javascript:" + jsTemp);
						}
						
						out.println(ctrl.toString());
					}
					
					//通常値
					for(final int TYPES_ROW : TYPES_ROWS) {
						final String rows = String.valueOf(TYPES_ROW);
						
						// Only presets strictly between the minimum and maximum are listed, so a
						// minimum of 5 and a maximum of 100 leave 10, 20 and 50 between the two
						// bound entries.
						if(list.getMinRows() == -1 || list.getMinRows() < TYPES_ROW) {
							if(list.getMaxRows() == -1 || TYPES_ROW < list.getMaxRows()) {
								if(list.getRows() == TYPES_ROW) {
									ctrl = new HTMLTag("span");
									ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS" + "_" + rows));
									ctrl.setHTMLValue(rows);
								}else {
									String jsTemp = jsRows;
									jsTemp = jsTemp.replace("{code}", id);
									jsTemp = jsTemp.replace("{rows}", rows);
									
									ctrl = new HTMLTag("a");
									ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS" + "_" + rows));
									ctrl.setAttribute("name", name + "$" + "USAX_ROWS" + "_" + rows);
									ctrl.setHTMLValue(rows);
									ctrl.setAttribute("href", "javascript:" + jsTemp);
								}
								
								out.println(ctrl.toString());
							}
						}
					}
					
					//最大値
					if(list.getMaxRows() != -1) {
						if(list.getRows() == list.getMaxRows()) {
							ctrl = new HTMLTag("span");
							ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS" + "_MAX"));
							ctrl.setFormValue(String.valueOf(list.getMaxRows()));
						}else {
							String jsTemp = jsRows;
							jsTemp = jsTemp.replace("{code}", id);
							jsTemp = jsTemp.replace("{rows}", String.valueOf(list.getMaxRows()));
							
							ctrl = new HTMLTag("a");
							ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS" + "_MAX"));
							ctrl.setAttribute("name", name + "$" + "USAX_ROWS" + "_MAX");
							ctrl.setFormValue(String.valueOf(list.getMaxRows()));
							ctrl.setAttribute("href", "javascript:" + jsTemp);
						}
						
						out.println(ctrl.toString());
					}
					
					//現在の表示行数
					ctrl = new HTMLTag("input");
					ctrl.setAttribute("id", USAXCustomTagUtil.conversionClientID(name + "$" + "USAX_ROWS"));
					ctrl.setAttribute("name", name + "$" + "USAX_ROWS");
					ctrl.setAttribute("type", "hidden");
					ctrl.setAttribute("value", String.valueOf(list.getRows()));

					out.println(ctrl.toString());
				}
				
				
				if(this._page > 0) {
					// The first row shown is the first row of the current page: page 3 with 10
					// rows per page starts at row 21.
					this._row = ((this._page - 1) * this._rows) + 1;
				}else {
					this._row = 1;
				}
				
				
				// Shows the total number of rows in the list, not just those on the page.
				out.print("<span>("+ list.getSize() + ")</span>");
				out.println("<br>");
				
			}
			
			//明細の作成
			{
				out.print("<table " + HTMLTag.createHTMLAttribute("id", id));

				// A tag without a css setting gets the DEFAULT_LIST class.
				if(super.getCss() == null){
					out.print(" " + HTMLTag.createHTMLAttribute("class", "DEFAULT_LIST"));
				}else{
					out.print(" " + HTMLTag.createHTMLAttribute("class", super.getCss()));
				}

				out.print(">");

				// With a header the first body pass renders inside thead as a header line;
				// otherwise rendering starts directly in tbody on a body line.
				if(this.hasHeader() == true) {
					out.print("<thead>");
					this.setLineType(0);
				}else {
					out.print("<tbody>");
					this.setLineType(1);
				}

				// The first bean must be published before EVAL_BODY_INCLUDE so the body's first
				// pass can read it.
				final SubListBeanIF item = this.getBean();
				item.data_load();
				super.pageContext.setAttribute(this._item, item, PageContext.REQUEST_SCOPE);
			}
			
			return EVAL_BODY_INCLUDE;
			
		}catch(final Exception ex) {
			throw new JspException("一覧描画中にエラーが発生 - " + super.getAddress(), ex);
		}
	}
	
	@Override
	protected int doClose()throws JspException {
		final JspWriter out = super.pageContext.getOut();
		final PaginationBean list = this.getItems();
		
		try {
			if(list == null || list.getSize() <= 0) {
			}else {
				out.println("</table>");
			}
			
			out.println("</div>");
			
		}catch(final Exception ex) {
			throw new JspException("一覧描画中にエラーが発生 - " + super.getAddress(), ex);
		}
		
		return EVAL_PAGE;
	}
	
	@Override
	public int doAfterBody()throws JspException {
		final JspWriter out = super.pageContext.getOut();
		
		try {
			final String tmp = this._buff.toString().trim();
			
			//空でない場合のみ行として出力
			if(!(tmp.length() == 0)) {
				// Markup that already starts with a tr tag is written unchanged; otherwise the
				// missing opening or closing tr is added around it.
				if(tmp.startsWith("<tr>") == false && tmp.startsWith("<tr ") == false) {
					out.print("<tr>");
				}
				
				out.print(tmp);
				
				if(tmp.endsWith("</tr>") == false) {
					out.print("</tr>");
				}
			}
			
			// The buffer is emptied so the next pass collects only its own row.
			this._buff.delete(0, this._buff.length());
			
			// After the header pass, rendering switches to tbody without moving the row, so the
			// first data row is still _row.
			if(this.isHeaderLine() == true) {
				out.print("</thead>");
				out.print("<tbody>");
				
				this.setLineType(1);
				
				this._col = 0;
				
			}else {
				// At the end of the page or list, a footer line ends the loop; a body line closes
				// tbody and, when a footer is wanted, runs the body once more as a footer line,
				// whose bean is still the last row.
				if(this.isListEof() == true) {
					if(this.isFooterLine() == true) {
						out.print("\n");
						out.print("</tfoot>");
						
						return SKIP_BODY;
					}else {
						out.print("\n");
						out.print("</tbody>");
						
						if(this.hasFooter() == true) {
							out.print("<tfoot>");
							
							this.setLineType(2);
							
							return EVAL_BODY_AGAIN;
						}else {
							return SKIP_BODY;
						}
					}
				}else {
					this.nextRow();
				}
			}
			
			
			final SubListBeanIF item;
			// A null bean, which happens only when _row is zero or less, removes the attribute so
			// the body does not see a stale row.
			if((item = this.getBean()) == null) {
				super.pageContext.removeAttribute(this._item);
			}else {
				item.data_load();
				super.pageContext.setAttribute(this._item, item, PageContext.REQUEST_SCOPE);
			}
			
		}catch(final Exception ex) {
			throw new JspException("一覧描画中にエラーが発生 - " + super.getAddress(), ex);
		}
		
		return EVAL_BODY_AGAIN;
	}
	
	
	@Override
	public void clear() {
		if(super.pageContext != null) {
			pageContext.removeAttribute(this._item);
		}
		
		this.setLineType(0);
		
		this.setHeader(true);//ヘッダー
		this.setFooter(false);//フッター
		this.setRows(-1);//明細の表示行設定
		
		this._items = null;
		this._item = null;
		
		this._row = 1;
		this._col = 0;
		this._page = 1;
		this._last = 1;
		
		this._buff.delete(0, this._buff.length());
		
		return;
	}
	
	public ListTag() {
		this.clear();
	}
	
	/**
	 * True when the current row is the last row of the list or of the current page. With 23 rows,
	 * 10 per page and page 3, this happens at row 23; on page 2 it happens at row 20.
	 */
	private boolean isListEof() {
		//リストの終点
		if(this._items.getSize() <= this._row) {
			return true;
		}else if(this._rows != -1) {
			//仮想的な末端を検証
			
			if(this._items.getPage() * this._rows <= this._row) {
				return true;
			}else {
				return false;
			}
		}else {
			return false;
		}
	}
	
	/**
	 * Filled by write and emptied by doAfterBody and clear.
	 */
	private final StringBuilder _buff;
	
	{
		// Instance initializers run before the constructor body, so the buffer exists when the
		// constructor calls clear.
		this._buff = new StringBuilder();
		
	}

}

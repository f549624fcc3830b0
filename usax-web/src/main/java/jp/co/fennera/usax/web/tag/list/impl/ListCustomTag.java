/*
 * Renders one column cell of a parent list tag as an HTML td, either as a header or footer cell or
 * as a detail cell, and collects the markup in a buffer that doClose writes to the parent list.
 * doStart first advances the parent's column counter and splits the tag id into one or more keys.
 * On header or footer lines it builds the whole cell, optionally as a sort link. On detail rows it
 * only opens the cell, possibly with a rowspan for vertically merged rows. Merge progress is
 * shared between rows through a page-context attribute keyed by list id and column, and clear
 * restores the defaults of all settings except the sort name.
 */
package jp.co.fennera.usax.web.tag.list.impl;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.tagext.BodyTag;

import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.tag.list.ListTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * <p>
 * カスタマイズリストタグ.
 * </p>
 *
 */
public class ListCustomTag extends AbstractColumnTag {
    /** serialVersionUID */
    private static final long serialVersionUID = -2016L;

    /**
     * 複数のキーを区切る区切り文字.
     */
    private String _multiSeparator;

    /**
     * 優先順にならべた複数のキー.
     */
    private String[] _multiKeys;

    /**
     * ヘッダー文字列.
     */
    private String _headerText;

    /**
     * ヘッダーCSSクラス.
     */
    private String _headerCss;

    /**
     * 列幅.
     */
    private int _width;

    /**
     * 縦結合列スキップカウント.
     */
    private Integer _joinRows;

    /**
     * 縦結合キー.
     */
    private String[] _join;

    /**
     * ソート時のパラメータ名.
     */
    private String _sort;

    /** バッファー. */
    private StringBuilder _buff;

    /**
     * 項目のタイトル名を指定する.
     *
     * @param val タイトル
     */
    public void setHeaderText(final String val) {
        // An empty string is treated like null, so doStart falls back to the attribute resource or
        // the keys for the header label.
        if (val == null || val.length() == 0) {
            _headerText = null;
        } else {
            _headerText = val;
        }
    }

    /**
     * ヘッダーのCSSクラス名を指定する.
     *
     * @param val CSSクラス
     */
    public void setHeaderCss(final String val) {
        if (val == null || val.length() == 0) {
            // The base header class is always kept, and a given value is appended after a space,
            // so "x" becomes "DEFAULT_LIST_HEADER x".
            _headerCss = "DEFAULT_LIST_HEADER";
        } else {
            _headerCss = new StringBuilder()
                    .append("DEFAULT_LIST_HEADER").append(" ")
                    .append(val).toString();
        }
    }

    /** Cssタグ. */
    @Override
    public void setCss(final String val) {
        if (val == null || val.length() == 0) {
            // This follows the same rule as the header class: the base cell class is always
            // present and any given class is added after it.
            super.setCss("DEFAULT_LIST_CELL");
        } else {
            super.setCss(new StringBuilder()
            .append("DEFAULT_LIST_CELL").append(" ").append(val).toString());
        }
    }

    /**
     * 列幅(px)を指定する.
     *
     * @param val 列幅
     */
    public void setWidth(final int val) {
        // A value of zero or below suppresses the width style, and clear sets it to -1.
        _width = val;
    }

    /**
     * 縦結合パラメータを指定する.
     * @param val
     */
    public void setJoin(final String val) {
        if (val == null || val.length() == 0) {
            _join = null;
        } else {
            // Names are split on commas without trimming, so "a, b" yields "a" and " b". These
            // names are passed to createJoinKeys to build the key compared between rows.
            _join = val.split(",");
        }
    }

    /**
     * ソート時のパラメータ名.
     *
     * @param val
     */
    public void setSort(final String val) {
        if (val == null || val.length() == 0) {
            _sort = null;
        } else {
            // When set, doStart renders the header label as a link that calls USAX.sort with this
            // name.
            _sort = val;
        }
    }
    /** 結合セルスキップ数. */
    public int getJoinRows() {
        // Unboxes the Integer counter. clear sets it to 1, and doStart raises it by one for each
        // following row that merges with this cell.
        return _joinRows;
    }

    /**
     * コンストラクタ.
     */
    public ListCustomTag() {
        // Runs clear so the default classes, width and merge count are in place before any setter
        // is called.
        this.clear();
    }

    @Override
    protected int doStart() throws JspException {

        // The column counter advances before the visibility check, so hidden columns still count
        // toward the column position.
        super.getParentList().nextCol();

        /* ★基本フラグ確認 */
        if (!super.isVisibility()) {
            // 非表示の場合は処理しない
            return SKIP_BODY;
        }

        EventIF event = super.getPageEvent();
        ListTag list = super.getParentList();

        try {
            AttributeResourceIF attr = event.getAttributeResource();
            ListBeanIF.SubListBeanIF bean = list.getBean();

            // 単独キーか複数キーかを解析
            String cellID = super.getId();

            // ★★キー解析★★
            if (cellID == null) {
                _multiKeys = new String[0];
            } else if (cellID.contains("--")) {
                // Separators are checked in a fixed order, so "--" wins over the others: "a--b/c"
                // splits into "a" and "b/c". The separator chosen here joins the per-key header
                // titles below.
                _multiSeparator = "<hr>";
                _multiKeys = cellID.split("--");
            } else if (cellID.contains("|")) {
                _multiSeparator = "<br>";
                _multiKeys = cellID.split("\\|");
            } else if (cellID.contains("/")) {
                _multiSeparator = " / ";
                _multiKeys = cellID.split("/");
            } else if (cellID.contains("&")) {
                _multiSeparator = " ";
                _multiKeys = cellID.split("&");
            } else {
                _multiKeys = new String[]{super.getId()};
            }

            // ヘッダー・フッター行の場合
            if (list.isHeaderLine() || list.isFooterLine()) {

                // ヘッダー・フッターを出力しない場合は処理しない
                if (list.isHeaderLine() && !list.hasHeader()) {
                    return SKIP_BODY;
                }
                if (list.isFooterLine() && !list.hasFooter()) {
                    return SKIP_BODY;
                }

                // The header anchor's name is "HEADER_" plus this tag's address, and its id is
                // that name converted by USAXCustomTagUtil.
                String name = new StringBuilder().append("HEADER_").
                        append(super.getAddress()).toString(); // 対象要素のアドレス
                String id = USAXCustomTagUtil.conversionClientID(name);


                // ★★固定文字列の出力★★
                _buff.append("<td ").append(
                HTMLTag.createHTMLAttribute("class", _headerCss));

                if (0 < _width) {
                    _buff.append(" ").append(HTMLTag.createHTMLAttribute("style", new StringBuilder().append("width:").append(_width).append("px;").toString()));
                }
                _buff.append(">");

                // ヘッダーの文字を決定する
                StringBuilder label;
                // Label precedence is: explicit header text first, then the attribute title for
                // the whole id, then the titles of the individual keys, then the raw id.
                if (_headerText == null) {
                    // 属性リソースに存在する場合はそのタイトルを使用して出力
                    if (attr.hasAttribute(cellID)) {
                        label = new StringBuilder(attr.getAttribute(cellID).getName());
                        // 存在しない場合で、対象キーが複数あれば、キーごとに処理
                    } else if (_multiKeys != null) {
                        label = new StringBuilder();

                        for (String key : _multiKeys) {
                            key = key.trim();

                            // For the "<br>" and "<hr>" separators a newline goes between titles
                            // instead of the tag itself, while other separators are inserted
                            // unchanged. For example, id "code|name" with titles for both keys
                            // gives "Code\nName".
                            if (_multiSeparator != null && label.length() != 0) {
                                if ("<br>".equals(_multiSeparator)
                                        || "<hr>".equals(_multiSeparator) ) {
                                    label.append("\n");
                                } else {
                                    label.append(_multiSeparator);
                                }
                            }
                            // 属性リソースが存在すればそのタイトルを、
                            // それ以外はキーのままをタイトルとする
                            if (attr.hasAttribute(key)) {
                                label.append(attr.getAttribute(key).getName());
                            } else {
                                label.append(key);
                            }
                        }

                    } else {
                        label = new StringBuilder(cellID);
                    }
                } else {
                    // コマンド文字列が指定されている場合は展開する
                    if (CommandUtil.isCommandText(_headerText)) {
                        // A command text is evaluated through CommandUtil against the current row
                        // bean and its result turned into a string, so a null result becomes
                        // "null".
                        label = new StringBuilder(String.valueOf((Object) CommandUtil.getVal(null, null, bean, _headerText)));
                    } else {
                        label = new StringBuilder(_headerText);
                    }
                }


                // ソートの場合はアンカー付きで出力
                if (_sort == null) {
                    // 文字列出力
                    if (label != null && label.length() != 0) {
                        // Plain header text passes through HTMLTag.conversionHTMLText before
                        // output.
                        _buff.append(HTMLTag.conversionHTMLText(label.toString()));
                    }
                } else {
                    HTMLTag tmp = new HTMLTag("a");
                    tmp.setAttribute("id", id);
                    tmp.setAttribute("name", name);

                    // 文字列出力
                    if (label != null && label.length() != 0) {
                        tmp.setHTMLValue(label.toString());
                    } else {
                        // An empty label still gets the arrow symbols, so the sort link always has
                        // visible text.
                        tmp.setHTMLValue("↑↓");
                    }

                    // The placeholders are replaced with the parent list's address and the sort
                    // name. For example, address "L1" and sort "price" give USAX.sort('L1',
                    // 'price');.
                    String jsTemp = "USAX.sort('{code}', '{sort}');";
                    jsTemp = jsTemp.replace("{code}", list.getAddress());
                    jsTemp = jsTemp.replace("{sort}", _sort);

                    tmp.setAttribute("href", new StringBuilder().append("javascript:").append(jsTemp).toString());

                    _buff.append(tmp.toString());
                }

                // セル終了タグ出力
                _buff.append("</td>");

                // The header cell is already complete, including its closing tag, so the body is
                // skipped and doClose only writes the buffer for header lines.
                return SKIP_BODY;

                /* ★縦結合 * ★ */
            } else {
                if (_join != null) {
                    // まだスキップが残っている（縦結合）場合、処理しない
                    String skipConf = new StringBuilder().append(super.getParentList().getId()).append("$").append(super.getCol()).append("$skipCount").toString();
                    Object skipTmp = pageContext.getAttribute(skipConf);

                    if (skipTmp != null) {
                        // まだスキップを続けなければならない場合
                        if (super.getRow() - 1 < (Integer) skipTmp) {
                            return SKIP_BODY;
                        } else {
                            // スキップ終了時は残っているものを削除
                            pageContext.removeAttribute(skipConf);
                        }
                    }

                    // The current row's join key is compared with the key of each following item
                    // below.
                    String joinKey = this.createJoinKeys(bean, _join);

                    // 結合対象となる次の行があるかＣＨＥＣＫ
                    PaginationBean items = super.getParentList().getItems();
                    // Scanning starts at the parent list's current row position and stops at the
                    // first item whose key differs.
                    for (int i = list.getRow(); i < ((ListBeanIF) items).getSize(); i++) {
                        // 最後の行は結合しない、最大表示を超えての結合はしない
                        if (list.getRows() == -1 || i % list.getRows() != 0) {
                            ListBeanIF.SubListBeanIF brotherRow = ((ListBeanIF) items).get(i);

                            // キーが一致した場合、結合行とみなす
                            if (joinKey.equals(this.createJoinKeys(brotherRow, _join))) {
                                _joinRows++;
                            } else {
                                // キーが不一致となったらループ終了
                                break;
                            }
                        } else {
                            // ループ終了
                            break;
                        }
                    }

                    // 結合行が存在する場合は、rowspan指定してrowspan数を保持する
                    if (1 < _joinRows) {
                        // １つ目の行の場合は、rowspan指定が必要となるので、対象のセル数を保持
                        pageContext.setAttribute(skipConf, super.getRow() - 1 + _joinRows);
                    } else {
                        // If no later row matched, any leftover state for this column is dropped.
                        pageContext.removeAttribute(skipConf);
                    }
                }

                _buff.append("<td ").append(
                HTMLTag.createHTMLAttribute("class", super.getCss()));

                if (1 < _joinRows) {
                    _buff.append(" ").append(HTMLTag.createHTMLAttribute("rowspan", String.valueOf(_joinRows)));
                }

                // The width style goes on detail cells only when the list has neither header nor
                // footer, because otherwise the header cell carries the width.
                if (!list.hasHeader() && !list.hasFooter()) {
                    if (0 < _width) {
                        _buff.append(" ").append(HTMLTag.createHTMLAttribute("style", new StringBuilder().append("width:").append(_width).append("px;").toString()));
                    }
                }
                _buff.append(">");
            }
        } catch (Exception ex) {
            // Any failure while building the cell, including from the attribute resource or
            // command evaluation, is wrapped in a JspException.
            throw new JspException("出力の編集でエラーが発生", ex);
        }

        // The body is buffered so doClose can trim it and place it inside the open td.
        return BodyTag.EVAL_BODY_BUFFERED;
    }

    @Override
    protected int doClose() throws JspException {
        ListTag list = super.getParentList();
        try {

            // 明細行の場合
            if (!list.isHeaderLine() && !list.isFooterLine()) {
                if (super.bodyContent != null) {
                    String tmp = super.bodyContent.getString();
                    // Only a body that is non-empty after trimming is appended, and the body
                    // content is cleared after it is copied.
                    if (tmp != null && (tmp = tmp.trim()).length() != 0) {
                        _buff.append(tmp);
                        super.bodyContent.clear();
                    }
                }

                // セル終了タグ出力
                _buff.append("</td>");
            }

            // リストへの出力
            super.getParentList().write(_buff.toString());

        } catch (Exception ex) {
            String eTxt = "[実装の問題]" +
            "一覧のカラムの出力時にエラーが発生";

            String help = "(listCustomの記述内容を確認)";
            // The message names the tag id so the failing column can be found in the page.
            throw new JspException(
                new StringBuilder()
                .append(eTxt)
                .append(help)
                .append(" - ")
                .append(super.getId())
                .toString(), ex);
        }

        return EVAL_PAGE;
    }


    @Override
    protected void clear() {
        super.clear();
        this.setHeaderText(null);
        this.setHeaderCss(null);
        this.setWidth(-1);
        this.setCss(null);
        // Resets the merge count to a single row and starts a fresh buffer, so no markup from a
        // previous use is written.
        _joinRows = 1;
        this.setJoin(null);
        _buff = new StringBuilder();
        _multiSeparator = null;
        _multiKeys = null;
    }
}

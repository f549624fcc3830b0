/*
 * Renders a JSP form field as a group of radio buttons, or as plain labels when read-only, from a
 * list of option rows. doStart finds the data bean and key from the tag's address. It then picks
 * the option list: the bean's own list at that key, or a resource list, master list or attribute
 * value list named by target. It flags the options matching the bean's current comma-separated
 * value with SELECTED and stores that list back in the bean under the key. createTag or
 * createLabelTag lays the options into columns by cols or rows, doStart writes them out and adds a
 * row-join command when the parent list tag joins rows; clear, run by the constructor, restores
 * the setters' defaults.
 */
package jp.co.fennera.usax.web.tag.input.select;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspWriter;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.resource.MasterLoader;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.tag.input.AbstractFormTag;
import jp.co.fennera.usax.web.tag.list.ListColumnIF;
import jp.co.fennera.usax.web.tag.list.impl.ListCustomTag;
import jp.co.fennera.usax.web.tag.util.HTMLTag;
import jp.co.fennera.usax.web.tag.util.HTMLTemplate;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * 出力の編集管理を行うカスタムタグを提供する
 * @apiviz.landmark
 */
public final class ChoiceTag extends AbstractFormTag {
    /**
     * serialVersionUID
     */
    private static final long serialVersionUID = -2019L;

    /**
     * 結合行数を返す
     * @return 結合行数
     */
    public int getJoinRows() {
        // Inside a ListCustomTag the join count comes from that parent; any other parent, or none,
        // yields 1, which doStart treats as no join.
        if (super.getParent() instanceof ListCustomTag) {
            return ((ListCustomTag) super.getParent()).getJoinRows();
        }
        return 1;
    }

    /**
     * 行の位置を返す
     * @return 行の位置
     */
    public int getRow() {
        // A ListColumnIF parent supplies the row position; otherwise 1 is returned.
        if (super.getParent() instanceof ListColumnIF) {
            return ((ListColumnIF) super.getParent()).getRow();
        }
        return 1;
    }

    /**
     * 選択肢の参照先を設定する
     * @param pmName
     *          選択肢の参照先
     */
    public void setTarget(final String pmName) {
        // Null or empty clears the target, so doStart later falls back to the tag's own key.
        if (pmName == null || pmName.length() == 0) {
            _target = null;
        } else {
            // 頭文字の @attribute: を除外
            if (pmName.toLowerCase().startsWith("@attribute:")) {
                // The prefix is matched case-insensitively but only its length is cut, so
                // "@Attribute:color" leaves "color" with its case kept; doStart looks the
                // remainder up as an attribute name.
                _target = pmName.substring("@attribute:".length());
            } else {
                _target = pmName;
            }
        }
    }
    private String _target;

    /**
     * ラベルの項目名を設定する
     * @param pmName
     *          ラベルの項目名
     */
    public void setLabel(final String pmName) {
        if (pmName == null || pmName.length() == 0) {
            // Null or empty falls back to the column name "label", the key read from each option
            // row for the visible text.
            _label = "label";
        } else {
            _label = pmName;
        }
    }
    private String _label;

    /**
     * 値の項目名を設定する
     * @param pmName
     *          値の項目名
     */
    public void setValue(final String pmName) {
        if (pmName == null || pmName.length() == 0) {
            // The default key "value" names the option column that is compared with the bean's
            // current value and written as the radio value.
            _value = "value";
        } else {
            _value = pmName;
        }
    }
    private String _value;

    /**
     * 列数を設定する
     * @param pmNum
     *          列数
     */
    public void setCols(final int pmNum) {
        // A positive count deals options round-robin over that many columns; -1, set by clear,
        // means unset, and doStart rejects a tag where cols and rows are both other than -1.
        _cols = pmNum;
    }
    private int _cols;

    /**
     * 行数を設定する
     * @param pmNum
     *          行数
     */
    public void setRows(final int pmNum) {
        // A positive count fills each column up to this many entries before opening the next; -1
        // means unset.
        _rows = pmNum;
    }
    private int _rows;

    /**
     * 未選択を許可するか否かを設定する
     * @param pmFlg
     *          未選択の許可／不許可
     */
    public void setBlank(final Boolean pmFlg) {
        // The Boolean is unboxed into a primitive field, so a null argument throws
        // NullPointerException.
        _blank = pmFlg;
    }
    private boolean _blank;

    /**
     * 未選択状態の時に表示する文字列を設定する
     * @param pmTxt
     *          未選択状態の時に表示する文字列
     */
    public void setBlankLabel(final String pmTxt) {
        // Used as the label of the blank row that doStart inserts; no default is applied here.
        _blankLabel = pmTxt;
    }
    private String _blankLabel;

    /**
     * OnChangeの内容を設定する
     * @param pmText
     *          OnChangeの内容
     */
    public void setOnChange(final String pmText) {
        if (pmText == null || pmText.length() == 0) {
            _onchange = null;
        } else {
            /* OnChangeの編集 */
            _onchange = pmText;
            // A trailing semicolon is added only when missing, e.g. "check()" becomes "check();"
            // while "check();" is kept.
            if (!pmText.endsWith(";")) {
                _onchange += ";";
            }
        }
    }
    private String _onchange;

    /**
     * 開始タグの出力を行う
     */
    @Override
    protected int doStart() throws JspException {
        /* 項目を非表示と判断したら抜ける */
        if (!super.isVisibility()) {
            // A hidden field writes nothing and skips the body.
            return SKIP_BODY;
        }

        /* 引継ぎ変数の取り出し */
        EventIF event = super.getPageEvent();
        DataBeanIF bean;
        String key = super.getAddress();
        // Without an id there is no key to read the current value from or to store the option list
        // under.
        if (key == null) {
            String eTxt = "[実装の問題]HTMLタグ[radio]はidを指定してください";
            throw new JspException(eTxt);
        }

        /* 対象BeanからRadioデータを取得 */
        try {
            /* マルチ構造に対応 */
            bean = CommandUtil.getBaseBean(event, key);
            key = CommandUtil.getKey(key);
            if (bean == null) {
                throw new IllegalStateException("DataBeanの取得に失敗");
            }
        } catch (final Exception ex) {
            String eTxt = "[実装の問題]DataBeanの展開に失敗";
            String help = "(項目名およびDataBeanの構成を確認してください)";
            // Any failure, including a null bean, becomes a JspException carrying the key; the
            // original exception is not chained.
            throw new JspException(eTxt + help + " - " + key);
        }

        try {
            /* 属性変数の展開 */
            AttributeResourceIF attr = super.getAttribute();

            /* 選択肢をbeanから作成 */
            ListBeanIF subList;
            if (_target == null) {
                // With no target the options are named by the key itself; this value stays in the
                // field until clear or setTarget runs.
                _target = key;
            }
            // When the key itself holds a list, that list is used and its SELECTED flags are left
            // as they are.
            if (bean.isList(key)) {
                /* 中身を直接編集 */
                subList = bean.getSubList(key);
            } else {
                if (_target.toLowerCase().startsWith("@resource:")) {
                    /* Resourceの情報を使用 */
                    String ref = _target.substring("@resource:".length());
                    subList = bean.getSubList(ref);
                    if (subList != null) {
                        // The resource list is cloned before SELECTED flags and a blank row are
                        // added to it.
                        subList = subList.clone();
                    }
                } else if (_target.toLowerCase().startsWith("@master:")) {
                    /* Master情報 */
                    String ref = _target.substring("@master:".length());
                    // Master lists are loaded by name through the MasterLoader instance.
                    subList = MasterLoader.getInstance().getMasterList(ref);
                } else if (attr.hasAttribute(_target)) {
                    /* AttributeResourceの情報を使用 */
                    AttributeResourceIF.AttributeIF conf = attr.getAttribute(_target);
                    List<Map<String, Object>> values = conf.getValues();
                    // Attribute values are turned into option rows using the configured label and
                    // value column names.
                    SelectionList selection = new SelectionList(bean);
                    selection.setSelection(values, _label, _value);
                    subList = selection;
                } else {
                    /* 見つからず */
                    subList = null;
                }

                if (subList == null) {
                    String eTxt = "[実装の問題]HTMLタグ[radio]タグの参照データが取得できません";
                    String help = "(Attributeなど選択肢の設定を見直してください)";
                    throw new WebException(eTxt + help + " - " + _target);
                } else {
                    /* set 一致部の照会 */
                    String val = bean.getString(key);
                    // With no current value the existing SELECTED flags are kept.
                    if (val != null) {
                        // The value may hold several comma-separated entries: "A, B" splits to "A"
                        // and " B", trimmed to "A" and "B", so options valued A or B get SELECTED
                        // "1" and other options with a value lose it; null-valued options are
                        // untouched.
                        String[] selected = val.split(",");
                        List<String> vals = Arrays.asList(Arrays.stream(selected).map(x -> x.trim()).toArray(String[]::new));

                        /* 一致部の判定 */
                        for (ListBeanIF.SubListBeanIF opt : subList.getList()) {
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
            }

            // target をリソース側から設定値をもらう
            if (attr.hasAttribute(_target)) {
                AttributeResourceIF.AttributeIF conf = attr.getAttribute(_target);
                // Attribute configuration fills cols or rows only when the tag left them
                // non-positive; a non-numeric setting raises NumberFormatException, reported
                // through the outer catch.
                if (_cols <= 0 && conf.getConf("cols") != null) {
                    _cols = Integer.parseInt(conf.getConf("cols"));
                }
                // Zero or negative results become -1, the unset marker the layout code checks for.
                if (_cols <= 0) {
                    _cols = -1;
                }

                if (_rows <= 0 && conf.getConf("rows") != null) {
                    _rows = Integer.parseInt(conf.getConf("rows"));
                }
                if (_rows <= 0) {
                    _rows = -1;
                }
            }

            /* blank時の編集 */
            ListBeanIF.SubListBeanIF blank = null;
            // A blank row is inserted at index 0 only when blank is on and the list is empty or
            // its first row has a value, so a list already starting with a null-valued row gets no
            // second one.
            if (_blank && (subList.getSize() == 0 || subList.get(0).getString(_value) != null)) {
                List<ListBeanIF.SubListBeanIF> base = subList.getList();
                blank = subList.createSubBean();
                blank.setString(_label, _blankLabel);
                blank.setString(_value, null);
                blank.saved();
                base.add(0, blank);
            }
            // If any row is SELECTED nothing else is chosen; otherwise the last null-valued row,
            // which may be the inserted blank row, is marked SELECTED so the blank choice shows
            // checked.
            for (ListBeanIF.SubListBeanIF opt : subList.getList()) {
                if (opt.getString("SELECTED") != null) {
                    blank = null;
                    break;
                } else if (opt.getString(_value) == null) {
                    blank = opt;
                }
            }
            if (blank != null) {
                blank.setString("SELECTED", "1");
            }
            // The option list, with its flags and any blank row, is stored back in the bean under
            // the field key.
            bean.setSubList(key, (ListBeanIF) subList);

            // Checked after attribute defaults are applied, so the conflict can also come from the
            // attribute configuration.
            if (_cols != -1 && _rows != -1) {
                String eTxt = "[実装の問題]HTMLタグ[radio]のcolsとrowsは同時に指定はできません";
                String help = "(colsかrowsの何れか一方のみ設定してください)";
                throw new WebException(eTxt + help + " - " + getAddress());
            }

            /* 読取処理の判断 */
            ScreenLockIF.READONLY lock = super.checkReadOnly(bean);

            /* SelectタグをBodyを超えて書く場合に備える */
            String name = super.getAddress();
            String code = USAXCustomTagUtil.conversionClientID(name);
            List<List<String>> x;
            // READONLY_LABEL shows only the selected options as text, READONLY renders disabled
            // radios, and any other state renders editable ones.
            switch (lock) {
            case READONLY_LABEL:
                /* ラベルとして出力 */
                x = this.createLabelTag(subList, code);
                break;
            case READONLY:
                /* 読取状態 */
                x = this.createTag(subList, code, name, true);
                break;
            case NONE:
            default:
                /* 通常状態 */
                x = this.createTag(subList, code, name, false);
                break;
            }

            /* 出力処理 */
            if (x.size() > 0) {
                final JspWriter out = super.pageContext.getOut();
                // Without cols or rows every entry is printed on its own line; otherwise each
                // column becomes an inner div with a <br> after each entry, inside an outer div
                // carrying the client ID and class RADIO.
                if (_cols == -1 && _rows == -1) {
                    for (List<String> list : x) {
                        for (String tmp : list) {
                            out.println(tmp);
                        }
                    }
                } else {
                    HTMLTag div;
                    div = new HTMLTag("div");
                    div.setAttribute("id", code);
                    div.setAttribute("class", "RADIO");
                    for (List<String> list : x) {
                        HTMLTag tag;
                        tag = new HTMLTag("div");

                        /* 内容を放り込み */
                        for (String tmp : list) {
                            tag.addPlainValue(tmp);
                            tag.addPlainValue("<br>");
                        }
                        div.addPlainValue(tag.toString());
                    }
                    div.addPlainValue("<br>");
                    out.println(div.toString());
                }

                // 明細表のカスタムタグと組み合わせの場合の対応
                int join = this.getJoinRows();
                int row = this.getRow();
                // When the parent list joins several rows, a join command for this field, row and
                // join count is printed after the markup.
                if (1 < join) {
                    out.print(USAXCustomTagUtil.createListJoinCmd(name, row, join));
                    return SKIP_BODY;
                }
            }
        } catch (final Exception ex) {
            // Every failure here, including WebException and NumberFormatException, is rethrown as
            // a JspException with the cause chained.
            throw new JspException("出力の編集でエラーが発生", ex);
        }

        return SKIP_BODY;
    }

    @Override
    protected void clear() {
        // Restores defaults: no onchange or target, column names "label" and "value", cols and
        // rows -1, blank off with no blank label.
        this.setOnChange(null);
        this.setTarget(null);
        this.setLabel(null);
        this.setValue(null);
        this.setCols(-1);
        this.setRows(-1);
        this.setBlank(false);
        this.setBlankLabel(null);
    }

    public ChoiceTag() {
        // The constructor applies the same defaults as clear, so a new tag and a cleared one start
        // alike.
        this.clear();
    }

    /**
     * ReadOnlyTag の作成
     * @throws USAXException
     */
    private List<List<String>> createLabelTag(ListBeanIF pmTarget, String pmCode) throws USAXException {
        List<List<String>> ret;
        StringBuilder tmp;
        HTMLTag tag;
        ret = new ArrayList<>();
        tmp = new StringBuilder();

        // スタイルのセット
        String css = super.getCss();
        // idx is the column being filled; it advances per option under cols, per full column under
        // rows, and stays 0 when both are -1.
        int idx = 0;

        // 構造を整理
        for (int i = 0; i < pmTarget.getSize(); i++) {
            ListBeanIF.SubListBeanIF sub = pmTarget.get(i);
            List<String> y;
            // A column list is created the first time idx reaches the current column count.
            if (ret.size() - 1 < idx) {
                y = new ArrayList<>();
                ret.add(y);
            } else {
                y = ret.get(idx);
            }

            // 表示値の取り出し
            if (sub.getString("SELECTED") != null) {
                // SELECTED is overwritten with the option's own value, replacing the "1" marker.
                sub.setString("SELECTED", sub.getString(_value));

                tag = new HTMLTag("span");
                // Every selected span gets the same id, LABEL_ plus the client ID.
                tag.setAttribute("id", "LABEL_" + pmCode);
                if (css != null) {
                    tag.setAttribute("class", css);
                }
                tag.setHTMLValue(sub.getString(_label));
                tmp.append(tag.toString());
                y.add(tmp.toString());
                tmp.setLength(0);
            }
            // With cols=3, options 0 to 4 go to columns 0,1,2,0,1; idx advances even for
            // unselected options, which add nothing to their column.
            if (_cols != -1) {
                if (_cols - 1 <= idx) {
                    idx = 0;
                } else {
                    idx++;
                }
            }

            // With rows=2, a column takes two entries before idx moves on; only selected options
            // add entries here.
            if (_rows != -1 && _rows <= y.size()) {
                idx++;
            }
        }
        return ret;
    }

    /**
     * 個別のTag作成
     *
     * @param pmTarget 選択肢のリスト
     * @param pmCode クライアントID
     * @param pmName 項目名
     * @param pmRead 読取状態か否か
     * @return 列ごとのタグ文字列
     * @throws USAXException
     */
    private List<List<String>> createTag(ListBeanIF pmTarget, String pmCode, String pmName, boolean pmRead) throws USAXException {
        List<List<String>> ret;
        StringBuilder tmp;
        ret = new ArrayList<>();
        tmp = new StringBuilder();
        String val;
        HTMLTag tag;

        // The same tab index is set on every radio in the group.
        String idx = super.getIndex();
        String css = super.getCss();

        // 構造を整理
        int col = 0;
        for (int i = 0; i < pmTarget.getSize(); i++) {
            ListBeanIF.SubListBeanIF sub = pmTarget.get(i);
            val = sub.getString(_value);

            // AttributeResourceと各項目を連照し、Radioを生成

            // 項目の反映
            super.setVisible(true);
            // Each option's authority keys are copied into the tag's own visibility settings, a
            // missing key clearing the setting, so isVisibility below judges this option alone;
            // the last option's settings remain on the tag afterwards.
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

            // 非表示要求があるものは除外
            if (!super.isVisibility()) {
                // Hidden options are skipped without advancing the column, but their index i is
                // still used up.
                continue;
            }

            List<String> y;
            if (ret.size() - 1 < col) {
                y = new ArrayList<>();
                ret.add(y);
            } else {
                y = ret.get(col);
            }

            // 各項目で状態を判断し、タグ属性(checked)を付加
            tag = new HTMLTag("input");
            // The id uses the option's index in the full list, so ids are distinct within the
            // group and the label's for attribute below points back to this input.
            tag.setAttribute("id", pmCode + "-" + i + "-SELECTED");
            // All radios share the field address as name, so the browser submits a single choice
            // for the group.
            tag.setAttribute("name", pmName);
            tag.setAttribute("type", "radio");
            tag.setAttribute("value", val);
            if (idx != null) {
                tag.setAttribute("tabIndex", idx);
            }
            if (css != null) {
                tag.setAttribute("class", css);
            }

            if (_onchange != null) {
                // The onchange text is passed through HTMLTemplate.conversionCommandText with the
                // option row, so each radio can get its own handler text.
                tag.setAttribute("onchange", HTMLTemplate.conversionCommandText(_onchange, sub));
            }

            // 表示値の取り出し
            if (sub.getString("SELECTED") != null) {
                // As in the label form, SELECTED is replaced by the option's value, and the input
                // is marked checked.
                sub.setString("SELECTED", sub.getString(_value));
                tag.setAttribute("checked", "checked");
            }
            if (pmRead) {
                /* 読取状態 */
                tag.setAttribute("disabled", "disabled");
            }
            tmp.append(tag.toString());

            tag = new HTMLTag("label");
            tag.setAttribute("for", pmCode + "-" + i + "-SELECTED");
            tag.setHTMLValue(sub.getString(_label));
            tmp.append(tag.toString());

            y.add(tmp.toString());
            tmp.setLength(0);

            // Column placement follows the same round-robin or fill-by-rows rules as
            // createLabelTag, counting only visible options.
            if (_cols != -1) {
                if (_cols - 1 <= col) {
                    col = 0;
                } else {
                    col++;
                }
            }

            if (_rows != -1 && _rows <= y.size()) {
                col++;
            }
        }
        return ret;
    }
}

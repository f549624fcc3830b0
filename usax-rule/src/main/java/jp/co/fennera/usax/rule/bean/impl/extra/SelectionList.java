/*
 * Keeps a list of choice rows and records which are chosen by storing a row's value in its
 * SELECTED column, with null meaning not chosen. setSelection builds the rows from maps and turns
 * a "1"/"true" flag into the row's value and a "0"/"false" flag into null. select clears every
 * mark and then marks each matching row; the getters and the isSelected/equals checks read those
 * marks. Each comma-string form splits its input and delegates to the array form. _label and
 * _value name the label and value columns and are read by every method, so setSelection changes
 * what they all look at.
 */
package jp.co.fennera.usax.rule.bean.impl.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.ListBean;

/**
 * このクラスは選択肢の情報を含んでおり， 選択済みの情報を管理します．<br>
 * このクラスで使用可能なフィールド一覧
 * <pre>
 * LABEL    String  ラベル
 * VALUE    String  値
 * SELECTED String  選択済み情報(nullの場合は未選択，その他の場合は選択済み(VALUE)とみなす)
 * </pre>
 */
public class SelectionList extends ListBean {
    /***
     * UID
     */
    private static final long serialVersionUID = -2019L;

    /**
     * 選択済み情報部の列名
     */
    public static final String SELECTED = "SELECTED";

    /**
     * @see jp.co.fennera.usax.rule.bean.impl.ListBean#ListBean(jp.co.fennera.usax.rule.bean.DataBeanIF)
     */
    public SelectionList(final DataBeanIF head) throws RuleException {
        super(head);
    }

    /***
     * 選択済み情報を取得します．
     *
     * @return              選択済み情報(nullでない場合は長さが1以上の配列)
     */
    public String[] getSelectedStringArray() throws RuleException {
        List<ListBeanIF.SubListBeanIF> list = super.getList();

        // 選択済み情報の作成
        List<String> ret = new ArrayList<String>();
        // A row counts only if both SELECTED and its value are non-null. When no row counts, the
        // result is null rather than an empty array.
        for (ListBeanIF.SubListBeanIF tmp : list) {
            if (tmp.getString(SELECTED) != null) {
                String val = tmp.getString(_value);
                if (val != null) {
                    ret.add(val);
                }
            }
        }

        // 選択済み情報の返却
        return ret.size() == 0 ? null : ret.toArray(new String[0]);
    }

    /***
     * 選択済み情報を「,」区切りの文字列として取得します．<br>
     *
     * @return              選択済み情報
     */
    public String getSelectedString() throws RuleException {

        // 選択済み情報の取得
        String[] selected = getSelectedStringArray();
        // The null from the array form passes straight through, so callers get null, never "",
        // when nothing is selected.
        if (selected == null) {
            return null;
        }

        // 選択済み情報の整形
        StringBuilder ret = new StringBuilder();
        for (String tmp : selected) {
            // A comma goes only between items, so {"A","B"} becomes "A,B".
            if (ret.length() != 0) {
                ret.append(",");
            }
            ret.append(tmp);
        }

        // 選択済み情報の返却
        return ret.toString();
    }

    /***
     * 引数のデータが選択済み情報かどうかを判定します．
     *
     * @param  pmData       データ
     * @return              trueのとき，選択済み
     */
    public boolean isSelected(final String[] pmData) throws RuleException {
        List<ListBeanIF.SubListBeanIF> list = super.getList();

        // 未選択のときの処理
        if (pmData == null || pmData.length == 0 || pmData.length == 1 && pmData[0] == null) {
            // With no input, the answer is true only if no row has both a mark and a value, i.e.
            // nothing is selected.
            for (ListBeanIF.SubListBeanIF tmp : list) {
                if (tmp.getString(SELECTED) != null && tmp.getString(_value) != null) {
                    return false;
                }
            }
            return true;
        }

        // 引数の内容と選択済み情報が一致するか確認
        Map<String, Boolean> diff = new HashMap<String, Boolean>();
        // Entries are trimmed before use, so " A" matches a row valued "A". A null or blank entry
        // throws instead of returning false.
        for (String val : pmData) {
            if (val == null || (val = val.trim()).length() == 0) {
                throw new UnsupportedOperationException("選択肢の値にNULLは使用できません");
            }
            diff.put(val, Boolean.TRUE);
        }
        // This is a subset test. Selected values are struck off the requested set, and extra
        // selected rows do not matter. With A and B selected, {A} gives true and {A,C} gives false
        // because C is left over.
        for (ListBeanIF.SubListBeanIF tmp : list) {
            if (tmp.getString(SELECTED) != null) {
                diff.remove(tmp.getString(_value));
            }
        }
        if (diff.size() != 0) {
            return false;
        }

        // 処理の終了
        return true;
    }

    /***
     * 引数のデータが選択済み情報かどうかを判定します．
     *
     * @param  pmData       データ
     * @return              trueのとき，選択済み
     */
    public boolean isSelected(final String pmData) throws RuleException {
        // An empty string is treated the same as no selection.
        if (pmData == null || pmData.length() == 0) {
            return isSelected(new String[] {});
        }
        // split does not trim, so "A, B" yields " B"; the array form trims it.
        return isSelected(pmData.split(","));
    }

    /***
     * 引数のデータと選択済み情報が一致するかどうかを判定します．
     *
     * @param  pmData       データ
     * @return              trueのとき，一致
     */
    public boolean equals(final String[] pmData) throws RuleException {
        List<ListBeanIF.SubListBeanIF> list = super.getList();

        // 未選択のときの処理
        if (pmData == null || pmData.length == 0 || pmData.length == 1 && pmData[0] == null) {
            for (ListBeanIF.SubListBeanIF tmp : list) {
                if (tmp.getString(SELECTED) != null && tmp.getString(_value) != null) {
                    return false;
                }
            }
            return true;
        }

        // 引数の内容と選択済み情報が一致するか確認
        Map<String, Boolean> diff = new HashMap<String, Boolean>();
        for (String val : pmData) {
            if (val == null || (val = val.trim()).length() == 0) {
                throw new UnsupportedOperationException("選択肢の値にNULLは使用できません");
            }
            diff.put(val, Boolean.TRUE);
        }
        for (ListBeanIF.SubListBeanIF tmp : list) {
            if (tmp.getString(SELECTED) != null) {
                // Unlike isSelected, a selected row whose value was not requested gives false, so
                // the two sets must match exactly. Two selected rows sharing one value also give
                // false, since the second remove finds nothing.
                if (diff.remove(tmp.getString(_value)) == null) {
                    return false;
                }
            }
        }
        // A leftover entry is a requested value that is not selected. With only A selected, {A,B}
        // gives false.
        if (diff.size() != 0) {
            return false;
        }

        // 処理の終了
        return true;
    }

    /***
     * 引数のデータと選択済み情報が一致するかどうかを判定します．
     *
     * @param  pmData       データ
     * @return              trueのとき，一致
     */
    public boolean equals(final String pmData) throws RuleException {
        if (pmData == null || pmData.length() == 0) {
            return equals(new String[] {});
        }
        return equals(pmData.split(","));
    }

    /***
     * 選択済みとしてデータを更新します．
     *
     * @param  pmData      データ
     */
    public void select(final String[] pmData) throws RuleException {

        // 選択済み情報のクリア
        this.clear();

        // 引数のデータをすべて選択済みへと変更
        if (pmData == null || pmData.length == 0 || pmData.length == 1 && pmData[0] == null) {
            return;
        }

        // The earlier clear() makes this a replacement rather than an addition, so empty input
        // leaves nothing selected.
        List<ListBeanIF.SubListBeanIF> list = super.getList();
        for (String val : pmData) {
            if (val == null || (val = val.trim()).length() == 0) {
                throw new UnsupportedOperationException("選択肢の値にNULLは使用できません");
            }
            // Every row with a matching value is marked, and the mark stored is the trimmed input.
            for (ListBeanIF.SubListBeanIF tmp : list) {
                if (val.equals(tmp.getString(_value))) {
                    tmp.setString(SELECTED, val);
                }
            }
            // If no row matched, this throws IllegalStateException. Marks already set for earlier
            // values in the array stay in place.
            if (!isSelected(val)) {
                throw new IllegalStateException("選択肢にないデータです - " + val);
            }
        }
    }

    /***
     * 選択済みとしてデータを更新します．<br>
     * 「,」区切りの文字列で引数を指定します．
     *
     * @param  pmData      データ
     */
    public void select(final String pmData) throws RuleException {
        // Mirrors the other string forms. An empty string clears every mark.
        if (pmData == null || pmData.length() == 0) {
            select(new String[] {});
        } else {
            select(pmData.split(","));
        }
    }

    /***
     * 選択情報をまっさらにします．
     */
    @Override
    public void clear() throws RuleException {
        List<ListBeanIF.SubListBeanIF> list = super.getList();
        for (ListBeanIF.SubListBeanIF tmp : list) {
            // Only the SELECTED column is reset; the rows themselves stay in the list.
            tmp.setString(SELECTED, null);
        }
    }

    /***
     * 選択済み情報を取得するフィールドです．
     *
     * @return             SELECTED
     */
    public String getSelectedField() {
        return SELECTED;
    }

    /***
     * ラベルを取得するフィールドです．
     *
     * @return             _label
     */
    public String getLabelField() {
        return _label;
    }

    /***
     * 値を取得するフィールドです．
     *
     * @return             _value
     */
    public String getValueField() {
        // Returns whatever column name setSelection last set, "VALUE" by default.
        return _value;
    }

    /***
     * 内部の選択肢情報を作成します．<br>
     * 引数のデータの選択済みの値は，1またはtrue(大文字小文字を問わない)の場合
     * 選択済み，0またはfalseの場合は未選択とし，それ以外は例外とします．
     *
     * @param  pmSelect    生成する選択肢の情報
     * @param  pmLabel     ラベルの列名
     * @param  pmValue     値の列名
     */
    public void setSelection(final List<Map<String, Object>> pmSelect,
                             final String pmLabel,
                             final String pmValue) throws RuleException {
        // The column names are set before any row is built, because the flag conversion below
        // reads _value. super.clear() is used here, not the overridden clear(), which only resets
        // marks.
        _label = pmLabel;
        _value = pmValue;
        super.clear();

        if (pmSelect == null) {
            return;
        }
        for (Map<String, Object> row : pmSelect) {
            ListBeanIF.SubListBeanIF sub = super.createSubBean();
            // Every entry of the input map is copied into the new row, including any SELECTED
            // flag.
            sub.putAll(row);

            // 文字列の形式に合わせて選択済み情報を作成する
            String val = sub.getString(SELECTED);
            if (val != null) {
                // Upper-casing lets "true" and "True" match as well as "TRUE". A flag such as
                // "yes" raises RuleException and stops the build partway through.
                switch (val.toUpperCase()) {
                    case "1":
                    case "TRUE":
                        // The mark becomes the row's own value, so {VALUE:"A", SELECTED:"1"} ends
                        // up with SELECTED "A".
                        sub.setString(SELECTED, sub.getString(_value));
                        break;
                    case "0":
                    case "FALSE":
                        sub.setString(SELECTED, null);
                        break;
                    default:
                        throw new RuleException("書式の変換ができませんでした - " + val + " -> Boolean");
                }
            }
            sub.saved();

            // リストへの追加
            super.add(sub);
        }
    }

    /**
     * ラベルとなるフィールドです．
     */
    private String _label = "LABEL";

    /**
     * 値となるフィールドです．
     */
    private String _value = "VALUE";
}

/*
 * Renders a DataBean as a nested HTML table for debugging display. trace calls parse, which builds
 * an HTMLTag tree: a title row with the bean's class and update flag, then rows for plain fields,
 * nested beans and lists, each group sorted by key. Nested beans and list elements are parsed
 * recursively into tables inside a cell. An exception while reading a value shows as "@ERROR" in
 * that cell, so one unreadable key does not stop the rest of the trace.
 */
package jp.co.fennera.usax.web.tag.util;

import java.util.ArrayList;
import java.util.Collections;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.web.event.io.UserIO;

public class BeanTracer {

  /**
   * DataBeanの値を画面表示用HTMLに変換する
   *
   * @param pmBean 対象のDataBean
   * @return 画面表示用HTML
   */
  public static String trace(DataBeanIF pmBean) {
    return parse(pmBean).toString();
  }

  /**
   * When pmBean is null the result holds only the title row with "NULL". Text added through
   * addHTMLValue is escaped by HTMLTag before output.
   */
  private static HTMLTag parse(DataBeanIF pmBean) {
    ArrayList<String> fieldKeys = new ArrayList<String>();
    ArrayList<String> arrayKeys = new ArrayList<String>();
    ArrayList<String> subKeys = new ArrayList<String>();

    HTMLTag trace = new HTMLTag("table");

    HTMLTag tr = new HTMLTag("tr");
    trace.addChildTag(tr);

    HTMLTag td = new HTMLTag("td");
    td.setAttribute("colspan", "3");
    if (pmBean == null) {
      td.addHTMLValue("NULL");
    } else {
      td.addHTMLValue(pmBean.getClass().getName());
      td.addHTMLValue(" (");

      try {
        td.addHTMLValue("update:" + pmBean.isUpdated());
      } catch (RuleException e) {
        td.addHTMLValue("update:@ERROR");
      }

      td.addHTMLValue(")");
    }
    tr.addChildTag(td);
    tr.setAttribute("class", "title");

    if (pmBean != null) {
      // ==============================================================
      // キー値からフィールドと配列とサブクラスを識別

      for (String key : pmBean.getKeys()) {
        // Keys that UserIO treats as system control values are dropped. Every other key goes to
        // exactly one group, with the list test made before the bean test.
        if (UserIO.isSystemControlValue(key)) {
          // システム制御値は出力しない
          continue;
        } else if (pmBean.isList(key)) {
          arrayKeys.add(key);
        } else if (pmBean.isBean(key)) {
          subKeys.add(key);
        } else {
          fieldKeys.add(key);
        }
      }

      // Sorting each group gives a fixed key order in the output, whatever order getKeys returns.
      Collections.sort(arrayKeys);
      Collections.sort(subKeys);
      Collections.sort(fieldKeys);

      // ==============================================================
      // フィールド値を処理
      for (String key : fieldKeys) {
        tr = new HTMLTag("tr");
        trace.addChildTag(tr);

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.setAttribute("class", "code");
        td.addHTMLValue(key);

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.setAttribute("class", "type");

        try {
          String dat = pmBean.getString(key);

          // The type cell stays empty for a null string value; otherwise it shows the class of the
          // raw object behind the key.
          if (dat == null) {
            td.addHTMLValue("");
          } else {
            td.addHTMLValue(pmBean.getObject(key).getClass().getName());
          }
        } catch (Exception ex) {
          td.addHTMLValue("@ERROR");
        }

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.setAttribute("class", "data");
        try {
          td.addHTMLValue(pmBean.getString(key));
        } catch (Exception ex) {
          td.addHTMLValue("@ERROR");
        }
      }

      // ==============================================================
      // サブ値を処理
      for (String key : subKeys) {
        tr = new HTMLTag("tr");
        trace.addChildTag(tr);

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.setAttribute("colspan", "3");
        td.addHTMLValue(key + " ↓↓↓↓↓");

        tr = new HTMLTag("tr");
        trace.addChildTag(tr);

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.setAttribute("colspan", "3");

        try {
          // If getSubBean returns null, the recursive parse still yields a table with a "NULL"
          // title row.
          td.addChildTag(parse(pmBean.getSubBean(key)));
        } catch (Exception ex) {
          td.addHTMLValue("@ERROR");
        }
      }

      // ==============================================================
      // 配列値を処理
      for (String key : arrayKeys) {
        tr = new HTMLTag("tr");
        trace.addChildTag(tr);

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.addHTMLValue(key + " ↓↓↓↓↓");

        td = new HTMLTag("td");
        tr.addChildTag(td);
        td.setAttribute("colspan", "2");

        try {
          ListBeanIF list = pmBean.getSubList(key);
          // The row count sits beside the key, and each element then gets its own full-width row
          // holding its parsed table, so a list of 2 adds 3 rows in all.
          td.addHTMLValue("rows - " + list.getSize());

          for (int i = 0; i < list.getSize(); i++) {
            tr = new HTMLTag("tr");
            trace.addChildTag(tr);

            td = new HTMLTag("td");
            tr.addChildTag(td);
            td.setAttribute("colspan", "3");

            try {
              td.addChildTag(parse(list.get(i)));
            } catch (Exception ex) {
              td.addHTMLValue("@ERROR");
            }
          }

        } catch (Exception ex) {
          td.addHTMLValue("@ERROR");
        }

      }
      return trace;
    } else {
      return trace;
    }
  }

}

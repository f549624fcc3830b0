/*
 * Handles the row-append screen command. isCommand tells whether a command string starts with the
 * append prefix, ignoring case. command takes the list name that follows the prefix and adds the
 * requested number of new sub-beans to that list on the event bean. For a paginated list it then
 * moves to the page holding the new rows, and it marks the list's block for rewrite. isError only
 * delegates to RuleUtil.
 */
package jp.co.fennera.usax.web.event.util;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.web.WebException;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.tag.util.USAXCustomTagUtil;

/**
 * 画面コマンドユーティリティクラスです.
 */
public class WebCommandUtil {

  /**
   * 行追加コマンド.
   */
  public final static String USAX_LIST_APPEND = "USAX_LINE_APPEND";

  /**
   * コマンドかどうか調べます.
   * @param pmCmd 画面コマンド
   * @return コマンドの場合true
   */
  public static boolean isCommand(String pmCmd) {
    // Only the input is upper-cased, so a lower-case "usax_line_append..." command also matches
    // the upper-case constant.
    if (pmCmd.toUpperCase().startsWith(USAX_LIST_APPEND)) {
      return true;
    }
    return false;
  }

  /**
   * DataBeanにコマンド処理を実行させます.
   * @param pmBean 画面イベントBean
   * @param pmCmd コマンドメソッド
   * @return 処理結果
   * @throws RuleException 実行時例外
   */
  public static boolean command(EventIF pmBean, String pmCmd) throws RuleException {
    String mtd = pmCmd.toUpperCase();

    if (mtd.startsWith(USAX_LIST_APPEND)) {
      // The list name is cut from the original string, not the upper-cased copy, so its case is
      // kept. It skips the prefix plus one separator character of any kind.
      mtd = pmCmd.substring(USAX_LIST_APPEND.length() + 1);
      try {
        int page = -1;
        boolean isPagination = false;
        ListBeanIF lst = (ListBeanIF)pmBean.getSubList(mtd);
        PaginationBean pag = null;
        if (lst instanceof PaginationBean) {
          pag = (PaginationBean)lst;
          // The target page is chosen before rows are added. With size 20 and rows 10, the last
          // page is full, so the new rows start a new page (last page + 1). With size 25 they stay
          // on the last page. A rows value of zero throws ArithmeticException, which the catch
          // wraps.
          if (pag.getSize() % pag.getRows() == 0) {
            page = pag.getLastPage() + 1;
          } else {
            page = pag.getLastPage();
          }
          if (page != -1) {
            isPagination = true;
          }
        }
        // the count field is named by the list's client id, which holds no "$" path of the bean
        String id = USAXCustomTagUtil.conversionClientID(mtd);
        // The count is read from the field "USAX_LINE_APPEND_COUNT:" plus the client id. A missing
        // or non-numeric value throws NumberFormatException. A zero or negative count adds no
        // rows.
        int i = Integer.parseInt(pmBean.getString(USAX_LIST_APPEND + "_COUNT:" + id));
        for (int j = 0; j < i; j++) {
          lst.add(lst.createSubBean());
        }
        if (isPagination) {
          // The page changes only after the rows exist, so the computed page can be reached.
          pag.changePage(page);
        }
        pmBean.getPageCtrl().addRewrite("BLOCK_" + id);
        return true;
      } catch (Exception e1) {
        // Every failure is wrapped in a WebException, including a sub-list that is not a
        // ListBeanIF.
        throw new WebException(e1, "一覧の行追加に失敗");
      }
    }
    // Commands without the append prefix are ignored and still report true, like a successful
    // append.
    return true;
  }

  /**
   * ターゲットオブジェクトがエラーのデータを格納するものか判定します.
   * @param pmRet ターゲットオブジェクト
   * @return エラーのデータを格納するもの(エラーエントリーがセットされているかどうか)
   */
  public static boolean isError(Object pmRet) {
    return RuleUtil.isError(pmRet);
  }

}

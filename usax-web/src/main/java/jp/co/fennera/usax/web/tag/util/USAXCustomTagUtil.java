/*
 * Builds client-side IDs, and hidden JOIN inputs for repeated list rows, by rewriting the
 * row-number segment of a structure ID.
 */
package jp.co.fennera.usax.web.tag.util;

public final class USAXCustomTagUtil {

  /**
   * クライアントID用キーワードに変換
   *
   * @param pmName ID文字列
   * @return クライアントID用キーワード
   */
  public static String conversionClientID(String pmName) {
    // Both "$" and "@" become "-", so "a$1@b" turns into "a-1-b".
    return pmName.replace("$", "-").replace("@", "-");
  }

  /**
   * クライアントIDの数を増やしUSAX用のJOIN用領域にJDATAのクライアント参照IDを記録
   *
   * @param pmName 構造情報対象ID（連番）
   * @param pmRows 親iterate行数
   * @param pmJoin JOIN数
   * @return JOIN用領域の構造情報
   */
  public static String createListJoinCmd(String pmName, int pmRows, int pmJoin){

    StringBuilder buff = new StringBuilder();

    StringBuilder key = new StringBuilder();
    String base = "$" + (pmRows - 1) + "$";
    int top = pmName.lastIndexOf(base);
    int end = top + base.length();


    // Adds pmJoin-1 hidden inputs by renumbering the last "$<pmRows-1>$" segment. For "a$2$b" with
    // rows 3 and join 3, it emits ids USAX_JOIN_a-3-b and USAX_JOIN_a-4-b, both with value
    // "a$2$b". A pmJoin of 1 or less yields an empty string.
    for (int i = 0; i < (pmJoin - 1); i++) {
      key.append(pmName).replace(top, end, "$" + ((pmRows)+i) + "$");

      String join = key.toString();
      HTMLTag tag = new HTMLTag("input");
      tag.setAttribute("id", "USAX_JOIN_" + conversionClientID(join));
      tag.setAttribute("name", "USAX_JOIN_" + join);
      tag.setAttribute("type", "hidden");
      tag.setAttribute("value", pmName);

      key.setLength(0);

      buff.append(tag.toString());
      buff.append("\n");
    }

    return buff.toString();
  }
}

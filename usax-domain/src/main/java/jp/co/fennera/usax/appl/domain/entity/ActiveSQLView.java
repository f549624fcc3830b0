/*
 * Fills placeholders in a SELECT statement held by the parent view just before it is run. getQuery
 * takes the base SQL and the filter from the parent class. It first replaces "@prm:" tokens with
 * values from the filter's condition map. It then replaces "@context:" tokens with attributes of
 * the current UserInfo. Both passes hand each value to conversionParameterKey, which renders it as
 * a SQL literal: numbers stay bare, other strings are quoted with doubled single quotes, lists
 * become comma-separated literals and a missing value becomes NULL.
 */
package jp.co.fennera.usax.appl.domain.entity;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesView;
import jp.co.fennera.usax.context.UserInfo;

/**
 * <PRE>
 * 自動プレースフォルダー機能ありの仮想テーブル
 * "@prm:" "@context:"通知時の置換えを自動的に行う
 * </PRE>
 *
 * @see   AbstractEntitiesView
 *
 */
public class ActiveSQLView extends AbstractEntitiesView {

    /**
     * <PRE>
     * 実行SQLの取得
     * </PRE>
     *
     * @return 実行SQL
     */
    @Override
    public String getQuery() {

        final FilterIF filter = super.getFilter();
        final String sql = super.getQuery();
        // Parameters are substituted before context tokens, so the context pass scans the SQL that
        // already has the parameter values in it.
        return conversionContext(conversionParameter(filter, sql));
    }

    /**
     * <PRE>
     * コンストラクター
     * </PRE>
     *
     * @param conn コネクションオブジェクト
     * @param selectSql 検索SQL文字列
     *
     */
    public ActiveSQLView(final JDBCObjectIF conn, final String selectSql) {
        super(conn, selectSql);
    }
    /**
     * <PRE>
     * パターン文字変換
     * </PRE>
     *
     * @param sql                        SQL文
     * @param propName                   プロパティ名
     * @param value                      データ
     * @return                           変換後のSQL文
     *
     * @throws UnsupportedOperationException 未対応のデータ型です
     */
    private String conversionParameterKey(final String sql, final String propName, final Object value) {

        // The sql argument is a single token such as "@prm:name", not the whole statement, so the
        // result is just the rendered literal that replaces that token.
        String val;
        final String key = "@prm:" + propName;

        if (value instanceof String || value instanceof Number || value instanceof Time || value instanceof Date || value instanceof Timestamp) {

            val = value.toString();
            // A key written in quotes, as in "@prm:'code'", forces quoting even for numbers: 10
            // becomes '10'. Unquoted, only String values that isNumeric rejects are quoted, so
            // "abc" becomes 'abc' while "10" stays 10.
            if (propName.startsWith("'") && propName.endsWith("'")) {

                // 引用符付きの値は内部の引用符をエスケープする
                val = "'" + val.replace("'", "''") + "'";

            } else if (value instanceof String && !isNumeric(val)) {

                // 引用符なしの文字列値は数値以外を引用符で囲みエスケープする
                val = "'" + val.replace("'", "''") + "'";
            }

        } else if (value != null) {

            // Any other non-null type, such as Boolean or an unsupported element inside an array,
            // stops the whole query build.
            throw new UnsupportedOperationException("未対応のデータ型です- @prm:" + propName + "(" + value.getClass().getName() + ")");

        } else {

            val = "NULL";
        }

        // The key is matched case-insensitively, so "@PRM:name" in the SQL is also replaced.
        final Pattern p = Pattern.compile(key, Pattern.CASE_INSENSITIVE); // 正規表現コンパイル
        final Matcher mc = p.matcher(sql); // パターンマッチ
        final String tmp = mc.replaceAll(Matcher.quoteReplacement(val));

        // A String value of "NULL" is quoted to 'NULL' above; this turns it back into the SQL
        // keyword NULL.
        if ("'NULL'".equals(tmp)) {

            return "NULL";
        }

        return tmp;
    }

    /**
     * <PRE>
     * 数値文字列判定
     * </PRE>
     *
     * @param val 文字列
     * @return    数値として解釈できる場合true
     */
    private static boolean isNumeric(final String val) {

        // BigDecimal accepts signs, decimals and exponents after trimming: " 12.5 " and "1e3"
        // count as numeric, while "12a" or "" do not.
        try {

            new BigDecimal(val.trim());
            return !val.trim().isEmpty();

        } catch (final NumberFormatException e) {

            return false;
        }
    }

    /**
     * <PRE>
     * パラメーター変換
     * </PRE>
     *
     * @param sql               "@prm:"タグを含むSQL文
     * @param filter            フィルタ情報
     * @return                  置換後のSQL文
     */
    @SuppressWarnings({ "rawtypes" })
    private String conversionParameter(final FilterIF filter, final String sql) {

        // A token must be preceded by a space, "(", CR or LF, and it ends lazily at the next
        // space, ")", CR, LF or the end of the text. For example, "id IN (@prm:ids)" matches
        // "(@prm:ids)".
        final Pattern p = Pattern.compile("[\r\n( ]@prm:.+?([ )\r\n]|$)"); // 正規表現コンパイル
        final Matcher mc = p.matcher(sql); // パターンマッチ

        Map<String, Object> conditions;
        String text = sql;

        // Without a filter the map is empty, so every "@prm:" token is replaced with NULL.
        if (filter == null) {

            conditions = new HashMap<>();

        } else {

            conditions = filter.getConditionMap();
        }

        while (mc.find()) { // マッチング処理

            String tmp = mc.group().trim();

            // Strips one leading "(" and one trailing ")" kept by the match: "(@prm:ids)" becomes
            // "@prm:ids".
            tmp = tmp.substring(tmp.startsWith("(") ? 1 : 0, tmp.length() - (tmp.endsWith(")") ? 1 : 0));

            final Pattern px = Pattern.compile("@prm:", Pattern.CASE_INSENSITIVE); // 正規表現コンパイル
            final Matcher mcx = px.matcher(tmp); // パターンマッチ
            final String key = mcx.replaceAll("");
            // The lookup name has its quotes removed, so "@prm:'code'" and "@prm:code" read the
            // same condition entry.
            Object obj = conditions.get(key.replace("'", ""));
            if (obj instanceof List) {
                obj = ((List) obj).toArray();
            }
            StringBuilder val;

            // Array and List values are joined with commas. For example, ids = [1, 2, "a"] yields
            // 1,2,'a', and an empty list yields an empty string.
            if (obj != null && obj.getClass().isArray()) {

                val = new StringBuilder();

                for (final Object element : (Object[]) obj) {

                    if (val.length() != 0) {

                        val.append(",");
                    }
                    val.append(conversionParameterKey(tmp, key, element));
                }

            } else {

                val = new StringBuilder(conversionParameterKey(tmp, key, obj));
            }

            // The match scans the original sql, so edits to text don't disturb it. The lookahead
            // keeps "@prm:id" from replacing the start of "@prm:ids". quoteReplacement keeps "$"
            // and "\" in values literal.
            text = text.replaceAll(Pattern.quote(tmp) + "(?=[ )\r\n]|$)", Matcher.quoteReplacement(val.toString()));
        }

        return text;
    }

    /**
     * <PRE>
     * コンテキスト変換
     * </PRE>
     *
     * @param sql               "@context:"タグを含むSQL文
     * @return                  置換後のSQL文
     *
     */
    @SuppressWarnings({ "rawtypes" })
    private String conversionContext(final String sql) {

        // Same token rule as the parameter pass, with "{" and "}" also accepted as delimiters, so
        // "{@context:user_code}" is recognised.
        final Pattern p = Pattern.compile("[\r\n({ ]@context:.+?([ })\r\n]|$)"); // 正規表現コンパイル
        final Matcher mc = p.matcher(sql); // パターンマッチ

        String text = sql;
        final UserInfo user = UserInfo.getUserInfo();

        while (mc.find()) { // マッチング処理

            String tmp = mc.group().trim();

            // A brace-wrapped token loses both braces; otherwise, as in the parameter pass, only
            // parentheses are stripped.
            if ((tmp.startsWith("'") && tmp.endsWith("'")) || (tmp.startsWith("{") && tmp.endsWith("}"))) {

                tmp = tmp.substring(1, tmp.length() - 1);

            } else {

                tmp = tmp.substring(tmp.startsWith("(") ? 1 : 0, tmp.length() - (tmp.endsWith(")") ? 1 : 0));
            }

            final Pattern px = Pattern.compile("@context:", Pattern.CASE_INSENSITIVE); // 正規表現コンパイル
            final Matcher mcx = px.matcher(tmp); // パターンマッチ
            final String key = mcx.replaceAll("");
            Object obj;
            List<Map<String, Object>> tmpName;
            List<Map<String, Object>> tmpCode;

            // Names are compared in lower case with quotes removed, and each built-in attribute
            // accepts both camel and underscore spellings, such as "UserCode" and "user_code".
            switch (key.replace("'", "").toLowerCase()) {

                case "usercode":
                case "user_code":
                    obj = user.getUserCode();
                    break;

                case "username":
                case "user_name":
                    obj = user.getUserName();
                    break;

                case "useremail":
                case "user_email":
                    obj = user.getUserEMail();
                    break;

                case "userphone":
                case "user_phone":
                    obj = user.getUserPhone();
                    break;

                case "userdisp":
                case "user_disp":
                    // For example, code "U01" and name "Sato" give "U01 Sato", which is then
                    // quoted as a string.
                    obj = user.getUserCode() + " " + user.getUserName();
                    break;

                case "corporatecode":
                case "corporate_code":
                    obj = user.getCorporateCode();
                    break;

                case "corporatename":
                case "corporate_name":
                    obj = user.getCorporateName();
                    break;

                case "language":
                    obj = user.getLanguage();
                    break;

                case "country":
                    obj = user.getCountry();
                    break;

                case "groupcode":
                case "group_code":
                    tmpCode = user.getUserGroupAuthority();
                    // Only the first group authority entry is used; an empty list gives null,
                    // which renders as NULL.
                    if (tmpCode.size() > 0) {

                        obj = tmpCode.get(0).get("group_code");
                    } else {

                        obj = null;
                    }
                    break;

                case "groupname":
                case "group_name":
                    tmpName = user.getUserGroupAuthority();
                    if (tmpName.size() > 0) {

                        obj = tmpName.get(0).get("group_name");
                    } else {

                        obj = null;
                    }
                    break;

                case "groupcodes":
                case "group_codes":
                    tmpCode = user.getUserGroupAuthority();
                    int tmpCodeCount = tmpCode.size();
                    // Collects every entry's group code into an array, which is rendered below as
                    // a comma-separated list.
                    obj = new Object[tmpCodeCount];
                    for (int i = 0 ; i < tmpCodeCount ; i++) {

                        ((Object[])obj)[i] = tmpCode.get(i).get("group_code");
                    }
                    break;

                case "groupnames":
                case "group_names":
                    tmpName = user.getUserGroupAuthority();
                    int tmpNameCount = tmpName.size();
                    obj = new Object[tmpNameCount];
                    for (int i = 0 ; i < tmpNameCount ; i++) {

                        ((Object[])obj)[i] = tmpName.get(i).get("group_name");
                    }
                    break;

                default:
                    // Other names are looked up in the user's extra data map with quotes removed
                    // but case kept.
                    obj = user.getInfinityDataMap().get(key.replace("'", ""));
                    break;
            }

            if (obj instanceof List) {
                obj = ((List) obj).toArray();
            }
            StringBuilder val;

            if (obj instanceof Object[]) {

                val = new StringBuilder();

                for (final Object element : (Object[]) obj) {

                    if (val.length() != 0) {

                        val.append(",");
                    }
                    // The tag is rewritten to "@prm:" so that conversionParameterKey, which only
                    // looks for "@prm:" keys, finds and replaces it.
                    val.append(conversionParameterKey(tmp.replace("@context:", "@prm:"), key, element));
                }

            } else {

                val = new StringBuilder(conversionParameterKey(tmp.replace("@context:", "@prm:"), key, obj));
            }

            final String dat = val.toString();
            // The brace form "{token}" is replaced first so its braces vanish with it. Bare
            // occurrences followed by a space, "}", ")", CR, LF or the end are then replaced.
            text = text.replace("{" + tmp + "}", dat).replaceAll(Pattern.quote(tmp) + "(?=[ })\r\n]|$)", Matcher.quoteReplacement(dat));
        }

        return text;
    }
}

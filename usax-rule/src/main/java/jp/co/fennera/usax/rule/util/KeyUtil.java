/*
 * Splits and joins compound codes whose parts are separated by a dollar sign.
 */
package jp.co.fennera.usax.rule.util;

public final class KeyUtil {
    /**
     * Returns the first pmLv parts, so "A$B$C" with level 2 gives ["A","B"]; a level below 1 gives
     * an empty array, and a level above the part count makes arraycopy throw.
     */
    public static String[] parentKeys(String pmCode, int pmLv) {
        String[] keys = parseKeys(pmCode);
        String[] ret;
        if (pmLv < 1) {
            ret = new String[0];
        } else {
            ret = new String[pmLv];
            System.arraycopy(keys, 0, ret, 0, pmLv);
        }
        return ret;
    }

    public static String[] parseKeys(String pmCode) {
        return pmCode.split("\\$");
    }

    /**
     * Upper-cases and joins the parts, so ["a","b"] gives "A$B"; null or empty input gives null.
     */
    public static String joinKeys(String[] pmKeys) {
        StringBuilder join = new StringBuilder();
        if (pmKeys == null || pmKeys.length == 0) {
            return null;
        } else {
            for (String key : pmKeys) {
                if (join.length() != 0) {
                    join.append("$");
                }
                join.append(key.toUpperCase());
            }
            return join.toString();
        }
    }
}

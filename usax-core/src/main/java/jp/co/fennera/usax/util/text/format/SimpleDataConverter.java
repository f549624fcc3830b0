/*
 * Converts a single value into the Java type named by a class-name string, optionally using a
 * format pattern, and maps those type names to typed SQL null markers. The three-argument
 * conversion first screens out nulls, NValue markers and the text NULL. It then renders any Number
 * or Date source to text with formatters chosen from the current user's language and country, and
 * parses that text into the target through a branch per type. Numeric and date branches try the
 * pattern-based parser first and fall back to the pattern-less one, while other types are built by
 * reflection. The two-argument overload delegates with no pattern, and createNValue stands apart
 * from both.
 */
package jp.co.fennera.usax.util.text.format;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;
import jp.co.fennera.usax.util.text.format.number.NumberFactory;
import jp.co.fennera.usax.util.text.format.number.NumberIF;

/**
 * 簡易データ型変換ユーティリティ
 */
public final class SimpleDataConverter {
    /**
     * データ型変換
     *
     * @param pmType 変換先のデータ型
     * @param pmText 変換フォーマット
     * @param pmData 元データ
     * @return データ型変換結果
     */
    public static Object conversion(String pmType, String pmText, Object pmData) {
        // データなしの場合nullを返す
        if (null == pmData || pmData instanceof Values.NValue) {
            // A missing value and an NValue null marker, such as one made by createNValue, both
            // convert to null whatever the target type.
            return null;
        }
        // 文字列"NULL"の場合nullを返す
        else if (pmData instanceof String && "NULL".equals(((String) pmData).toUpperCase())) {
            // The check ignores case, so "null", "Null" and "NULL" all become null; even a String
            // target gets null here rather than the text.
            return null;
        }
        // データ型変換対象とする
        if (pmData instanceof String || pmData instanceof Number || pmData instanceof Boolean || pmData instanceof Date) {
            // 変換不要の場合はそのまま返す
            if (null == pmType || 0 == pmType.length() || pmType.equals(pmData.getClass().getName()) || pmType.equals(Object.class.getName())) {
                // Only an exact class-name match counts: a String "abc" with pmType
                // java.lang.String returns here without reading user info, but a
                // java.sql.Timestamp source with pmType java.util.Date still goes through
                // formatting and parsing. A Boolean source gets a value back only here; any other
                // target for it ends in an exception.
                return pmData;
            }
        }
        // データ型変換対象外
        else {
            // Sources other than String, Number, Boolean or Date, such as a byte array, fail at
            // once, before any user info or formatter is looked up.
            throw new UnsupportedOperationException("データ型の変換でサポートしないデータ型です - " + pmData.getClass().getName() + "->" + pmType);
        }

        // ユーザー情報
        UserInfo user = UserInfo.getUserInfo();
        // 言語
        String language = user.getLanguage();
        // 国家
        String country = user.getCountry();

        // The user's language and country pick both formatters, so the same text or number may
        // format and parse differently for each user. Every exception inside this block is
        // swallowed, so a failed parse in any branch, including its fallback, surfaces as the
        // single unsupported-type exception at the end of the method.
        try {
            // 日付書式変換
            DateTimeIF dFormat = DateTimeFactory.get(language, country);
            // 数字書式変換
            NumberIF nFormat = NumberFactory.get(language, country);

            // text is the common intermediate: every target below is parsed from it, never from
            // pmData directly.
            String text;
            // 変換元データが文字列の場合
            if (pmData instanceof String) {
                text = (String) pmData;
            } else if (pmData instanceof Number) {
                // pmText serves both to format the source here and to parse the target below, so a
                // Number bound for Long is rendered and read back with the same pattern.
                text = nFormat.format((Number) pmData, pmText);
            } else if (pmData instanceof Date) {
                // A Date source, including its java.sql subclasses, is rendered by the date
                // formatter with that same pattern.
                text = dFormat.format((Date) pmData, pmText);
            } else {
                throw new USAXException("データ型の変換でサポートしないデータ型です - " + pmData.getClass().getName() + "->" + pmType);
            }

            // 変換先データ型が文字列の場合
            if (String.class.getName().equals(pmType)) {
                // A String target returns the raw or formatted text as is, even when it is empty.
                return text;
            }

            if (0 == text.length()) {
                // Empty text yields null for every target other than String, e.g. "" to
                // java.lang.Integer gives null.
                return null;
            }

            // データ型：BigDecimal
            if (BigDecimal.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                // Each numeric branch first maps the words TRUE and FALSE, in any case, to 1 and
                // 0, so "true" to BigDecimal gives BigDecimal.ONE before any number parsing.
                if ("FALSE".equals(wTemp)) {
                    return BigDecimal.ZERO;
                } else if ("TRUE".equals(wTemp)) {
                    return BigDecimal.ONE;
                } else if (null == pmText || 0 == pmText.length()) {
                    // Without a pattern the locale-aware decimal parser is used directly.
                    return nFormat.parseDecimal(text);
                } else {
                    try {
                        // The parsed Number goes through its string form so its decimal digits
                        // carry over; a Double 0.1 becomes BigDecimal 0.1 rather than the long
                        // binary expansion that new BigDecimal(double) would give.
                        return new BigDecimal(nFormat.parse(text, pmText).toString());
                    } catch (Exception wr) {
                        // If the text does not match the pattern, the pattern-less parser is
                        // retried; a failure there escapes to the outer catch.
                        return nFormat.parseDecimal(text);
                    }
                }
            }
            // データ型：BigInteger
            else if (BigInteger.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("FALSE".equals(wTemp)) {
                    return BigInteger.ZERO;
                } else if ("TRUE".equals(wTemp)) {
                    return BigInteger.ONE;
                } else if (null == pmText || 0 == pmText.length()) {
                    return nFormat.parseDecimal(text).toBigInteger();
                } else {
                    try {
                        return new BigDecimal(nFormat.parse(text, pmText).toString()).toBigInteger();
                    } catch (Exception wr) {
                        return nFormat.parseDecimal(text).toBigInteger();
                    }
                }
            }
            // データ型：Double
            else if (Double.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("FALSE".equals(wTemp)) {
                    return Double.valueOf(0.0);
                } else if ("TRUE".equals(wTemp)) {
                    return Double.valueOf(1.0);
                } else if (null == pmText || 0 == pmText.length()) {
                    // The decimal result is narrowed with doubleValue, so any precision beyond
                    // what a double holds is lost.
                    return Double.valueOf(nFormat.parseDecimal(text).doubleValue());
                } else {
                    try {
                        return Double.valueOf(nFormat.parse(text, pmText).doubleValue());
                    } catch (Exception wr) {
                        return Double.valueOf(nFormat.parseDecimal(text).doubleValue());
                    }
                }
            }
            // データ型：Float
            else if (Float.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("FALSE".equals(wTemp)) {
                    return Float.valueOf(0);
                } else if ("TRUE".equals(wTemp)) {
                    return Float.valueOf(1);
                } else if (null == pmText || 0 == pmText.length()) {
                    return Float.valueOf(nFormat.parseDecimal(text).floatValue());
                } else {
                    try {
                        return Float.valueOf(nFormat.parse(text, pmText).floatValue());
                    } catch (Exception wr) {
                        return Float.valueOf(nFormat.parseDecimal(text).floatValue());
                    }
                }
            }
            // データ型：Long
            else if (Long.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("FALSE".equals(wTemp)) {
                    return Long.valueOf(0);
                } else if ("TRUE".equals(wTemp)) {
                    return Long.valueOf(1);
                } else if (null == pmText || 0 == pmText.length()) {
                    return Long.valueOf(nFormat.parseDecimal(text).longValue());
                } else {
                    try {
                        return Long.valueOf(nFormat.parse(text, pmText).longValue());
                    } catch (Exception wr) {
                        return Long.valueOf(nFormat.parseDecimal(text).longValue());
                    }
                }
            }
            // データ型：Integer
            else if (Integer.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("FALSE".equals(wTemp)) {
                    return Integer.valueOf(0);
                } else if ("TRUE".equals(wTemp)) {
                    return Integer.valueOf(1);
                } else if (null == pmText || 0 == pmText.length()) {
                    // Integer uses its own integer parser rather than narrowing a decimal result
                    // as the Long branch does.
                    return nFormat.parseInteger(text);
                } else {
                    try {
                        // intValue narrows whatever Number the pattern parser returns, and the int
                        // is autoboxed to Integer.
                        return nFormat.parse(text, pmText).intValue();
                    } catch (Exception wr) {
                        return nFormat.parseInteger(text);
                    }
                }
            }
            // データ型：Boolean
            else if (Boolean.class.getName().equals(pmType)) {
                if (0 == text.length()) {
                    return Boolean.valueOf(false);
                } else if ("0".equals(text)) {
                    // The digits 0 and 1 are recognised explicitly, since Boolean.valueOf would
                    // read both as false.
                    return Boolean.valueOf(false);
                } else if ("1".equals(text)) {
                    return Boolean.valueOf(true);
                } else {
                    // Boolean.valueOf(String) is true only for "true" in any case, so "yes" or "2"
                    // become false rather than failing.
                    return Boolean.valueOf(text.toLowerCase());
                }
            }
            // データ型：Timestamp
            else if (Timestamp.class.getName().equals(pmType)) {
                // Each date and time target accepts the keywords CURRENT_TIMESTAMP, CURRENT_DATE
                // and CURRENT_TIME, with underscore or space and in any case, before any parsing
                // is tried.
                String wTemp = text.toUpperCase();
                if ("CURRENT_TIMESTAMP".equals(wTemp) || "CURRENT TIMESTAMP".equals(wTemp)) {
                    // The result below is a new Timestamp, so a caller changing it leaves the
                    // stored ThreadTime untouched.
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    // The "CURRENT..." keywords resolve to the thread's "ThreadTime" from
                    // UserContext when present, so every conversion in one thread sees the same
                    // instant; otherwise the wall clock is used.
                    return new Timestamp(wCurTime.getTime());
                } else if ("CURRENT_DATE".equals(wTemp) || "CURRENT DATE".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    // CURRENT_DATE keeps the day of the shared instant and passes zero for all
                    // four time arguments of setTime, giving the start of that day as the
                    // formatter defines it.
                    return new Timestamp(dFormat.setTime(wTime, 0, 0, 0, 0).getTime());
                } else if ("CURRENT_TIME".equals(wTemp) || "CURRENT TIME".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    // CURRENT_TIME keeps the time of day and replaces the date part with the fixed
                    // year, month and day passed to setDate.
                    return new Timestamp(dFormat.setDate(wTime, 1989, 1, 1).getTime());
                } else if (null == pmText || 0 == pmText.length()) {
                    // A Timestamp target without a pattern is parsed as date and time together.
                    return new Timestamp(dFormat.parseDateTime(text).getTime());
                } else {
                    try {
                        return new Timestamp(dFormat.parse(text, pmText).getTime());
                    } catch (Exception wr) {
                        // Pattern failure falls back to the same date-and-time parser.
                        return new Timestamp(dFormat.parseDateTime(text).getTime());
                    }
                }
            }
            // データ型：java.sql.Date
            else if (java.sql.Date.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("CURRENT_TIMESTAMP".equals(wTemp) || "CURRENT TIMESTAMP".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    // For a java.sql.Date target, CURRENT_TIMESTAMP keeps the full millisecond
                    // instant; only CURRENT_DATE is cut to the day.
                    return new java.sql.Date(wCurTime.getTime());
                } else if ("CURRENT_DATE".equals(wTemp) || "CURRENT DATE".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    return new java.sql.Date(dFormat.setTime(wTime, 0, 0, 0, 0).getTime());
                } else if ("CURRENT_TIME".equals(wTemp) || "CURRENT TIME".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    return new java.sql.Date(dFormat.setDate(wTime, 1989, 1, 1).getTime());
                } else if (null == pmText || 0 == pmText.length()) {
                    // Each SQL target uses the parser for its own kind: date only here, time only
                    // for Time, date and time for Timestamp and java.util.Date.
                    return new java.sql.Date(dFormat.parseDate(text).getTime());
                } else {
                    try {
                        return new java.sql.Date(dFormat.parse(text, pmText).getTime());
                    } catch (Exception wr) {
                        return new java.sql.Date(dFormat.parseDate(text).getTime());
                    }
                }
            }
            // データ型：Time
            else if (Time.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();

                if ("CURRENT_TIMESTAMP".equals(wTemp) || "CURRENT TIMESTAMP".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    // A Time made from CURRENT_TIMESTAMP still carries the date of the instant in
                    // its milliseconds.
                    return new Time(wCurTime.getTime());
                } else if ("CURRENT_DATE".equals(wTemp) || "CURRENT DATE".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    // CURRENT_DATE into a Time keeps the date and zeroes the time arguments, just
                    // as for the other targets.
                    return new Time(dFormat.setTime(wTime, 0, 0, 0, 0).getTime());
                } else if ("CURRENT_TIME".equals(wTemp) || "CURRENT TIME".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    return new Time(dFormat.setDate(wTime, 1989, 1, 1).getTime());
                } else if (null == pmText || 0 == pmText.length()) {
                    return new Time(dFormat.parseTime(text).getTime());
                } else {
                    try {
                        return new Time(dFormat.parse(text, pmText).getTime());
                    } catch (Exception wr) {
                        return new Time(dFormat.parseTime(text).getTime());
                    }
                }
            }
            // データ型：Date
            else if (Date.class.getName().equals(pmType)) {
                String wTemp = text.toUpperCase();
                if ("CURRENT_TIMESTAMP".equals(wTemp) || "CURRENT TIMESTAMP".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    return new Date(wCurTime.getTime());
                } else if ("CURRENT_DATE".equals(wTemp) || "CURRENT DATE".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    // For java.util.Date the setTime result is returned as the formatter gives it,
                    // not wrapped in a new object.
                    return dFormat.setTime(wTime, 0, 0, 0, 0);
                } else if ("CURRENT_TIME".equals(wTemp) || "CURRENT TIME".equals(wTemp)) {
                    Timestamp wCurTime = (Timestamp) UserContext.get().get("ThreadTime");
                    if (null == wCurTime) {
                        wCurTime = new Timestamp(System.currentTimeMillis());
                    }

                    Date wTime = new Date(wCurTime.getTime());

                    return dFormat.setDate(wTime, 1989, 1, 1);
                } else if (null == pmText || 0 == pmText.length()) {
                    return new Date(dFormat.parseDateTime(text).getTime());
                } else {
                    try {
                        // The pattern parser's Date is returned directly, while the fallback below
                        // builds a new Date from its milliseconds.
                        return dFormat.parse(text, pmText);
                    } catch (Exception wr) {
                        return new Date(dFormat.parseDateTime(text).getTime());
                    }
                }
            } else {
                // 文字列コンストラクタ、なければvalueOf(String)で生成する
                try {
                    // Any other class name is resolved by reflection; for example java.lang.Short
                    // with text "7" is built through its String constructor.
                    Class<?> pClass = Class.forName(pmType);
                    Constructor<Object> pConstructor = (Constructor<Object>) pClass.getConstructor(new Class[] { String.class });
                    return pConstructor.newInstance(new Object[] { text });
                } catch (Exception e) {
                    // If the String constructor is missing or throws, a public static
                    // valueOf(String) is tried instead, which every enum declares, so an enum
                    // constant's name converts to that constant.
                    try {
                        Class<?> pClass = Class.forName(pmType);
                        Method pMethod = pClass.getMethod("valueOf", new Class[] { String.class });
                        // invoke receives null as its target because valueOf is static.
                        return pMethod.invoke(null, new Object[] { text });
                    } catch (Exception ewr) {
                    }
                }
            }
        } catch (Exception wr) {
        }

        // Reached when a reflective build fails both ways or when any branch throws; the message
        // carries the source value, its class and the requested type.
        throw new UnsupportedOperationException("データ型の変換でサポートしないデータ型です - " + pmData + "(" + pmData.getClass().getName() + ")" + " -> " + pmType);
    }

    /**
     * データ型変換
     *
     * @param pmType 変換先のデータ型
     * @param pmData 元データ
     * @return データ型変換結果
     */
    public static Object conversion(String pmType, Object pmData) {
        // A null pattern sends each numeric and date branch straight to its pattern-less parser,
        // and Number or Date sources are formatted without one.
        return SimpleDataConverter.conversion(pmType, null, pmData);
    }

    /**
     * データ型のNValue生成
     *
     * @param pmType 変換先のデータ型
     * @return NValue
     */
    public static Object createNValue(String pmType) {
        if (null == pmType || 0 == pmType.length()) {
            // A missing type name is treated like String and marked as VARCHAR.
            return new Values.NValue(Types.VARCHAR);
        }

        // データ型：BigDecimal
        if (BigDecimal.class.getName().equals(pmType)) {
            return new Values.NValue(Types.DECIMAL);
        }
        // データ型：BigInteger
        else if (BigInteger.class.getName().equals(pmType)) {
            // BigInteger and Long share BIGINT, so the marker alone cannot tell them apart.
            return new Values.NValue(Types.BIGINT);
        }
        // データ型：Double
        else if (Double.class.getName().equals(pmType)) {
            return new Values.NValue(Types.DOUBLE);
        }
        // データ型：Float
        else if (Float.class.getName().equals(pmType)) {
            return new Values.NValue(Types.FLOAT);
        }
        // データ型：Long
        else if (Long.class.getName().equals(pmType)) {
            return new Values.NValue(Types.BIGINT);
        }
        // データ型：Integer
        else if (Integer.class.getName().equals(pmType)) {
            return new Values.NValue(Types.INTEGER);
        }
        // データ型：Boolean
        else if (Boolean.class.getName().equals(pmType)) {
            return new Values.NValue(Types.BIT);
        }
        // データ型：Timestamp
        else if (Timestamp.class.getName().equals(pmType)) {
            return new Values.NValue(Types.TIMESTAMP);
        }
        // データ型：java.sql.Date
        else if (java.sql.Date.class.getName().equals(pmType)) {
            return new Values.NValue(Types.DATE);
        }
        // データ型：Time
        else if (Time.class.getName().equals(pmType)) {
            return new Values.NValue(Types.TIME);
        }
        // データ型：Date
        else if (Date.class.getName().equals(pmType)) {
            // java.util.Date maps to TIMESTAMP like java.sql.Timestamp, matching the date-and-time
            // parsing that conversion applies to it.
            return new Values.NValue(Types.TIMESTAMP);
        }
        // データ型：String
        else if (String.class.getName().equals(pmType)) {
            return new Values.NValue(Types.VARCHAR);
        } else {
            // Unlike conversion, this method has no reflective fallback: any type outside the
            // listed ones fails.
            throw new UnsupportedOperationException("データ型の変換でサポートしないデータ型です - " + pmType + " -> Values.NValue");
        }
    }
}

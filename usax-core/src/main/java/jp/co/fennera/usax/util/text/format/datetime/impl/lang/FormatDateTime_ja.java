/*
 * Formats and parses dates and times in a year-first Japanese style, applying the user's time zone
 * when parsing. Formatting passes a fixed pattern to the inherited format method. The parse
 * methods turn separators, short years and missing fields into fixed-width digit strings and read
 * them with one strict SimpleDateFormat pattern. parseDate and parseTime reuse parseDateTime and
 * adjust its result through inherited setters. A new formatter is built for each call, and the
 * festival manager is created once for the Japanese language and country and then cached.
 */
package jp.co.fennera.usax.util.text.format.datetime.impl.lang;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalManagerFactory;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalManagerIF;
import jp.co.fennera.usax.util.text.format.datetime.impl.AbstractDateTime;

/**
 * 日時フォーマット機能の日本語版実装クラス
 *
 */
public class FormatDateTime_ja extends AbstractDateTime {

    /**
     * Output patterns: two-digit year and month, a year-first date with slashes, and time to
     * milliseconds. FORMAT_DATETIME is also the starting pattern of getDateFormatInstance.
     */
    static final String FORMAT_MONTH = "yy/MM";
    static final String FORMAT_DATE = "yyyy/MM/dd";
    static final String FORMAT_TIME = "HH:mm:ss.SSS";
    static final String FORMAT_DATETIME = FORMAT_DATE + " " + FORMAT_TIME;

    /**
     * Cached by getFestivalManager after its first successful call; null until then.
     */
    private FestivalManagerIF _festival;

    @Override
    public String formatDateTime(final Date pmDate) {
        return format(pmDate, FORMAT_DATETIME);
    }

    @Override
    public String formatMonth(final Date pmDate) {
        return format(pmDate, FORMAT_MONTH);
    }

    @Override
    public String formatDate(final Date pmDate) {
        return this.format(pmDate, FORMAT_DATE);
    }

    @Override
    public String formatTime(final Date pmDate) {
        return this.format(pmDate, FORMAT_TIME);
    }

    /**
     * Reads a year-first date and/or time separated by one space. Null or empty input gives null,
     * and every failure is rethrown as IllegalArgumentException carrying the cause. Month names
     * are not translated.
     */
    @Override
    public Date parseDateTime(final String pmDate) {
        // A new formatter for each call, so the pattern and leniency changes below stay local.
        SimpleDateFormat format = getDateFormatInstance();
        if (pmDate == null || pmDate.length() == 0) {
            return null;
        }
        try {
            String[] temp = pmDate.split(" ");
            String date = temp[0];
            String time = "";
            if (temp.length == 2) {
                time = temp[1];
            } else if (temp.length == 1) {
                // A single token with a colon is a time alone on 1989/01/01. Any other single
                // token is a date at midnight.
                if (date.contains(":")) {
                    time = date;
                    date = "1989/01/01";
                } else {
                    time = "00:00:00.000";
                }
            } else {
                throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
            }
            format.applyPattern("yyyy");
            // The current year is read from the JVM clock, formatted in the user's time zone, and
            // fills missing year digits.
            String year = format.format(new Date());
            // Dash, dot and slash are all date separators, and colon and dot are time separators,
            // once each is turned into a space.
            date = date.replace("-", " ");
            date = date.replace(".", " ");
            date = date.replace("/", " ");
            time = time.replace(":", " ");
            time = time.replace(".", " ");
            if (date.contains(" ")) {
                String[] part = date.split(" ");
                if (part.length == 3) {
                    // A short leading year takes the front digits of the current year, so with
                    // 2025, 25/3/7 gives 20250307.
                    if (part[0].length() < year.length()) {
                        part[0] = year.substring(0, year.length() - part[0].length()) + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    while (part[2].length() < 2) {
                        part[2] = "0" + part[2];
                    }
                } else if (part.length == 2) {
                    // Two parts are month and day in the current year, so 3/7 gives 20250307 in
                    // 2025.
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    part = new String[] {
                            year, part[0], part[1]
                    };
                } else {
                    throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
                }
                date = part[0] + part[1] + part[2];
            } else {
                // Without separators, four digits are MMdd in the current year, and six digits are
                // yyMMdd with the current century, so 250307 gives 20250307. Other lengths go on
                // unchanged to the width check.
                if (date.length() == 4) {
                    date = year + date;
                } else if (date.length() == 6) {
                    date = year.substring(0, 2) + date;
                }
            }
            // Time parts are padded to HH, mm, ss and SSS, and missing seconds or milliseconds
            // become zeros, so 10:5 gives 100500000.
            if (time.contains(" ")) {
                String[] part = time.split(" ");
                if (part.length == 4) {
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    while (part[2].length() < 2) {
                        part[2] = "0" + part[2];
                    }
                    while (part[3].length() < 3) {
                        part[3] = "0" + part[3];
                    }
                } else if (part.length == 3) {
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    while (part[2].length() < 2) {
                        part[2] = "0" + part[2];
                    }
                    part = new String[] {
                            part[0], part[1], part[2], "000"
                    };
                } else if (part.length == 2) {
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    part = new String[] {
                            part[0], part[1], "00", "000"
                    };
                }
                time = part[0] + part[1] + part[2] + part[3];
            } else {
                // Unseparated four-digit times are HHmm, and six-digit times are HHmmss, filled
                // with zeros to nine digits.
                if (time.length() == 4) {
                    time = time + "00000";
                } else if (time.length() == 6) {
                    time = time + "000";
                }
            }
            // Only the widths are checked here; the non-lenient parse below rejects out-of-range
            // fields such as month 13.
            if (date.length() != 8 || time.length() != 9) {
                throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
            }
            format.applyPattern("yyyyMMdd HHmmssSSS");
            format.setLenient(false);
            return new Date(format.parse(date + " " + time).getTime());
        } catch (Exception ex) {
            throw new IllegalArgumentException("文字列からの日時変換に失敗 - " + pmDate, ex);
        }
    }

    /**
     * Returns the inherited getFirstDateTimeOfMonth of the parsed date. A lone token with a colon
     * at index 2 is replaced by 1989/01/01.
     */
    @Override
    public Date parseMonth(final String pmDate) {
        SimpleDateFormat format = getDateFormatInstance();
        if (pmDate == null || pmDate.length() == 0) {
            return null;
        }
        try {
            String[] temp = pmDate.split(" ");
            String date = temp[0];
            if (temp.length == 1 && date.indexOf(":") == 2) {
                date = "1989/01/01";
            }
            format.applyPattern("yyyy");
            // Unlike parseDateTime, the current year here comes from getCalendarInstance.
            String year = format.format(this.getCalendarInstance().getTime());
            date = date.replace("-", " ");
            date = date.replace(".", " ");
            date = date.replace("/", " ");
            if (date.contains(" ")) {
                String[] part = date.split(" ");
                if (part.length == 3) {
                    if (part[0].length() < year.length()) {
                        part[0] = year.substring(0, year.length() - part[0].length()) + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    while (part[2].length() < 2) {
                        part[2] = "0" + part[2];
                    }
                } else if (part.length == 2) {
                    // Two parts are year and month, with day 01 and the year completed from the
                    // current one, so 25/3 gives 20250301. One part is a month of the current
                    // year.
                    if (part[0].length() < year.length()) {
                        part[0] = year.substring(0, year.length() - part[0].length()) + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    part = new String[] {
                            part[0], part[1], "01"
                    };
                } else if (part.length == 1) {
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    part = new String[] {
                            year, part[0], "01"
                    };
                } else {
                    throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
                }
                date = part[0] + part[1] + part[2];
            } else {
                // Without separators, day 01 is appended. Two digits are MM of the current year,
                // four digits are yyMM with the current century (2503 gives 20250301), and six
                // digits are yyyyMM.
                if (date.length() == 2) {
                    date = year + date + "01";
                } else if (date.length() == 4) {
                    date = year.substring(0, 2) + date + "01";
                } else if (date.length() == 6) {
                    date = date + "01";
                }
            }
            if (date.length() != 8 || Integer.parseInt(date) <= 0) {
                throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
            }
            format.applyPattern("yyyyMMdd");
            format.setLenient(false);
            return super.getFirstDateTimeOfMonth(format.parse(date));
        } catch (Exception ex) {
            throw new IllegalArgumentException("文字列からの日時変換に失敗 - " + pmDate, ex);
        }
    }

    /**
     * Parses through parseDateTime and passes the result to the inherited setTime with zero hour,
     * minute, second and millisecond.
     */
    @Override
    public Date parseDate(final String pmDate) {
        Date ret = this.parseDateTime(pmDate);
        super.setTime(ret, 0, 0, 0, 0);
        return ret;
    }

    /**
     * Accepts time-only text through parseDateTime, then passes year 1989, month 1 and day 1 to
     * the inherited setDate.
     */
    @Override
    public Date parseTime(final String pmTime) {
        Date ret = this.parseDateTime(pmTime);
        super.setDate(ret, 1989, 1, 1);
        return ret;
    }

    /**
     * Each call builds a new formatter in Locale.JAPAN and the user's time zone, starting from
     * FORMAT_DATETIME.
     */
    @Override
    public SimpleDateFormat getDateFormatInstance() {
        SimpleDateFormat ret = new SimpleDateFormat(FORMAT_DATETIME, Locale.JAPAN);
        ret.setTimeZone(UserInfo.getUserInfo().getTimezone());
        return ret;
    }

    /**
     * Calendar at the current moment in the user's time zone.
     */
    @Override
    public Calendar getCalendarInstance() {
        return Calendar.getInstance(UserInfo.getUserInfo().getTimezone());
    }

    /**
     * Created on first use from FestivalManagerFactory with the Japanese language and country
     * codes, after which the same instance is returned. If the factory throws, the field stays
     * null.
     */
    @Override
    public FestivalManagerIF getFestivalManager() throws USAXException {
        if (this._festival == null) {
            this._festival = FestivalManagerFactory.get(Locale.JAPAN.getLanguage(), Locale.JAPAN.getCountry());
        }
        return this._festival;
    }

}

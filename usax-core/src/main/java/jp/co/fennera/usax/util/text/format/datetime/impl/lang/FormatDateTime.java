/*
 * Formats and parses dates and times in a day-first UK style, applying the user's time zone when
 * parsing. Formatting passes a fixed pattern to the inherited format method. The parse methods
 * turn loose input (English month names, several separators, short years, missing time fields)
 * into fixed-width digit strings and then read them with one strict SimpleDateFormat pattern.
 * parseDate and parseTime reuse parseDateTime and adjust its result through inherited setters.
 * getDateFormatInstance and getCalendarInstance build a new formatter or calendar in the user's
 * time zone on each call, and the festival manager is fetched once and cached.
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
 * 日時フォーマット機能の英国ロケール版実装クラス
 *
 */
public class FormatDateTime extends AbstractDateTime {

    /**
     * Output patterns: two-digit month and year, a day-first date with the month as a UK short
     * name (MMM), and time to milliseconds. FORMAT_DATETIME is also the starting pattern of
     * getDateFormatInstance.
     */
    static final String FORMAT_MONTH = "MM/yy";
    static final String FORMAT_DATE = "dd/MMM/yyyy";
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
        return format(pmDate, FORMAT_DATE);
    }

    @Override
    public String formatTime(final Date pmDate) {
        return format(pmDate, FORMAT_TIME);
    }

    /**
     * Reads a date and/or time separated by one space. Null or empty input gives null. Every
     * failure, including the ParseExceptions thrown inside, is rethrown as
     * IllegalArgumentException with the cause attached.
     */
    @Override
    public Date parseDateTime(final String pmDate) {
        // A new formatter is built for each call, so the applyPattern and setLenient calls below
        // change no other caller's instance.
        SimpleDateFormat format = getDateFormatInstance();
        if (pmDate == null || pmDate.length() == 0) {
            return null;
        }
        try {
            // Names are replaced after upper-casing, so jan, Jan and JAN all become 01. The
            // replacement runs over the whole string before the date and time are split.
            String date = pmDate.toUpperCase();
            date = date.replace("JAN", "01");
            date = date.replace("FEB", "02");
            date = date.replace("MAR", "03");
            date = date.replace("APR", "04");
            date = date.replace("MAY", "05");
            date = date.replace("JUN", "06");
            date = date.replace("JUL", "07");
            date = date.replace("AUG", "08");
            date = date.replace("SEP", "09");
            date = date.replace("OCT", "10");
            date = date.replace("NOV", "11");
            date = date.replace("DEC", "12");
            // Only one space may separate date and time; three or more tokens reach the
            // ParseException below.
            String[] temp = date.split(" ");
            date = temp[0];
            String time = "";
            if (temp.length == 2) {
                time = temp[1];
            } else if (temp.length == 1) {
                // A single token with a colon is a time alone and gets the fixed date 1 January
                // 1989. A single token without a colon is a date at midnight.
                if (date.contains(":")) {
                    time = date;
                    date = "01/01/1989";
                } else {
                    time = "00:00:00.000";
                }
            } else {
                throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
            }
            // The current year in the user's time zone supplies any missing year digits below.
            format.applyPattern("yyyy");
            String year = format.format(getCalendarInstance().getTime());
            // Dash, dot and slash are accepted as date separators, and colon and dot as time
            // separators, by turning each of them into a space.
            date = date.replace("-", " ");
            date = date.replace(".", " ");
            date = date.replace("/", " ");
            time = time.replace(":", " ");
            time = time.replace(".", " ");
            if (date.contains(" ")) {
                String[] part = date.split(" ");
                if (part.length == 3) {
                    // A short year borrows the leading digits of the current year. With current
                    // year 2025, 25 becomes 2025 and 7 becomes 2027.
                    if (part[2].length() < year.length()) {
                        part[2] = year.substring(0, year.length() - part[2].length()) + part[2];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                } else if (part.length == 2) {
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    // Two date fields are read as day and month of the current year.
                    part = new String[] {
                            part[0], part[1], year
                    };
                } else {
                    throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
                }
                // The date is now ddMMyyyy. For example, 5/mar/25 becomes 5 03 25 and then
                // 05032025.
                date = part[0] + part[1] + part[2];
            } else {
                // Without separators, four digits are ddMM in the current year, and six digits are
                // ddMMyy with the current century, so 150325 becomes 15032025. Other lengths go on
                // unchanged to the length check.
                if (date.length() == 4) {
                    date = date + year;
                } else if (date.length() == 6) {
                    date = date.substring(0, 4) + year.substring(0, 2) + date.substring(4);
                }
            }
            // Time parts are zero-padded to HH, mm, ss and SSS, and missing seconds or
            // milliseconds become zeros, so 9:5 becomes 090500000.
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
                // Unseparated times of four digits are HHmm, and of six digits are HHmmss, padded
                // with zeros to nine digits.
                if (time.length() == 4) {
                    time = time + "00000";
                } else if (time.length() == 6) {
                    time = time + "000";
                }
            }
            // Both strings must be digits of fixed width. parseInt throws on any non-digit, and an
            // all-zero date is refused.
            if (date.length() != 8 || time.length() != 9
                    || Integer.parseInt(date) <= 0 || Integer.parseInt(time) < 0) {
                throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
            }
            format.applyPattern("ddMMyyyy HHmmssSSS");
            // Non-lenient parsing rejects out-of-range values, such as 31 February or hour 24,
            // instead of rolling them over.
            format.setLenient(false);
            return new Date(format.parse(date + " " + time).getTime());
        } catch (Exception ex) {
            throw new IllegalArgumentException("文字列からの日時変換に失敗 - " + pmDate, ex);
        }
    }

    /**
     * Returns the inherited getFirstDateTimeOfMonth of the parsed date. Unlike parseDateTime,
     * month names are not translated to digits here.
     */
    @Override
    public Date parseMonth(final String pmDate) {
        SimpleDateFormat format = getDateFormatInstance();
        if (pmDate == null || pmDate.length() == 0) {
            return null;
        }
        try {
            // Only the first space-separated token is read. A lone token with a colon at index 2,
            // such as 10:30, is replaced by 01/01/1989.
            String[] temp = pmDate.split(" ");
            String date = temp[0];
            if (temp.length == 1 && date.indexOf(":") == 2) {
                date = "01/01/1989";
            }
            format.applyPattern("yyyy");
            String year = format.format(getCalendarInstance().getTime());
            date = date.replace("-", " ");
            date = date.replace(".", " ");
            date = date.replace("/", " ");
            if (date.contains(" ")) {
                String[] part = date.split(" ");
                if (part.length == 3) {
                    if (part[2].length() < year.length()) {
                        part[2] = year.substring(0, year.length() - part[2].length()) + part[2];
                    }
                    while (part[1].length() < 2) {
                        part[1] = "0" + part[1];
                    }
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                } else if (part.length == 2) {
                    if (part[1].length() < year.length()) {
                        part[1] = year.substring(0, year.length() - part[1].length()) + part[1];
                    }
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    part = new String[] {
                            "01", part[0], part[1]
                    };
                } else if (part.length == 1) {
                    while (part[0].length() < 2) {
                        part[0] = "0" + part[0];
                    }
                    part = new String[] {
                            "01", part[0], year
                    };
                } else {
                    throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
                }
                date = part[0] + part[1] + part[2];
            } else {
                // Without separators, day 01 is put in front. Two digits are MM of the current
                // year, four digits are MMyy with the current century (0325 gives 01032025), and
                // six digits are MMyyyy.
                if (date.length() == 2) {
                    date = "01" + date + year;
                } else if (date.length() == 4) {
                    date = "01" + date.substring(0, 2) + year.substring(0, 2) + date.substring(2);
                } else if (date.length() == 6) {
                    date = "01" + date;
                }
            }
            if (date.length() != 8 || Integer.parseInt(date) <= 0) {
                throw new ParseException("日時フォーマットが正しくありません - " + pmDate, -1);
            }
            format.applyPattern("ddMMyyyy");
            format.setLenient(false);
            return super.getFirstDateTimeOfMonth(format.parse(date));
        } catch (Exception ex) {
            throw new IllegalArgumentException("文字列からの日時変換に失敗 - " + pmDate, ex);
        }
    }

    /**
     * Parses through parseDateTime and then passes the result to the inherited setTime with zero
     * hour, minute, second and millisecond.
     */
    @Override
    public Date parseDate(final String pmDate) {
        Date ret = parseDateTime(pmDate);
        super.setTime(ret, 0, 0, 0, 0);
        return ret;
    }

    /**
     * Parses through parseDateTime, so time-only text such as 10:30 is accepted. It then passes
     * year 1989, month 1 and day 1 to the inherited setDate.
     */
    @Override
    public Date parseTime(final String pmTime) {
        Date ret = this.parseDateTime(pmTime);
        super.setDate(ret, 1989, 1, 1);
        return ret;
    }

    /**
     * Each call builds a new formatter in Locale.UK and the user's time zone, starting from
     * FORMAT_DATETIME.
     */
    @Override
    public SimpleDateFormat getDateFormatInstance() {
        SimpleDateFormat ret = new SimpleDateFormat(FORMAT_DATETIME, Locale.UK);
        ret.setTimeZone(UserInfo.getUserInfo().getTimezone());
        return ret;
    }

    /**
     * Calendar at the current moment in the user's time zone; the parse methods take the current
     * year from it.
     */
    @Override
    public Calendar getCalendarInstance() {
        return Calendar.getInstance(UserInfo.getUserInfo().getTimezone());
    }

    /**
     * On first use it fetches the manager from FestivalManagerFactory.get with no arguments. Later
     * calls return the same cached instance. If the factory throws a USAXException, the field
     * stays null and the next call tries again.
     */
    @Override
    @Deprecated
    public FestivalManagerIF getFestivalManager() throws USAXException {
        if (_festival == null) {
            _festival = FestivalManagerFactory.get();
        }
        return _festival;
    }

}

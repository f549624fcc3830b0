package jp.co.fennera.usax.util.text.format.datetime.impl;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;

/**
 * 日時形式操作クラスの共通ロジック実装クラス.<br>
 * <br>
 * Every calculation runs on getCalendarInstance(), so it uses the time zone the subclass gives
 * (the user's). A null date gives null wherever a date or list is returned.<br>
 *
 * @title AbstractDateTime.java<br>
 */
public abstract class AbstractDateTime implements DateTimeIF {

    /**
     * {@inheritDoc}<br>
     * A month that closes on day pmSettlement runs from the day after the previous month's
     * closing day, e.g. settlement 20 and any day of May gives 21 April 00:00:00.000. A
     * settlement of 0 or less, or past the month's last day, closes on the month end.
     */
    public Date getFirstDateTimeOfMonth(Date pmBase, int pmSettlement) {

        if (pmBase == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmBase);
        // Setting day 1 before stepping back keeps the move in exactly the previous month. E.g.
        // settlement 0 and 15 March 2024 give 1 February, then closing day 29 February, then plus
        // one day gives 1 March.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.add(Calendar.MONTH, -1);
        setSettlement(cal, pmSettlement);
        cal.add(Calendar.DAY_OF_MONTH, 1);
        return toFirstOfDay(cal);
    }

    /**
     * {@inheritDoc}<br>
     * The first day of the month at 00:00:00.000.
     */
    public Date getFirstDateTimeOfMonth(Date pmBase) {
        return getFirstDateTimeOfMonth(pmBase, 0);
    }

    /**
     * {@inheritDoc}<br>
     * The closing day of the month at 23:59:59.999, e.g. settlement 20 and any day of May gives
     * 20 May. A settlement of 0 or less, or past the month's last day, gives the month end.
     */
    public Date getLastDateTimeOfMonth(Date pmBase, int pmSettlement) {

        if (pmBase == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmBase);
        setSettlement(cal, pmSettlement);
        return toLastOfDay(cal);
    }

    /**
     * {@inheritDoc}<br>
     * The last day of the month at 23:59:59.999.
     */
    public Date getLastDateTimeOfMonth(Date pmBase) {
        return getLastDateTimeOfMonth(pmBase, 0);
    }

    /**
     * {@inheritDoc}<br>
     * The first day at 00:00:00.000 of the business year that holds pmBase, e.g. end month 3 and
     * May 2024 gives 1 April 2024, February 2024 gives 1 April 2023. An end month outside 1-12
     * is taken as 12 (the calendar year).
     */
    public Date getFirstDateTimeOfYear(Date pmBase, int pmEndMonth) {

        if (pmBase == null) {
            return null;
        }
        int end = (pmEndMonth < 1 || pmEndMonth > 12) ? 12 : pmEndMonth;
        // 0-based month that starts the business year (the one after the end month)
        int start = end % 12;
        Calendar cal = getCalendarInstance();
        cal.setTime(pmBase);
        // Months before the start month belong to the business year that began the year before.
        // With end month 12 the start is 0, so this never applies.
        if (cal.get(Calendar.MONTH) < start) {
            cal.add(Calendar.YEAR, -1);
        }
        // Day 1 must be set before the month. On 31 May, setting April first would give 31 April,
        // which a lenient calendar rolls into 1 May and a non-lenient one rejects.
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.MONTH, start);
        return toFirstOfDay(cal);
    }

    /**
     * {@inheritDoc}<br>
     * 1 January at 00:00:00.000.
     */
    public Date getFirstDateTimeOfYear(Date pmBase) {
        return getFirstDateTimeOfYear(pmBase, 12);
    }

    /**
     * {@inheritDoc}<br>
     * The last day at 23:59:59.999 of the business year that holds pmBase (see
     * getFirstDateTimeOfYear), e.g. end month 3 and May 2024 gives 31 March 2025.
     */
    public Date getLastDateTimeOfYear(Date pmBase, int pmEndMonth) {

        Date first = getFirstDateTimeOfYear(pmBase, pmEndMonth);
        if (first == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(first);
        // Adding the year before stepping back lands on the true last day in leap years too: end
        // month 2 gives 1 March 2023, plus a year is 1 March 2024, then 29 February 2024.
        cal.add(Calendar.YEAR, 1);
        cal.add(Calendar.DAY_OF_MONTH, -1);
        return toLastOfDay(cal);
    }

    /**
     * {@inheritDoc}<br>
     * 31 December at 23:59:59.999.
     */
    public Date getLastDateTimeOfYear(Date pmBase) {
        return getLastDateTimeOfYear(pmBase, 12);
    }

    /**
     * {@inheritDoc}<br>
     * Weeks run from Sunday to Saturday: the Sunday at 00:00:00.000.
     */
    public Date getFirstDateTimeOfWeek(Date pmBase) {

        Date ret = getSelectWeekDate(pmBase, Calendar.SUNDAY);
        if (ret == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(ret);
        return toFirstOfDay(cal);
    }

    /**
     * {@inheritDoc}<br>
     * Weeks run from Sunday to Saturday: the Saturday at 23:59:59.999.
     */
    public Date getLastDateTimeOfWeek(Date pmBase) {

        Date ret = getSelectWeekDate(pmBase, Calendar.SATURDAY);
        if (ret == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(ret);
        return toLastOfDay(cal);
    }

    /**
     * {@inheritDoc}<br>
     * pmDayOfWeek is 1 (Sunday) to 7 (Saturday), as Calendar.SUNDAY to Calendar.SATURDAY. The
     * day is taken in the Sunday-to-Saturday week of pmDate; the time of day is kept.
     */
    public Date getSelectWeekDate(Date pmDate, int pmDayOfWeek) {

        // The day of week is checked before the null date, so an invalid day throws even when the
        // date is null.
        if (pmDayOfWeek < Calendar.SUNDAY || pmDayOfWeek > Calendar.SATURDAY) {
            throw new USAXException("曜日は1(日曜日)-7(土曜日)で指定してください - " + pmDayOfWeek);
        }
        if (pmDate == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmDate);
        // The offset runs from -6 to 6: a Wednesday (4) moved to Sunday (1) goes back 3 days.
        cal.add(Calendar.DAY_OF_MONTH, pmDayOfWeek - cal.get(Calendar.DAY_OF_WEEK));
        return cal.getTime();
    }

    /**
     * {@inheritDoc}<br>
     * Every day from pmBase to pmEnd, both included, at 00:00:00.000; empty when pmEnd is
     * before pmBase.
     */
    public List<Date> getRangeOfDates(Date pmBase, Date pmEnd) {

        if (pmBase == null || pmEnd == null) {
            return null;
        }
        List<Date> ret = new ArrayList<Date>();
        Calendar cal = getCalendarInstance();
        cal.setTime(pmBase);
        // Only the start is moved to midnight. pmEnd is compared with its own time, so an end at
        // 00:00:00.000 still includes its day.
        Date date = toFirstOfDay(cal);
        while (!date.after(pmEnd)) {
            ret.add(date);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            // getTime() gives a new Date each step, so the listed Dates are distinct objects.
            date = cal.getTime();
        }
        return ret;
    }

    /**
     * {@inheritDoc}<br>
     * pmMonth is 1-based. pmSource itself is changed and returned.
     */
    public Date setDateTime(
        Date pmSource, int pmYear, int pmMonth, int pmDate, int pmHour, int pmMinute, int pmSecond, int pmMilli) {

        if (pmSource == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmSource);
        // This set() leaves the milliseconds of pmSource unchanged, hence the separate MILLISECOND
        // set.
        cal.set(pmYear, pmMonth - 1, pmDate, pmHour, pmMinute, pmSecond);
        cal.set(Calendar.MILLISECOND, pmMilli);
        pmSource.setTime(cal.getTimeInMillis());
        return pmSource;
    }

    /**
     * {@inheritDoc}<br>
     * pmMonth is 1-based; the time of day is kept. pmSource itself is changed and returned.
     */
    public Date setDate(Date pmSource, int pmYear, int pmMonth, int pmDate) {

        if (pmSource == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmSource);
        // Calendar months are 0-based, hence pmMonth - 1.
        cal.set(pmYear, pmMonth - 1, pmDate);
        pmSource.setTime(cal.getTimeInMillis());
        return pmSource;
    }

    /**
     * {@inheritDoc}<br>
     * The date is kept. pmSource itself is changed and returned.
     */
    public Date setTime(Date pmSource, int pmHour, int pmMinute, int pmSecond, int pmMilli) {

        if (pmSource == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmSource);
        cal.set(Calendar.HOUR_OF_DAY, pmHour);
        cal.set(Calendar.MINUTE, pmMinute);
        cal.set(Calendar.SECOND, pmSecond);
        cal.set(Calendar.MILLISECOND, pmMilli);
        pmSource.setTime(cal.getTimeInMillis());
        return pmSource;
    }

    /**
     * {@inheritDoc}<br>
     * Adds years, then months, then days (negative values subtract), so 31 January plus (0, 1,
     * -1) gives the day before the end of February. pmSource itself is changed and returned.
     */
    public Date addDate(Date pmSource, int pmYear, int pmMonth, int pmDate) {

        if (pmSource == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmSource);
        // Each add clamps the day to the month's length, so the order matters: 29 February 2024
        // plus one year gives 28 February 2025.
        cal.add(Calendar.YEAR, pmYear);
        cal.add(Calendar.MONTH, pmMonth);
        cal.add(Calendar.DAY_OF_MONTH, pmDate);
        pmSource.setTime(cal.getTimeInMillis());
        return pmSource;
    }

    /**
     * {@inheritDoc}<br>
     * Negative values subtract. pmSource itself is changed and returned.
     */
    public Date addTime(Date pmSource, int pmHour, int pmMinute, int pmSecond, int pmMilli) {

        if (pmSource == null) {
            return null;
        }
        Calendar cal = getCalendarInstance();
        cal.setTime(pmSource);
        cal.add(Calendar.HOUR_OF_DAY, pmHour);
        cal.add(Calendar.MINUTE, pmMinute);
        cal.add(Calendar.SECOND, pmSecond);
        cal.add(Calendar.MILLISECOND, pmMilli);
        pmSource.setTime(cal.getTimeInMillis());
        return pmSource;
    }

    /**
     * {@inheritDoc}<br>
     * Counts calendar days from pmBase to pmDate, ignoring the time of day: positive when pmDate
     * is later, e.g. 31 January 23:00 to 1 February 01:00 is 1.
     */
    public int calcDays(Date pmBase, Date pmDate) {
        // Both dates become LocalDates in the calendar's time zone, so day boundaries are the
        // user's, not UTC. The long count is cast to int.
        return (int) ChronoUnit.DAYS.between(toLocalDate(pmBase), toLocalDate(pmDate));
    }

    /**
     * {@inheritDoc}
     */
    public String format(Date pmDate, String pmPattern) {

        SimpleDateFormat format = getDateFormatInstance();

        if (pmDate == null) {
            return null;
        } else if (pmPattern == null) {
            return formatDateTime(pmDate);
        }
        try {
            format.applyPattern(pmPattern);
            return format.format(pmDate);
        } catch (Exception ex) {
            throw new USAXException(ex, new StringBuilder(
                    "日付からの文字列変換に失敗 - ").append(pmDate).append(
                    "(").append(pmPattern).append(")").toString());
        }
    }

    /**
     * {@inheritDoc}<br>
     * Returns null for null or empty input. Out-of-range fields such as month 13 are rejected,
     * not rolled over.
     */
    public Date parse(String pmDate, String pmPattern) {

        SimpleDateFormat format = getDateFormatInstance();

        if (pmDate == null || pmDate.length() == 0) {
            return null;
        }
        try {
            format.applyPattern(pmPattern);
            // Lenient is set after applyPattern, so parsing rejects fields such as 31 April.
            // DateFormat.parse(String) reads from the start and ignores text after a full match.
            format.setLenient(false);
            return format.parse(pmDate);
        } catch (Exception ex) {
            throw new USAXException(ex, new StringBuilder(
                    "文字列からの日時変換に失敗 - ").append(pmDate).append(
                    "(").append(pmPattern).append(")").toString());
        }
    }

    /**
     * {@inheritDoc}
     */
    public abstract SimpleDateFormat getDateFormatInstance();

    /**
     * {@inheritDoc}
     */
    public abstract Calendar getCalendarInstance();

    /**
     * Moves the calendar to the closing day of its month: pmSettlement, or the month end when it
     * is 0 or less or past the month's last day.
     */
    private static void setSettlement(Calendar pmCal, int pmSettlement) {

        int last = pmCal.getActualMaximum(Calendar.DAY_OF_MONTH);
        // The month's real length is read before setting the day, so 31 in a 30-day month falls
        // back to the month end instead of rolling into the next month.
        pmCal.set(Calendar.DAY_OF_MONTH, (pmSettlement <= 0 || pmSettlement > last) ? last : pmSettlement);
    }

    private static Date toFirstOfDay(Calendar pmCal) {

        pmCal.set(Calendar.HOUR_OF_DAY, 0);
        pmCal.set(Calendar.MINUTE, 0);
        pmCal.set(Calendar.SECOND, 0);
        pmCal.set(Calendar.MILLISECOND, 0);
        return pmCal.getTime();
    }

    private static Date toLastOfDay(Calendar pmCal) {

        pmCal.set(Calendar.HOUR_OF_DAY, 23);
        pmCal.set(Calendar.MINUTE, 59);
        pmCal.set(Calendar.SECOND, 59);
        // 999 ms is the last instant within the day that a Date can hold.
        pmCal.set(Calendar.MILLISECOND, 999);
        return pmCal.getTime();
    }

    private LocalDate toLocalDate(Date pmDate) {

        Calendar cal = getCalendarInstance();
        cal.setTime(pmDate);
        // Calendar months are 0-based, LocalDate months are 1-based.
        return LocalDate.of(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DAY_OF_MONTH));
    }
}

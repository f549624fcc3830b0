/*
 * Declares the date operations that callers obtain from DateTimeFactory. They cover month, year
 * and week boundaries, several with an overload taking an extra int, and picking a weekday date.
 * They also list the dates of a range, set or add date and time fields, and count days between two
 * dates. The rest format and parse with fixed or given patterns and reach the festival manager for
 * holidays.
 */
package jp.co.fennera.usax.util.text.format.datetime;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalManagerIF;

/**
 * DateTimeFactory creates implementations reflectively through a public no-argument constructor,
 * so every implementing class must provide one.
 */
public interface DateTimeIF {

	/*
	 * util
	 */

	/**
	 * 年月×事業年度開始月＝その事業年度の月初
	 * @param pmBase 年・月
	 * @param pmSettlement 決算日
	 * @return 月初
	 */
	public Date getFirstDateTimeOfMonth(Date pmBase, int pmSettlement);


	/**
	 * 年月の月初
	 * @param pmBase 年・月
	 * @return 月初
	 */
	public Date getFirstDateTimeOfMonth(Date pmBase);


	/**
	 * 年月×事業年度開始月＝その事業年度の月末
	 * @param pmBase 年・月
	 * @return 月末
	 */
	public Date getLastDateTimeOfMonth(Date pmBase, int pmSettlement);


	/**
	 * 年月の月末
	 * @param pmBase 年・月
	 * @return 月末
	 */
	public Date getLastDateTimeOfMonth(Date pmBase);

	
	public Date getFirstDateTimeOfYear(Date pmBase, int pmEndMonth);
	public Date getFirstDateTimeOfYear(Date pmBase);

	public Date getLastDateTimeOfYear(Date pmBase, int pmEndMonth);
	public Date getLastDateTimeOfYear(Date pmBase);

	public Date getFirstDateTimeOfWeek(Date pmBase);
	public Date getLastDateTimeOfWeek(Date pmBase);

	public Date getSelectWeekDate(Date pmDate, int pmDayOfWeek);

	public List<Date> getRangeOfDates(Date pmBase, Date pmEnd);

	public Date setDateTime(
		Date pmSource, int pmYear, int pmMonth, int pmDate, int pmHour, int pmMinute, int pmSecond, int pmMilli);
	public Date setDate(Date pmSource, int pmYear, int pmMonth, int pmDate);
	public Date setTime(Date pmSource, int pmHour, int pmMinute, int pmSecond, int pmMilli);

	public Date addDate(Date pmSource, int pmYear, int pmMonth, int pmDate);
	public Date addTime(Date pmSource, int pmHour, int pmMinute, int pmSecond, int pmMilli);

	public int calcDays(Date pmBase, Date pmDate);


	/*
	 * format
	 */
	public String formatDateTime(Date pmDate);
	public String formatMonth(Date pmDate);
	public String formatDate(Date pmDate);
	public String formatTime(Date pmDate);
	/**
	 * This pattern-taking format, like parse further down, sits beside fixed-format methods whose
	 * patterns the implementation chooses.
	 */
	public String format(Date pmDate, String pmPattern);

	/*
	 * parse
	 */
	public Date parseDateTime(String pmDate);
	public Date parseMonth(String pmDate);
	public Date parseDate(String pmDate);
	public Date parseTime(String pmDate);
	
	public Date parse(String pmDate, String pmPattern);


	/**
	 * Exposes the java.text formatter and java.util calendar types the implementation works with,
	 * for callers needing operations not declared here.
	 */
	public SimpleDateFormat getDateFormatInstance();

	public Calendar getCalendarInstance();

	/*
	 * festival
	 */
	public FestivalManagerIF getFestivalManager() throws USAXException;

}

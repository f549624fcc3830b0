/*
 * One holiday rule built from configuration: a name, start and end dates, a month and day or a
 * variable expression, two move flags, and methods yielding a year's date and substitute.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival;

import java.util.Date;

import jp.co.fennera.usax.USAXException;

public interface FestivalRuleIF {

	/**
	 * AbstractFestivalManager tries this name plus "_" and the country, falls back to it, and
	 * needs a public constructor taking manager, name, two Dates and two ints.
	 */
	public final static String CLASSNAME =
		"jp.co.fennera.usax.util.text.format.datetime.festival.impl.lang.FestivalRule";

	public boolean isCompensatingHoliday();
	public void setCompensatingHoliday(boolean pmFlag);
	
	public boolean isCompensatingSat();
	public void setCompensatingSat(boolean pmFlag);
	

	public String getVariable();
	public void setVariable(String pmVariable);


	public String getFestivalName();


	/**
	 * 祝日の判断
	 */
	public Date getFestivalDate(int pmYear) throws USAXException;

	/**
	 * 振替休日の判断
	 */
	public Date getSubstitute(int pmYear) throws USAXException;

	/**
	 * 施行開始日・施行終了日
	 */
	public Date getFYMD();
	public Date getTYMD();

	public int getMonth();
	public int getDay();

}

/*
 * Contract for a per-language/country holiday manager that holds rule objects and expands them
 * into FestivalIF entries for a given year, with access to its configuration and codes.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival;

import java.util.Date;
import java.util.List;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.configuration.ResourceIF;

public interface FestivalManagerIF {

	/**
	 * 祝日ルールを順番に評価し、同年の祝日を返す。
	 */
	public List<FestivalIF> getFestivalList(int pmYear) throws USAXException;


	/**
	 * 祝日ルールインスタンス群を返す。
	 */
	public List<FestivalRuleIF> getFestivalRules();

	public ResourceIF getResource();
	
	public String getLanguage();
	
	public String getCountry();


	/**
	 * 祝日クラス
	 * 振替休日のみ設定可能
	 */
	public interface FestivalIF {
		public boolean hasSubstitute();
		public Date getSubstitute();
		public void setSubstitute(Date pmDate);
		public String getFestivalName();
		public Date getFestivalDate();

	}

}

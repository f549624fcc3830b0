/*
 * Turns the configured rules into the holidays of one year, pairing each rule's date with its
 * substitute date in a Festival entry.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalRuleIF;

public class FestivalManager extends AbstractFestivalManager {

	public List<FestivalIF> getFestivalList(int pmYear) throws USAXException {
		
		List<FestivalIF> ret = new ArrayList<FestivalIF>();
		FestivalIF festival;
		Date date, subs;

		// Rules are visited in list order, so entries come out in the order the rules were loaded.
		for (FestivalRuleIF rule : super.getFestivalRules()) {

			date = rule.getFestivalDate(pmYear);
			// A null date means the rule gives no holiday that year, so no entry is made for it.
			if (date != null) {
				festival = new Festival(rule.getFestivalName(), date);
				subs = rule.getSubstitute(pmYear);
				// The substitute may be null, in which case hasSubstitute reports false.
				festival.setSubstitute(subs);
				ret.add(festival);
			}
			
		}
													
		return ret;
	}


	// *************************************************************************
	// lvl1 - function modules
	// *************************************************************************
	public FestivalManager(String pmLanguage, String pmCountry) {
		super(pmLanguage, pmCountry);
	}
	
		
	// *************************************************************************
	// lvl2 - element modules
	// *************************************************************************
	public static class Festival implements FestivalIF {

		public boolean hasSubstitute() {

			if (_substitute != null) {
				return true;
			}
			else {
				return false;
			}

		}

		public Date getSubstitute() {
			return this._substitute;
		}

		public void setSubstitute(Date pmDate) {
			_substitute = pmDate;
		}

		public String getFestivalName() {
			return _FestivalName;
		}

		public Date getFestivalDate() {
			return _FestivalDate;
		}
		
		public Festival(String pmName, Date pmDate) {
			_FestivalName = pmName;
			_FestivalDate = pmDate;
		}


		private final String _FestivalName;
		private final Date _FestivalDate;
		/**
		 * The only mutable field; name and date are fixed at construction.
		 */
		private Date _substitute;

	}


}

/*
 * Works out, for one holiday rule, its date in a given year and any substitute day it moves to.
 * getFestivalDate returns null outside the years of the effective range. It builds the date from
 * the fixed month and either the fixed day or a @calc expression evaluated by the nested Calc
 * parser, and rejects dates before the start date or after the end date. getSubstitute steps a
 * Sunday or Saturday holiday one day at a time, asking every rule of the shared manager whether
 * the candidate day is also a holiday.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival.impl.lang;

import java.util.Calendar;
import java.util.Date;

import jp.co.fennera.usax.USAXException;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalManagerIF;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalRuleIF;

/**
 * <p>祝日ルール(祝日設定ファイルの festival.***.extent 1件分)</p>
 * <p>対象日が "@calc[式]" のときは、年毎に式を計算して日を求める。
 * 式は整数の四則演算(+ - * / %、括弧、割り算は切り捨て)で、Y は年、W は対象月1日の曜日
 * (1=日曜日～7=土曜日)を表す。
 * 例: 第2月曜日は @calc[8+(9-W)%7]</p>
 * <p>振替休日(move.holiday)は日曜日の祝日を翌日以降の祝日でない日へ、
 * 土曜日の振替(move.sat)は土曜日の祝日を前日以前の祝日でない日へ振替える。</p>
 */
public class FestivalRule implements FestivalRuleIF {

	public boolean isCompensatingHoliday() {
		return _holiday;
	}

	public void setCompensatingHoliday(boolean pmFlag) {
		_holiday = pmFlag;
	}

	public boolean isCompensatingSat() {
		return _sat;
	}

	public void setCompensatingSat(boolean pmFlag) {
		_sat = pmFlag;
	}

	public String getVariable() {
		return _variable;
	}

	public void setVariable(String pmVariable) {
		_variable = pmVariable;
	}

	public String getFestivalName() {
		return _name;
	}

	/**
	 * 祝日の判断
	 * @return 指定年の祝日、施行期間外の年は null
	 */
	public Date getFestivalDate(int pmYear) throws USAXException {

		Calendar cal = Calendar.getInstance();
		cal.setTime(_fymd);
		int from = cal.get(Calendar.YEAR);
		cal.setTime(_tymd);
		// Only whole years are screened here. The exact start and end dates are checked after the
		// date is built.
		if (pmYear < from || pmYear > cal.get(Calendar.YEAR)) {
			return null;
		}

		try {
			cal.clear();
			// The calendar is non-lenient, so a day past the month end, such as 31 in April, makes
			// getTime() throw instead of rolling into the next month. The catch below wraps that
			// error.
			cal.setLenient(false);
			cal.set(pmYear, _month - 1, 1);
			int day = _day;
			if (day == -1) {
				// W is the weekday of the 1st. For example, a month starting on Wednesday (W=4)
				// gives 8+(9-4)%7 = 13, its second Monday.
				day = new Calc(_variable.substring("@calc[".length(), _variable.lastIndexOf(']')),
					pmYear, cal.get(Calendar.DAY_OF_WEEK)).value();
			}
			cal.set(Calendar.DAY_OF_MONTH, day);
			Date date = cal.getTime();
			// 施行開始日・施行終了日の範囲内のみ祝日とする
			if (date.before(_fymd) || date.after(_tymd)) {
				return null;
			}
			return date;
		}
		catch (Exception ex) {
			throw new USAXException(ex, "祝日の判定に失敗しました - " + _name + "(" + pmYear + ")");
		}

	}

	/**
	 * 振替休日の判断
	 * @return 振替休日、振替えない年は null
	 */
	public Date getSubstitute(int pmYear) throws USAXException {

		Date date = getFestivalDate(pmYear);
		if (date == null) {
			return null;
		}
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);

		int step;
		if (_holiday && cal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
			step = 1;
		}
		else if (_sat && cal.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY) {
			step = -1;
		}
		else {
			return null;
		}

		// 他の祝日に当たる間は更に振替える
		do {
			// Sunday holidays step forward and Saturday holidays step back. isFestival checks each
			// candidate against the year it lands in, so stepping across New Year still works.
			cal.add(Calendar.DAY_OF_MONTH, step);
		}
		while (isFestival(cal));

		return cal.getTime();

	}

	public Date getFYMD() {
		return _fymd;
	}

	public Date getTYMD() {
		return _tymd;
	}

	public int getMonth() {
		return _month;
	}

	public int getDay() {
		return _day;
	}


	// *************************************************************************
	// lvl1 - function modules
	// *************************************************************************
	/**
	 * @param pmManager 祝日管理クラス
	 * @param pmName 祝日名
	 * @param pmFrom 施行開始日
	 * @param pmTo 施行終了日
	 * @param pmMonth 対象月
	 * @param pmDay 対象日(-1 は @calc[式] で計算)
	 */
	public FestivalRule(FestivalManagerIF pmManager, String pmName, Date pmFrom, Date pmTo, int pmMonth, int pmDay) {
		_manager = pmManager;
		_name = pmName;
		_fymd = pmFrom;
		_tymd = pmTo;
		_month = pmMonth;
		_day = pmDay;
	}


	// *************************************************************************
	// lvl2 - element modules
	// *************************************************************************
	/**
	 * 同じ祝日管理クラスのいずれかのルールの祝日か
	 */
	private boolean isFestival(Calendar pmDate) {
		Date date = pmDate.getTime();
		// The list includes this rule itself. If any rule's calculation fails, its USAXException
		// propagates.
		for (FestivalRuleIF rule : _manager.getFestivalRules()) {
			if (date.equals(rule.getFestivalDate(pmDate.get(Calendar.YEAR)))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @calc[式] の計算
	 */
	private static class Calc {

		int value() {
			int ret = expr();
			// Without this check, leftover text such as a stray ')' would be ignored silently.
			if (_pos != _text.length()) {
				throw new IllegalArgumentException(_text);
			}
			return ret;
		}

		Calc(String pmText, int pmYear, int pmWeek) {
			_text = pmText.replace(" ", "");
			_year = pmYear;
			_week = pmWeek;
		}

		private int expr() {
			int ret = term();
			while (_pos < _text.length() && (_text.charAt(_pos) == '+' || _text.charAt(_pos) == '-')) {
				ret = _text.charAt(_pos++) == '+' ? ret + term() : ret - term();
			}
			return ret;
		}

		private int term() {
			int ret = factor();
			while (_pos < _text.length() && "*/%".indexOf(_text.charAt(_pos)) >= 0) {
				char op = _text.charAt(_pos++);
				int val = factor();
				// Java integer division truncates toward zero, so with a negative operand, / and %
				// round toward zero, not down.
				ret = op == '*' ? ret * val : op == '/' ? ret / val : ret % val;
			}
			return ret;
		}

		private int factor() {
			char c = _text.charAt(_pos++);
			if (c == '-') {
				return -factor();
			}
			if (c == '(') {
				int ret = expr();
				if (_text.charAt(_pos++) != ')') {
					throw new IllegalArgumentException(_text);
				}
				return ret;
			}
			if (c == 'Y') {
				return _year;
			}
			if (c == 'W') {
				return _week;
			}
			// Any other character is taken as the start of a number. If no digits follow, parseInt
			// of the empty text throws.
			int from = --_pos;
			while (_pos < _text.length() && Character.isDigit(_text.charAt(_pos))) {
				_pos++;
			}
			return Integer.parseInt(_text.substring(from, _pos));
		}

		private final String _text;
		private final int _year;
		private final int _week;
		/**
		 * Read position in _text, advanced by each parse method.
		 */
		private int _pos;
	}


	private final FestivalManagerIF _manager;
	private final String _name;
	private final Date _fymd;
	private final Date _tymd;
	private final int _month;
	private final int _day;
	/**
	 * Set separately from the constructor. getFestivalDate reads it only when _day is -1.
	 */
	private String _variable;
	private boolean _holiday;
	private boolean _sat;

}

/*
 * Builds the holiday rule list for one language and country when constructed. The constructor
 * resolves the rule class and reads the /festival resource for the codes. For each
 * FESTIVAL...EXTENT key it parses a colon-separated range, month and day into a rule, sets its
 * variable and two move flags, and appends it to _rules. Subclasses supply getFestivalList and
 * read the rules through getFestivalRules.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival.impl;

import java.lang.reflect.Constructor;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Vector;

import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalManagerIF;
import jp.co.fennera.usax.util.text.format.datetime.festival.FestivalRuleIF;

/**
 * 
 * <p>祝日クラスの判定部分は国毎の判定クラスを生成して処理する</p>
 *
 */

public abstract class AbstractFestivalManager implements FestivalManagerIF {
	

	/**
	 * Returns the list itself, so changes made by callers affect later getFestivalList results.
	 */
	public List<FestivalRuleIF> getFestivalRules() {
		return _rules;
	}

	public ResourceIF getResource() {
		return _conf;
	}

	public String getLanguage() {
		return _language;
	}

	public String getCountry() {
		return _country;
	}


	/**
	 * @param pmLanguage 言語
	 * @param pmCountry 国
	 */
	protected AbstractFestivalManager(String pmLanguage, String pmCountry) {
		
		SimpleDateFormat format = (SimpleDateFormat)DateFormat.getInstance();

		try {		

			_language = pmLanguage;
			_country = pmCountry;

			Constructor<?> constructor;
			try {
				Class<?> type;
				try {
					// Only the country picks a specialized class; any failure here, not just a
					// missing class, falls back to the plain rule class.
					type = Class.forName(FestivalRuleIF.CLASSNAME + "_" + this._country);
				}
				catch (Exception ex) {
					type = Class.forName(FestivalRuleIF.CLASSNAME);
				}
				Class<?>[] param = new Class<?>[6];
				param[0] = FestivalManagerIF.class;
				param[1] = String.class;
				param[2] = Date.class;
				param[3] = Date.class;
				param[4] = Integer.TYPE;
				param[5] = Integer.TYPE;
				// The parameter order must match the newInstance call below: manager, name, start
				// date, end date, month, day.
				constructor = type.getConstructor(param);
			}
			catch (Exception ex) {
				throw new UnsupportedOperationException("祝日判定クラスの生成に失敗", ex);
			}


			//言語・国毎の祝日設定を読み込む
			_conf = ResourceFactory.get("/festival", pmLanguage, pmCountry);
			format.applyPattern("yyyyMMdd");

			//FESTIVAL...EXTENT のキー毎に祝日ルールを生成する
			for (String key : _conf.getKeys()) {

				if (key.startsWith("FESTIVAL") && key.endsWith("EXTENT")) {

					String name = _conf.get(key.replace("EXTENT", "NAME"));
					// The name key comes from replacing EXTENT, e.g. FESTIVAL.X.EXTENT reads
					// FESTIVAL.X.NAME; a value such as 20000101:99991231:1:1 gives start and end
					// dates, month 1 and day 1.
					String[] data = _conf.get(key).split(":");

					Date fymd;
					try {
						fymd = format.parse(data[0]);
					}
					catch (Exception ex) {
						throw new IllegalStateException(
								"祝日設定ファイルの設定が正しくありません"
							+ "(festival.***.extent=施行開始日:施行終了日:対象月:対象日) - "
							+ key);
					}
					Date tymd;
					try {
						tymd = format.parse(data[1]);
					}
					catch (Exception ex) {
						throw new IllegalStateException(
								"祝日設定ファイルの設定が正しくありません"
							+ "(festival.***.extent=施行開始日:施行終了日:対象月:対象日) - "
							+ key);
					}
					int m;
					try {
						m = Integer.parseInt(data[2]);
					}
					catch (Exception ex) {
						throw new IllegalStateException(
								"祝日設定ファイルの設定が正しくありません"
							+ "(festival.***.extent=施行開始日:施行終了日:対象月:対象日) - "
							+ key);
					}
					int d;
					// A day starting with @calc[ is no number: the rule gets -1 and the full text
					// as its variable. With too few fields data[3] throws outside any inner try,
					// and the outer catch reports it.
					if (data[3].startsWith("@calc[")) {
						d = -1;
					}
					else {
						try {
							d = Integer.parseInt(data[3]);
						}
						catch (Exception ex) {
							throw new IllegalStateException(
									"祝日設定ファイルの設定が正しくありません"
								+ "(festival.***.extent=施行開始日:施行終了日:対象月:対象日) - "
								+ key);
						}
					}


					FestivalRuleIF festival = (FestivalRuleIF)constructor.newInstance(
						this, name, fymd, tymd, m, d);

					if (d == -1) {
						festival.setVariable(data[3]);
					}

					String temp = _conf.get(key.replace("EXTENT", "MOVE.HOLIDAY"));
					try {
						// A missing flag means false, and Boolean.valueOf turns any text other
						// than true into false rather than failing.
						festival.setCompensatingHoliday(temp == null ? false : Boolean.valueOf(temp.toLowerCase()));
					}
					catch (Exception ex) {
						throw new IllegalStateException(
								"祝日設定ファイルの設定が正しくありません"
							+ "(festival.***.move.holiday={true|false}) - " + temp);
					}
					temp = _conf.get(key.replace("EXTENT", "MOVE.SAT"));
					try {
						festival.setCompensatingSat(temp == null ? false : Boolean.valueOf(temp.toLowerCase()));
					}
					catch (Exception ex) {
						throw new IllegalStateException(
								"祝日設定ファイルの設定が正しくありません"
							+ "(festival.***.move.sat={true|false}) - " + temp);
					}

					this._rules.add(festival);

				}

			}
		}
		catch (Exception ex) {
			// Every failure, including the per-key IllegalStateException and the
			// UnsupportedOperationException, ends up wrapped once more here.
			throw new IllegalStateException("祝日設定ファイルの設定が正しくありません", ex);
		}
		
	}

	protected final List<FestivalRuleIF> _rules = new Vector<FestivalRuleIF>();

	protected final ResourceIF _conf;
	protected final String _language;
	protected final String _country;


}

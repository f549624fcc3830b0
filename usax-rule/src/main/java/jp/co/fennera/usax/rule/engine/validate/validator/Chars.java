/*
 * Validates one input value against the "characters" rules fetched from the inherited
 * configuration. Each rule map names a type under "format" or "outof". Character-class types run
 * in order through the two check helpers: "format" strips the allowed characters from a working
 * copy, and "outof" fails if any listed character appears. Format-* types only raise flags. After
 * the loop, the first raised flag in a fixed order selects one whole-value test on pmVal; with no
 * flag, any character left in the working copy fails, so every character must be allowed by some
 * "format" rule.
 */
package jp.co.fennera.usax.rule.engine.validate.validator;

import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;
import jp.co.fennera.usax.util.text.format.number.NumberFactory;
import jp.co.fennera.usax.util.text.format.number.NumberIF;

/**
 * 文字種チェック
 */
public class Chars extends AbstractValidator {

	/** コマンド */
	static final String COMMAND = "characters";

	/** {@inheritDoc} */
	@Override
	public boolean execute(String pmKey, String pmVal) throws RuleException {

		// 設定情報の取得
		List<Map<String, Object>> list = super.getConfList(COMMAND);

		// An empty or null value passes before any rule is applied, so required-field checks must
		// come from another validator.
		if (pmVal == null || pmVal.length() == 0) {
			return true;
		}

		// data is the working copy that "format" rules shrink; pmVal stays untouched for messages
		// and the whole-value tests.
		String data = pmVal;

		String type = null;
		// 1: format (許可文字を除去), 0: outof (含まれていればエラー)
		int mode = 0;
		// These flags are only set in the loop and read after it; if several are set, only the
		// first in the if-else chain after the loop is tested.
		boolean integer = false;
		boolean decimal = false;
		boolean yearMonth = false;
		boolean dateTime = false;
		boolean date = false;
		boolean time = false;
		boolean simple_pass = false;
		boolean pass = false;
		boolean path = false;
		boolean file = false;
		boolean phone = false;
		boolean email = false;
		boolean url = false;
		boolean credit = false;

		// Rules apply in list order, and each "format" rule sees the data already stripped by
		// earlier ones. A map with neither key keeps the previous type and mode, so the previous
		// rule runs again.
		for (Map<String, Object> temp : list) {

			if (temp.containsKey("format")) {
				type = ((String) temp.get("format")).toLowerCase();
				mode = 1;
			} else if (temp.containsKey("outof")) {
				type = ((String) temp.get("outof")).toLowerCase();
				mode = 0;
			}

			// Character-class failures are reported inside check, which then throws ValidateError;
			// the catch below turns that into a false result with the message already recorded.
			try {
				if ("alphabet-large(1byte)".equals(type)) {
					final String PATTERN = "A-Z";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L alphabet-large(1byte)");

				} else if ("alphabet-large(2byte)".equals(type)) {
					final String PATTERN = "\uff21-\uff3a";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L alphabet-large(2byte)");

				} else if ("alphabet-small(1byte)".equals(type)) {
					final String PATTERN = "a-z";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L alphabet-small(1byte)");

				} else if ("alphabet-small(2byte)".equals(type)) {
					final String PATTERN = "\uff41-\uff5a";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L alphabet-small(2byte)");

				} else if ("alphabet(1byte)".equals(type)) {
					// The range A-z runs from U+0041 to U+007A, so besides the letters it also
					// covers the six characters [ \ ] ^ _ ` between Z and a.
					final String PATTERN = "A-z";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L alphabet(1byte)");

				} else if ("alphabet(2byte)".equals(type)) {
					final String PATTERN = "\uff21-\uff5a";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L alphabet(2byte)");

				} else if ("number(1byte)".equals(type)) {
					final String PATTERN = "0-9";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L number(1byte)");

				} else if ("number(2byte)".equals(type)) {
					final String PATTERN = "\uff10-\uff19";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L number(2byte)");

				} else if ("symbol(1byte)".equals(type)) {
					// The helper wraps this in brackets, giving [\p{Punct}], the ASCII punctuation
					// class.
					final String PATTERN = "\\p{Punct}";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L symbol");

				} else if ("symbol(2byte)".equals(type)) {
					// A plain list of single characters; inside the helper's brackets each stands
					// for itself.
					final String PATTERN = "\uff01\u201d\uff03\uff04\uff05\uff06\u2019\uff08\uff09\uff1d\uff5e\uff5c\u2018\uff5b\uff0b\uff0a\uff5d\uff1c\uff1e\uff1f\uff3f\uff0d\uff3e\uffe5\uff20\u300c\uff1b\uff1a"
							+ "\u300d\u3001\u3002\u30fb";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L symbol(2byte)");

				} else if ("space(1byte)".equals(type)) {
					// Array patterns go to the literal-replace overload, which removes whole
					// strings rather than regex classes.
					final String[] PATTERN = { new String(new char[] { ' ' }),
							new String(new char[] { 0X00A0 }) };
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L space(1byte)");

				} else if ("space(2byte)".equals(type)) {
					final String[] PATTERN = { "\u3000" };
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L space(2byte)");

				} else if ("line-break".equals(type)) {
					// CR and LF are removed separately, so a CRLF pair counts as two removed
					// characters.
					final String[] PATTERN = { "\r", "\n" };
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L line-break");

				} else if ("tab".equals(type)) {
					final String[] PATTERN = { "\t" };
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L tab");

				} else if ("bankkana(1byte)".equals(type)) {
					// The backslash-escaped parentheses, slash, hyphen, period and backslash are
					// literal members of the class the helper builds.
					final String PATTERN = "A-Z0-9 \uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b" +
							"\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff97\uff98\uff99\uff9a\uff9b\uff94\uff95\uff96\uff9c\uff66\uff9d\uff9e\uff9f\\(\\)\uff62\uff63\\/\\-\\.\\\\"; // $NON-NLS-1$
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L bankkana(1byte)");

				} else if ("katakana(1byte)".equals(type)) {
					final String PATTERN = "\uff67\uff68\uff69\uff6a\uff6b\uff6f\uff71\uff72\uff73\uff74\uff75\uff76\uff77\uff78\uff79\uff7a\uff7b\uff7c\uff7d\uff7e\uff7f\uff80\uff81\uff82\uff83\uff84\uff85\uff86\uff87\uff88\uff89\uff8a\uff8b" +
							"\uff8c\uff8d\uff8e\uff8f\uff90\uff91\uff92\uff93\uff97\uff98\uff99\uff9a\uff9b\uff94\uff6c\uff95\uff6d\uff96\uff6e\uff9c\uff66\uff9d\uff9e\uff9f\uff70";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L katakana(1byte)");

				} else if ("katakana(2byte)".equals(type)) {
					final String PATTERN = "\u30a1-\u30f3\u30fc";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L katakana(2byte)");

				} else if ("hirakana(2byte)".equals(type)) {
					final String PATTERN = "\u3041-\u3093\u30fc";
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L hirakana(2byte)");

				} else if ("1byte".equals(type)) {
					// Ranges here cover letters (A-z), digits, space through /, : through @, [
					// through ` and { through ~, which is the printable ASCII range.
					final String PATTERN = "A-z0-9 -/:-@\\[-`\\{-~";
					switch (mode) {
					case 1:
						data = data.replaceAll(PATTERN, "");
						break;
					default:
						// In "outof" mode ng holds the characters outside the printable set; any
						// such character fails with VE0033 before check runs.
						String ng = data.replaceAll("[^" + PATTERN + "]", "");
						if (ng.length() != 0) {
							super.addMessage("VE0033", pmKey, new String[] { null, pmVal });
							return false;
						}
						break;
					}
					// Runs after the switch in both modes, so the helper sees data as left by the
					// replaceAll above.
					data = this.check(pmKey, data, PATTERN, mode);
					this.log.debug("  L 1byte");

				} else if ("2byte".equals(type)) {
					// The leading ^ negates the class, so this pattern matches every character
					// that is not printable ASCII.
					final String PATTERN = "[^A-z0-9 -/:-@\\[-`{-~]";
					switch (mode) {
					case 1:
						// In "format" mode the non-ASCII characters are stripped, leaving only
						// printable ASCII in data.
						data = data.replaceAll(PATTERN, "");
						break;
					default:
						// The printable ASCII characters are removed, so ng keeps the 2-byte
						// characters.
						String ng = data.replaceAll(PATTERN.replace("^", ""), "");
						if (ng.length() != 0) {
							super.addMessage("VE0032", pmKey, new String[] { null, pmVal });
							return false;
						}
						break;
					}
					this.log.debug("  L 2byte");
				}
			} catch (ValidateError e) {
				// The message was already added by check before it threw, so nothing more is
				// recorded here.
				return false;
			}

			// Format-* types are matched after the character-class chain; they never change data
			// and only select a whole-value test.
			if ("format-integer".equals(type)) {
				this.log.debug("  L format-integer");
				integer = true;

			} else if ("format-decimal".equals(type)) {
				this.log.debug("  L format-decimal");
				decimal = true;

			} else if ("format-yearmonth".equals(type)) {
				this.log.debug("  L yearmonth");
				yearMonth = true;

			} else if ("format-datetime".equals(type)) {
				this.log.debug("  L datetime");
				dateTime = true;

			} else if ("format-date".equals(type)) {
				this.log.debug("  L date");
				date = true;

			} else if ("format-time".equals(type)) {
				this.log.debug("  L time");
				time = true;

			} else if ("format-password-simple".equals(type)) {
				this.log.debug("  L password(simple)");
				simple_pass = true;

			} else if ("format-password".equals(type)) {
				this.log.debug("  L password");
				pass = true;

			} else if ("format-path".equals(type)) {
				this.log.debug("  L path");
				path = true;

			} else if ("format-file".equals(type)) {
				this.log.debug("  L file");
				file = true;

			} else if ("format-phone".equals(type)) {
				this.log.debug("  L phone");
				phone = true;

			} else if ("format-email".equals(type)) {
				this.log.debug("  L email");
				email = true;

			} else if ("format-url".equals(type)) {
				this.log.debug("  L url");
				url = true;

			} else if ("format-credit".equals(type)) {
				this.log.debug("  L credit");
				credit = true;
			}
		}

		// The bean's attribute resource is preferred; the factory default is used when there is no
		// bean or it gives none.
		DataBeanIF bean = super.getBean();
		AttributeResourceIF attr = null;
		if (bean != null) {
			attr = bean.getAttributeResource();
		}
		if (attr == null) {
			attr = AttributeResourceFactory.get();
		}

		// Integer and decimal tests first check the stripped data, then parse the original pmVal.
		if (integer) {
			final String PATTERN = "0-9,-";

			// ng is what remains after removing digits, commas and hyphens; for data "12a3" ng is
			// "a", which is reported with VE0031.
			final String ng = data.replaceAll("[" + PATTERN + "]", "");
			if (ng.length() != 0) {
				super.addMessage("VE0031", pmKey, new String[] { ng, pmVal });
				return false;
			}

			try {
				final NumberIF format = NumberFactory.get();
				final String text;
				// A "dataformat" setting on the attribute for pmKey selects a pattern-based parse;
				// without it the default integer parse is used. Any exception from either parse
				// becomes VE0034.
				if (attr.hasAttribute(pmKey)) {
					text = attr.getAttribute(pmKey).getConf("dataformat");
				} else {
					text = null;
				}
				if (text == null) {
					format.parseInteger(pmVal);
				} else {
					format.parse(pmVal, text);
				}
			} catch (Exception e) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (decimal) {
			// The same flow as the integer case, with the period added to the allowed set.
			final String PATTERN = "0-9,.-";

			final String ng = data.replaceAll("[" + PATTERN + "]", "");
			if (ng.length() != 0) {
				super.addMessage("VE0031", pmKey, new String[] { ng, pmVal });
				return false;
			}

			try {
				final NumberIF format = NumberFactory.get();
				final String text;
				if (attr.hasAttribute(pmKey)) {
					text = attr.getAttribute(pmKey).getConf("dataformat");
				} else {
					text = null;
				}
				if (text == null) {
					format.parseDecimal(pmVal);
				} else {
					format.parse(pmVal, text);
				}
			} catch (Exception e) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (yearMonth) {
			try {
				// Unlike the date, time and datetime cases, the year-month parser is built for the
				// current user's language and country.
				final UserInfo userInfo = UserInfo.getUserInfo();
				final DateTimeIF format = DateTimeFactory.get(
						userInfo.getLanguage(), userInfo.getCountry());
				format.parseMonth(pmVal);
				// The last two characters of pmVal are taken as the month. For "2024/13", 13 is
				// outside 1..12 and fails. pmVal is used because data has been stripped by the
				// earlier "format" rules.
				int month = Integer.parseInt(pmVal.substring(pmVal.length() - 2));
				if (month < 1 || 12 < month) {
					throw new ParseException("Format Error", -1);
				}
			} catch (Exception e) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (dateTime) {
			try {
				// The factory's default parser is used here, with the attribute's "dataformat"
				// overriding the default date-time parse when present.
				final DateTimeIF format = DateTimeFactory.get();
				final String text;
				if (attr.hasAttribute(pmKey)) {
					text = attr.getAttribute(pmKey).getConf("dataformat");
				} else {
					text = null;
				}
				if (text == null) {
					format.parseDateTime(pmVal);
				} else {
					format.parse(pmVal, text);
				}
			} catch (Exception e) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (date) {
			try {
				final DateTimeIF format = DateTimeFactory.get();
				final String text;
				if (attr.hasAttribute(pmKey)) {
					text = attr.getAttribute(pmKey).getConf("dataformat");
				} else {
					text = null;
				}
				if (text == null) {
					format.parseDate(pmVal);
				} else {
					format.parse(pmVal, text);
				}
			} catch (Exception e) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (time) {
			try {
				final DateTimeIF format = DateTimeFactory.get();
				final String text;
				if (attr.hasAttribute(pmKey)) {
					text = attr.getAttribute(pmKey).getConf("dataformat");
				} else {
					text = null;
				}
				if (text == null) {
					format.parseTime(pmVal);
				} else {
					format.parse(pmVal, text);
				}
			} catch (Exception e) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (simple_pass) {
			// Removing every printable ASCII character leaves only the others; any left gives
			// VE0032. The value must then hold a digit and a character in A-z, which also accepts
			// [ \ ] ^ _ ` as the letter.
			String check = pmVal.replaceAll("[A-z0-9 -/:-@\\[-`{-~]", "");
			if (check.length() != 0) {
				super.addMessage("VE0032", pmKey, new String[] { null, pmVal });
				return false;
			} else if (!pmVal.matches(".*[0-9].*") || !pmVal.matches(".*[A-z].*")) {
				super.addMessage("VE0035", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (pass) {
			// After the same ASCII-only test, the value needs a digit, a lowercase letter, an
			// uppercase letter and a printable ASCII symbol, or VE0036 is added.
			String check = pmVal.replaceAll("[A-z0-9 -/:-@\\[-`{-~]", "");
			if (check.length() != 0) {
				super.addMessage("VE0032", pmKey, new String[] { null, pmVal });
				return false;
			} else if (!pmVal.matches(".*[0-9].*") || !pmVal.matches(".*[a-z].*") ||
					!pmVal.matches(".*[A-Z].*") || !pmVal.matches(".*[ -/:-@\\[-`{-~].*")) {
				super.addMessage("VE0036", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (path) {
			// check = "|,:*?<>" （禁止文字）
			String check = pmVal.replaceAll("[|,:*?<>]", "");
			// A length difference means at least one forbidden character was removed.
			if (pmVal.length() != check.length()) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (file) {
			// check = "|,\\/:*?<>" （禁止文字）
			String check = pmVal.replaceAll("[|,\\\\/:*?<>]", "");
			// The file rule adds backslash and slash to the forbidden set of the path rule.
			if (pmVal.length() != check.length()) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (phone) {
			// Only digits, parentheses, hyphen, plus and space may appear; anything left after
			// removal fails.
			String check = pmVal.replaceAll("[0-9()\\-+ ]", "");
			if (check.length() > 0) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (email) {
			String check = pmVal.replaceAll("[\\w.\\-]+@(?:[\\w\\-]+\\.)+[\\w\\-]+", "");
			if (check.length() > 0) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (url) {
			// The ^ anchor makes this remove at most one match at the start, so any text before
			// the scheme or after the matched URL remains and fails.
			String check = pmVal.replaceAll("^http(s)?://([\\w-]+\\.)+[\\w-]+(/[\\w-./?%&=]*)?", "");
			if (check.length() > 0) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else if (credit) {
			String PATTERN = "4[0-9]{12}(?:[0-9]{3})?" + // Visa
					"|5[1-5][0-9]{14}" + // MasterCard
					"|6011[0-9]{12}" + // Discover Card
					"|3(?:0[0-5]|[68][0-9])[0-9]{11}" + // Diners Club
					"|3[47][0-9]{13}" + // American Express
					"|(?:2131|1800|35[0-9]{3})[0-9]{11}"; // JCB
			// The whole value must match one alternative exactly; for example 4 followed by 15
			// digits (4, 12 digits, then the optional 3) is removed and passes. Spaces or hyphens
			// are not allowed.
			String check = pmVal.replaceAll("^(?:" + PATTERN + ")$", "");
			if (check.length() > 0) {
				super.addMessage("VE0034", pmKey, new String[] { null, pmVal });
				return false;
			}

		} else {
			// Reached only with no format-* flag: data still holds every character that no
			// "format" rule removed, and "outof" rules never remove anything.
			int len = data.length();
			if (len != 0) {
				StringBuilder buff = new StringBuilder();
				for (char c : data.toCharArray()) {
					// Up to three distinct characters are collected, then "..." marks that more
					// remain: "abcd" gives "abc...", "abc" gives "abc", and "aaaa" gives "a".
					if (3 <= buff.length()) {
						buff.append("..."); // $NON-NLS-1$
						break;
					}
					if (buff.indexOf(String.valueOf(c)) == -1) {
						buff.append(c);
					}
				}
				String part = buff.toString();
				// Control characters are shown as visible escapes so the message text stays on one
				// line.
				part = part.replace("\t", "\\t"); // $NON-NLS-1$ $NON-NLS-2$
				part = part.replace("\r", "\\r"); // $NON-NLS-1$ $NON-NLS-2$
				part = part.replace("\n", "\\n"); // $NON-NLS-1$ $NON-NLS-2$
				super.addMessage("VE0031", pmKey, new String[] { part, pmVal });
				return false;
			}
		}

		return true;
	}

	/**
	 * Regex-class helper: pmDat is placed inside brackets, so it must be valid class content
	 * (ranges or single characters). pmFLG 1 returns the value with the class removed; any other
	 * value tests for presence and returns pmVal unchanged.
	 */
	private String check(String pmKey, String pmVal, String pmDat, int pmFLG)
			throws RuleException {
		final String PATTERN1 = "[" + pmDat + "]";
		final String PATTERN2 = "[^" + pmDat + "]";
		switch (pmFLG) {
		case 1:
			return pmVal.replaceAll(PATTERN1, "");
		default:
			// For pmVal "ab12" and pmDat "0-9", stripping gives "ab" (length 2, not 4), so the
			// rule fails.
			if (pmVal.length() != pmVal.replaceAll(PATTERN1, "").length()) {
				// Keeping only the matching characters gives the offenders, "12" in that example,
				// for the VE0031 message.
				String part = pmVal.replaceAll(PATTERN2, "");
				part = part.replace("\t", "\\t"); // $NON-NLS-1$ $NON-NLS-2$
				part = part.replace("\r", "\\r"); // $NON-NLS-1$ $NON-NLS-2$
				part = part.replace("\n", "\\n"); // $NON-NLS-1$ $NON-NLS-2$
				super.addMessage("VE0031", pmKey, new String[] { part, pmVal });
				throw new ValidateError();
			}
			break;
		}
		return pmVal;
	}

	/**
	 * Literal-string helper: each entry of pmDat is removed with String.replace, not as a regex.
	 * pmFLG 1 returns the stripped value; otherwise any removal is a failure.
	 */
	private String check(String pmKey, String pmVal, String[] pmDat, int pmFLG)
			throws RuleException {
		String ret = pmVal;
		for (String tmp : pmDat) {
			ret = ret.replace(tmp, "");
		}
		switch (pmFLG) {
		case 1:
			return ret;
		default:
			if (pmVal.length() != ret.length()) {
				// The message shows the whole pattern list rather than the offending characters;
				// for line-break the characters become the visible text "[\r, \n]" after escaping.
				String part = Arrays.deepToString(pmDat);
				part = part.replace("\t", "\\t"); // $NON-NLS-1$ $NON-NLS-2$
				part = part.replace("\r", "\\r"); // $NON-NLS-1$ $NON-NLS-2$
				part = part.replace("\n", "\\n"); // $NON-NLS-1$ $NON-NLS-2$
				super.addMessage("VE0031", pmKey, new String[] { part, pmVal });
				throw new ValidateError();
			}
			break;
		}
		return pmVal;
	}

}

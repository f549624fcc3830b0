/*
 * Evaluates one configured condition against a data bean: either a comparison of a key's value
 * with a value (eq, ne and the like-style text tests) or an inclusive/exclusive min/max range
 * test. The constructor normalises the config map once into the fields and folds ge/gt/le/lt into
 * the min/max fields, so later calls only read them. At evaluation, when() calls the
 * three-argument check, which resolves what the key refers to (authority and bean-state keys, a
 * literal @val:, a text expression or a bean field). That value goes to the four-argument check,
 * which resolves val/min/max the same way and compares. The _case flag inverts the final result,
 * and toString renders the same condition as readable text.
 */
package jp.co.fennera.usax.rule.util.condition.impl;

import java.math.BigDecimal;
import java.util.Map;

import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.engine.process.run.impl.TextCalclation;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.rule.util.condition.CaseIF;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;

public class CaseOne implements CaseIF {
	/**
	 * Returns the check result as is when the instance was built with pmCase true and its negation
	 * otherwise; the maps go to TextCalclation and CommandUtil so expressions in key, val, min and
	 * max can read parameters and responses.
	 */
	public boolean when(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmData) throws RuleException {
		if (_case) {
			return check(pmParm, pmRess, pmData);
		}
		return !check(pmParm, pmRess, pmData);
	}
	/**
	 * Bean-only form that passes null for both maps to the full form.
	 */
	public boolean when(DataBeanIF pmData) throws RuleException {
		return when(null, null, pmData);
	}
	/**
	 * Builds a readable form of the condition. For value conditions, _case false flips the
	 * operator (== and !=, like and not like); range conditions are wrapped as !( ... ) instead.
	 * Example: key "amount", type ge, val "10", _case false gives "!(10 <= amount)".
	 */
	public String toString() {
		StringBuilder buff = new StringBuilder();
		// Value conditions have both bounds null; ge/gt/le/lt are rendered by the range branch
		// because the constructor moved their val into _min or _max. A null _val prints as NULL in
		// the like forms but as "null" through append in eq/ne.
		if (_min == null && _max == null) {
			if ("eq".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" == ").append(_val);
				} else {
					buff.append(_key).append(" != ").append(_val);
				}
			} else
			if ("ne".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" != ").append(_val);
				} else {
					buff.append(_key).append(" == ").append(_val);
				}
			} else
			if ("like".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" like ");
				} else {
					buff.append(_key).append(" not like ");
				}
				if (_val == null) {
					buff.append("NULL");
				} else {
					buff.append("%").append(_val).append("%");
				}
			} else
			if ("not_like".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" not_like ");
				} else {
					buff.append(_key).append(" like ");
				}
				if (_val == null) {
					buff.append("NULL");
				} else {
					buff.append("%").append(_val).append("%");
				}
			} else
			if ("like%".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" like ");
				} else {
					buff.append(_key).append(" not like ");
				}
				if (_val == null) {
					buff.append("NULL");
				} else {
					buff.append(_val).append("%");
				}
			} else
			if ("not_like%".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" not_like ");
				} else {
					buff.append(_key).append(" like ");
				}
				if (_val == null) {
					buff.append("NULL");
				} else {
					buff.append(_val).append("%");
				}
			} else
			if ("%like".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" like ");
				} else {
					buff.append(_key).append(" not like ");
				}
				if (_val == null) {
					buff.append("NULL");
				} else {
					buff.append("%").append(_val);
				}
			} else
			if ("%not_like".equals(_type)) {
				if (_case) {
					buff.append(_key).append(" not_like ");
				} else {
					buff.append(_key).append(" like ");
				}
				if (_val == null) {
					buff.append("NULL");
				} else {
					buff.append("%").append(_val);
				}
			}
		} else {
			if (_min != null) {
				// buff is empty for the lower bound, so the separator only takes effect before the
				// upper bound.
				if (buff.length() != 0) {
					buff.append(" AND ");
				}
				// _minType 0 means inclusive (<=) and -1 exclusive (<), matching how the min()
				// helpers test the compareTo result.
				if (_minType == 0) {
					buff.append(_min).append(" <= ").append(_key);
				} else {
					buff.append(_min).append(" <  ").append(_key);
				}
			}
			if (_max != null) {
				if (buff.length() != 0) {
					buff.append(" AND ");
				}
				if (_maxType == 0) {
					buff.append(_key).append(" <= ").append(_max);
				} else {
					buff.append(_key).append(" <  ").append(_max);
				}
			}
			// The negation covers the whole range, so "a <= key AND key <= b" becomes "!(a <= key
			// AND key <= b)" rather than each operator being flipped.
			if (!_case) {
				buff.insert(0, "!(").append(")");
			}
		}
		return buff.toString();
	}
	/**
	 * Reads type, key, val, min and max from pmConf and normalises them; every invalid combination
	 * raises IllegalArgumentException here, so check() can rely on a non-empty key and on a type
	 * that is either null or one of the supported names.
	 */
	public CaseOne(Map<String, Object> pmConf, boolean pmCase) {
		_type = (String) pmConf.get("type");
		_key  = (String)pmConf.get("key" );
		_val  = (String) pmConf.get("val" );
		_min  = (String) pmConf.get("min" );
		_max  = (String) pmConf.get("max" );
		_case = pmCase;
		// key is the only mandatory entry; an empty string is rejected like a missing one.
		if (_key == null || _key.length() == 0) {
			throw new IllegalArgumentException("[実装の問題]keyは必須です - " + pmConf);
		}
		// Without val, type is not allowed. The condition is then either a range given directly by
		// min/max, with type left null and both bounds inclusive because _minType and _maxType
		// default to 0, or, with nothing else, a presence test.
		if (_val == null) {
			if (_type != null) {
				throw new IllegalArgumentException("[実装の問題]typeはvalと併せてご使用ください - " + pmConf);
			}
			if (_min != null || _max != null) {
				if (_min != null) {
					_min = _min.trim();
					if (_min.length() == 0) {
						_min = null;
					}
				}
				if (_max != null) {
					_max = _max.trim();
					if (_max.length() == 0) {
						_max = null;
					}
				}
			} else {
				// "ne" with a null value makes check() return !eq(obj, null), which is true when
				// the key has a value that is neither null nor a Values.NValue.
				_type = "ne";
			}
		} else {
			// A val without type defaults to an equality test.
			if (_type == null) {
				_type = "eq";
			}
			// Blank text and the word NULL in any letter case both become a null value, so eq then
			// tests that the key is empty and ne that it is present. Example: " null " trims to
			// "null", upper-cases to "NULL", and _val becomes null.
			_val = _val.trim();
			if (_val.length() == 0) {
				_val = null;
			} else
			if ("NULL".equals(_val.toUpperCase())) {
				_val = null;
			}
			// A value and bounds cannot be mixed; bounds given as val can only come in through
			// ge/gt/le/lt below.
			if (_min != null || _max != null) {
				throw new IllegalArgumentException("[実装の問題]valとmin/maxは同時に指定できません - " + pmConf);
			}
		}
		// A null type here comes only from the range-only path above, which needs no further
		// checks.
		if (_type == null) {
			return;
		} else
		if ("eq".equals(_type)) {
			//なにもしない。
		} else
		if ("ne".equals(_type)) {
			//なにもしない。
		} else
		if ("like".equals(_type)) {
			//なにもしない。
		} else
		if ("not_like".equals(_type)) {
			//なにもしない。
		} else
		if ("like%".equals(_type)) {
			//なにもしない。
		} else
		if ("not_like%".equals(_type)) {
			//なにもしない。
		} else
		if ("%like".equals(_type)) {
			//なにもしない。
		} else
		if ("%not_like".equals(_type)) {
			//なにもしない。
		} else
		if ("ge".equals(_type)) {
			// ge/gt/le/lt reuse the range logic: val becomes a lower or upper bound and is
			// cleared, so check() later sees a pure range condition. ge gives an inclusive lower
			// bound (_minType 0).
			if (_val != null){
				_minType = 0;
				_min = _val;
				_val = null;
			}
			// This fires when val was blank or NULL, since normalisation turned it into null and
			// nothing was moved into _min.
			if (_min == null) {
				throw new IllegalArgumentException("[実装の問題]比較対象のデータが未指定です - " + pmConf);
			}
		} else
		if ("gt".equals(_type)) {
			// gt stores -1 so the min() test needs a negative compareTo, making the lower bound
			// strict.
			if (_val != null) {
				_minType = -1;
				_min = _val;
				_val = null;
			}
			if (_min == null) {
				throw new IllegalArgumentException("[実装の問題]比較対象のデータが未指定です - " + pmConf);
			}
		} else
		if ("le".equals(_type)) {
			// le gives an inclusive upper bound; lt below stores -1 for a strict one.
			if (_val != null) {
				_maxType = 0;
				_max = _val;
				_val = null;
			}
			if (_max == null) {
				throw new IllegalArgumentException("[実装の問題]比較対象のデータが未指定です - " + pmConf);
			}
		} else
		if ("lt".equals(_type)) {
			if (_val != null) {
				_maxType = -1;
				_max = _val;
				_val = null;
			}
			if (_max == null) {
				throw new IllegalArgumentException("[実装の問題]比較対象のデータが未指定です - " + pmConf);
			}
		} else {
			// Type names are matched exactly, so any other string, including another letter case,
			// is rejected.
			throw new IllegalArgumentException("[実装の問題]未対応のtypeです - " + pmConf);
		}
	}
	private final String _key ;
	/**
	 * Null after construction for blank or NULL values and for ge/gt/le/lt, so check() treats a
	 * null _val with no bounds as a null test.
	 */
	private       String _val ;
	private       String _type;
	private       String _min ;
	/**
	 * 0 for an inclusive lower bound, -1 for an exclusive one; compared against compareTo results
	 * in the min() helpers, as _maxType is in max().
	 */
	private       int    _minType = 0;
	private       String _max ;
	private       int    _maxType = 0;
	/**
	 * When false, when() inverts the result of check().
	 */
	private final boolean   _case;
	/**
	 * Resolves what the key refers to and returns the raw test result before _case is applied. The
	 * lowercased key is first run through TextCalclation; only when the result comes back equal to
	 * the key text is it read as key notation.
	 */
	private boolean check(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException {
		String key  = _key.toLowerCase();
		DataBeanIF bean = pmBean;
		Object obj;
		// A fresh calculator is built on each call and given this call's parameter, response and
		// bean.
		TextCalclation calc = new TextCalclation(null);
		calc.setParameter(pmParm);
		calc.setResponse(pmRess);
		calc.setBean(pmBean);
		obj = calc.calc(key);
		// A result different from the key means it was recognised as a text expression, and that
		// computed value is compared directly by the final else.
		if (key.equals(obj)) {
			//テキスト式と認められなかったのでキー表記と認識する。
			if (key.startsWith("{@") && key.endsWith("}")) {
				//テキスト式ではなかった場合、{}は削除しておく。
				key = key.substring(1, key.length()-1);
			}
			// Authority and bean-state keys answer from the current user or bean and ignore val
			// and bounds. They require _type "ne", which the constructor sets when neither val nor
			// bounds are given; any other type raises UnsupportedOperationException. The authority
			// name is cut from the lowercased key, so "{@hasauthority:Admin}" checks "admin".
			if (key.startsWith("@hasnotgroupauthority:")) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				UserInfo user = UserInfo.getUserInfo();
				return !user.hasGroupAuthority(key.substring("@hasnotgroupauthority:".length()));
			} else
			if (key.startsWith("@hasgroupauthority:")) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				UserInfo user = UserInfo.getUserInfo();
				return user.hasGroupAuthority(key.substring("@hasgroupauthority:".length()));
			} else
			if (key.startsWith("@hasnotauthority:")) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				UserInfo user = UserInfo.getUserInfo();
				return !user.hasAuthority(key.substring("@hasnotauthority:".length()));
			} else
			if (key.startsWith("@hasauthority:")) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				UserInfo user = UserInfo.getUserInfo();
				return user.hasAuthority(key.substring("@hasauthority:".length()));
			} else
			if ("@isnotcreated".equals(key)) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				// A missing bean counts as not created; @iscreated below returns false for a null
				// bean, so the pair stay complementary, as do the updated keys.
				return bean == null || !bean.isCreated();
			} else
			if ("@iscreated".equals(key)) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				if (bean != null && bean.isCreated()) {
					return true;
				} else {
					return false;
				}
			} else
			if ("@isnotupdated".equals(key)) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				return bean == null || !bean.isUpdated();
			} else
			if ("@isupdated".equals(key)) {
				if (!"ne".equals(_type)) {
					throw new UnsupportedOperationException(key + "にtype属性は使用できません - " + _type);
				}
				if (bean != null && bean.isUpdated()) {
					return true;
				} else {
					return false;
				}
			} else
			if (key.startsWith("@val:")) {
				// @val: compares the literal text after the prefix as written, not a bean field.
				obj = (_key.startsWith("{") ? _key.substring(1, _key.length() - 1) : _key).substring("@val:".length());
				// The literal is cut from the original-case _key, so its letter case is kept:
				// "{@val:ABC}" yields "ABC".
				return check(pmParm, pmRess, bean, obj);
			} else {
				// For ordinary keys CommandUtil picks the bean and field from the original _key; a
				// command-text key is resolved through CommandUtil.getVal, otherwise the field is
				// read from that bean, giving null when there is no bean.
				bean = CommandUtil.getBaseBean(bean, _key);
				key = CommandUtil.getKey(_key);
				if (CommandUtil.isCommandText(key)) {
					obj = CommandUtil.getVal(pmParm, pmRess, bean, key);
				} else {
					obj = bean == null ? null:bean.getObject(key);
				}
				return check(pmParm, pmRess, bean, obj);
			}
		} else {
			return check(pmParm, pmRess, bean, obj);
		}
	}
	/**
	 * Compares a resolved key value with val, min and max. List values are flattened first, then
	 * each configured bound is checked, and only a value that passes them reaches the operator
	 * tests at the end.
	 */
	private boolean check(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean, Object pmObje) throws RuleException {
		Object obj = pmObje;
		int i;
		// Rows that are null or have no SELECTED are skipped, and a list with no selection becomes
		// null. Example: rows "A", none, "C" give "A,C", which eq compares as text and like can
		// search.
		if (obj instanceof ListBeanIF) {
			//選択済みの値をカンマ区切りで連結する。
			StringBuilder tmp = null;
			ListBeanIF              list;
			ListBeanIF.SubListBeanIF   sub;
			list = (ListBeanIF)obj;
			for (i = 0; i < list.getSize(); i++) {
				sub = list.get(i);
				if (sub == null) {
					continue;
				}
				if (sub.getString("SELECTED") == null) {
					continue;
				}
				if (tmp == null) {
					tmp = new StringBuilder(sub.getString("SELECTED"));
				} else {
					tmp.append(",");
					tmp.append(sub.getString("SELECTED"));
				}
			}
			if (tmp == null) {
				obj = null;
			} else {
				obj = tmp.toString();
			}
		}
		Object val;
		Object min;
		Object max;
		TextCalclation calc = new TextCalclation(null);
		calc.setParameter(pmParm);
		calc.setResponse(pmRess);
		calc.setBean(pmBean);
		// val, min and max are resolved alike: a text expression gives its computed value, command
		// text is fetched through CommandUtil, and anything else is kept as the literal string.
		// Only val gets list flattening, so a list returned for min or max reaches the range
		// helpers unchanged.
		if (_val == null) {
			val = null;
		} else {
			val = calc.calc(_val);
			if (_val.equals(val)) {
				//変数名と認められなかったのでキー表記と認識する。
				if (CommandUtil.isCommandText(_val)) {
					//コマンド表記なので値を取得する。
					val = CommandUtil.getVal(pmParm, pmRess, pmBean, _val);
					// The list is flattened like the data value, so a command returning a
					// selection list can be compared with eq as text, "A,C" against "A,C".
					if (val instanceof ListBeanIF) {
						StringBuilder tmp = null;
						ListBeanIF              list;
						ListBeanIF.SubListBeanIF   sub;
						list = (ListBeanIF)val;
						for (i = 0; i < list.getSize(); i++) {
							sub = list.get(i);
							if (sub == null) {
								continue;
							}
							if (sub.getString("SELECTED") == null) {
								continue;
							}
							if (tmp == null) {
								tmp = new StringBuilder(sub.getString("SELECTED"));
							} else {
								tmp.append(",");
								tmp.append(sub.getString("SELECTED"));
							}
						}
						if (tmp == null) {
							val = null;
						} else {
							val = tmp.toString();
						}
					}
				} else {
					//固定値として扱う。
					val = _val;
				}
			}
		}
		if (_min == null || _min.length() == 0) {
			min = null;
		} else {
			min = calc.calc(_min);
			if (_min.equals(min)) {
				//変数名と認められなかったのでキー表記と認識する。
				if (CommandUtil.isCommandText(_min)) {
					//コマンド表記なので値を取得する。
					min = CommandUtil.getVal(pmParm, pmRess, pmBean, _min);
				} else {
					//固定値として扱う。
					min = _min;
				}
			}
		}
		if (_max == null || _max.length() == 0) {
			max = null;
		} else {
			max = calc.calc(_max);
			if (_max.equals(max)) {
				//変数名と認められなかったのでキー表記と認識する。
				if (CommandUtil.isCommandText(_max)) {
					//コマンド表記なので値を取得する。
					max = CommandUtil.getVal(pmParm, pmRess, pmBean, _max);
				} else {
					//固定値として扱う。
					max = _max;
				}
			}
		}
		// The bound applies according to the configured text, not its resolved value: a configured
		// min with a null data value fails, but a min that resolves to null does not restrict.
		if (_min != null && _min.length() != 0) {
			if (obj == null && min != null) {
				return false;
			}
			try {
				// The comparison type is chosen by the data value and min is converted to it. A
				// String value is parsed as a BigDecimal, so "12.5" compares numerically, while a
				// non-numeric string throws NumberFormatException; that and every other failure
				// here, including the unsupported-type exception, is rethrown as RuleException.
				if (obj != null && min != null) {
					if (obj instanceof java.sql.Timestamp) {
						if (!min((java.sql.Timestamp) obj, min)) {
							return false;
						}
					} else
					if (obj instanceof java.sql.Date) {
						if (!min((java.sql.Date) obj, min)) {
							return false;
						}
					} else
					if (obj instanceof java.sql.Time) {
						if (!min((java.sql.Time) obj, min)) {
							return false;
						}
					} else
					if (obj instanceof     Number) {
						if (!min((Number) obj, min)) {
							return false;
						}
					} else
					if (obj instanceof     String) {
						if (!min(new BigDecimal((String) obj), min)) {
							return false;
						}
					} else {
						throw new UnsupportedOperationException("範囲比較にサポートされないデータ型です - " + obj.getClass().getName());
					}
				}
			} catch (Exception ex) {
				String eTxt = "[実装の問題]最小値の比較に失敗しました";
				String help = "(conditionの設定を見直してください)";
				throw new RuleException(ex, eTxt + help + " - data = " + obj + ", min = " + _min);
			}
		}
		// Same rule as the lower bound; both bounds must hold, so a value outside either returns
		// false before the operator tests.
		if (_max != null && _max.length() != 0) {
			if (obj == null && max != null) {
				return false;
			}
			try {
				if (obj != null && max != null) {
					if (obj instanceof     Number) {
						if (!max((Number) obj, max)) {
							return false;
						}
					} else
					if (obj instanceof java.sql.Timestamp) {
						if (!max((java.sql.Timestamp) obj, max)) {
							return false;
						}
					} else
					if (obj instanceof java.sql.Date) {
						if (!max((java.sql.Date) obj, max)) {
							return false;
						}
					} else
					if (obj instanceof java.sql.Time) {
						if (!max((java.sql.Time) obj, max)) {
							return false;
						}
					} else
					if (obj instanceof String) {
						if (!max(new BigDecimal((String)obj), max)) {
							return false;
						}
					} else {
						throw new UnsupportedOperationException("範囲比較にサポートされないデータ型です - " + obj.getClass().getName());
					}
				}
			} catch (Exception ex) {
				String eTxt = "[実装の問題]最大値の比較に失敗しました";
				String help = "(conditionの設定を見直してください)";
				throw new RuleException(ex, eTxt + help + " - data = " + obj + " max = " + _max);
			}
		}
		// Any configured bound has passed by now. With no _val and no bounds, eq and ne test
		// whether obj is empty, and a like type with a NULL val is true exactly when obj is null.
		if (_val == null) {
			if (_min == null && _max == null) {
				if ("eq".equals(_type)) {
					return eq(obj, val);
				} else
				if ("ne".equals(_type)) {
					return !eq(obj, val);
				} else
				if (val == null) {
					if (obj == null) {
						return true;
					} else {
						return false;
					}
				} else {
					if (obj == null) {
						return false;
					} else {
						throw new UnsupportedOperationException("[未対応]未対応の比較演算子です - " + _type);
					}
				}
			} else {
				// Range conditions, ge/gt/le/lt included, end here with true because the bound
				// checks above already returned false on failure.
				return true;
			}
		} else {
			// val is the resolved value here, which a command may have turned into null even
			// though _val was set.
			if ("eq".equals(_type)) {
				return eq(obj, val);
			} else
			if ("ne".equals(_type)) {
				return !eq(obj, val);
			} else
			if (val == null) {
				if (obj == null) {
					return true;
				} else {
					return false;
				}
			} else {
				if (obj == null) {
					return false;
				} else
				if ("like".equals(_type)) {
					// The like types compare string forms with contains, startsWith or endsWith,
					// and the not_ types negate them. Example: obj "ABC123", val "C1": like is
					// true, like% and %like are false.
					return obj.toString().contains(val.toString());
				} else
				if ("not_like".equals(_type)) {
					return !obj.toString().contains(val.toString());
				} else
				if ("like%".equals(_type)) {
					return obj.toString().startsWith(val.toString());
				} else
				if ("not_like%".equals(_type)) {
					return !obj.toString().startsWith(val.toString());
				} else
				if ("%like".equals(_type)) {
					return obj.toString().endsWith(val.toString());
				} else
				if ("%not_like".equals(_type)) {
					return !obj.toString().endsWith(val.toString());
				} else {
					throw new UnsupportedOperationException("[未対応]未対応の比較演算子です - " + _type);
				}
			}
		}
	}
	/**
	 * Lower-bound test: both sides are converted through SimpleDataConverter and the data passes
	 * when min.compareTo(val) <= _minType, that is min <= val for 0 and min < val for -1. Any
	 * failure becomes UnsupportedOperationException, which the caller wraps in RuleException.
	 */
	private boolean min(java.sql.Timestamp pmObj, Object pmMin) {
		java.sql.Timestamp val;
		java.sql.Timestamp min;
		try {
			val = (java.sql.Timestamp)SimpleDataConverter.conversion(java.sql.Timestamp.class.getName(), pmObj);
			min = (java.sql.Timestamp)SimpleDataConverter.conversion(java.sql.Timestamp.class.getName(), pmMin);
			if (min.compareTo(val) <= _minType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new UnsupportedOperationException("java.sql.Timestampへ変換できません - min = " + _min);
		}
	}
	/**
	 * Date form of the lower-bound test above; only the target type differs.
	 */
	private boolean min(java.sql.Date pmObj, Object pmMin) {
		java.sql.Date val;
		java.sql.Date min;
		try {
			val = (java.sql.Date)SimpleDataConverter.conversion(java.sql.Date.class.getName(), pmObj);
			min = (java.sql.Date)SimpleDataConverter.conversion(java.sql.Date.class.getName(), pmMin);
			if (min.compareTo(val) <= _minType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new UnsupportedOperationException("java.sql.Dateへ変換できません - min = " + _min);
		}
	}
	/**
	 * Time form of the same lower-bound test.
	 */
	private boolean min(java.sql.Time pmObj, Object pmMin) {
		java.sql.Time val;
		java.sql.Time min;
		try {
			val = (java.sql.Time)SimpleDataConverter.conversion(java.sql.Time.class.getName(), pmObj);
			min = (java.sql.Time)SimpleDataConverter.conversion(java.sql.Time.class.getName(), pmMin);
			if (min.compareTo(val) <= _minType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new UnsupportedOperationException("java.sql.Timeへ変換できません - min = " + _min);
		}
	}
	/**
	 * Numeric lower bound on BigDecimal, whose compareTo ignores scale, so 10.00 meets an
	 * inclusive min of "10". With gt, min "10" against 10 gives compareTo 0, and 0 <= -1 is false,
	 * so the value is rejected. This form keeps the cause.
	 */
	private boolean min(Number pmObj, Object pmMin) {
		BigDecimal     val;
		BigDecimal min;
		try {
			val = (BigDecimal)SimpleDataConverter.conversion(BigDecimal.class.getName(), pmObj);
			min = (BigDecimal)SimpleDataConverter.conversion(BigDecimal.class.getName(), pmMin);
			if (min.compareTo(val) <= _minType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			throw new UnsupportedOperationException("BigDecimalへ変換できません - min = " + _min,ex);
		}
	}
	/**
	 * Upper-bound test, mirrored: passes when val.compareTo(max) <= _maxType, so 0 allows val
	 * equal to max and -1 needs val below it. Failures become RuleException here, and the caller's
	 * catch wraps it once more.
	 */
	private boolean max(java.sql.Timestamp pmObj, Object pmMax) throws RuleException {
		java.sql.Timestamp val;
		java.sql.Timestamp max;
		try {
			val = (java.sql.Timestamp)SimpleDataConverter.conversion(java.sql.Timestamp.class.getName(), pmObj);
			max = (java.sql.Timestamp)SimpleDataConverter.conversion(java.sql.Timestamp.class.getName(), pmMax);
			if (val.compareTo(max) <= _maxType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			String eTxt = "[実装の問題]最小値の比較に失敗しました";
			String help = "(conditionの設定を見直してください)";
			throw new RuleException(eTxt + help + " - max = " + _max);
		}
	}
	/**
	 * Date form of the upper-bound test above.
	 */
	private boolean max(java.sql.Date pmObj, Object pmMax) throws RuleException {
		java.sql.Date val;
		java.sql.Date max;
		try {
			val = (java.sql.Date)SimpleDataConverter.conversion(java.sql.Date.class.getName(), pmObj);
			max = (java.sql.Date)SimpleDataConverter.conversion(java.sql.Date.class.getName(), pmMax);
			if (val.compareTo(max) <= _maxType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			String eTxt = "[実装の問題]最小値の比較に失敗しました";
			String help = "(conditionの設定を見直してください)";
			throw new RuleException(eTxt + help + " - max = " + _max);
		}
	}
	/**
	 * Time form of the same upper-bound test.
	 */
	private boolean max(java.sql.Time pmObj, Object pmMax) throws RuleException {
		java.sql.Time val;
		java.sql.Time max;
		try {
			val = (java.sql.Time)SimpleDataConverter.conversion(java.sql.Time.class.getName(), pmObj);
			max = (java.sql.Time)SimpleDataConverter.conversion(java.sql.Time.class.getName(), pmMax);
			if (val.compareTo(max) <= _maxType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			String eTxt = "[実装の問題]最小値の比較に失敗しました";
			String help = "(conditionの設定を見直してください)";
			throw new RuleException(eTxt + help + " - max = " + _max);
		}
	}
	/**
	 * Numeric upper bound: with le and val "100", data 100.5 gives compareTo 1, and 1 <= 0 is
	 * false, so the condition fails.
	 */
	private boolean max(     Number pmObj, Object pmMax) throws RuleException {
		BigDecimal     val;
		BigDecimal max;
		try {
			val = (BigDecimal)SimpleDataConverter.conversion(BigDecimal.class.getName(), pmObj);
			max = (BigDecimal)SimpleDataConverter.conversion(BigDecimal.class.getName(), pmMax);
			if (val.compareTo(max) <= _maxType) {
				return true;
			} else {
				return false;
			}
		} catch (Exception ex) {
			String eTxt = "[実装の問題]最小値の比較に失敗しました";
			String help = "(conditionの設定を見直してください)";
			throw new RuleException(eTxt + help + " - max = " + _max);
		}
	}
	/**
	 * Null-aware text equality: null and Values.NValue count as the same empty value, otherwise
	 * the two toString() forms must match exactly. Example: Integer 5 equals "5", but BigDecimal
	 * 5.0 does not.
	 */
	private boolean eq(Object pmObj1, Object pmObj2) {
		boolean isNull1;
		boolean isNull2;
		isNull1 = (pmObj1 == null || pmObj1 instanceof Values.NValue);
		isNull2 = (pmObj2 == null || pmObj2 instanceof Values.NValue);
		if (isNull1) {
			if (isNull2) {
				return true;
			} else {
				return false;
			}
		}
		if (isNull2) {
			return false;
		}
		// Comparing text lets values of different types match, such as a number from the bean and
		// a literal string from the config.
		if (pmObj1.toString().equals(pmObj2.toString())) {
			return true;
		} else {
			return false;
		}
	}
}

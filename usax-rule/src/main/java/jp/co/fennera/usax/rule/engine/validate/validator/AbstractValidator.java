package jp.co.fennera.usax.rule.engine.validate.validator;

import java.math.BigDecimal;
import java.sql.Date;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.validate.ValidatorIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.rule.util.MessageUtil;
import jp.co.fennera.usax.rule.util.condition.Conditioner;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;

/**
 * Base class for validators.
 */
public abstract class AbstractValidator implements ValidatorIF {
	/** Rule key holding the condition under which the rule applies */
	static final String RULE_WHEN = "when";

	/**
	 * Attribute resource of the bean being validated
	 */
	protected AttributeResourceIF _resource;
	
	/**
	 * Rule definition of this validator
	 */
	protected Map<String, Object> _rule;
	
	/**
	 * Bean being validated
	 */
	protected DataBeanIF _bean;

	/**
	 * Returns a list entry of the rule.
	 * @param pmCode rule key
	 * @return list of settings
	 */
	public final List<Map<String, Object>> getConfList(String pmCode) {
		// Unchecked cast; a rule entry of another type fails only when the caller uses the
		// elements.
		return (List<Map<String, Object>>)_rule.get(pmCode);
	}

	/**
	 * Returns a map entry of the rule.
	 * @param pmCode rule key
	 * @return settings
	 */
	public final Map<String, String> getConf(String pmCode) {
		// Unchecked cast; callers expect string values, and a non-string value fails only when it
		// is read.
		return (Map<String, String>)_rule.get(pmCode);
	}

	/**
	 * Returns the rule definition.
	 * @return rule definition
	 */
	public final Map<String, Object> getRule() {
		return _rule;
	}

	/**
	 * Sets the rule definition.
	 * @param pmRule	rule definition
	 */
	@Override
	public final void setRule(Map<String, Object> pmRule) {
		_rule = pmRule;
	}

	/**
	 * Returns the bean being validated.
	 * @return bean
	 */
	public final DataBeanIF getBean() {
		return _bean;
	}

	/**
	 * Validates the given bean.
	 * @param pmBean bean to validate
	 * @param pmCode rule key
	 * @param pmText rule text
	 * @return validation result
	 * @throws RuleException RuleException
	 */
	@Override
	public boolean execute(
						DataBeanIF pmBean,
						String pmCode,
						String pmText
				) throws RuleException {
		// The bean and its resource are stored in fields before delegating, so helpers such as
		// addMessage and the get*Property methods read whichever bean was passed last; one
		// instance is not suited to validating two beans at once.
		_resource = pmBean.getAttributeResource();
		_bean = pmBean;
		return execute(pmCode, pmText);
	}

	/**
	 * Validates the current bean.
	 * @param pmCode rule key
	 * @param pmText rule text
	 * @return validation result
	 * @throws RuleException RuleException
	 */
	protected abstract boolean execute(String pmCode, String pmText) throws RuleException;

	/**
	 * Adds an error message.
	 * @param pmMsg message key
	 * @param pmKey item key
	 * @param pmOpt message arguments
	 * @throws RuleException in MessageUtil#addError
	 */
	protected void addMessage(
						String pmMsg, String pmKey, String[] pmOpt
				) throws RuleException {
		MessageUtil.addError(_rule, null, null, _bean, pmMsg, pmKey, pmOpt);
	}

	/**
	 * Adds an error message without arguments.
	 * @param pmMsg message key
	 * @param pmKey item key
	 * @throws RuleException in MessageUtil#addError
	 */
	protected void addMessage(
						String pmMsg, String pmKey
				) throws RuleException {
		// An empty argument array stands for a message with no arguments.
		addMessage(pmMsg, pmKey, new String[0]);
	}

	/**
	 * Marks the given items as message fields.
	 * @param pmKeys item keys
	 * @throws RuleException in MessageUtil#addField
	 */
	protected void addMessageField(
				String[] pmKeys
			) throws RuleException {
		MessageUtil.addField(_bean, pmKeys);
	}

	/**
	 * Marks the given item as a message field.
	 * @param pmKey item key
	 * @throws RuleException in MessageUtil#addField
	 */
	protected void addMessageField(
				String pmKey
			) throws RuleException {
		MessageUtil.addField(_bean, pmKey);
	}

	/**
	 * Reads a decimal setting, resolving command text against the bean.
	 * @param pmRule settings
	 * @param pmCode setting key
	 * @param pmMode 1 if the setting is required
	 * @return value, or null if absent and not required
	 * @throws RuleException RuleException
	 */
	protected BigDecimal getDecimalProperty(
							Map<String, String> pmRule,
							String pmCode, int pmMode
					) throws RuleException {
		BigDecimal ret;
		// containsKey rather than a null check, so a key present with a null value counts as set
		// and goes on to parsing instead of being treated as absent.
		if (pmRule.containsKey(pmCode)) {
			String tmp = pmRule.get(pmCode);
			if (CommandUtil.isCommandText(tmp)) {
				// Command text is evaluated against the current bean, so execute must have stored
				// it first.
				Object dat = CommandUtil.getVal(null, null, _bean, tmp);
				try {
					if (dat instanceof BigDecimal) {
						ret = (BigDecimal)dat;
					} else {
						// String.valueOf turns a null command result into the text "null", which
						// BigDecimal rejects, so a missing value surfaces as a RuleException here.
						ret = new BigDecimal(String.valueOf(dat));
					}
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306fBigDecimal\u3067\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f - " + pmRule
								);
				}
			} else {
				try {
					// A null value stored under the key reaches the catch and is reported like
					// non-numeric text.
					ret = new BigDecimal(tmp);
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306f\u6570\u5024\u3067\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044 - " + pmRule
								);
				}
			}
		} else {
			// Only mode 1 makes the setting required; any other value makes it optional.
			if (pmMode == 1) {
				throw new RuleException(
								"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306e\u8a2d\u5b9a\u306f\u5fc5\u9808\u3067\u3059 - " + pmRule
							);
			}
			ret = null;
		}
		return ret;
	}

	/**
	 * Reads a date setting, resolving command text against the bean.
	 * @param pmRule settings
	 * @param pmCode setting key
	 * @param pmMode 1 if the setting is required
	 * @return value, or null if absent and not required
	 * @throws RuleException RuleException
	 */
	protected Date getDateProperty(
							Map<String, String> pmRule,
							String pmCode, int pmMode
					) throws RuleException {
		Date ret;
		if (pmRule.containsKey(pmCode)) {
			String tmp = pmRule.get(pmCode);
			if (CommandUtil.isCommandText(tmp)) {
				Object dat = CommandUtil.getVal(null, null, _bean, tmp);
				try {
					if (dat instanceof Date) {
						ret = (Date)dat;
					} else {
						// Non-Date command results are converted from text in yyyy-MM-dd form,
						// e.g. 2020-01-31.
						ret = (Date)SimpleDataConverter.conversion(
											Date.class.getName(), "yyyy-MM-dd", dat
										);
					}
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306fDate\u3067\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f - " + pmRule
								);
				}
			} else {
				try {
					// Literal settings must use the same yyyy-MM-dd form as converted command
					// results.
					ret = (Date)SimpleDataConverter.conversion(
										Date.class.getName(), "yyyy-MM-dd", tmp
									);
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306f\u65e5\u4ed8\u3067\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044 - " + pmRule
								);
				}
			}
		} else {
			if (pmMode == 1) {
				throw new RuleException(
								"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306e\u8a2d\u5b9a\u306f\u5fc5\u9808\u3067\u3059 - " + pmRule
							);
			}
			ret = null;
		}
		return ret;
	}

	/**
	 * Reads an integer setting, resolving command text against the bean.
	 * @param pmRule settings
	 * @param pmCode setting key
	 * @param pmMode 1 if the setting is required
	 * @return value, or -1 if absent and not required
	 * @throws RuleException RuleException
	 */
	protected Integer getIntProperty(
							Map<String, String> pmRule,
							String pmCode, int pmMode
					) throws RuleException {
		int ret;
		if (pmRule.containsKey(pmCode)) {
			String tmp = pmRule.get(pmCode);
			if (CommandUtil.isCommandText(tmp)) {
				Object dat = CommandUtil.getVal(null, null, _bean, tmp);
				try {
					if (dat instanceof Integer) {
						ret = (Integer)dat;
					} else {
						ret = Integer.parseInt(String.valueOf(dat));
					}
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306fInteger\u3067\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f - " + pmRule
								);
				}
			} else {
				try {
					// Reads the map again rather than reusing tmp; both give the same string. A
					// missing value or a null string lands in the catch and becomes a
					// RuleException.
					ret = Integer.parseInt(pmRule.get(pmCode));
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306f\u6570\u5024\u3067\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044 - " + pmRule
								);
				}
			}
		} else {
			if (pmMode == 1) {
				throw new RuleException(
								"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306e\u8a2d\u5b9a\u306f\u5fc5\u9808\u3067\u3059 - " + pmRule
							);
			}
			// An absent optional setting yields -1, so callers cannot tell it apart from a
			// configured -1.
			ret = -1;
		}
		return ret;
	}

	/**
	 * Reads a boolean setting, resolving command text against the bean.
	 * @param pmRule settings
	 * @param pmCode setting key
	 * @param pmMode 1 if the setting is required
	 * @return value, or false if absent and not required
	 * @throws RuleException RuleException
	 */
	protected Boolean getBoolProperty(
							Map<String, String> pmRule,
							String pmCode, int pmMode
					) throws RuleException {
		boolean ret;
		if (pmRule.containsKey(pmCode)) {
			String tmp = pmRule.get(pmCode);
			if (CommandUtil.isCommandText(tmp)) {
				Object dat = CommandUtil.getVal(null, null, _bean, tmp);
				try {
					if (dat instanceof Boolean) {
						ret = (Boolean)dat;
					} else if (dat instanceof BigDecimal) {
						// A numeric command result counts as true only when strictly positive: 0
						// and negative values give false, e.g. 0.5 gives true and -1 gives false.
						ret = ((BigDecimal)dat).compareTo(BigDecimal.ZERO) > 0;
					} else if (dat instanceof Integer) {
						ret = (Integer)dat > 0;
					} else {
						// Anything other than "true" (ignoring case), including null, parses to
						// false rather than failing, so this branch does not throw for unexpected
						// text.
						ret = Boolean.parseBoolean(String.valueOf(dat));
					}
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306fBoolean\u3067\u306e\u53d6\u5f97\u306b\u5931\u6557\u3057\u307e\u3057\u305f - " + pmRule
								);
				}
			} else {
				try {
					// Boolean.valueOf never throws for a string, so a misspelt literal such as
					// "yes" silently becomes false.
					ret = Boolean.valueOf(tmp);
				} catch (Exception ex) {
					throw new RuleException(ex,
									"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306ftrue|false\u3067\u8a2d\u5b9a\u3057\u3066\u304f\u3060\u3055\u3044 - " + pmRule
								);
				}
			}
		} else {
			if (pmMode == 1) {
				throw new RuleException(
								"[\u5b9f\u88c5\u306e\u554f\u984c]" + pmCode + "\u306e\u8a2d\u5b9a\u306f\u5fc5\u9808\u3067\u3059 - " + pmRule
							);
			}
			// An absent optional setting reads as false, the same as an explicit "false".
			ret = Boolean.FALSE;
		}
		return ret;
	}

	/**
	 * Checks whether the rule applies to the current bean.
	 * @param pmRule settings
	 * @return true if there is no condition or the condition holds
	 * @throws RuleException RuleException
	 */
	protected boolean visible(Map<String, String> pmRule) throws RuleException {
		if (pmRule.containsKey(RULE_WHEN)) {
			String tmp = pmRule.get(RULE_WHEN);
			// A "when" key with a null value is ignored, so the rule still applies.
			if (tmp != null) {
				// The condition is evaluated against the bean stored by execute.
				return new Conditioner(tmp, true).when(_bean);
			}
		}
		return true;
	}

	protected AbstractValidator() {}

	/**
	 * debug
	 */
	protected final DebuggerIF log = DebuggerFactory.get();
 
	/**
	 * Signals a validation error.
	 */
	public static class ValidateError extends RuleException  {
		/**
		 * Fixed serial version for this exception class.
		 */
		private static final long serialVersionUID = 2016L;
		public ValidateError() {
			super("validate error");
		}
	}
}

/*
 * Exception for rule-layer failures; both constructors pass straight to USAXException, one with a
 * cause and a message, one with a message alone.
 */
package jp.co.fennera.usax.rule;

import jp.co.fennera.usax.USAXException;

/**
 * URDBで発生する例外。<br>
 * 
 */
public class RuleException extends USAXException {
	private static final long serialVersionUID = 2015L;

	public RuleException(final Throwable pmCore, final String pmText) {
		super(pmCore, pmText);
	}

	public RuleException(final String pmText) {
		super(pmText);
	}
}

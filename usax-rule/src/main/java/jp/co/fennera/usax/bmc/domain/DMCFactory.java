/*
 * Creates a domain model component from a fully qualified class name by loading the class and
 * calling its public no-argument constructor.
 */
package jp.co.fennera.usax.bmc.domain;

import java.lang.reflect.Constructor;

import jp.co.fennera.usax.rule.RuleException;

public class DMCFactory {

	/**
	 * DMCを生成します。
	 * @param pmName クラス名(FQDN)
	 * @return DMCIF
	 * @exception RuleException
	 */
	public static DMCIF create(final String pmName) throws RuleException {
		try {
			final Class<?> cls = Class.forName(pmName);
			Constructor<?> con = cls.getConstructor();
			// An unknown class, a missing constructor, a throwing constructor or a failed cast is
			// wrapped in a RuleException with the name appended.
			return (DMCIF) con.newInstance();
		} catch (final Exception ex) {
			throw new RuleException(ex, new StringBuilder(256).append("DMC\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f - ").append(pmName).toString());
		}
	}

	private DMCFactory() {}
}

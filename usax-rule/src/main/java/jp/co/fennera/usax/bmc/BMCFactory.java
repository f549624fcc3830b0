/*
 * Builds a business model component for one attribute key of a data bean. It looks the key up in
 * the bean's attribute resource, loads the class named by that attribute, and calls its public
 * no-argument constructor.
 */
package jp.co.fennera.usax.bmc;

import java.lang.reflect.Constructor;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;

public class BMCFactory {
	/**
	 * BMCを生成します。
	 * @param pmBase DomainModel
	 * @param pmCode Attributeのキー名（ModelID）
	 * @return BMCIF
	 * @exception RuleException
	 */
	public static BMCIF create(final DataBeanIF pmBase, final String pmCode) throws RuleException {
		final AttributeResourceIF attr = pmBase.getAttributeResource();
		try {
			// The IllegalArgumentException thrown here is caught just below, so a missing key,
			// like any other failure, reaches the caller as a RuleException with pmCode appended.
			if (! attr.hasAttribute(pmCode)) {
				throw new IllegalArgumentException("\u6307\u5b9a\u3055\u308c\u305fID\u304c\u898b\u3064\u304b\u308a\u307e\u305b\u3093");
			}
			final Class<?> cls = Class.forName(attr.getAttribute(pmCode).getName());
			final Constructor<?> con = cls.getConstructor();
			// A class that does not implement BMCIF fails this cast, and that failure is wrapped
			// in the same way.
			return (BMCIF) con.newInstance();
		} catch (final Exception ex) {
			throw new RuleException(ex, new StringBuilder(256).append("BMC\u306e\u751f\u6210\u306b\u5931\u6557\u3057\u307e\u3057\u305f - ").append(pmCode).toString());
		}
	}

	/**
	 * No instances: only the static create method is meant to be used.
	 */
	private BMCFactory() {}

}

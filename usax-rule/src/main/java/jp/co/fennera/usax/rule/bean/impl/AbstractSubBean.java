/*
 * Base for row beans that hang under a parent data bean. data_init stores the parent, and
 * getAttributeResource asks that parent, falling back to the factory's resource until a parent is
 * set.
 */
package jp.co.fennera.usax.rule.bean.impl;

import java.io.Serializable;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;

@USAXAnnotations.UnSupportedAttribute public abstract class AbstractSubBean extends DataBean implements DataBeanIF.SubBeanIF, Serializable {
	private DataBeanIF _parent;

	@Override
	public AttributeResourceIF getAttributeResource() throws RuleException {
		if (_parent == null) {
			return AttributeResourceFactory.get();
		}
		return _parent.getAttributeResource();
	}

	@Override
	public DataBeanIF getParentBean() {
		return _parent;
	}

	@Override
	public void data_init(DataBeanIF pmHead) throws RuleException {
		_parent = pmHead;
	}
	
	@Override
	public DataBeanIF.SubBeanIF clone() throws CloneNotSupportedException {
        // The copy comes from super.clone, so it keeps a reference to the same parent bean as the
        // original.
        return (DataBeanIF.SubBeanIF)super.clone();
	}
	
	private static final long serialVersionUID = -2019;
}

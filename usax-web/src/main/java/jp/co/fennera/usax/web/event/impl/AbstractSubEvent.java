/*
 * Makes a sub-list entry behave as an event. getParentEvent finds the nearest enclosing EventIF by
 * walking up parent beans, and isLoading reads that event's loading state. compareValue uses
 * isLoading so that changes are only recorded during a load. Each instance owns a
 * ScreenLock.SubLock bound to itself, and clone gives the copy its own rebound lock. Subclasses
 * supply command handling and loading.
 */
package jp.co.fennera.usax.web.event.impl;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.DataBean;
import jp.co.fennera.usax.rule.bean.impl.ListBean;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;
import jp.co.fennera.usax.rule.engine.RuleEngineFactory;
import jp.co.fennera.usax.rule.engine.RuleEngineIF;
import jp.co.fennera.usax.web.event.EventIF;
import jp.co.fennera.usax.web.event.io.ScreenLockIF;
import jp.co.fennera.usax.web.event.io.impl.ScreenLock;

@USAXAnnotations.UnSupportedAttribute
public abstract class AbstractSubEvent extends ListBean.SubListBean implements EventIF.SubEventIF {

	public ScreenLockIF.SubLockIF getSubCtrl() {
        return _ctrl;
    }
    
    public EventIF getParentEvent() {
    	DataBeanIF it = super.getParentBean();
    	// Climbs one parent at a time. It stops with null at a missing parent, or at the first
    	// ancestor that is neither an EventIF nor a sub-bean.
    	while (it != null) {
	        if (it instanceof EventIF) {
	            return (EventIF) it;
	        }
	        else if (!(it instanceof DataBeanIF.SubBeanIF)) {
	        	break;
	        }
	        it = ((DataBean.SubBean)it).getParentBean();
    	}
    	return null;
    }
    
    public RuleEngineIF getRuleEngine(String pmCode) throws RuleException {
    	return RuleEngineFactory.create(this, pmCode);
    }
    
    public abstract boolean data_command(String pmCmd) throws RuleException;
    
    public abstract void data_load() throws RuleException;
    
    protected void compareValue(String pmName, Object pmData) throws RuleException { 
    	// With no parent event, or one that is not loading, nothing is compared and the bean is
    	// never marked updated.
    	if (!isLoading()) {
    		return;
    	}
    	if (!super.isList(pmName)) {
    		super.compareValue(pmName, pmData);
    	}
    	else {
    		ListBeanIF list = super.getSubList(pmName);
    		// Selection lists are compared as a string. Null stays null and other objects go
    		// through String.valueOf, so Integer 3 becomes "3". A mismatch is logged only in
    		// development mode and always marks the bean updated.
    		if (list instanceof SelectionList) {
    			String value;
    			if (pmData instanceof String || pmData == null) {
    				value = (String)pmData;
    			}
    			else {
    				value = String.valueOf(pmData);
    			}
    			if (!((SelectionList)list).equals(value)) {
    				DebuggerIF log = DebuggerFactory.get();
    				if (log.isDevelopmentMode()) {
    					log.debug("(U)"+pmName, "["+list+"] -> ["+pmData+"]");
    				}
    				super.updated();
    			}
    		}
    		else {
    			super.compareValue(pmName, pmData);
    		}
    	}
    }
    
    /**
     * True only when a parent event exists and reports that it is loading.
     */
    protected boolean isLoading() {
    	EventIF e = getParentEvent();
    	if (e != null && e.isLoading()) {
    		return true;
    	}
    	return false;
    }

    
    /******************* suport factory method ***********************/

    
    public AbstractSubEvent(ListBeanIF pmParent) throws RuleException {
        super(pmParent);
    }
    
    public AbstractSubEvent() throws RuleException {
    	// Creates the entry with no parent list.
    	this(null);
    }
    
    
    /******************* override method ***********************/
    
    
    public DataBeanIF.SubBeanIF clone() throws CloneNotSupportedException {
    	// Gives the copy its own lock rather than the source's. Any failure while copying or
    	// binding the lock is reported as CloneNotSupportedException.
    	AbstractSubEvent ret = (AbstractSubEvent)super.clone();
        try {
            ret._ctrl = (ScreenLock.SubLock)_ctrl.clone();
            // The copy is bound to the clone, not to this source object.
            ret._ctrl.init(ret);
            return ret;
        } 
        catch(Exception ex) {
            throw new CloneNotSupportedException("[例外]複製に失敗しました");
        }
    }
    

    /******************* member variable ***********************/

    
    private static final long serialVersionUID = -2016L;
    
    /**
     * The lock is created during construction and bound to this instance.
     */
    ScreenLock.SubLock _ctrl = new ScreenLock.SubLock(this);
}

/*
 * A sub-event that does nothing: every command reports success and loading is empty, so it fits
 * where a sub-event is required but has no behaviour.
 */
package jp.co.fennera.usax.web.event.impl;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.RuleException;

@USAXAnnotations.UnSupportedAttribute
public class EmptySubEvent extends AbstractSubEvent {

	public boolean data_command(String pmCmd) throws RuleException {
		return true;
	}
	
	public void data_load() throws RuleException {
	}
	
    /******************* suport factory method ***********************/

	public EmptySubEvent() throws RuleException {
	}

	/******************* member variable ***********************/
	private static final long serialVersionUID = -2016L;
}

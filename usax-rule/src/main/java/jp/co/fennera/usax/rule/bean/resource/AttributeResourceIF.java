/*
 * Contract for a built set of attribute definitions and for each definition, plus the key names
 * the factory reads from definition XML.
 */
package jp.co.fennera.usax.rule.bean.resource;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;

public interface AttributeResourceIF {
	
	/**
	 * Base name of the shared definitions file, looked up with locale suffixes.
	 */
	static final String COMMON_RESOURCE = "Attribute";
	/**
	 * Root-element attribute naming the implementation class; also its key in the loaded map.
	 */
	static final String DEFAULT_CLASS = "controller";
	/**
	 * Root-element attribute listing comma-separated files to import.
	 */
	static final String EXTENDS = "import";
	
	Map<String, AttributeIF> getAttributeAll();
	
	AttributeIF getAttribute(final String pmId)
			throws RuleException;
	
	boolean hasAttribute(final String pmId);
	
	String[] getKeys();
	
	String getName();
	
	String toString();
	
	interface AttributeIF {
		
		static final String ID = "id";
		/**
		 * Names another entry whose parameters this one copies before its own values apply.
		 */
		static final String REF = "ref";
		
		static final String NAME = "name";
		static final String DATA_FORMAT = "dataformat";
		static final String DATA_TYPE = "datatype";
		static final String DATA_INIT = "datainit";
		
		static final String RULE_CONVERSION = "conversion";
		static final String RULE_VALIDATE = "validate";
		static final String RULE_VALUE = "value";
		static final String RULE_LABEL = "label";
		
		Map<String, Object> getConversion();
		
		Map<String, Object> getValidate();
		
		List<Map<String, Object>> getValues();
		
		String getLabel(final String pmKey);
		
		Map<String, Object> getParameterAll();
		
		Map<String, Object> getParameter(final String pmId);
		
		String getConf(final String pmId);
		
		String getName();
	}
}

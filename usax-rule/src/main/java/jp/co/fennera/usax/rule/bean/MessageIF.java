/*
 * Declares the message store bound to a data bean, which keeps plain messages, errors and field
 * names apart, each kind with its own add, has and list methods. Stores can be merged, cleared and
 * cloned. Forms taking a key and parameters may throw RuleException, while forms taking finished
 * text do not.
 */
package jp.co.fennera.usax.rule.bean;

import java.util.List;

import jp.co.fennera.usax.configuration.MessageResourceIF;
import jp.co.fennera.usax.rule.RuleException;

public interface MessageIF extends Cloneable {
	/**
	 * Read from the system property once, when the interface is initialized, so it follows the
	 * platform running the code.
	 */
	public final static String LINE_SEPARATOR = System.getProperty("line.separator");

	public MessageResourceIF getMessageResource() throws RuleException;

	/**
	 * AbstractDataBean.clone points a cloned Message at the cloned bean through its _core field.
	 */
	public DataBeanIF getDataBean();

	public void addMessage(String key, String param[]) throws RuleException;

	public void addMessage(String key, String param) throws RuleException;

	public void addMessage(List<String> msg);

	public void addMessage(String msg);

	public void reportMessage();

	public boolean hasMessage();

	public void addError(String key, String param[]) throws RuleException;

	public void addError(String key, String param) throws RuleException;

	public void addError(List<String> msg);

	public void addError(String msg);

	public void reportError();

	public boolean hasError();

	public void addField(List<String> names) throws RuleException;

	public void addField(String name) throws RuleException;

	public boolean hasField(String name) throws RuleException;

	public void addAll(MessageIF data) throws RuleException;

	public void clear() throws RuleException;

	public MessageIF clone() throws CloneNotSupportedException;

	public List<String> toArrayMessage();

	public List<String> toArrayError();

	public List<String> toArrayField();

	public List<String> toFields();

	@Override
	public String toString();
}

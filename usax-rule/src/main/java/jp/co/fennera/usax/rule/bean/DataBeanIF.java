/*
 * Declares a bean that stores values under string keys, read and written through typed getters and
 * setters, where a value may itself be a nested bean (SubBeanIF) or a list of row beans
 * (ListBeanIF). Change state is tracked through updated, isUpdated, isCreated and saved. A
 * SubBeanIF adds a link to its enclosing bean. The abstract implementation follows that link to
 * get attribute resources, to answer keys starting with "#" and to pass update marks upward.
 */
package jp.co.fennera.usax.rule.bean;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.util.common.Values;

public interface DataBeanIF extends Cloneable {
	public final static String CREATE_DATE = "CREATE_DATE";
	public final static String UPDATE_DATE = "UPDATE_DATE";

	public AttributeResourceIF getAttributeResource() throws RuleException;

	public MessageIF getMessage();

	public Boolean getBoolean(String key) throws RuleException;

	public void setBoolean(String key, Boolean data) throws RuleException;

	public BigDecimal getDecimal(String key) throws RuleException;

	public void setDecimal(String key, BigDecimal data) throws RuleException;

	public void addDecimal(String key, BigDecimal data) throws RuleException;

	public Integer getInteger(String key) throws RuleException;

	public void setInteger(String key, Integer data) throws RuleException;

	public void addInteger(String key, Integer data) throws RuleException;

	public Timestamp getDateTime(String key) throws RuleException;

	public void setDateTime(String key, Timestamp data) throws RuleException;

	public Date getDate(String key) throws RuleException;

	public void setDate(String key, java.sql.Date data) throws RuleException;

	public Time getTime(String key) throws RuleException;

	public void setTime(String key, java.sql.Time data) throws RuleException;

	public String getString(String key) throws RuleException;

	public void setString(String key, String data) throws RuleException;

	public byte[] getByte(String key) throws RuleException;

	public void setByte(String key, byte[] data) throws RuleException;

	public Values.BValue getBlob(String key) throws RuleException;

	public void setBlob(String key, Values.BValue data) throws RuleException;

	public void setBlobFile(String key, File file) throws RuleException;

	public Values.CValue getClob(String key) throws RuleException;

	public void setClob(String key, Values.CValue data) throws RuleException;

	public void setClob(String key, byte[] data) throws RuleException;

	public void setClobFile(String key, File file) throws RuleException;

	public SubBeanIF getSubBean(String key) throws RuleException;

	public void setSubBean(String key, SubBeanIF data) throws RuleException;

	public ListBeanIF getSubList(String key) throws RuleException;

	public void setSubList(String key, ListBeanIF data) throws RuleException;

	public Object getObject(String key) throws RuleException;

	public void setObject(String key, Object data) throws RuleException;

	/**
	 * In AbstractDataBean a key may start with "#" to query the parent bean, or hold several parts
	 * that walk through nested beans and list rows.
	 */
	public boolean hasKey(String key) throws RuleException;

	public String[] getKeys();

	public boolean isList(String key);

	public boolean isBean(String key);

	public boolean isBlob(String key);

	public boolean isClob(String key);

	public boolean isBinary(String key);

	public Map<String, Object> getAll();

	public void putAll(Map<String, Object> data) throws RuleException;

	/**
	 * AbstractDataBean closes blob and clob values before dropping its entries.
	 */
	public void clear();

	public DataBeanIF clone() throws CloneNotSupportedException;

	// 変更の有無をTrue、False
	public boolean isUpdated() throws RuleException;

	/**
	 * Marks this bean changed; in AbstractDataBean a sub bean also calls updated on its parent, so
	 * the mark climbs through every ancestor that is set.
	 */
	public void updated();

	public boolean isCreated();

	/**
	 * AbstractDataBean clears the update flag and sets the created flag here, so isCreated turns
	 * true after the first save.
	 */
	public void saved() throws RuleException;

	// SubBeanの場合、DataBeanとの違いはgetParentBeanが存在すること。
	interface SubBeanIF extends DataBeanIF {
		/**
		 * May be null for a detached sub bean; AbstractDataBean then answers hasKey("#") with
		 * false and falls back to the default attribute resource.
		 */
		public DataBeanIF getParentBean();

		/**
		 * AbstractDataBean.clone calls this on each nested bean it finds in a copied bean, passing
		 * that copy as the parent.
		 */
		public void data_init(DataBeanIF parent) throws RuleException;

		public void data_load() throws RuleException;

		/**
		 * Narrows the return type so cloning a sub bean yields a SubBeanIF without a cast.
		 */
		@Override
		public SubBeanIF clone() throws CloneNotSupportedException;
	}
}

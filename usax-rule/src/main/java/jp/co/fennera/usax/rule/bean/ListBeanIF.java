/*
 * Declares an ordered list of row beans kept under a key of a DataBeanIF. It offers index access,
 * lookup and removal by a regex on a sub key, sorting, and views of updated or deleted rows. Each
 * row (SubListBeanIF) is a sub bean that also knows its list and its row index.
 */
package jp.co.fennera.usax.rule.bean;

import java.util.List;

import jp.co.fennera.usax.rule.RuleException;

public interface ListBeanIF extends Cloneable {
	/**
	 * AbstractDataBean.hasKey upper-cases the path segment after a list and compares it with these
	 * names: UPDATED and DELETED switch to that row view, while USAX_SIZE and USAX_SORT must end
	 * the path and test for rows or a set sort.
	 */
	public final static String UPDATED = "UPDATED";
	public final static String DELETED = "DELETED";
	public final static String SIZE = "USAX_SIZE";
	public final static String SORT = "USAX_SORT";

	public interface SubListBeanIF extends DataBeanIF.SubBeanIF {
		public final static String  DataRowIndex = "DATA_ROW_INDEX";

		public ListBeanIF getParentList();

		public int getRowIndex();

		public void list_init(ListBeanIF parent) throws RuleException;
	}

	public ListBeanIF getUpdatedBeanList() throws RuleException;

	public ListBeanIF getDeletedBeanList() throws RuleException;

	public SubListBeanIF createSubBean() throws RuleException;

	public List<SubListBeanIF> getList();

	public ListBeanIF discordGetAll(String subkey, String regex) throws RuleException;

	public ListBeanIF findGetAll(String subkey, String regex) throws RuleException;

	public SubListBeanIF findGet(String subkey, String regex) throws RuleException;

	public ListBeanIF discordDelAll(String subkey, String regex) throws RuleException;

	public ListBeanIF findDelAll(String subkey, String regex) throws RuleException;

	public SubListBeanIF findDel(String subkey, String regex) throws RuleException;

	public SubListBeanIF get(int at) throws RuleException;

	public SubListBeanIF del(int at) throws RuleException;

	public void set(SubListBeanIF data, int at) throws RuleException;

	public void add(SubListBeanIF data) throws RuleException;

	public void addAll(List<SubListBeanIF> data) throws RuleException;

	public int getSize();

	public DataBeanIF getParentBean();

	public Class getSubClass();

	public void setSubClass(Class subType) throws RuleException;

	public void reSort(String fixKey) throws RuleException;

	public void sort(String[] keys) throws RuleException;

	public void sort(String key) throws RuleException;

	public String getSort();

	public void clear() throws RuleException;

	public ListBeanIF clone() throws CloneNotSupportedException;

	/**
	 * AbstractDataBean.clone calls this on each list in a copied bean, passing that copy.
	 */
	public void data_init(DataBeanIF parent) throws RuleException;
}

/*
 * Keeps an ordered list of row beans under a parent data bean, and moves rows removed through del
 * into a second list that getDeletedBeanList reports. Each row stores its position as the integer
 * "DATA_ROW_INDEX", rewritten on add, on set, after removals and after sorts. All search and
 * remove methods share one match rule: a null value matches rows whose column is null, "@IS NULL"
 * or "@IS NOT NULL" in any case tests whether the column is present, and any other value needs
 * exact string equality. The discord variants invert that rule. Sorting is a recursive merge sort,
 * and _sort keeps the last key spec so that reSort can flip the direction when the same spec is
 * asked for again.
 */
package jp.co.fennera.usax.rule.bean.impl;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;

public class ListBean implements ListBeanIF, Serializable {
	@Override
	public ListBeanIF getUpdatedBeanList() throws RuleException {
		// Rows go straight into the result's backing list, so they stay the same objects, keep
		// their own list link and keep their DATA_ROW_INDEX.
		ListBeanIF ret = new ListBean(_parent);
		Iterator<SubListBeanIF> it = _list.iterator();
		while (it.hasNext()) {
			SubListBeanIF rBean = it.next();
			if (rBean.isUpdated() == false) {
				continue;
			}
			ret.getList().add(rBean);
		}
		return ret;
	}

	@Override
	public ListBeanIF getDeletedBeanList() throws RuleException {
		ListBeanIF ret = new ListBean(_parent);
		// Holds every row removed through del, including removals by findDel and findDelAll; it is
		// emptied only by clear.
		ret.getList().addAll(_kill);
		return ret;
	}

	@Override
	public SubListBeanIF createSubBean() throws RuleException {
		try {
			// _subClass needs a public no-argument constructor; a reflection failure or a failing
			// list_init is wrapped in a RuleException.
			SubListBeanIF ret = (SubListBeanIF)_subClass.getConstructor().newInstance();
			ret.list_init(this);
			return ret;
		} catch (Exception ex) {
			throw new RuleException(ex, "[実装の問題]サブBeanの生成に失敗しました");
		}
	}

	@Override
	public List<SubListBeanIF> getList() {
		// Returns the live backing list, so changes made through it skip the DATA_ROW_INDEX
		// numbering and the deleted-row bookkeeping.
		return _list;
	}

	@Override
	public ListBeanIF discordGetAll(String pmCode, String pmData) throws RuleException {
		ListBeanIF ret = new ListBean(_parent);
		for (int i = 0; i < getSize(); i++) {
			SubListBeanIF row = get(i);
			String tmp = row.getString(pmCode);
			// A null pmData stands for a database null, so discord keeps the rows whose column has
			// any value.
			if (pmData == null) {//DBnull
				if (tmp != null) {
					ret.getList().add(row);
				}
				continue;
			}

			// Uppercasing makes "@is not null" match too; discord then keeps the rows whose column
			// is null.
			switch (pmData.toUpperCase()) {
			case "@IS NOT NULL":
				if (tmp == null) {
					ret.getList().add(row);
				}
				continue;
			case "@IS NULL":
				if (tmp != null) {
					ret.getList().add(row);
				}
				continue;
			}

			// Comparison is case-sensitive, and a row whose column is null never equals pmData, so
			// it is kept.
			if (pmData.equals(tmp) == false) {
				ret.getList().add(row);
			}
		}
		return ret;
	}

	@Override
	public ListBeanIF findGetAll(String pmCode, String pmData) throws RuleException {
		ListBeanIF ret = new ListBean(_parent);
		for (int i = 0; i < getSize(); i++) {
			SubListBeanIF row = get(i);
			String tmp = row.getString(pmCode);
			// For find, a null pmData selects the rows whose column is also null.
			if (pmData == null) {//DBnull
				if (tmp == null) {
					ret.getList().add(row);
				}
				continue;
			}

			switch (pmData.toUpperCase()) {
			case "@IS NOT NULL":
				if (tmp != null) {
					ret.getList().add(row);
				}
				continue;
			case "@IS NULL":
				if (tmp == null) {
					ret.getList().add(row);
				}
				continue;
			}

			// Only exact, case-sensitive matches are kept; rows with a null column are skipped
			// here.
			if (pmData.equals(tmp)) {
				ret.getList().add(row);
			}
		}
		return ret;
	}

	@Override
	public SubListBeanIF findGet(String pmCode, String pmData) throws RuleException {
		for (int i = 0; i < getSize(); i++) {
			SubListBeanIF ret = get(i);
			String tmp = ret.getString(pmCode);
			if (pmData == null) {//DBnull
				if (tmp == null) {
					return ret;
				}
				continue;
			}

			if ("@IS NOT NULL".equals(pmData.toUpperCase())) {
				if (tmp != null) {
					return ret;
				}
				continue;
			}
			if ("@IS NULL".equals(pmData.toUpperCase())) {
				if (tmp == null) {
					return ret;
				}
				continue;
			}

			if (pmData.equals(tmp)) {
				return ret;
			}
		}
		return null;
	}

	@Override
	public ListBeanIF discordDelAll(String pmCode, String pmData) throws RuleException {
		ListBeanIF ret = new ListBean(_parent);
		// getSize is read again on each pass because del shrinks the list. After a removal, i--
		// makes the loop revisit the same index, which now holds the next row. Example: rows A, B,
		// C where A is removed; i becomes -1, then 0, which is now B.
		for (int i = 0; i < getSize(); i++) {
			String tmp = get(i).getString(pmCode);
			if (pmData == null) {//DBnull
				if (tmp != null) {
					ret.getList().add(del(i--));
				}
				continue;
			}

			switch (pmData.toUpperCase()) {
			case "@IS NOT NULL":
				if (tmp == null) {
					ret.getList().add(del(i--));
				}
				continue;
			case "@IS NULL":
				if (tmp != null) {
					ret.getList().add(del(i--));
				}
				continue;
			}

			if (pmData.equals(tmp) == false) {
				ret.getList().add(del(i--));
			}
		}
		return ret;
	}

	@Override
	public ListBeanIF findDelAll(String pmCode, String pmData) throws RuleException {
		ListBeanIF ret = new ListBean(_parent);
		for (int i = 0; i < getSize(); i++) {
			String tmp = get(i).getString(pmCode);
			if (pmData == null) {//DBnull
				if (tmp == null) {
					ret.getList().add(del(i--));
				}
				continue;
			}

			switch (pmData.toUpperCase()) {
			case "@IS NOT NULL":
				if (tmp != null) {
					ret.getList().add(del(i--));
				}
				continue;
			case "@IS NULL":
				if (tmp == null) {
					ret.getList().add(del(i--));
				}
				continue;
			}

			if (pmData.equals(tmp)) {
				ret.getList().add(del(i--));
			}
		}
		return ret;
	}

	@Override
	public SubListBeanIF findDel(String pmCode, String pmData) throws RuleException {
		// Only the first match is removed. It goes through del, so it lands in the deleted list
		// and the rows after it are renumbered.
		for (int i = 0; i < getSize(); i++) {
			String tmp = get(i).getString(pmCode);
			if (pmData == null) {//DBnull
				if (tmp == null) {
					return del(i);
				}
				continue;
			}

			if ("@IS NOT NULL".equals(pmData.toUpperCase())) {
				if (tmp != null) {
					return del(i);
				}
				continue;
			}
			if ("@IS NULL".equals(pmData.toUpperCase())) {
				if (tmp == null) {
					return del(i);
				}
				continue;
			}

			if (pmData.equals(tmp)) {
				return del(i);
			}
		}
		return null;
	}

	@Override
	public SubListBeanIF get(int pmNo) throws RuleException {
		return _list.get(pmNo);
	}

	@Override
	public SubListBeanIF del(int pmNo) throws RuleException {
		// Every row from pmNo onward has shifted down by one, so only those rows need a new
		// DATA_ROW_INDEX.
		SubListBeanIF ret = _list.remove(pmNo);
		_kill.add(ret);
		reIndex(pmNo);
		return ret;
	}

	@Override
	public void set(SubListBeanIF pmBean, int pmNo) throws RuleException {
		// Pads with null slots until pmNo exists. Example: with size 2 and pmNo 4, nulls are added
		// at 2, 3 and 4, and then slot 4 is replaced. Slots 2 and 3 stay null and are skipped by
		// reIndex.
		for (int i = _list.size(); i < pmNo + 1; i++) {
			_list.add(null);
		}
		if (pmBean != null) {
			pmBean.list_init(this);
			pmBean.setInteger("DATA_ROW_INDEX", pmNo);
		}
		_list.set(pmNo, pmBean);
	}

	@Override
	public void add(SubListBeanIF pmBean) throws RuleException {
		if (pmBean != null) {
			pmBean.list_init(this);
			// getSize is read before the append, so it equals the index the row is about to take.
			pmBean.setInteger("DATA_ROW_INDEX", getSize());
		}
		_list.add(pmBean);
	}

	@Override
	public void addAll(List<SubListBeanIF> pmList) throws RuleException {
		// The appended rows are not passed through list_init, so they keep whatever list link they
		// had; reIndex(0) then renumbers every row.
		_list.addAll(pmList);
		reIndex(0);
	}

	@Override
	public int getSize() {
		return _list.size();
	}

	@Override
	public DataBeanIF getParentBean() {
		return _parent;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public Class getSubClass() {
		return _subClass;
	}

	@Override
	@SuppressWarnings("rawtypes")
	public void setSubClass(Class pmClass) throws RuleException {
		// A null pmClass picks the class named by the attribute "usax.common.subbean", read from
		// the parent's resource or, with no parent, from the factory's. Without that attribute it
		// uses SubListBean.
		Class tmp;
		if (pmClass == null) {
			DataBeanIF parent = getParentBean();
			AttributeResourceIF attr;
			if (parent == null) {
				attr = AttributeResourceFactory.get();
			} else {
				attr = parent.getAttributeResource();
			}
			if (attr.hasAttribute("usax.common.subbean")) {
				try {
					tmp = Class.forName(attr.getAttribute("usax.common.subbean").getName());
				} catch (Exception ex) {
					throw new RuleException(ex, "Sub beanの初期クラスの生成に失敗(設定を見直してください) - usax.common.subbean");
				}
			} else {
				tmp = SubListBean.class;
			}
		} else {
			tmp = pmClass;
		}
		// When the class changes, each non-null row is rebuilt as an instance of the new class.
		// Its values are copied with putAll and getAll, and the flags are carried over by calling
		// saved() if the old row reports isCreated and updated() if it reports isUpdated. Rows in
		// the deleted list are not converted.
		if (tmp.equals(_subClass) == false) {
			_subClass = tmp;

			for (int i = 0; i < _list.size(); i++) {
				if (_list.get(i) == null) {
					continue;
				}
				SubListBeanIF sub = createSubBean();
				sub.list_init(this);

				SubListBeanIF old = get(i);
				sub.putAll(old.getAll());

				if (old.isCreated()) {
					sub.saved();
				}
				if (old.isUpdated()) {
					sub.updated();
				}

				_list.set(i, sub);
			}
		}
	}

	@Override
	public void reSort(String pmKeys) throws RuleException {
		if (pmKeys == null || pmKeys.length() == 0) {
			return;
		}
		if (pmKeys.startsWith("@")) {
			// @付きはソート条件を記録するだけ
			_sort = pmKeys.substring(1);
			return;
		}
		{
			// Normalises each key: it trims, matches the suffix ignoring case, and writes " desc"
			// or " dec" as " dec", keeps " asc", and adds " asc" when there is no suffix. Example:
			// "AMT DESC, name" becomes "AMT dec,name asc".
			StringBuilder sort = new StringBuilder();
			String[] keys = pmKeys.split(",");
			for (int i = 0; i < keys.length; i++) {
				keys[i] = keys[i].trim();
				String tmp = keys[i].toLowerCase();
				if (tmp.endsWith(" desc")) {
					keys[i] = keys[i].substring(0, keys[i].length() - " desc".length()) + " dec";
				} else if (tmp.endsWith(" dec")) {
					keys[i] = keys[i].substring(0, keys[i].length() - " dec".length()) + " dec";
				} else if (tmp.endsWith(" asc")) {
					keys[i] = keys[i].substring(0, keys[i].length() - " asc".length()) + " asc";
				} else {
					keys[i] += " asc";
				}
				if (sort.length() > 0) {
					sort.append(",");
				}
				sort.append(keys[i]);
			}
			// 前回と同じ並び順の指定ならASC/DESCを反転
			if (_sort != null && compareSort(sort.toString())) {
				sort.delete(0, sort.length());
				for (int i = 0; i < keys.length; i++) {
					if (keys[i].endsWith(" dec")) {
						keys[i] = keys[i].substring(0, keys[i].length() - " dec".length()) + " asc";
					} else if (keys[i].endsWith(" asc")) {
						keys[i] = keys[i].substring(0, keys[i].length() - " asc".length()) + " dec";
					}
					if (i > 0) {
						sort.append(",");
					}
					sort.append(keys[i]);
				}
			}
			// The order actually applied is stored, so repeating the same call a third time flips
			// back to the first direction.
			_sort = sort.toString();

			reSort(keys);
		}
	}

	@Override
	public void sort(String[] pmKeys) throws RuleException {
		if (pmKeys == null || pmKeys.length == 0) {
			return;
		}
		{
			StringBuilder sort = new StringBuilder();
			for (int i = 0; i < pmKeys.length; i++) {
				pmKeys[i] = pmKeys[i].trim();
				String tmp = pmKeys[i].toLowerCase();
				if (tmp.endsWith(" desc")) {
					pmKeys[i] = pmKeys[i].substring(0, pmKeys[i].length() - " desc".length()) + " dec";
				} else if (tmp.endsWith(" dec")) {
					pmKeys[i] = pmKeys[i].substring(0, pmKeys[i].length() - " dec".length()) + " dec";
				} else if (tmp.endsWith(" asc")) {
					pmKeys[i] = pmKeys[i].substring(0, pmKeys[i].length() - " asc".length()) + " asc";
				} else {
					pmKeys[i] += " asc";
				}
				if (sort.length() > 0) {
					sort.append(",");
				}
				sort.append(pmKeys[i]);
			}
			_sort = sort.toString();

			sort(_list, pmKeys, 0, _list.size());
			reIndex(0);
		}
	}

	@Override
	public void sort(String pmKeys) throws RuleException {
		if (pmKeys == null || pmKeys.length() == 0) {
			return;
		}
		{
			String sort;
			if (pmKeys.startsWith("@")) {
				sort = pmKeys.substring(1);
			} else {
				sort = pmKeys;
			}
			sort(sort.split(","));
		}
	}

	@Override
	public String getSort() {
		// The "@" prefix means that passing the result to reSort only records the order and does
		// not sort.
		if (_sort == null || _sort.length() == 0)
			return null;
		return "@" + _sort;
	}

	@Override
	public void clear() throws RuleException {
		// Also forgets the removed rows, so getDeletedBeanList is empty afterwards.
		_list.clear();
		_kill.clear();
		_sort = null;
	}

	public ListBean(DataBeanIF pmHead) throws RuleException {
		// setSubClass runs while _parent is still null, so the class attribute is always read from
		// the factory's resource. The list is empty, so no rows are rebuilt.
		setSubClass(null);
		data_init(pmHead);
	}

	@Override
	public void data_init(DataBeanIF pmHead) throws RuleException {
		// Rows whose parent already matches are left alone. Rows in the deleted list are never
		// re-pointed.
		if (_parent == pmHead) {
			return;
		}
		_parent = pmHead;
		Iterator<SubListBeanIF> e = _list.iterator();
		while (e.hasNext()) {
			DataBeanIF.SubBeanIF tmp = e.next();
			if (_parent == tmp.getParentBean()) {
				continue;
			}
			tmp.data_init(_parent);
		}
		return;
	}

	@Override
	public String toString() {
		return _list.toString();
	}

	@Override
	public ListBeanIF clone() throws CloneNotSupportedException {

		try {
			// super.clone is shallow, so both lists are replaced with clones of their rows, each
			// linked to the copy through list_init. _parent, _subClass and _sort are shared. Any
			// failure becomes a CloneNotSupportedException that carries only a message.
			ListBean ret = (ListBean)super.clone();
			ret._list = new ArrayList<>();
			Iterator<SubListBeanIF> e1 = _list.iterator();
			while (e1.hasNext()) {
				DataBeanIF.SubBeanIF tmp = e1.next();
				SubListBeanIF sub = (SubListBeanIF)tmp.clone();
				sub.list_init(ret);
				ret._list.add(sub);
			}

			ret._kill = new ArrayList<>();
			Iterator<SubListBeanIF> e2 = _kill.iterator();
			while (e2.hasNext()) {
				DataBeanIF.SubBeanIF tmp = e2.next();
				SubListBeanIF sub = (SubListBeanIF)tmp.clone();
				sub.list_init(ret);
				ret._kill.add(sub);
			}
			
			return ret;
		} catch (Exception ex) {
			throw new CloneNotSupportedException("複製に失敗しました");
		}
	}

	protected boolean compareSort(String[] pmSort) {
		// Two empty specs count as equal.
		if (_sort == null || _sort.trim().length() == 0) {
			if (pmSort == null || pmSort.length == 0) {
				return true;
			}
			return false;
		}
		{
			String[] comp = _sort.split(",");
			boolean ret = false;
			int size = 0;
			int diff = 0;
			// Lists of different lengths leave size at 0, so the result is false. Each pair must
			// match ignoring case, or one must end with "." plus the other, as "T.AMT DEC" against
			// "AMT DEC". The entries of pmSort are uppercased in place.
			if (comp.length == pmSort.length) {
				size = comp.length;
			}
			for (int i = 0; i < size; i++) {
				pmSort[i] = pmSort[i].trim().toUpperCase();
				comp[i] = comp[i].trim().toUpperCase();
				if (comp[i].equals(pmSort[i])) {
					diff++;
				} else {
					if (comp[i].endsWith("." + pmSort[i]) || pmSort[i].endsWith("." + comp[i])) {
						diff++;
					}
				}
			}
			if (size != 0 && size == diff) {
				ret = true;
			}
			return ret;
		}
	}

	protected boolean compareSort(String pmSort) {
		if (_sort == null || _sort.trim().length() == 0) {
			if (pmSort == null || pmSort.trim().length() == 0) {
				return true;
			}
			return false;
		}
		{
			// A whole-string match ignoring case returns at once; otherwise the keys are compared
			// one by one.
			if (_sort.toUpperCase().equals(pmSort.toUpperCase())) {
				return true;
			}
			return compareSort(pmSort.split(","));
		}
	}

	protected void reIndex(int pmNo) throws RuleException {
		// Null slots keep their place in the numbering but get no value written.
		for (int i = pmNo; i < _list.size(); i++) {
			SubListBeanIF tmp = _list.get(i);
			if (tmp == null) {
				continue;
			}
			tmp.setInteger("DATA_ROW_INDEX", i);
		}
	}

	protected void reSort(String[] pmKeys) throws RuleException {
		// Sorts by the given keys without touching _sort.
		sort(_list, pmKeys, 0, _list.size());
		reIndex(0);
	}

	/**
	 * Merge sort over pmList[pmIndx, pmIndx+pmSize): it sorts both halves, copies the left half to
	 * temp, and merges from the front. Right-half rows are read in place. This works because the
	 * write position iii equals i plus (ii minus mid1), which is never more than ii, so no unread
	 * right row is overwritten.
	 */
	protected void sort(List<SubListBeanIF> pmList, String[] pmKeys, int pmIndx, int pmSize) throws RuleException {
		if (pmSize <= 1) {
			return;
		}
		{
			int mid1 = pmSize / 2;
			int mid2 = pmSize - mid1;

			sort(pmList, pmKeys, pmIndx, mid1);
			sort(pmList, pmKeys, pmIndx + mid1, mid2);

			List<SubListBeanIF> temp = new ArrayList<>(pmList.subList(pmIndx, pmIndx + mid1));

			int i = 0;
			int ii = mid1;
			int iii = 0;
			for (; i < mid1 && ii < pmSize; iii++) {
				DataBeanIF.SubBeanIF obj1 = temp.get(i);
				DataBeanIF.SubBeanIF obj2 = pmList.get(pmIndx + ii);
				// Keys are tried in order, and the first key that differs decides. When every key
				// ties, the right-half row is written first, so rows with equal keys can change
				// their relative order.
				for (int iiii = 0; iiii < pmKeys.length; iiii++) {
					String name;
					boolean sw;
					{
						// A " desc" or " dec" suffix sets sw, which swaps the operands so that
						// descending order reuses the same "smaller goes first" test.
						String diff = pmKeys[iiii].toLowerCase();
						if (diff.endsWith(" desc")) {
							name = pmKeys[iiii].substring(0, pmKeys[iiii].length() - " desc".length());
							sw = true;
						} else if (diff.endsWith(" dec")) {
							name = pmKeys[iiii].substring(0, pmKeys[iiii].length() - " dec".length());
							sw = true;
						} else if (diff.endsWith(" asc")) {
							name = pmKeys[iiii].substring(0, pmKeys[iiii].length() - " asc".length());
							sw = false;
						} else {
							name = pmKeys[iiii];
							sw = false;
						}
					}

					try {
						// Values are compared as decimals first. Any exception, including a
						// NullPointerException when a decimal is null, falls back to the string
						// comparison in the catch.
						BigDecimal dec1;
						BigDecimal dec2;
						if (sw) {
							dec1 = obj2.getDecimal(name);
							dec2 = obj1.getDecimal(name);
						} else {
							dec1 = obj1.getDecimal(name);
							dec2 = obj2.getDecimal(name);
						}

						if (dec1.compareTo(dec2) != 0) {
							// In ascending order the left row goes first when its value is
							// smaller. With sw set, the left row goes first when its value is
							// larger.
							if (dec1.compareTo(dec2) < 0) {
								pmList.set(pmIndx + iii, temp.get(i));
								i++;
								break;
							}
							pmList.set(pmIndx + iii, pmList.get(pmIndx + ii));
							ii++;
							break;
						}

						if (iiii + 1 == pmKeys.length) {
							pmList.set(pmIndx + iii, pmList.get(pmIndx + ii));
							ii++;
							break;
						}
					} catch (Exception wr) {
						String str1;
						String str2;
						if (sw) {
							str1 = obj2.getString(name);
							str2 = obj1.getString(name);
						} else {
							str1 = obj1.getString(name);
							str2 = obj2.getString(name);
						}

						// Both null counts as a tie. Otherwise a null str2 sends the left row
						// first and a null str1 sends the right row first. So nulls sort last when
						// ascending, and because of the operand swap they sort first when
						// descending.
						if (str1 == null && str2 == null) {
							if (iiii + 1 == pmKeys.length) {
								pmList.set(pmIndx + iii, pmList.get(pmIndx + ii));
								ii++;
								break;
							}
						} else {
							if (str1 != null && str2 == null) {
								pmList.set(pmIndx + iii, temp.get(i));
								i++;
								break;
							}
							if (str1 == null) {
								pmList.set(pmIndx + iii, pmList.get(pmIndx + ii));
								ii++;
								break;
							}

							// This is String.compareTo, which is case-sensitive and works
							// character by character, so "10" sorts before "9".
							if (str1.compareTo(str2) != 0) {
								if (str1.compareTo(str2) < 0) {
									pmList.set(pmIndx + iii, temp.get(i));
									i++;
									break;
								}
								pmList.set(pmIndx + iii, pmList.get(pmIndx + ii));
								ii++;
								break;
							}

							if (iiii + 1 == pmKeys.length) {
								pmList.set(pmIndx + iii, pmList.get(pmIndx + ii));
								ii++;
								break;
							}
						}
					}
				}

			}
			// Left rows still in temp are copied back. Right rows that are left over already sit
			// in their final slots.
			while (i < mid1) {
				pmList.set(pmIndx + iii, temp.get(i));
				i++;
				iii++;
			}

		}
	}

	/**
	 * Rows in display order; the list may contain null slots made by set or by adding null. _kill
	 * holds the rows removed through del.
	 */
	protected ArrayList<SubListBeanIF> _list = new ArrayList<>();
	protected ArrayList<SubListBeanIF> _kill = new ArrayList<>();

	protected DataBeanIF _parent;
	protected Class<?> _subClass;
	/**
	 * The last normalised sort spec, such as "amt dec,name asc", stored without the "@" prefix.
	 */
	protected String _sort;

	@USAXAnnotations.UnSupportedAttribute
	public static class SubListBean extends DataBean.SubBean implements SubListBeanIF {
		@Override
		public AttributeResourceIF getAttributeResource() throws RuleException {
			// Returns null when there is no parent, with no fallback to the factory.
			DataBeanIF parent = super.getParentBean();
			if (parent == null) {
				return null;
			} else {
				return parent.getAttributeResource();
			}
		}

		@Override
		public ListBeanIF getParentList() {
			return _list;
		}

		@Override
		public int getRowIndex() {
			Integer row;
			try {
				// Returns -1 when DATA_ROW_INDEX was never set, for example on a row built but
				// never added or set into a list.
				row = getInteger("DATA_ROW_INDEX");
				if (row == null) {
					return -1;
				}
				return row;
			} catch (RuleException e) {
				throw new IllegalStateException("[予期しないエラー]行NOの取得時にエラー");
			}
		}

		@Override
		public void list_init(ListBeanIF pmList) throws RuleException {
			_list = pmList;
			// The parent always follows the list; a null list passes null as the parent.
			super.data_init(pmList == null ? null : pmList.getParentBean());
		}

		public SubListBean(ListBeanIF pmList) throws RuleException {
			list_init(pmList);
		}

		/**
		 * The no-argument form leaves the list unset; createSubBean relies on it and then calls
		 * list_init.
		 */
		public SubListBean() throws RuleException {
		}

		private ListBeanIF _list;

		private static final long serialVersionUID = -2016;
	}

	private static final long serialVersionUID = -2019;
}

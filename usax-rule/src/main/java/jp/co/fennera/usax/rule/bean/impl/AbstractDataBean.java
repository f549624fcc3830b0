/*
 * Holds the state shared by data beans: entries in an unsynchronized DataMap, a Message bound to
 * the bean, and update and create flags. Subclasses supply getObject and setObject, and putAll,
 * the isList/isBean/isBlob/isClob/isBinary tests and clone all go through them. hasKey resolves
 * parent references and multi-part paths through nested beans and list rows. compareValue checks a
 * new value against the stored one and calls updated on a change, which passes the mark up to
 * parents.
 */
package jp.co.fennera.usax.rule.bean.impl;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Map;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.KeyUtil;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.common.Values;

/**
 * getAttributeResource looks this annotation up on the runtime class; where it is found, the
 * default resource is used instead of one named after the class.
 */
@USAXAnnotations.UnSupportedAttribute
public abstract class AbstractDataBean implements DataBeanIF, Serializable {
	private static final long serialVersionUID = 2016l;

	/**
	 * getKeys, hasKey and clear read these entries directly, while typed access goes through the
	 * subclass's getObject and setObject.
	 */
	protected DataMap<String, Object> _data = new DataMap.UnSynchronizeDataMap<String, Object>();

	protected MessageIF _msg = new Message(this);

	/**
	 * Set by updated, which compareValue calls on a change, and cleared by saved; _create is set
	 * only by saved.
	 */
	protected boolean _update = false;

	protected boolean _create = false;

	@Override
	public AttributeResourceIF getAttributeResource() throws RuleException {
		// A sub bean takes its resource from its parent, recursing up to the root bean, and a sub
		// bean without a parent gets the default resource.
		if (this instanceof DataBeanIF.SubBeanIF) {
			DataBeanIF parent = ((DataBeanIF.SubBeanIF) this).getParentBean();
			if (parent == null) {
				return AttributeResourceFactory.get();
			}
			return parent.getAttributeResource();
		}
		Class<? extends AbstractDataBean> type = this.getClass();
		if (type.getAnnotation(USAXAnnotations.UnSupportedAttribute.class) == null) {
			return AttributeResourceFactory.get(type.getName());
		} else {
			return AttributeResourceFactory.get();
		}
	}

	@Override
	public MessageIF getMessage() {
		return _msg;
	}

	@Override
	abstract public Object getObject(String key) throws RuleException;

	@Override
	abstract public void setObject(String key, Object data) throws RuleException;

	@Override
	public Map<String, Object> getAll() {
		return new DataMap.UnSynchronizeDataMap<String, Object>(_data);
	}

	@Override
	public void putAll(Map<String, Object> data) throws RuleException {
		// A null map is ignored; each entry passes through setObject so the subclass's rules for
		// values apply.
		if (data == null) {
			return;
		}
		for (String key : data.keySet()) {
			setObject(key, data.get(key));
		}
	}

	@Override
	final public boolean hasKey(String key) throws RuleException {
		// "#" alone asks whether a parent exists, and "#NAME" asks the parent for NAME, so
		// "##NAME" reaches the grandparent. On a bean that is not a sub bean, any "#" key throws.
		if (key.startsWith("#")) {
			if (this instanceof DataBeanIF.SubBeanIF) {
				if ("#".equals(key)) {
					if (((DataBeanIF.SubBeanIF) this).getParentBean() != null) {
						return true;
					} else {
						return false;
					}
				}
				return ((DataBeanIF.SubBeanIF) this).getParentBean().hasKey(key.substring(1));
			} else {
				throw new RuleException("[実装の問題]SubBeanでないため親の参照が行えません - " + key);
			}
		}

		String keys[] = KeyUtil.parseKeys(key);
		int klen = keys.length;
		// With a single segment the whole key is looked up here, with no walk through children.
		if (klen <= 1) {
			// 単一キーは親を無視して存在検査
			return _data.containsKey(key);
		}

		// multi key relap("XYZ.JKL")
		int kc = 0;
		DataBeanIF bean = null;
		// Walks every segment but the last, which goes to the final bean's own hasKey. For
		// ITEMS.DELETED.0.NAME: ITEMS gives a list, DELETED switches to its deleted rows, 0 picks
		// row 0, and the loop stops with NAME checked on that row.
		do {
			Object temp = null;
			if (kc == 0) {
				temp = _data.get(keys[kc++]);
			} else {
				if (bean == null) {
					throw new RuleException("[実装の問題]サブBeanが初期化されていません - " + key);
				}
				temp = bean.getObject(keys[kc++]);
			}
			if (temp == null) {
				return false;
			}
			if (temp instanceof DataBeanIF) {
				bean = (DataBeanIF) temp;
				continue;
			}
			if (temp instanceof ListBeanIF) {
				// undef:
				// ユーザデータとして使用すると衝突の可能性あり
				keys[kc] = keys[kc].toUpperCase();
				ListBeanIF list = (ListBeanIF) temp;
				if (ListBeanIF.DELETED.equals(keys[kc])) {
					list = list.getDeletedBeanList();
					if (++kc == klen) {
						return list.getSize() > 0 ? true : false;
					}
				} else if (ListBeanIF.UPDATED.equals(keys[kc])) {
					list = ((ListBeanIF) temp).getUpdatedBeanList();
					if (++kc == klen) {
						return list.getSize() > 0 ? true : false;
					}
				} else if (ListBeanIF.SIZE.equals(keys[kc])) {
					if (++kc == klen) {
						return list.getSize() > 0 ? true : false;
					}
					throw new RuleException("[実装の問題]指定項目名とデータ校正が一致しません" + "(" + "項目名およびBean構成を見直してください" + ")" + " - " + key);
				} else if (ListBeanIF.SORT.equals(keys[kc])) {
					temp = list.getSort();
					if (++kc == klen) {
						return temp != null ? true : false;
					}
					throw new RuleException("[実装の問題]指定項目名とデータ校正が一致しません" + "(" + "項目名およびBean構成を見直してください" + ")" + " - " + key);
				} else if ("USAX_PAGE".equals(keys[kc])) {
					if (++kc == klen) {
						return ((PaginationBean) list).getPage() > 0 ? true : false;
					}
					throw new RuleException("[実装の問題]指定項目名とデータ校正が一致しません" + "(" + "項目名およびBean構成を見直してください" + ")" + " - " + key);
				} else if ("USAX_ROWS".equals(keys[kc])) {
					if (++kc == klen) {
						return ((PaginationBean) list).getRows() > 0 ? true : false;
					}
					throw new RuleException("[実装の問題]指定項目名とデータ校正が一致しません" + "(" + "項目名およびBean構成を見直してください" + ")" + " - " + key);
				}
				// DELETED/UPDATEDの後続、またはそれ以外は行番号として扱う
				int next = 0;
				try {
					next = Integer.parseInt(keys[kc++]);
				} catch (NumberFormatException ex) {
					throw new RuleException(ex, "[実装の問題]指定項目名においてListBeanIFの次項がIndexではない" + "(" + "項目名およびBean構成を見直してください" + ")" + " - " + key);
				}
				// An index past the last row throws rather than returning false; for ITEMS.2 on a
				// two-row list, 2 >= 2 throws.
				if (next >= list.getSize()) {
					throw new RuleException("[実装の問題]指定の行データは存在しません - " + key + "(現在行数:" + list.getSize() + ")");
				}
				bean = list.get(next);
				if (kc == klen) {
					return bean != null ? true : false;
				}
			} else {
				// A plain value in the middle of a path is an error, not a missing key.
				throw new RuleException("[未対応]サポートしないデータ型 - " + key + "(" + temp.getClass().getName() + ")");
			}
		} while (kc < klen - 1);
		// 最終キーはBean自身の存在検査に委ねる
		return bean != null && bean.hasKey(keys[kc]) ? true : false;
	}

	@Override
	final public String[] getKeys() {
		// A sorted snapshot, so callers see a stable order and cannot change the map through it.
		String[] ret = _data.keySet().toArray(new String[0]);
		Arrays.sort(ret);
		return ret;
	}

	@Override
	public boolean isList(String key) {
		// Any exception from getObject is read as "not a list"; the sibling tests do the same.
		try {
			return ListBeanIF.class.isInstance(getObject(key));
		} catch (Exception wr) {
			return false;
		}
	}

	@Override
	public boolean isBean(String key) {
		try {
			return DataBeanIF.class.isInstance(getObject(key));
		} catch (Exception wr) {
			return false;
		}
	}

	@Override
	public boolean isBlob(String key) {
		try {
			return Values.BValue.class.isInstance(getObject(key));
		} catch (Exception wr) {
			return false;
		}
	}

	@Override
	public boolean isClob(String key) {
		try {
			return Values.CValue.class.isInstance(getObject(key));
		} catch (Exception wr) {
			return false;
		}
	}

	@Override
	public boolean isBinary(String key) {
		try {
			return getObject(key) instanceof byte[];
		} catch (Exception wr) {
			return false;
		}
	}

	@Override
	public boolean isUpdated() throws RuleException {
		return _update;
	}

	@Override
	public void updated() {
		_update = true;
		if (this instanceof DataBeanIF.SubBeanIF) {
			DataBeanIF parent = ((DataBeanIF.SubBeanIF) this).getParentBean();
			if (parent != null) {
				parent.updated();
			}
		}
	}

	@Override
	public boolean isCreated() {
		return _create;
	}

	@Override
	public void saved() throws RuleException {
		// Only this bean's flags change; nested beans keep their own update state.
		_update = false;
		_create = true;
	}

	@Override
	public void clear() {
		// Only top-level blob and clob values are closed; nested beans and lists are dropped
		// without clear being called on them.
		for (Object tmp : _data.values()) {
			if (tmp instanceof Values.BValue) {
				((Values.BValue) tmp).close();
			} else if (tmp instanceof Values.CValue) {
				((Values.CValue) tmp).close();
			}
		}
		_data.clear();
	}

	@Override
	public String toString() {
		return _data.toString();
	}

	@Override
	public DataBeanIF clone() throws CloneNotSupportedException {
		AbstractDataBean ret = (AbstractDataBean) super.clone();
		try {
			// super.clone shares _data, so the map is replaced by a copy. Then each nested bean or
			// list in it gets data_init(ret), so that ret is its parent.
			ret._data = this._data.copy();
			for (String key : ret.getKeys()) {
				if (ret.isList(key)) {
					ret.getSubList(key).data_init(ret);
				} else if (ret.isBean(key)) {
					ret.getSubBean(key).data_init(ret);
				}
			}
			// The message is cloned too and, when it is a Message, rebound to the clone.
			ret._msg = this._msg.clone();
			if (ret._msg instanceof Message) {
				((Message) ret._msg)._core = ret;
			}
			return ret;
		} catch (Exception ex) {
			throw new CloneNotSupportedException("[例外]複製に失敗しました");
		}
	}

	protected void compareValue(final String name, Object data) throws RuleException {
		// Clearing a value counts as a change only if the key was present before.
		if (data == null || data instanceof Values.NValue) {
			if (_data.containsKey(name)) {
				DebuggerIF log = DebuggerFactory.get();
				if (log.isDevelopmentMode()) {
					log.debug("(U)" + name, "[" + _data.get(name) + "]" + " -> " + "[" + null + "]");
				}
				updated();
			}
			return;
		}
		// Non-strings are compared by reference, so storing a new BigDecimal("1") over an equal
		// but distinct one still calls updated.
		if (!(data instanceof String)) {
			Object tmp = _data.get(name);
			if (data != tmp) {
				DebuggerIF log = DebuggerFactory.get();
				if (log.isDevelopmentMode()) {
					log.debug("(U)" + name, "[" + tmp + "]" + " -> " + "[" + data + "]");
				}
				updated();
			}
			return;
		}
		// String型は空文字をnull相当として比較
		String tmp = ((String) data).trim();
		// Strings are trimmed and blank means absent. "  " over an existing key is a change, "" on
		// an absent key is not, and "abc " against stored "abc" is equal. This method only marks
		// the change; storing the value is left to the caller.
		if (_data.containsKey(name) && tmp.length() == 0) {
			DebuggerIF log = DebuggerFactory.get();
			if (log.isDevelopmentMode()) {
				log.debug("(U)" + name, "[" + _data.get(name) + "]" + " -> " + "[" + null + "]");
			}
			updated();
		} else if (!_data.containsKey(name) && tmp.length() > 0) {
			DebuggerIF log = DebuggerFactory.get();
			if (log.isDevelopmentMode()) {
				log.debug("(U)" + name, "[" + null + "]" + " -> " + "[" + tmp + "]");
			}
			updated();
		} else if (!tmp.equals(_data.get(name))) {
			DebuggerIF log = DebuggerFactory.get();
			if (log.isDevelopmentMode()) {
				log.debug("(U)" + name, "[" + _data.get(name) + "]" + " -> " + "[" + tmp + "]");
			}
			updated();
		}
	}
}

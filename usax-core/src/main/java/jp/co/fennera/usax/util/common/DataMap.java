/*
 * Case-insensitive maps for String keys. Both implementations upper-case String keys on put, get,
 * containsKey and remove, so "name", "Name" and "NAME" address one entry; other keys are used
 * unchanged. One implementation is backed by HashMap, the other by Hashtable. copy makes a deep
 * copy by recursing into nested lists and maps and cloning other values through a public clone
 * method where one exists.
 */
package jp.co.fennera.usax.util.common;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * 文字列キーを大文字化して扱うマップです。
 */
public interface DataMap<K, V> extends Map<K, V> {
	static class DataMapUtil {
		/**
		 * Uses String.toUpperCase() with the default locale; non-String keys, including null, are
		 * returned unchanged.
		 */
		public static Object convertionUpperKey(Object pmKey) {
			if (pmKey instanceof String) {
				return ((String) pmKey).toUpperCase();
			}
			return pmKey;
		}

		public static List copy(List pmVal) {
			List ret;

			// ArrayList and Vector, and their subclasses, get a fresh empty list of that base
			// type. Any other list must have a public clone method, whose result is cleared and
			// refilled; otherwise UnsupportedOperationException is thrown.
			if (pmVal instanceof ArrayList) {
				ret = new ArrayList();
			} else if (pmVal instanceof Vector) {
				ret = new Vector();
			} else {
				try {
					ret = (List) pmVal.getClass().getMethod("clone").invoke(pmVal);
				} catch (Exception e) {
					throw new UnsupportedOperationException("クローン処理に対応していません - " + pmVal.getClass());
				}
				// 要素を削除。
				ret.clear();
			}

			for (Object tmp : pmVal) {
				if (tmp instanceof List) {
					ret.add(copy((List) tmp));
				} else if (tmp instanceof Map) {
					ret.add(copy((Map) tmp));
				} else {
					try {
						// Values with a public clone are cloned. The rest, including null (its
						// getClass call fails and is caught), are shared by reference.
						ret.add(tmp.getClass().getMethod("clone").invoke(tmp));
					} catch (Exception e) {
						// なければ、コピーを使用しない。
						ret.add(tmp);
					}
				}
			}

			return ret;
		}

		public static Map copy(Map pmVal) {
			Map ret;

			// DataMap copies start empty and are refilled through put, so keys stay upper-cased.
			// Other maps follow the clone-and-clear rule used for lists. Keys themselves are never
			// cloned.
			if (pmVal instanceof UnSynchronizeDataMap) {
				ret = new UnSynchronizeDataMap();
			} else if (pmVal instanceof SynchronizeDataMap) {
				ret = new SynchronizeDataMap();
			} else {
				try {
					ret = (Map) pmVal.getClass().getMethod("clone").invoke(pmVal);
				} catch (Exception e) {
					throw new UnsupportedOperationException("クローン処理に対応していません - " + pmVal.getClass());
				}
				// 要素を削除。
				ret.clear();
			}

			Object tmp;

			for (Object key : pmVal.keySet()) {
				tmp = pmVal.get(key);
				if (tmp instanceof List) {
					ret.put(key, copy((List) tmp));
				} else if (tmp instanceof Map) {
					ret.put(key, copy((Map) tmp));
				} else {
					try {
						ret.put(key, tmp.getClass().getMethod("clone").invoke(tmp));
					} catch (Exception e) {
						// なければ、コピーを使用しない。
						ret.put(key, tmp);
					}
				}
			}

			return ret;
		}
	}

	static class UnSynchronizeDataMap<K, V> extends HashMap<K, V> implements DataMap<K, V>, Cloneable {
		private static final long serialVersionUID = 2016L;

		/**
		 * 大文字化したkeyで存在を確認する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public boolean containsKey(Object pmKey) {
			return super.containsKey(DataMapUtil.convertionUpperKey(pmKey));
		}

		/**
		 * 大文字化したkeyで値を削除する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public V remove(Object pmKey) {
			return super.remove(DataMapUtil.convertionUpperKey(pmKey));
		}

		/**
		 * 大文字化したkeyで値を取得する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public V get(Object pmKey) {
			return super.get(DataMapUtil.convertionUpperKey(pmKey));
		}

		/**
		 * 大文字化したkeyで値を設定する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public V put(K pmKey, V pmVal) {
			return super.put((K) DataMapUtil.convertionUpperKey(pmKey), pmVal);
		}

		/**
		 * 大文字化したkeyで値をまとめて設定する処理です。
		 * 
		 * @param pmVal 設定元のマップ
		 */
		@Override
		public void putAll(Map pmVal) {
			// Each entry goes through put so its key is upper-cased; a null source map adds
			// nothing.
			if (pmVal != null) {
				for (Object key : pmVal.keySet()) {
					this.put((K) key, (V) pmVal.get(key));
				}
			}
		}

		/**
		 * ディープコピーです。
		 */
		@Override
		public DataMap<K, V> copy() {
			return (DataMap<K, V>) DataMapUtil.copy(this);
		}

		/**
		 * コンストラクタ。
		 */
		public UnSynchronizeDataMap(Map<K, V> pmData) {
			// Source keys differing only in case collapse: from a map holding "a" and "A", the
			// value put last in the source's iteration order is kept under "A".
			super();
			this.putAll(pmData);
		}

		/**
		 * コンストラクタ。
		 */
		public UnSynchronizeDataMap() {
			super();
		}
	}

	/**
	 * Hashtable-backed variant; Hashtable rejects null keys and values with NullPointerException.
	 */
	static class SynchronizeDataMap<K, V> extends Hashtable<K, V> implements DataMap<K, V>, Cloneable {
		private static final long serialVersionUID = 2016L;

		/**
		 * 大文字化したkeyで存在を確認する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public boolean containsKey(Object pmKey) {
			return super.containsKey(DataMapUtil.convertionUpperKey(pmKey));
		}

		/**
		 * 大文字化したkeyで値を削除する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public V remove(Object pmKey) {
			return super.remove(DataMapUtil.convertionUpperKey(pmKey));
		}

		/**
		 * 大文字化したkeyで値を取得する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public V get(Object pmKey) {
			return super.get(DataMapUtil.convertionUpperKey(pmKey));
		}

		/**
		 * 大文字化したkeyで値を設定する処理です。
		 * 
		 * @param pmKey キー項目ID
		 */
		@Override
		public V put(K pmKey, V pmVal) {
			return super.put((K) DataMapUtil.convertionUpperKey(pmKey), pmVal);
		}

		/**
		 * 大文字化したkeyで値をまとめて設定する処理です。
		 * 
		 * @param pmVal 設定元のマップ
		 */
		@Override
		public void putAll(Map pmVal) {
			if (pmVal != null) {
				for (Object key : pmVal.keySet()) {
					this.put((K) key, (V) pmVal.get(key));
				}
			}
		}

		/**
		 * ディープコピーです。
		 */
		@Override
		public DataMap<K, V> copy() {
			return (DataMap<K, V>) DataMapUtil.copy(this);
		}

		/**
		 * コンストラクタ。
		 */
		public SynchronizeDataMap(Map<K, V> pmData) {
			super();
			this.putAll(pmData);
		}

		/**
		 * コンストラクタ。
		 */
		public SynchronizeDataMap() {
			super();
		}
	}

	/**
	 * Returns an independent map by the rules in DataMapUtil; each shown implementation returns a
	 * new map of its own variant.
	 */
	public DataMap<K, V> copy();
}

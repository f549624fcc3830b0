/*
 * Holds a copy of a string-to-string configuration map and answers lookups, key checks and sorted
 * key listings over it; subclasses reach the same map through the protected field.
 */
package jp.co.fennera.usax.configuration.impl;

import java.util.Arrays;
import java.util.Map;

import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * リソース情報
 */
public class Resource implements ResourceIF {

	/*
	 * (non-Javadoc)
	 * @see jp.co.fennera.usax.configuration.ResourceIF#getKeys()
	 */
	@Override
	public String[] getKeys() {
		// Keys are copied to a new array and sorted in natural String order, so the caller gets a
		// snapshot that later map changes do not alter.
		String[] list = _data.keySet().toArray(new String[]{});
		// ソート
		Arrays.sort(list);
		return list;
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.co.fennera.usax.configuration.ResourceIF#hasKey(java.lang.String)
	 */
	@Override
	public boolean hasKey(String pmCode) {
		return _data.containsKey(pmCode);
	}
	
	/*
	 * (non-Javadoc)
	 * @see jp.co.fennera.usax.configuration.ResourceIF#get(java.lang.String)
	 */
	@Override
	public String get(String pmCode) {
		return _data.get(pmCode);
	}

	/** INNER構築 */
	public Resource(Map<String, String> pmConf) {
		if(pmConf != null) {
			_data.putAll(pmConf);
		}
	}
	
	protected final Map<String, String> _data = new DataMap.SynchronizeDataMap<String, String>();
}

/*
 * Resolves the connection settings (transaction, type, code, schema) from a configuration map that
 * the constructor copies, and the subclass then uses them to pick per-database behaviour. Values
 * are read with a cast to String, so a non-String value under a looked-up key fails with a
 * ClassCastException.
 */
package jp.co.fennera.usax.appl.domain.database.jdbc.impl;

import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.util.common.DataMap;

/** 
 * <p>{@link JDBCObject}とその後継となるクラスが継承する属性を持つクラスを抽象的に定義します。</p> 
 */
public abstract class AbstractJDBCObject implements JDBCObjectIF {

	@Override
	public String getTransactionID() {
		return getProperty("transaction");
	}

	@Override
	public String getDataBaseType() {
		String type = getProperty("type");
		// A null or blank type becomes "OTHER"; any other value is upper-cased but not trimmed, so
		// "mysql" gives "MYSQL" while " mysql" gives " MYSQL", which matches none of the
		// subclass's type cases.
		if (type == null || type.trim().length() == 0) {
			return "OTHER";
		}
		return type.toUpperCase();
	}

	@Override
	public String getDataBaseID() {
		String code = getProperty("code");
		if (code == null || code.length() == 0) {
			return null;
		}
		return code;
	}

	@Override
	public String getSchema() {
		String name = getProperty("schema");
		if (name == null || name.length() == 0) {
			return null;
		}
		return name;
	}

	/**
	 * <p>属性取得</p><br/>
	 */
	@Override
	public Map<String,Object> getConfig(){
		return this._conf;
	}

	/**
	 * <p>属性取得</p><br/>
	 */
	@Override
	public String getProperty(String pmCode) {
		return (String)this._conf.get(pmCode);
	}

	/**
	 * <p>属性保持クラス構築メソッド</p><br/>
	 * @param pmConf 属性マップ
	 */
	public AbstractJDBCObject(Map<String,Object> pmConf){

		// The entries are copied, so changing the caller's map after construction does not affect
		// this object.
		this._conf.putAll(pmConf);
	}
	
	private final Map<String, Object> _conf = new DataMap.UnSynchronizeDataMap();
}

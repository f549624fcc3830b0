/*
 * Hands out one cached DateTimeIF per language/country key, building each by reflection the first
 * time it is asked for. The static get methods lowercase both codes and pass them to the single
 * instance. Its getResource turns them into a cache key and, on a miss, asks load to find and
 * construct the most specific implementation class. Once cached, an instance is shared by every
 * later caller of that key.
 */
package jp.co.fennera.usax.util.text.format.datetime;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import jp.co.fennera.usax.USAXException;

/**
 * <p>ファクトリ</p>
 */
public final class DateTimeFactory {

	/**
	 * 日付操作ＩＦインスタンスを返すファクトリメソッド<br>
	 */
	public static DateTimeIF get(String pmLanguage, String pmCountry) throws USAXException {

		// Lowercasing makes both the cache key and the class-name suffix lowercase, e.g. ("JA",
		// "JP") gives key ja_jp and first tries class FormatDateTime_ja_jp.
		String language = pmLanguage == null ? null : pmLanguage.toLowerCase();
		String country = pmCountry == null ? null : pmCountry.toLowerCase();

		return instance.getResource(language, country);
		
	}

	public static DateTimeIF get() throws USAXException {
		return get(null, null);
	}

	/**
	 * 標準のカレンダ関連処理クラス
	 */
	public static final String DEFAULT_CLASSNAME =
		"jp.co.fennera.usax.util.text.format.datetime.impl.lang.FormatDateTime";

	// *************************************************************************
	// singleton pattern
	// *************************************************************************
	private static final DateTimeFactory instance = new DateTimeFactory();

	private DateTimeFactory() {
		// do nothing
	}

	// *************************************************************************
	// instance data
	// *************************************************************************
	private final Hashtable<String, DateTimeIF> _obje = new Hashtable<String, DateTimeIF>();

	private DateTimeIF getResource(String pmLanguage, String pmCountry) throws USAXException {
	
		String name;
	
		// A country given without a language is ignored, and the key falls back to default.
		if (pmLanguage != null && pmCountry != null) {
			name = pmLanguage + "_" + pmCountry;
		}
		else if (pmLanguage != null) {
			name = pmLanguage;
		}
		else {
			name = "default";
		}
	
		// The check is repeated inside the lock so that two threads missing together build only
		// one instance per key, while cached hits skip the lock.
		if (!_obje.containsKey(name)) {
			synchronized (_obje) { 
				if (!_obje.containsKey(name)) {
					DateTimeIF date = this.load(pmLanguage, pmCountry);
					if (date != null) {
						_obje.put(name, date);
					}
				}
			}
		}
	
		return _obje.get(name);
	
	}

	/**
	 * 日付操作クラスのインスタンスを生成する
	 */
	private DateTimeIF load(String pmLanguage, String pmCountry) throws USAXException {
	
	
		Class<?> type = null;
	
		if (pmLanguage != null && pmLanguage.length() != 0) {
			
			if (pmCountry != null && pmCountry.length() != 0) {
				try {
					type = Class.forName(DateTimeFactory.DEFAULT_CLASSNAME + "_" + pmLanguage + "_" + pmCountry);
				}
				catch (ClassNotFoundException ex) {
					// skip
				}
			}
			try {
				if (type == null) {
					type = Class.forName(DateTimeFactory.DEFAULT_CLASSNAME + "_" + pmLanguage);
				}
			}
			catch (ClassNotFoundException ex) {
				// skip
			}
		
		}
		
		// Any failure below is wrapped in USAXException by the outer catch, including a missing
		// public no-argument constructor and the IllegalStateException for a missing base class.
		try {
			
			try {
				if (type == null) {
					type = Class.forName(DateTimeFactory.DEFAULT_CLASSNAME);
				}
			}
			catch (ClassNotFoundException ex) {
				//基本的にあり得ない
				throw new IllegalStateException("日時様式クラスが取得できません - " + DateTimeFactory.DEFAULT_CLASSNAME);
			}
			
			Constructor<?> constructor = type.getConstructor();
			return (DateTimeIF)constructor.newInstance();
		
		}
		catch (Exception ex) {
			throw new USAXException(ex, "日時様式クラスの生成に失敗 - (" + pmLanguage + "/" + pmCountry + ")");
		}
	
	}



}

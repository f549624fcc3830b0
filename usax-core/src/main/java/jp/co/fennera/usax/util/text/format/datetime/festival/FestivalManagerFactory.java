/*
 * Caches one FestivalManagerIF per lowercased language/country key and builds each from the single
 * FestivalManager class through its (String, String) constructor. The static get methods feed the
 * lone instance, whose getResource derives the key and, on a miss, calls load under a lock. The
 * manager's constructor then reads the holiday rule configuration for those codes.
 */
package jp.co.fennera.usax.util.text.format.datetime.festival;

import java.lang.reflect.Constructor;
import java.util.Hashtable;

import jp.co.fennera.usax.USAXException;

public class FestivalManagerFactory {



	/**
	 * 祝日管理クラスは言語＋国毎にnewされてキャッシュされ、
	 * このインタフェースを介した要求に対して提供される
	 * 基本的に国の数だけ生成される
	 */
	public static FestivalManagerIF get(String pmLanguage, String pmCountry) throws USAXException {

		// These lowercased codes are what reach the manager's constructor and its configuration
		// lookup.
		String language = pmLanguage == null ? null : pmLanguage.toLowerCase();
		String country = pmCountry == null ? null : pmCountry.toLowerCase();

		return instance.getResource(language, country);
		
	}

	public static FestivalManagerIF get() throws USAXException {
		return get(null, null);
	}


	/**
	 * 祝日管理クラス
	 */
	public static final String DEFAULT_CLASSNAME =
		"jp.co.fennera.usax.util.text.format.datetime.festival.impl.FestivalManager";


	// *************************************************************************
	// singleton pattern
	// *************************************************************************
	private static final FestivalManagerFactory instance = new FestivalManagerFactory();

	private FestivalManagerFactory() {
		// do nothing
	}

	// *************************************************************************
	// instance data
	// *************************************************************************
	private final Hashtable<String, FestivalManagerIF> _obje = new Hashtable<String, FestivalManagerIF>();

	private FestivalManagerIF getResource(String pmLanguage, String pmCountry) throws USAXException {
	
		String name;
	
		// A country without a language maps to default, and the codes of the first caller decide
		// what that cached manager holds.
		if (pmLanguage != null && pmCountry != null) {
			name = pmLanguage + "_" + pmCountry;
		}
		else if (pmLanguage != null) {
			name = pmLanguage;
		}
		else {
			name = "default";
		}
	
		if (!_obje.containsKey(name)) {
			synchronized (_obje) { 
				if (! _obje.containsKey(name)) {
					FestivalManagerIF date = this.load(pmLanguage, pmCountry);
					if (date != null) {
						_obje.put(name, date);
					}
				}
			}
		}
	
		return _obje.get(name);
	
	}

	private FestivalManagerIF load(String pmLanguage, String pmCountry) throws USAXException {
	
		Class<?> type;
	
		try {

			try {
				// No language or country suffix is tried here; the codes only go to the
				// constructor.
				type = Class.forName(FestivalManagerFactory.DEFAULT_CLASSNAME);
			}
			catch (ClassNotFoundException ex) {
				//基本的にあり得ない
				throw new IllegalStateException("祝日管理クラスが取得できません - " + FestivalManagerFactory.DEFAULT_CLASSNAME);
			}
		
			Class<?>[] classes = new Class<?>[2];
			classes[0] = String.class;
			classes[1] = String.class;
		
			Constructor<?> constructor = type.getConstructor(classes);
			return (FestivalManagerIF)constructor.newInstance(pmLanguage, pmCountry);
	
		}
		catch (Exception ex) {
			// Failures thrown inside the manager's constructor arrive as InvocationTargetException
			// and, like the IllegalStateException above, are wrapped here in USAXException.
			throw new USAXException(ex, "祝日管理クラスの生成に失敗 - (" + pmLanguage + "/" + pmCountry + ")");
		}
	
	}

}

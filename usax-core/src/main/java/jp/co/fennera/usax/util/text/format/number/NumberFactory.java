/*
 * Resolves a NumberIF implementation for a language and an optional country, and caches one
 * instance per key in a table owned by a single private instance. The public get methods lowercase
 * the codes and hand them to getResource. getResource builds the cache key and, on a miss, calls
 * load under a lock. load looks up classes by reflection: first one named after language and
 * country, then language alone, then the default class. Callers therefore get either an instance
 * or an exception, and every caller of the same key shares the cached instance.
 */
package jp.co.fennera.usax.util.text.format.number;

import java.util.Hashtable;

import jp.co.fennera.usax.USAXException;

/**
 * 数字形式操作クラスのオブジェクトを生成する生成クラス.<br>
 * <br>
 * このクラスの{@link jp.co.fennera.usax.util.text.format.number.NumberFactory#get()} メソッド、
 * 又は{@link jp.co.fennera.usax.util.text.format.number.NumberFactory#get(String, String)} メソッドより、
 * 対象クラスを生成して利用します.<br>
 * <br>
 *
 * @title NumberFactory.java<br>
 * @see jp.co.fennera.usax.util.text.format.number.NumberIF<br>
 *
 */
public class NumberFactory {

	/**
	 * デフォルトクラス名.<br>
	 * <br>
	 */
	public static final String DEFAULT_CLASSNAME = "jp.co.fennera.usax.util.text.format.number.impl.lang.FormatNumber";

    /**
     * 数字形式操作インタフェースを実装した対象クラスのインスタンスを取得します.<br>
     * <br>
     * 該当する言語向け数字形式操作クラスが存在しない場合は、デフォルト実装クラスを返します.
     *
     * @param pmLanguage 言語コード(2byte)
     * @param pmCountry 国コード(3byte)
     * @return 数字形式操作インスタンス
     */
    public static NumberIF get(String pmLanguage, String pmCountry) throws USAXException {

        // 言語コードを小文字に変換する
        String language = pmLanguage == null ? null : pmLanguage.toLowerCase();

        // 国コードを小文字に変換する
        String country = pmCountry == null ? null : pmCountry.toLowerCase();

        // Lowercasing makes "JA"/"JP" and "ja"/"jp" share one cache entry and one class-name
        // suffix, e.g. FormatNumber_ja_jp.
        return instance.getResource(language, country);

    }

    /**
     * 数字形式操作インタフェースを実装した対象クラスのインスタンスを取得します.<br>
     * <br>
     * 該当する言語向け数字形式操作クラスが存在しない場合は、デフォルト実装クラスを返します.
     *
     * @return 数字形式操作インスタンス
     */
    public static NumberIF get() throws USAXException {
        // With both codes null the cache key is "default", and load goes straight to
        // DEFAULT_CLASSNAME.
        return get(null, null);
    }

    private static final NumberFactory instance = new NumberFactory();

    /**
     * コンストラクタ.<br>
     * <br>
     */
    private NumberFactory() {
    }

    /**
     * 数字形式操作インタフェースを実装した対象クラスのインスタンスを管理します.<br>
     * <br>
     * キーは "言語_国名" とし、これより対象クラスを取得します.
     */
    private final Hashtable<String, NumberIF> _obje = new Hashtable<String, NumberIF>();

    /**
     * 数字形式生成インスタンステーブルから、インスタンスを取得します.<br>
     * <br>
     *
     * @param pmLanguage 言語コード(2byte)
     * @param pmCountry 国コード(3byte)
     * @return 数字形式生成インスタンス
     */
    private NumberIF getResource(String pmLanguage, String pmCountry) throws USAXException {

        String name = "";

        // Key examples: ("ja","jp") gives "ja_jp" and ("ja",null) gives "ja". A null language
        // gives "default" even when a country is passed, matching load, which ignores the country
        // without a language.
        if (pmLanguage != null && pmCountry != null) {
            name = new StringBuilder(pmLanguage).append("_").append(pmCountry)
                    .toString();
        } else if (pmLanguage != null) {
            name = pmLanguage;
        } else {
            name = "default";
        }

        // The unlocked check avoids taking the lock once a key is cached. The second check inside
        // the lock keeps two threads that missed at the same time from both calling load for one
        // key.
        if (!_obje.containsKey(name)) {
            synchronized (_obje) {
                if (!_obje.containsKey(name)) {

                    NumberIF obje = load(pmLanguage, pmCountry);
                    if (obje != null) {
                        this._obje.put(name, obje);
                    }
                }
            }
        }

        return this._obje.get(name);
    }

    /**
     * 指定された言語コードと国コードに適した数字形式操作クラスを生成します.<br>
     * <br>
     * 対象クラスが存在しない場合は、デフォルト実装クラスを生成し返します.
     * <ol>
     * <li>言語コードと国コードに適した数字形式操作クラスの生成を試みます</li>
     * <li>言語コードに適した数字形式操作クラスの生成を試みます</li>
     * <li>上記クラスの生成に失敗した場合は、デフォルト実装クラスを生成し返します</li>
     * </ol>
     *
     * @param pmLanguage 言語コード(2byte)
     * @param pmCountry 国コード(3byte)
     * @return 数字形式生成インスタンス
     */
    private NumberIF load(String pmLanguage, String pmCountry) throws USAXException {

        Class<?> clazz = null;

        // A null or empty language skips both locale-specific lookups. A missing class only leaves
        // clazz null, so the next, less specific name is tried.
        if (pmLanguage != null && pmLanguage.length() != 0) {
            // 言語_国名 向け クラス生成を試みる
            if (pmCountry != null && pmCountry.length() != 0) {

                try {
                    clazz = Class.forName("jp.co.fennera.usax.util.text.format.number.impl."
                            + "lang.FormatNumber_" + pmLanguage + "_" + pmCountry);
                } catch (ClassNotFoundException ex) {
                }
            }

            // 言語向け クラス生成を試みる
            try {
                if (clazz == null) {
                    clazz = Class
                            .forName("jp.co.fennera.usax.util.text.format.number.impl."
                                    + "lang.FormatNumber_" + pmLanguage);
                }
            } catch (ClassNotFoundException ex) {
            }
        }

        try {
            try {
                // クラス生成に失敗した場合は、デフォルトを生成する
                if (clazz == null) {
                    clazz = Class.forName(DEFAULT_CLASSNAME);
                }
            }
            catch (ClassNotFoundException ex) {
            	// If even the default class is missing, this IllegalStateException is caught by
            	// the outer handler and reaches the caller as a USAXException.
            	throw new IllegalStateException("数字様式クラスが取得できません - " + DEFAULT_CLASSNAME);
            }

        	// Needs a public no-argument constructor. A missing or failing constructor, or a class
        	// that does not implement NumberIF, throws here, and the error is wrapped below with
        	// the language and country.
        	return (NumberIF) clazz.getConstructor().newInstance();
        }
        catch (Exception ex) {
            throw new USAXException(ex, new StringBuilder(
                    "数字様式クラスの生成に失敗 - (").append(pmLanguage).append(
                    "/").append(pmCountry).append(")").toString());
        }
    }
}

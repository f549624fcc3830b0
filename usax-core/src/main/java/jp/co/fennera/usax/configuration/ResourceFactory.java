/*
 * Turns properties files into ResourceIF objects whose concrete class is named by the file's
 * "controller" entry, and caches them per file name, language and country. The static get methods
 * all delegate to the single shared instance. getResource builds a cache key and falls back from
 * locale-specific file names to the base name. It loads each candidate through load(String) and
 * creates the named class through its Map constructor. Objects built from a stream skip the cache,
 * and clearCache empties the cache under the same lock used for creation.
 */
package jp.co.fennera.usax.configuration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;
import java.util.Map;
import java.util.Properties;

import jp.co.fennera.usax.LicenseManager;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.util.io.FileRepository;

/**
 * <p>リソース(リソース制御クラスが指定されたプロパティファイル)を管理する。
 * <br>本クラスは、実体を隠蔽するクラスなため、ResourceIF(インターフェース)のみを公開する。実体は、
 * プロパティに指定されたリソース制御クラスに依存する。
 * </p>
 */
public class ResourceFactory {

	/**
	 * 指定した定義ファイルを登録したハッシュを取得する。
	 * @param pmProperties 定義ファイル名
	 * @param pmLanguage 言語コード
	 * @param pmCountry 国コード
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 定義ファイルの読込に失敗
	 */
	public static ResourceIF get(String pmProperties, String pmLanguage, String pmCountry) {
		try {
			// Only language is checked for emptiness; when it is null or empty, both language and
			// country are taken from the current UserInfo and the passed country is ignored.
			if ((pmLanguage == null) || (pmLanguage.length() == 0)) {
				UserInfo myUser = UserInfo.getUserInfo();

				return instance.getResource(pmProperties, myUser.getLanguage(), myUser.getCountry());
			}

			return instance.getResource(pmProperties, pmLanguage, pmCountry);
		} catch (IOException wr) {
			// An empty name is replaced by DEFAULT_PROPERTY inside getResource, so the message
			// reports /common.
			if ((pmProperties == null) || (pmProperties.length() == 0)) {
				throw new IllegalStateException("指定されたプロパティの読込みに失敗 - /common(country:" + pmCountry + "/lang:" + pmLanguage + ")", wr);
			}
			throw new IllegalStateException("指定されたプロパティの読込みに失敗 - " + pmProperties + "(country:" + pmCountry + "/lang:" + pmLanguage + ")", wr);
		}
	}

	/**
	 * <p>デフォルトの定義ファイルを登録したハッシュを取得する。
	 * <br>言語コード未指定時はUserInfoから取得された値を利用する
	 * </p>
	 * @param pmLanguage 言語コード
	 * @param pmCountry 国コード
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 定義ファイルの読込に失敗
	 */
	public static ResourceIF get(String pmLanguage, String pmCountry) {
		// A null name makes getResource fall back to DEFAULT_PROPERTY.
		return get(null, pmLanguage, pmCountry);
	}

	/**
	 * <p>デフォルトの定義ファイル(/common)から、リソース管理オブジェクトを獲得する。</p>
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 指定された定義ファイルの読込みに失敗
	 */
	public static ResourceIF get() {
		// A null language sends get(String, String, String) to UserInfo for both codes.
		return get(null, null);
	}

	/**
	 * 指定したリソース環境設定ファイルから、リソース管理オブジェクトを獲得する。
	 * @param pmFile リソース管理オブジェクト定義ファイル
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 指定された定義ファイルの読込みに失敗
	 */
	public static ResourceIF get(InputStream pmFile) {
		try {
			// Nothing is cached here, so each call reads the stream and builds a new object.
			return instance.getResource(pmFile);
		} catch (Exception wr) {
			throw new IllegalStateException("指定されたプロパティの読込みに失敗 - " + pmFile, wr);
		}
	}

	/**
	 * リソース管理オブジェクトのキャッシュをクリアします。
	 */
	public static void clear() {
		instance.clearCache();
	}

	/**
	 * 唯一のオブジェクト
	 */
	protected static final ResourceFactory instance = new ResourceFactory();

	/**
	 * コンストラクタstaticメソッド以外の生成を制限
	 */
	protected ResourceFactory() {
		super();
	}

	/**
	 * 指定した定義ファイルを登録したハッシュを取得する。
	 * @param pmProperties 定義ファイル名
	 * @param pmLanguage 言語コード
	 * @param pmCountry 国コード
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IOException 定義ファイルの読込に失敗
	 */
	protected ResourceIF getResource(String pmProperties, String pmLanguage, String pmCountry) throws IOException {
		// Key example: name "/app", language "ja", country "JP" gives "/app_ja_JP"; language only
		// gives "/app_ja"; country only gives "/app_JP".
		String myName = (pmProperties != null && pmProperties.length() != 0) ? pmProperties : ResourceIF.DEFAULT_PROPERTY;
		String myKey;

		if ((pmLanguage != null) && (pmCountry != null)) {
			myKey = myName + "_" + pmLanguage + "_" + pmCountry;
		} else if (pmLanguage != null) {
			myKey = myName + "_" + pmLanguage;
		} else if (pmCountry != null) {
			myKey = myName + "_" + pmCountry;
		} else {
			myKey = myName;
		}

		// The first check runs without the lock. The check inside the lock is repeated because
		// another thread may have created the same key while this one waited.
		if (!_cache.containsKey(myKey)) {
			synchronized (this) {
				if (_cache.containsKey(myKey)) {
					return _cache.get(myKey);
				}

				Properties myConf = null;

				// The first file found wins, for example "/app_ja_JP", then "/app_ja", then
				// "/app_JP", then "/app". The result is cached under the full key even when a
				// fallback file was used.
				if ((pmLanguage != null) && (pmCountry != null)) {
					myConf = load(myName + "_" + pmLanguage + "_" + pmCountry);
				}
				if ((myConf == null) && (pmLanguage != null)) {
					myConf = load(myName + "_" + pmLanguage);
				}
				if ((myConf == null) && (pmCountry != null)) {
					myConf = load(myName + "_" + pmCountry);
				}
				if (myConf == null) {
					myConf = load(myName);
				}
				// This is an IllegalStateException rather than an IOException, so get passes it
				// through unwrapped.
				if (myConf == null) {
					throw new IllegalStateException("指定されたファイルが見つかりません(ファイルの存在有無ならびにアクセス権を確認してください) - " + myName);
				}

				String myClass = (String) myConf.get(ResourceIF.DEFAULT_CLASS);

				if ((myClass == null) || (myClass.length() == 0)) {
					throw new IllegalStateException("プロパティ中にリソース管理クラスの設定がありません(リソース定義の書き方を確認してください) - " + ResourceIF.DEFAULT_CLASS);
				}

				try {
					// The class needs a public constructor taking a Map, and the loaded Properties
					// is passed as that Map. Any failure here is rethrown without its cause.
					ResourceIF myResource = (ResourceIF) Class.forName(myClass).getConstructor(Map.class).newInstance(myConf);

					_cache.put(myKey, myResource);
					return myResource;
				} catch (Exception ex) {
					throw new IllegalStateException("プロパティに設定されたリソース管理クラスの生成に失敗しました(リソース定義ならびにリソース管理クラスのアクセス権等を確認してください) - " + myClass);
				}
			}
		}

		return _cache.get(myKey);
	}

	/**
	 * ファイルから、リソース管理オブジェクトを生成して取得する。
	 * @param pmFile リソース管理オブジェクト定義ファイル
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IOException 定義ファイルの読込に失敗
	 */
	protected ResourceIF getResource(InputStream pmFile) throws IOException {
		Properties myConf = load(pmFile);
		String myClass = (myConf == null) ? null : (String) myConf.get(ResourceIF.DEFAULT_CLASS);

		if ((myClass == null) || (myClass.length() == 0)) {
			throw new IllegalStateException("プロパティ中にリソース管理クラスの設定がありません(リソース定義の書き方を確認してください) - " + ResourceIF.DEFAULT_CLASS);
		}

		try {
			ResourceIF myResource = (ResourceIF) Class.forName(myClass).getConstructor(Map.class).newInstance(myConf);

			return myResource;
		} catch (Exception ex) {
			throw new IllegalStateException("プロパティに設定されたリソース管理クラスの生成に失敗しました(リソース定義ならびにリソース管理クラスのアクセス権等を確認してください) - " + myClass);
		}
	}

	/**
	 * ファイルの登録ハッシュを取得する。
	 * @param pmFile リソースとして登録するファイル
	 * @return Properties 属性リストハッシュ
	 */
	protected Properties load(InputStream pmFile) throws IOException {
		/* ライセンスチェック */
		LicenseManager.checkLicenseCode(InetAddress.getLocalHost().getHostName());

		Properties myMap = new Properties();

		/* プロパティファイル読込 */
		try (InputStreamReader isReader = new InputStreamReader(pmFile, StandardCharsets.UTF_8)) {
			// Decoding goes through a UTF-8 reader instead of Properties.load(InputStream), which
			// would use ISO-8859-1. Closing the reader also closes the caller's stream.
			myMap.load(isReader);
		} catch (LicenseManager.Trial.LicenseError we) {
			throw we;
		} catch (Exception wr) {
			// Any non-license failure becomes an IllegalStateException, and the original exception
			// is not attached.
			throw new IllegalStateException("指定されたファイルの読込みに失敗しました(ファイルのアクセス権ならびに文字コード等を確認してください)");
		}

		return myMap;
	}

	/**
	 * プロパティファイルの読込みデータを取得する。
	 * @param pmPath リソースとして登録するファイル
	 * @return Properties 属性リストハッシュ
	 */
	protected Properties load(String pmPath) throws IOException {
		InputStream myFile;
		// For example, "/common" becomes "/common.properties".
		String myFilePath = pmPath.endsWith(".properties") ? pmPath : pmPath + ".properties";

		// FileRepository is consulted only by subclasses such as MessageResourceFactory. If
		// FileRepository throws, the lookup ends with null and no other location is tried.
		if (getClass().equals(ResourceFactory.class)) {
			myFile = null;
		} else {
			try {
				myFile = FileRepository.find(myFilePath);
			} catch (Exception wr) {
				return null;
			}
		}
		if (myFile == null) {
			myFile = getClass().getClassLoader().getResourceAsStream(myFilePath);
		}
		if (myFile == null) {
			// Class.getResourceAsStream resolves a leading-slash name from the classpath root and
			// any other name relative to this class's package.
			myFile = getClass().getResourceAsStream(myFilePath);
		}
		if (myFile == null) {
			// As a last resort the name is treated as a file-system path, relative to the working
			// directory unless it is absolute.
			File myPath = new File(myFilePath);
			if (!myPath.exists()) {
				return null;
			}

			myFile = new FileInputStream(myFilePath);
		}

		return load(myFile);
	}

	/**
	 * <p>リソースのキャッシュをクリアします。</p>
	 */
	protected void clearCache() {
		// Locking on the same instance as getResource keeps a clear from interleaving with a
		// resource being created and cached.
		synchronized (this) {
			_cache.clear();
		}
	}

	/**
	 * <p>リソース管理オブジェクトのキャッシュ</p>
	 */
	protected final Map<String, ResourceIF> _cache = new Hashtable<>();
}

package jp.co.fennera.usax.configuration;

/**
 * <p>リソース管理インターフェース</p>
 */
public interface ResourceIF {
	/**
	 * <p>未指定時のデフォルト定義ファイル名</p>
	 */
	public static final String DEFAULT_PROPERTY = "/common";

	/**
	 * <p>定義ファイルからリソース管理クラス名を取得するキー名</p>
	 */
	public static final String DEFAULT_CLASS = "controller";

	/**
	 * <p>定義された全キーを配列で取得する。</p>
	 * @return キー名配列
	 */
	public String[] getKeys();

	/**
	 * <p>指定の定義があるか否かを判定．</p>
	 * @param pmKey キー
	 * @return 判定結果
	 */
	public boolean hasKey(String pmKey);

	/**
	 * <p>値を取得する。</p>
	 * @param key リソースファイルに定義した値に対応するキー
	 * @return 値
	 */
	public String get(String key);
}

package jp.co.fennera.usax.configuration;

/**
 * The settings key and default name below drive the fallback in MessageResourceFactory.get.
 */
public interface MessageResourceIF extends ResourceIF {
	/**
	 * <p>メッセージ定義の格納ディレクトリを取得する設定キー</p>
	 */
	public static final String SETTINGS_MESSAGE = "settings.directory.resource";

	/**
	 * <p>デフォルトのメッセージプロパティ名</p>
	 */
	public static final String DEFAULT_MESSAGE = "message";

	/**
	 * <P>リソースに定義された文字列を取得後、引数リストの値を適用した結果を返す。</p>
	 * @param pmKey リソースファイルに定義したキー
	 * @param pmArgs 置換値
	 * @return 引数を置換した文字列
	 */
	public String get(String pmKey, String[] pmArgs);

	/**
	 * <P>メッセージの文字列を引数リストの値を適用した結果を返す。</p>
	 * @param message 変換するメッセージ文字列
	 * @param pmArgs 置換値
	 * @return 引数を置換した文字列
	 */
	public String conversion(String message, String[] pmArgs);
}

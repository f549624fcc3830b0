package jp.co.fennera.usax.configuration;

import java.io.IOException;
import java.io.InputStream;

import jp.co.fennera.usax.context.UserInfo;

public class MessageResourceFactory extends ResourceFactory {
	/**
	 * <p>指定した定義ファイルを登録したハッシュを取得する。</p>
	 * @param pmMessages 定義ファイル名。未指定時はsettingsの指定値から。
	 * @param pmLanguage 言語コード
	 * @param pmCountry 国コード
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 定義ファイルの読込に失敗
	 */
	public static MessageResourceIF get(String pmMessages, String pmLanguage, String pmCountry) {
		// A null or empty name falls back to the settings directory plus DEFAULT_MESSAGE, e.g.
		// "res" becomes "res/message".
		String property = pmMessages;
		
		if ((property == null) || (property.length() == 0)) {
			// The settings lookup uses the same language and country, so a failure here surfaces
			// as a settings-load error, not a message-load error.
			ResourceIF mySettings = ResourceFactory.get(pmLanguage, pmCountry);
			
			property = mySettings.get(MessageResourceIF.SETTINGS_MESSAGE);
			// The slash is added only when missing, so "res/" and "res" both yield "res/message".
			if (!property.endsWith("/")) {
				property += "/";
			}
			property += MessageResourceIF.DEFAULT_MESSAGE;
		}
		
		try {
			// me is a MessageResourceFactory, so load(String) takes the FileRepository branch,
			// unlike the base factory.
			return (MessageResourceIF) me.getResource(property, pmLanguage, pmCountry);
		} catch (IOException wr) {
			throw new IllegalStateException("メッセージ定義の読込みに失敗 - " + property + "(country:" + pmCountry + "/lang:" + pmLanguage + ")", wr);
		}
	}

	/**
	 * <p>指定した定義ファイルを登録したハッシュを取得する。<br>言語コード、国コードはUserInfoからの取
	 * 得された値を利用する</p>
	 * @param pmMessages 定義ファイル名
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 定義ファイルの読込に失敗
	 */
	public static MessageResourceIF get(String pmMessages) {
		UserInfo myUser = UserInfo.getUserInfo();

		// With no current user, null language and country make the lookup use the unsuffixed file
		// name.
		if (myUser == null) {
			return get(pmMessages, null, null);
		}

		return get(pmMessages, myUser.getLanguage(), myUser.getCountry());
	}

	/**
	 * <p>未指定時デフォルトの定義ファイルを登録したハッシュを取得する。<br>言語コード、国コードは
	 * UserInfoからの取得値利用</p>
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 定義ファイルの読込に失敗
	 */
	public static MessageResourceIF get() {
		// The empty name triggers the settings-directory default in get(String, String, String).
		return get("");
	}

	/**
	 * <p>指定したリソース環境設定ファイルから、リソース管理オブジェクトを獲得する。</p>
	 * @param pmFile リソース管理オブジェクト定義ファイル
	 * @return ResourceIF リソース管理オブジェクト
	 * @exception IllegalStateException 指定された定義ファイルの読込みに失敗
	 */
	public static MessageResourceIF get(InputStream pmFile) {
		try {
			// Stream-based loads bypass the cache, so every call builds a new object.
			return (MessageResourceIF) me.getResource(pmFile);
		} catch (IOException wr) {
			throw new IllegalStateException("メッセージ定義の読込みに失敗 - " + pmFile, wr);
		}
	}

	/**
	 * <p>リソース管理オブジェクトのキャッシュをクリアする。</p>
	 */
	public static void clear() {
		// This clears only this factory's cache; ResourceFactory.clear() is separate.
		me.clearCache();
	}

	/**
	 * <p>唯一のオブジェクト</p>
	 */
	protected static final MessageResourceFactory me = new MessageResourceFactory();

	/**
	 * <p>コンストラクタ<br>staticメソッド以外の生成を制限</p>
	 */
	protected MessageResourceFactory() {
		super();
	}
}

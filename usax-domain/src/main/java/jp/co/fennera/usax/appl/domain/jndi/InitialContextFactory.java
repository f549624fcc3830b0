/*
 * Builds InitialContext objects from properties files and caches one per settings name. The static
 * get delegates to one private instance; getResource loads a context on the first request for a
 * name and returns the cached one afterwards. load finds the file in the directory held under the
 * settings.directory.jndi configuration key.
 */
package jp.co.fennera.usax.appl.domain.jndi;

import java.io.InputStream;
import java.util.Map;
import java.util.Properties;

import javax.naming.InitialContext;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.configuration.ResourceFactory;
import jp.co.fennera.usax.configuration.ResourceIF;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.io.FileRepository;

/**
 * Domain機能向けJNDIの取得クラス
 */
public final class InitialContextFactory {

    /**
     * InitialContextの取得
     *
     * @param pmName 設定名
     * @return InitialContext
     * @throws DomainException InitialContextの取得に失敗
     */
    public static InitialContext get(String pmName) throws DomainException {
        return instance.getResource(pmName);
    }

    /**
     * 共有領域
     */
    private final static InitialContextFactory instance = new InitialContextFactory();

    /**
     * 設定項目のKey名一覧
     */
    private final static String SETTINGS_JNDI = "settings.directory.jndi";

    //=========================================================================

    /**
     * デフォルトコンストラクタ(明示的に無効化)
     */
    private InitialContextFactory() {
    }

    /**
     * キャッシュ
     */
    private final Map<String, InitialContext> _cache = new DataMap.SynchronizeDataMap();

    //=========================================================================

    /**
     * InitialContextの取得
     *
     * @param pmName 設定名
     * @return InitialContext
     * @throws DomainException InitialContextの取得に失敗
     */
    private InitialContext getResource(String pmName) throws DomainException {
        // The unlocked check skips the lock once a name is cached; the second check under the lock
        // stops two threads loading the same name. If load throws, nothing is stored, so a later
        // call retries.
        if (!_cache.containsKey(pmName)) {
            synchronized (_cache) {
                if (!_cache.containsKey(pmName)) {
                    _cache.put(pmName, load(pmName));
                }
            }
        }

        return _cache.get(pmName);
    }

    /**
     * JNDIデータのロード<br/>
     *
     * {@link #SETTINGS_JNDI}で指定されたディレクトリから設定ファイルをロードする
     *
     * @param pmFile 設定名
     * @return InitialContext
     * @throws DomainException InitialContextの取得に失敗
     */
    private InitialContext load(String pmFile) throws DomainException {
        Properties data = new Properties();

        try {
            // 共通設定
            ResourceIF conf = ResourceFactory.get();

            // The suffix is added only when missing: "jndi" becomes "jndi.properties", while
            // "jndi.properties" is used as given.
            String file = pmFile.endsWith(".properties")
                    ? pmFile : new StringBuilder(pmFile).append(".properties")
                    .toString();

            // The stream is closed once the properties are read, before the context is built.
            try (InputStream stream = FileRepository.find(conf
                    .get(SETTINGS_JNDI), file)) {
                data.load(stream);
            }

            return new InitialContext(data);
        } catch (Exception ex) {
            // Failures from the configuration, the file lookup or read, or the context constructor
            // are all wrapped with their cause.
            throw new DomainException(ex, "InitialContextの取得に失敗");
        }
    }

}

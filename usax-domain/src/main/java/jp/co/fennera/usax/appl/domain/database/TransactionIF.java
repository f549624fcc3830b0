package jp.co.fennera.usax.appl.domain.database;

import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;

/**
 * Transaction over one or more coded connections; close() is meant for try-with-resources.
 */
public interface TransactionIF extends AutoCloseable {

    /** Setting Directory Of JDBC */
    String SETTINGS_JDBC = "settings.directory.jdbc";

    /** Transaction Class */
    String CLASS = "controller";

    /** トランザクションコード */
    String TRANSACTION_CODE = "transaction";

    /** DatabaseConfiguration */

    /** タグ Database */
    String TAG_DATABASE = "database";

    /** 属性 データベースコード */
    String DATABASE_CODE = "code";

    /** 属性 データベースタイプ */
    String DATABASE_TYPE = "type";

    /** 属性 データベースドライバ */
    String DATABASE_DRIVER = "driver";

    /** タグ Connect */
    String TAG_DATABASE_CONNECT = "connect";

    /** 属性 接続モード(datasource , driver) */
    String DATABASE_CONNECT_MODE = "mode";

    /** 属性 接続名(naming , database) */
    String DATABASE_CONNECT_NAME = "name";

    /** 属性 接続ユーザ */
    String DATABASE_CONNECT_USER = "user";

    /** 属性 接続パスワード */
    String DATABASE_CONNECT_PASS = "password";

    /** 属性 スキーマ */
    String DATABASE_CONNECT_SCHEMA = "schema";

    /** タグ Query */
    String TAG_DATABASE_CONNECT_QUERY = "query";

    /** Transaction API */

    /** タグ トランザクションAPI */
    String TAG_TRANSACTION_API = "transaction-api";

    /** 属性 トランザクションクラス JNDI */
    String TRANSACTION_JNDI = "jndi";

    /** JNDI Configuration */
    String JNDI_CONFIG = "naming";

    /**
     * Must be called before getConnection, which otherwise throws IllegalStateException.
     */
    void begin() throws DataBaseException;

    /*
     * (非 Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    void close() throws DataBaseException;

    void commit() throws DataBaseException;

    void cancel() throws DataBaseException;

    boolean isCommit() throws DataBaseException;

    boolean isClosed() throws DataBaseException;

    public JDBCObjectIF getConnection(final String pmCode) throws DataBaseException;

    public JDBCObjectIF getConnection() throws DataBaseException;

    public Map<String, Object> getConfig();

}

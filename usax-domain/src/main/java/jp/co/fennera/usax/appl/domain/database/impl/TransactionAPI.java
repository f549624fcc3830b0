/*
 * Runs one transaction over the databases described by a settings map from TransactionFactory.
 * begin looks up and starts a UserTransaction through JNDI when the map has a transaction-api
 * entry, then marks the transaction started. getConnection opens one JDBCObject per database code,
 * with auto-commit off, and caches it. commit and cancel go to the UserTransaction when there is
 * one, otherwise to each cached connection in turn. close rolls back anything not committed,
 * closes every cached connection and drops the UserTransaction; getConnection before begin throws
 * IllegalStateException.
 */
package jp.co.fennera.usax.appl.domain.database.impl;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.transaction.UserTransaction;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;
import jp.co.fennera.usax.appl.domain.database.TransactionIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.impl.JDBCObject;
import jp.co.fennera.usax.appl.domain.jndi.InitialContextFactory;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.util.common.DataMap;

public class TransactionAPI implements TransactionIF {

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#begin()
     */
    @Override
    public void begin() throws DataBaseException {

	log.debug("USAX TRANSACTION-API", "BEGIN");

	try {
	    // With no transaction-api entry no UserTransaction is looked up, and commit, cancel and
	    // isCommit then work connection by connection.
	    if (_conf != null && _conf.containsKey(TransactionIF.TAG_TRANSACTION_API)) {
		// JNDI configuration
		final String[] conf = (String[])_conf.get(TransactionIF.TAG_TRANSACTION_API);
		// conf[0] selects the naming configuration and conf[1] is the JNDI name;
		// TransactionFactory has already required both to be non-empty.
		_trax = (UserTransaction) InitialContextFactory.get(conf[0]).lookup(conf[1]);

		_trax.begin();
	    }
	    // Set only once begin succeeds; getConnection refuses to open connections until then.
	    _flag = true;

	} catch (final Exception ex) {
	    throw new DataBaseException(ex, "トランザクションの管理に失敗");
	}
    }

    /*
     * (非 Javadoc)
     * @see java.lang.AutoCloseable#close()
     */
    @Override
    public void close() throws DataBaseException {

	log.debug("USAX TRANSACTION-API", "CLOSE");

	// A transaction with no opened connection counts as closed, so close is a no-op unless a
	// begun UserTransaction has still to be ended.
	if (this.isClosed() && _trax == null) {
	    return;
	}

	final StringBuilder err = new StringBuilder();

	// With a UserTransaction this depends only on the flag, so a begun transaction that was never
	// committed or cancelled is rolled back here.
	if (!this.isCommit()) {
	    log.warning("Auto-rollback");
	    try {
		// A rollback failure is collected, not thrown, so the cached connections are still closed.
		this.cancel();
	    } catch (Exception ex) {
		err.append(System.getProperty("line.separator"));
		err.append(System.getProperty("line.separator"));
		err.append(ex);
		err.append(System.getProperty("line.separator"));
	    }
	}

	// Every connection gets a close attempt even after an earlier one fails; all errors are joined
	// into one message.
	for (final String key : _cache.keySet()) {
	    try {
		log.debug(" ", key);
		_cache.get(key).close();
	    } catch (Exception ex) {
		err.append(System.getProperty("line.separator"));
		err.append(" - (").append(key).append(")");
		err.append(ex);
		err.append(System.getProperty("line.separator"));
	    }
	}
	// Cleared even when errors occurred, so a second close finds an empty cache and no
	// UserTransaction and returns at once.
	_cache.clear();
	_trax = null;

	if (err.length() > 0) {
	    throw new DataBaseException("トランザクションの管理に失敗 - " + err.toString());
	}

    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#commit()
     */
    @Override
    public void commit() throws DataBaseException {

	log.debug("USAX TRANSACTION-API", "COMMIT");

	// A repeat commit does nothing; with no UserTransaction and no connections, isCommit is
	// already true, so commit returns here.
	if (this.isCommit()) {
	    return;
	}
	// Cleared before committing, so getConnection throws from now on even if the commit below
	// fails.
	_flag = false;

	if (_trax == null) {
	    final StringBuilder err = new StringBuilder();
	    for (final String key : _cache.keySet()) {
		try {
		    log.debug(" ", key);
		    _cache.get(key).commit();
		} catch (Exception ex) {
		    err.append(System.getProperty("line.separator"));
		    err.append(" - (").append(key).append(")");
		    err.append(ex);
		    err.append(System.getProperty("line.separator"));
		    // Stops at the first failing connection, so the ones after it in the cache are not
		    // committed.
		    break;
		}
	    }
	    if (err.length() > 0) {
		throw new DataBaseException("トランザクションの管理に失敗 - " + err.toString());
	    }
	    return;
	}

	try {
	    _trax.commit();
	} catch (final Exception ex) {
	    throw new DataBaseException(ex, "トランザクションの管理に失敗");
	}
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#cancel()
     */
    @Override
    public void cancel() throws DataBaseException {

	log.debug("USAX TRANSACTION-API", "CANCEL");

	// Unlike commit, the loop below keeps going past failures, so every connection gets a rollback
	// attempt.
	if (this.isCommit()) {
	    return;
	}
	_flag = false;

	if (_trax == null) {
	    final StringBuilder err = new StringBuilder();

	    for (final String key : _cache.keySet()) {
		try {
		    log.debug(" ", key);
		    _cache.get(key).cancel();
		} catch (Exception ex) {
		    err.append(System.getProperty("line.separator"));
		    err.append(" - (").append(key).append(")");
		    err.append(ex);
		    err.append(System.getProperty("line.separator"));
		}
	    }

	    if (err.length() > 0) {
		throw new DataBaseException("トランザクションの管理に失敗 - " + err.toString());
	    }
	    return;
	}

	try {
	    _trax.rollback();
	} catch (final Exception ex) {
	    throw new DataBaseException(ex, "トランザクションの管理に失敗");
	}
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#isCommit()
     */
    @Override
    public boolean isCommit() throws DataBaseException {

	// Without a UserTransaction this is true only if every cached connection reports committed,
	// and an empty cache counts as committed; with one it is true once commit or cancel has
	// cleared the flag.
	if (_trax == null) {
	    for (final String key : _cache.keySet()) {
		if (!_cache.get(key).isCommit()) {
		    return false;
		}
	    }
	    return true;
	}

	return !_flag;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#isClosed()
     */
    @Override
    public boolean isClosed() throws DataBaseException {

	// Closed only means no connection is cached; it does not ask the connections themselves.
	if (_cache.size() == 0) {
	    return true;
	}

	return false;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#getConnection(java.lang.String)
     */
    @Override
    public JDBCObjectIF getConnection(final String pmCode) throws DataBaseException {

	// コード未定義時はデフォルトコードとする
	final String code = pmCode == null ? "default" : pmCode;

	// Connections may be opened only between begin and commit or cancel.
	if (!_flag) {
	    throw new IllegalStateException("Transaction not started");
	}

	JDBCObjectIF jdbc;

	// The first request for a code connects and caches; later requests get the same object back.
	if (!_cache.containsKey(code)) {

	    log.debug("NEW CONNECT", code);

	    @SuppressWarnings("unchecked")
	    final Map<String, Object> conf = (Map<String, Object>) _conf.get(code);

	    // 指定DB管理ID確認
	    if (conf == null) {
		throw new DataBaseException("指定のDB管理IDが存在しません - " + code);
	    }

	    // DB接続
	    Connection conn;
	    try {
		conn = this.connect(conf);
		// Auto-commit off keeps every statement in the transaction until commit or cancel.
		conn.setAutoCommit(false);
	    } catch (final SQLException ex) {
		throw new DataBaseException(ex, "データベースの接続に失敗");
	    }

	    jdbc = new JDBCObject(conf, conn);

	    // Cached before the start-up queries run, so if one fails the connection stays cached and
	    // close still closes it.
	    _cache.put(code, jdbc);

	    // 初期クエリの呼び出し
	    final String[] exec = (String[]) conf.get(TransactionIF.TAG_DATABASE_CONNECT_QUERY);

	    if (exec != null) {
		for (final String query : exec) {
		    // Queries run in order; a failing one stops the rest and propagates out of
		    // getConnection.
		    jdbc.update(query);
		}
	    }
	} else {
	    jdbc = _cache.get(code);
	}

	return jdbc;
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#getConnection()
     */
    @Override
    public JDBCObjectIF getConnection() throws DataBaseException {
	return this.getConnection(null);
    }

    /*
     * (非 Javadoc)
     * @see jp.co.fennera.usax.appl.domain.database.TransactionIF#getConfig()
     */
    @Override
    public Map<String, Object> getConfig() {
	return _conf;
    }

    /**
     * This one-Map signature is the constructor TransactionFactory looks up by reflection; the map
     * is kept as given.
     */
    public TransactionAPI(final Map<String, Object> pmConf) {
	super();
	_conf = pmConf;
    }

    /** データベース コネクションキャッシュ */
    @SuppressWarnings("unchecked")
    private final HashMap<String, JDBCObjectIF> _cache = new DataMap.UnSynchronizeDataMap();

    /** 設定値のキャッシュ */
    private Map<String, Object> _conf;

    /** トランザクション */
    private UserTransaction _trax;

    /** フラグ */
    private boolean _flag;

    /** デバッガ */
    private final DebuggerIF log = DebuggerFactory.get();

    private Connection connect(final Map<String, Object> pmConf) throws DataBaseException {
	final String mode = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_MODE);

	// The mode is matched without regard to case, so datasource and DataSource both pick the data
	// source path; a null or unknown mode, and any failure in either helper, ends as a
	// DataBaseException.
	try {
	    if (mode != null) {
		// コネクション取得
		// データソース接続
		if ("DATASOURCE".equals(mode.toUpperCase())) {
		    log.debug(" L Connect Database", "DataSource");
		    return this.connect4DataSource(pmConf);
		}
		// ドライバ接続
		else if ("DRIVER".equals(mode.toUpperCase())) {
		    log.debug(" L Connect Database", "Driver");
		    return this.connect4Driver(pmConf);
		}
	    }
	    throw new SQLException("DB接続設定のmodeが正しくない(DATASOURCE|DRIVER) - " + mode);
	} catch (final Exception ex) {
	    // パスワードはメッセージに含めない
	    final Map<String, Object> info = new HashMap<>(pmConf);
	    info.remove(TransactionIF.DATABASE_CONNECT_PASS.toUpperCase());
	    throw new DataBaseException(ex, "データベースの接続に失敗 - " + info);
	}
    }

    /**
     * Needs a naming configuration and looks up the DataSource by the connect name in it; with no
     * user, the no-argument getConnection is used, otherwise the user and password, which may be
     * null.
     */
    private Connection connect4DataSource(final Map<String, Object> pmConf) throws SQLException {

	final String code = (String) pmConf.get(TransactionIF.DATABASE_CODE);
	final String name = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_NAME);
	final String user = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_USER);
	final String pass = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_PASS);
	final String context = (String) pmConf.get(TransactionIF.JNDI_CONFIG);

	try {
	    // 設定チェック
	    if (context == null || context.length() == 0) {
		throw new SQLException("DataSauceモードの場合はcontextを設定してください - " + code);
	    }

	    final DataSource dataSource = (DataSource) InitialContextFactory.get(context).lookup(name);

	    Connection ret;

	    if (user == null || user.length() == 0) {
		ret = dataSource.getConnection();

	    } else {
		ret = dataSource.getConnection(user, pass);
	    }

	    return ret;
	} catch (final Exception ex) {
	    throw new SQLException("データベースの接続に失敗 - DataSource", ex);
	}
    }

    /**
     * Needs a driver class name; the connect name serves as the JDBC URL, and credentials are
     * passed only when a user is set.
     */
    private Connection connect4Driver(final Map<String, Object> pmConf) throws SQLException {

	final String code = (String) pmConf.get(TransactionIF.DATABASE_CODE);
	final String name = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_NAME);
	final String user = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_USER);
	final String pass = (String) pmConf.get(TransactionIF.DATABASE_CONNECT_PASS);
	final String driver = (String) pmConf.get(TransactionIF.DATABASE_DRIVER);

	try {
	    // 設定チェック
	    if (driver == null || driver.length() == 0) {
		throw new SQLException("Driverモードの場合はdriverを設定してください- " + code);
	    }

	    // Loads the driver class so it can register itself with DriverManager before the
	    // connection is requested.
	    Class.forName(driver);

	    Connection ret;

	    if (user == null || user.length() == 0) {
		ret = DriverManager.getConnection(name);
	    } else {
		ret = DriverManager.getConnection(name, user, pass);
	    }

	    return ret;
	} catch (final Exception ex) {
	    throw new SQLException("データベースの接続に失敗- Driver", ex);
	}
    }
}

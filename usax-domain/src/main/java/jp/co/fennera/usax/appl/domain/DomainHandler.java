/*
 * Ties one TransactionIF, obtained from TransactionFactory by transaction-file name, to a handler
 * that code can find through UserContext. getMyInstance looks up the key made of the class name,
 * "@" and the file name. When nothing is stored under that key, it builds a fresh handler that is
 * not registered. begin stores the handler under that key and starts the transaction, and close
 * removes it and closes the transaction. Between those two calls, the static getConnection reaches
 * the same transaction, so begin must come before lookups are expected to share it.
 */
package jp.co.fennera.usax.appl.domain;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;
import jp.co.fennera.usax.appl.domain.database.TransactionFactory;
import jp.co.fennera.usax.appl.domain.database.TransactionIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.context.UserContext;
import jp.co.fennera.usax.debug.DebuggerFactory;

/**
 * 業務管理ハンドラ
 * 
 * <p>データベースのトランザクションを管理するクラスです。
 *
 */
public final class DomainHandler implements AutoCloseable
{
	// =========================================================================================
	// フィールドの総称について
	// 
	// -ログを出力するようなフィールドは"_"に置き換える
	// -getter/Setterを持つようなフィールドには"_"はつかない
	// -プロパティで設定するようなフィールドには"$"に置き換える
	// -ひとつの処理で処理を終了するフィールド(一時的に保持するためのフィールド)には"@"に置き換える
	// -static定数は名前を大文字にする。
	// =========================================================================================

	/** 開始済みのハンドラをユーザコンテキストから取得し、無ければ新しく生成します。 */
	public static DomainHandler getMyInstance(final String pmTrax) throws DomainException
	{
		// A null, empty or whitespace-only name becomes "default". For example, " " gives the key
		// "jp.co.fennera.usax.appl.domain.DomainHandler@default".
		final String file = pmTrax == null || pmTrax.trim().length() == 0 ? "default" : pmTrax;
		DomainHandler ret = (DomainHandler)UserContext.get().get(DomainHandler.class.getName() + "@" + file);
		// Nothing is stored until begin runs in this context, so each call here builds a new
		// handler with its own transaction.
		if(ret == null)
		{
			ret = new DomainHandler(file);
		}
		return ret;
	}

	/** 既定のトランザクションファイルでハンドラを取得します。 */
	public static DomainHandler getMyInstance() throws DomainException
	{
		return getMyInstance(null);
	}

	/**
	 * データベース接続を取得します。
	 * 
	 * <p>呼び出し場所での業務ロジックに合わせて接続先などを切り替えます。<br>
	 *    この接続はトランザクションに管理されます。<br>
	 *    処理途中でトランザクションを分けるような処理はしないでください。
	 * 
	 * @param pmTrax トランザクションファイル(未指定の場合は"default")
	 * @param pmCode データベースコード(未指定の場合は"default")
	 * @return データベースへの接続
	 */
	public static JDBCObjectIF getConnection(final String pmTrax, final String pmCode) throws DomainException
	{
		final DomainHandler ctrl = getMyInstance(pmTrax);
		if(ctrl == null)
		{
			throw new DataBaseException("データベースへの接続は閉じています - " + pmTrax);
		}
		// Only a null or empty code falls back to "default"; whitespace is passed on unchanged.
		final String code = pmCode == null || pmCode.length() == 0 ? "default" : pmCode;
		return ctrl.getConnection(code);
	}

	/**
	 * Passes the code straight to the transaction, with no defaulting.
	 */
	public JDBCObjectIF getConnection(final String pmCode) throws DataBaseException
	{
		return _trax.getConnection(pmCode);
	}

	/** ユーザコンテキストに登録してトランザクションを開始します。 */
	public void begin() throws DataBaseException
	{
		// Uses the same key that getMyInstance reads. The handler is registered even if
		// _trax.begin then throws.
		UserContext.get().set(DomainHandler.class.getName() + "@" + _file, this);
		DebuggerFactory.get().debug("[TRANSACTION]BEGIN", _file);
		_trax.begin();
	}

	/** ユーザコンテキストから登録を外してトランザクションを閉じます。 */
	@Override
	public void close() throws DataBaseException
	{
		// The finally block closes the transaction even when unregistering fails.
		try
		{
			UserContext.get().set(DomainHandler.class.getName() + "@" + _file, null);
		}
		finally
		{
			_trax.close();
		}
		// Logged only when both steps succeed.
		DebuggerFactory.get().debug("[TRANSACTION]CLOSE", _file);
	}

	/**
	 * Leaves the registration in place, so the handler stays reachable until close.
	 */
	public void commit() throws DataBaseException
	{
		_trax.commit();
	}

	public void cancel() throws DataBaseException
	{
		_trax.cancel();
	}

	/** トランザクションファイル名。 */
	private String _file;
	/**
	 * A null or empty name becomes "default". The handler is not registered until begin.
	 */
	public DomainHandler(final String pmFile) throws DomainException
	{
		_file = pmFile;
		if(_file == null || _file.length() == 0)
		{
			_file = "default";
		}
		// トランザクション処理担当
		_trax = TransactionFactory.get(_file);
	}

	public DomainHandler() throws DomainException
	{
		this(null);
	}

	private TransactionIF _trax;
}

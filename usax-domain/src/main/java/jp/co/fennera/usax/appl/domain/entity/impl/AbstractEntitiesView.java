package jp.co.fennera.usax.appl.domain.entity.impl;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;

/**
 * View用Entityのベースとなる抽象クラスです。<br>
 *
 * <dl>
 * <dt><b>【特徴】</b></dt>
 * <dd>
 * 抽象クラスなのでサブクラスへのEntityの実装が必要になります。<br>
 * 検索系の処理は利用できますが、insert/update/delete処理はUnsupportedOperationExceptionで実行不可としています。<br>
 * 必要な場合はサブクラスでOverrideして実装してください。<br>
 * </dd>
 * </dl>
 */
public abstract class AbstractEntitiesView extends AbstractEntitiesCommon {

    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        // A view has no schema, so null is returned here instead of a schema taken from the
        // connection as table entities do.
        return null;        // スキーマ情報なし
    }

    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#getDomainName()
     */
    @Override
    public String getDomainName() {
        // The fully qualified name of the concrete subclass is used as the domain name, so each
        // view subclass reports its own name.
        return _domain;     // クラス名
    }

    /**
     * コンストラクタで指定されたSQLクエリを取得します。<br>
     * @return SQLクエリ
     */
    public String getQuery() {
        return _sql;
    }

    /**
     * {@inheritDoc}
     * <dl>
     * <dt><b>【補足】</b></dt>
     * <dd>本メソッドは実行できません（UnsupportedOperationExceptionを送出します）</dd>
     * </dl>
     *
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#insert()
     */
    @Override
    public int insert() throws DomainException {
        // This always throws, so a view cannot write through this method. A subclass that needs
        // writes must override it.
        throw new UnsupportedOperationException("標準のViewクラスはinsert/update/delete処理をサポートしません(必要な場合はOverrideして実装してください)");
    }

    /**
     * {@inheritDoc}
     * <dl>
     * <dt><b>【補足】</b></dt>
     * <dd>本メソッドは実行できません（UnsupportedOperationExceptionを送出します）</dd>
     * </dl>
     *
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#update()
     */
    @Override
    public int update() throws DomainException {
        throw new UnsupportedOperationException("標準のViewクラスはinsert/update/delete処理をサポートしません(必要な場合はOverrideして実装してください)");
    }

    /**
     * {@inheritDoc}
     * <dl>
     * <dt><b>【補足】</b></dt>
     * <dd>本メソッドは実行できません（UnsupportedOperationExceptionを送出します）</dd>
     * </dl>
     *
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#delete()
     */
    @Override
    public int delete() throws DomainException {
        throw new UnsupportedOperationException("標準のViewクラスはinsert/update/delete処理をサポートしません(必要な場合はOverrideして実装してください)");
    }

    /**
     * コンストラクタです。
     * @param pmJDBC 接続情報
     * @param pmSQL SQL文
     */
    protected AbstractEntitiesView(JDBCObjectIF pmJDBC, String pmSQL) {
        // The SQL can be null when the one-argument constructor is used, and getQuery then returns
        // null.
        super(pmJDBC);
        this._sql = pmSQL;
    }


    /**
     * コンストラクタです。
     * @param pmJDBC 接続情報
     */
    protected AbstractEntitiesView(JDBCObjectIF pmJDBC) {
        // Passes a null SQL, so getQuery returns null for entities built with this constructor.
        this(pmJDBC, null);
    }


    /** エンティティ名（クラス名） */
    protected final String _domain = this.getClass().getName();


    /** SQL */
    private final String _sql;
}

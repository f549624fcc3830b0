/*
 * Carries out insert, update and delete for table entities. EntityParser builds the SQL and the
 * parameter list from this entity's columns and filter, and the inherited create, update, delete
 * and find calls run them. Update sorts every column into a Blob, Clob or plain group by the type
 * of its value. On MSSQL, DB2, MYSQL or PGSQL, or when there is no Lob value, it runs a single
 * statement. Otherwise it updates the plain columns first, then selects the matching rows once for
 * each Lob group and streams the entity's data into each Lob, requiring every step to touch the
 * same number of rows. Each group is applied by narrowing the filter names, and any failure is
 * wrapped in a DomainException.
 */
package jp.co.fennera.usax.appl.domain.entity.impl;

import java.io.OutputStream;
import java.io.Writer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.entity.util.EntityParser;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.io.FileIO;

/**
 * テーブル用Entityのベースとなる抽象クラスです。<br>
 *
 * <dl>
 * <dt><b>【特徴】</b></dt>
 * <dd>
 * 抽象クラスなのでサブクラスへのEntityの実装が必要になります。<br>
 * このクラスはinsert/update/deleteを実装しています。<br>
 * </dd>
 * </dl>
 *
 * <dl>
 * <dt><b>【補足】</b></dt>
 * <dd>
 * update処理では、データベースがMSSQL/DB2/MYSQL/PGSQL以外でBlob/Clobの値が含まれる場合、<br>
 * まずBlob/Clob以外のカラムを更新し、その後対象行を検索してBlob/Clobのカラムへストリームで書き込みます。<br>
 * Blob/Clobの更新件数が他の更新件数と一致しない場合は排他制御エラーとします。<br>
 * <br>
 * MSSQL/DB2/MYSQL/PGSQLの場合はBlob/Clobも通常カラムと同様に更新します(MYSQLのBlob/Clobは書き込めない複製、PGSQLのClobは書き込めないため)。<br>
 * </dd>
 * </dl>
 */
public abstract class AbstractEntityBase extends AbstractEntitiesCommon {

    /* **************************
     * implements
     ************************** */

    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#getSchemaName()
     */
    @Override
    public String getSchemaName() {
        // Holds the trimmed owner given to the constructor, or else the connection's schema, or
        // null when neither is available.
        return this._schema;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#getDomainName()
     */
    @Override
    public String getDomainName() {
        return this._domain;
    }

    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#insert()
     */
    @Override
    public int insert() throws DomainException {

        DebuggerIF log = DebuggerFactory.get();             // デバッガのインスタンス化
        log.debug("!!!Entity:" + this._domain, "insert");

        try {
            // The SQL and its parameters are both built from the current state of this entity, so
            // the entity must not change between these two calls; any exception, SQL errors
            // included, becomes a DomainException at the catch below.
            String sql = EntityParser.createInsertSQL(this);
            List<Object> val = EntityParser.createInsertParameter(this);

            return this.create(sql, val);

        } catch (Exception ex) {
            throw new DomainException(ex, "データの登録に失敗しました");
        }
    }


    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#update()
     */
    @Override
    public int update() throws DomainException {

        DebuggerIF log = DebuggerFactory.get();             // デバッガのインスタンス化
        List<String> blob = new ArrayList<String>();        // 処理用一時配列
        List<String> clob = new ArrayList<String>();        // 処理用一時配列
        List<String> data = new ArrayList<String>();        // 処理用一時配列

        log.debug("!!!Entity:" + this._domain, "update");

        try {
            // Each column goes into exactly one list, with Blob checked before Clob. Example: ID
            // holding a String, IMG holding a BValue and NOTE holding a CValue give data=[ID],
            // blob=[IMG] and clob=[NOTE].
            for (String key : this.getColumnNames()) {      // 値の型でBlob/Clob/その他に振り分ける

                if (this.getObject(key) instanceof Values.BValue) {

                    blob.add(key);                          // Blobとして渡された場合は一つの配列にまとめる
                    continue;
                }

                if (this.getObject(key) instanceof Values.CValue) {

                    clob.add(key);                          // Clobとして渡された場合は一つの配列にまとめる
                    continue;
                }

                data.add(key);                              // データ配列にまとめる
            }

            // A null database type matches none of the four names, so the choice then rests only
            // on whether Lob values are present.
            String type = this._jdbc.getDataBaseType();
            // MSSQL, DB2, MYSQL and PGSQL, or a row with no Blob/Clob values, take the
            // single-statement path. Every other database splits the update into several steps.
            if ("MSSQL".equals(type) || "DB2".equals(type) || "MYSQL".equals(type) || "PGSQL".equals(type) || (blob.size() == 0 && clob.size() == 0)) {

                String sql = EntityParser.createUpdateSQL(this);
                List<Object> val = EntityParser.createParameter(this);

                // On this path the Blob and Clob values are bound like ordinary parameters, and
                // the count from this one statement is the result.
                return this.update(sql, val);
            }

            log.debug("(Blob/Clob)");

            // -1 means that no step has run yet; the first step to run sets the row count that
            // every later step must match.
            int ret = -1;

            if (data.size() != 0) {

                log.debug("Update of other than Lob data", "start");

                // Narrowing the filter names to the plain columns makes createUpdateSQL leave out
                // every Blob and Clob column.
                super.setFilterNames(data);

                String sql = EntityParser.createUpdateSQL(this);
                List<Object> val = EntityParser.createParameter(this);

                ret = this.update(sql, val);

                log.debug("Update of other than Lob data", "end");
            }

            if (blob.size() != 0) {

                int tmp = 0;

                log.debug("Update of BLob data", "start");

                // The select reads only the Blob columns, and its WHERE values come from the same
                // filter parameters, so it is meant to reach the rows that the plain update
                // changed.
                super.setFilterNames(blob);

                String sql = EntityParser.createSelectSQL(this);
                List<Object> val = super.getFilter().getParameter();

                // Try-with-resources closes the result even when a write throws.
                try (JDBCResultIF ress = this.find(sql, val)) {

                    while (ress.next()) {

                        log.debug("- data writing...");

                        for (String key : blob) {

                            Blob b = ress.getBlob(key);

                            if (b == null) {
                                // A null locator means the column holds no Blob to stream into, so
                                // the whole update fails rather than skip that column.
                                throw new SQLException("Blobが正しく初期化がされていません");
                            }

                            // 既存の内容を消去
                            b.truncate(0L);

                            // データベースのBlobへの書き込みストリームを取得
                            OutputStream expt = b.setBinaryStream(1L);

                            // Entityに設定されたBlobのデータを書き込み
                            FileIO.copyStream(expt, this.getBlob(key).getInputStream());

                            // The locator is freed as soon as its column has been written, before
                            // the next column is read.
                            b.free();
                        }

                        // The counter goes up once per row, not once per column: 2 rows with 3
                        // Blob columns give tmp=2.
                        tmp++;
                    }

                    if (data.size() == 0) {

                        // 通常カラムの更新がない場合は更新済みを通知
                        this._jdbc.updated();
                    }
                }

                // Example: the plain update returned 3 and the select found 2, so the counts
                // differ and the update fails; with no plain columns, ret simply takes the 2.
                if (ret == -1) {
                    ret = tmp;
                } else if (ret != tmp) {
                    throw new SQLException("Blobデータの更新中に更新対象件数が変更されました(排他制御エラー)");
                }

                log.debug("Update of BLob data", "end");

                //FilterのNames（取得カラム）に、Blob以外のデータカラム、blobとclobをセット
                this._column.clear();
                // setFilterNames replaced the column list, so it is rebuilt here in plain, Blob,
                // Clob order, whatever the order was before.
                this._column.addAll(data);
                this._column.addAll(blob);
                this._column.addAll(clob);
            }

            if (clob.size() != 0) {

                int tmp = 0;

                log.debug("Update of CLob data", "start");

                // By now ret was set by the plain step or the Blob step when either ran, so the
                // Clob row count is checked against that count.
                super.setFilterNames(clob);

                String sql = EntityParser.createSelectSQL(this);
                List<Object> val = super.getFilter().getParameter();

                try (JDBCResultIF ress = this.find(sql, val)) {

                    while (ress.next()) {

                        log.debug("- data writing...");

                        for (String key : clob) {

                            Clob c = ress.getClob(key);

                            if (c == null) {
                                // As with Blob, a missing locator stops the update instead of
                                // leaving the column unwritten.
                                throw new SQLException("Clobが正しく初期化がされていません");
                            }

                            // 既存の内容を消去
                            c.truncate(0L);

                            // データベースのClobへの書き込みストリームを取得
                            Writer expt = c.setCharacterStream(1L);

                            // ClobにしたストリームにEntityに設定されたClobのデータを書き込み
                            FileIO.copyStream(expt, this.getClob(key).getInputStreamReader());

                            c.free();
                        }

                        tmp++;
                    }

                    if (data.size() == 0) {

                        // 通常カラムの更新がない場合は更新済みを通知
                        this._jdbc.updated();
                    }
                }

                // Same check as for Blob: the first step to run sets the count and any later count
                // that differs is an error.
                if (ret == -1) {
                    ret = tmp;
                } else if (ret != tmp) {
                    throw new SQLException("Clobデータの更新中に更新対象件数が変更されました(排他制御エラー)");
                }

                log.debug("Update of CLob data", "end");

                //FilterのNames（取得カラム）に、Blob以外のデータカラム、blobとclobをセット
                this._column.clear();
                // The Clob block rebuilds the column list in the same way, so the list ends the
                // same whichever Lob groups ran.
                this._column.addAll(data);
                this._column.addAll(blob);
                this._column.addAll(clob);
            }

            // This path is reached only when at least one Lob list is non-empty, so ret has been
            // set by a count and is never -1 here.
            return ret;

        } catch (Exception ex) {
            throw new DomainException(ex, "データの更新に失敗しました");
        }
    }


    /**
     * {@inheritDoc}
     * @see jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesCommon#delete()
     */
    @Override
    public int delete() throws DomainException {

        DebuggerIF log = DebuggerFactory.get();             // デバッガのインスタンス化
        log.debug("!!!Entity:" + this._domain, "delete");

        try {
            String sql = EntityParser.createDeleteSQL(this);
            // The WHERE values come from the filter parameters, the same source the Lob selects
            // use to find their rows.
            List<Object> val = super.getFilter().getParameter();

            return this.delete(sql, val);

        } catch (Exception ex) {
            throw new DomainException(ex, "データの削除に失敗しました");
        }
    }


    /* **************************
     * メソッド
     ************************** */

    /**
     * コンストラクタです。<br>
     * スキーマ名が未指定の場合は接続情報のスキーマを使用します。
     *
     * @param pmJDBC 接続情報
     * @param pmOwner スキーマ名
     * @param pmTable テーブル名
     */
    protected AbstractEntityBase(JDBCObjectIF pmJDBC, String pmOwner, String pmTable) {
        super(pmJDBC);

        // An owner that is null or only whitespace falls back to the connection's schema;
        // otherwise it is trimmed, so "  APP " becomes "APP".
        if (pmOwner == null || pmOwner.trim().length() == 0) {

            if (pmJDBC == null) {
                this._schema = null;
            } else {
                this._schema = pmJDBC.getSchema();
            }

        } else {
            this._schema = pmOwner.trim();
        }

        // The table name is stored as given, without trimming.
        this._domain = pmTable;
    }


    /* **************************
     * フィールド
     ************************** */

    /** スキーマ名 */
    protected final String _schema;

    /** エンティティ名 */
    protected final String _domain;

}

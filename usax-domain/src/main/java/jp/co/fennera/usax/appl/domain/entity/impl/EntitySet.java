/*
 * Wraps a query result and the entity that produced it. The constructor records the type of each
 * result column, next() moves the cursor on and counts rows, and get() copies the current row into
 * a new EntityObject that has the core's connection, schema and table. get() needs at least one
 * successful next() before it and fails after close(); next() returns false once the set is
 * closed. toArray reads the remaining rows into maps and then closes the set. A clone gets its own
 * type map and core copy but no cursor.
 */
package jp.co.fennera.usax.appl.domain.entity.impl;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.appl.domain.entity.util.EntityMapper;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * 複数取得のテーブル実装です。<br>
 *
 * <dl>
 * <dt><b>【特徴】</b></dt>
 * <dd>
 * 検索結果（JDBCResultIF）をカーソルで進めながら、1行ずつEntityObjectとして取得します。<br>
 * カラムの型は検索結果のカラム情報から動的に生成します。<br>
 * </dd>
 * </dl>
 */
public class EntitySet implements EntitySetIF {

    /* **************************
     * 外部提供のメソッド
     ************************** */

    /**
     * {@inheritDoc}
     */
    @Override
    public List<String> getColumnNames() {
        return this._core.getColumnNames();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int getColumnType(String pmName) {
        // The map holds only the result column names recorded in the constructor, not the core
        // entity's columns.
        return this._type.get(pmName);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int count() throws DomainException {
        // The count comes from the core entity, not from this cursor, so it does not change as
        // rows are read.
        return this._core.count();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int row() {
        // The number of successful next() calls, 0 before the first; close() does not reset it.
        return this._row;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityObjectIF get() throws DomainException {

        try {
            if (this._data == null) {
                throw new SQLException("既にResultSet/Statementが解放されています");
            }

            if (this._row == 0) {
                throw new SQLException("カーソルを進めてください");
            }

            // Each call builds a new entity that has the same connection, schema and table as the
            // core. The column types come from the result metadata; the column names are those the
            // mapping sets, in the driver's case, so none is listed twice.
            EntityObject obje = new EntityObject(this._core.getConnection(), this._core.getSchemaName(), this._core.getDomainName());
            // The same package gives direct access to the new entity's type map, so it takes the
            // result's column types before mapping.
            obje._type.putAll(this._type);

            obje.setFilterNames(this.getColumnNames());
            EntityMapper.mapping(obje, this._data);

            return obje;

        } catch (Exception ex) {
            throw new DomainException(ex, "データの永続化に失敗しました");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean next() throws DomainException {
        // After close() the cursor is null, so this returns false without touching it.
        if (this._data != null && this._data.next()) {
            this._row++;
            return true;
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close() throws DomainException {
        // Setting the cursor to null makes a second close() do nothing.
        if (this._data != null) {
            this._data.close();
            this._data = null;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntitySetIF clone() throws CloneNotSupportedException {

        // The shallow copy keeps _row, so a clone reports the original's row count even though it
        // has no cursor to read.
        EntitySet copy = (EntitySet)super.clone();

        // A separate map keeps changes to types in the clone from reaching the original.
        copy._type = DataMap.DataMapUtil.copy(this._type);

        // 検索結果は引き継がない
        copy._data = null;

        copy._core = this._core.clone();

        return copy;
    }



    /**
     * {@inheritDoc}
     */
    @Override
    public List<Map<String, Object>> toArray() throws DomainException {

        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        try {
            // Only rows not yet read are collected: after two next() calls on a five-row result,
            // the list holds 3 maps.
            while (this.next()) {
                list.add(this.get().toPersistence());
            }
            return list;

        } catch (Exception ex) {
            throw new DomainException(ex, "データの永続化に失敗しました");
        } finally {
            // The set is closed on success as well, so it cannot be read again after toArray.
            this.close();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public EntityObjectIF getCoreEntity() {
        return this._core;
    }


    /* **************************
     * 実装側メソッド
     ************************** */

    /**
     * EntitySetを生成します。<br>
     *
     * @param pmCore 検索元のエンティティ
     * @param pmData 検索元のエンティティの検索結果
     */
    public EntitySet(EntityObjectIF pmCore, JDBCResultIF pmData) {

        this._core = pmCore;
        this._data = pmData;

        // Each name is paired with the column type at the same array position.
        String[] keys = this._data.getColumnNames();

        for (int i = 0; i < keys.length; i++) {

            // The driver's column type, along with the column name, is converted to the type value
            // the entity mapping uses.
            int type = EntityMapper.conversionDataType(keys[i], this._data.getColumnType(i));
            this._type.put(keys[i], type);
        }
    }


    /* **************************
     * フィールド
     ************************** */

    /** 検索元のエンティティ */
    private EntityObjectIF _core;

    /** データの実行結果 */
    private JDBCResultIF _data;

    /** データの現在の行数 */
    private int _row = 0;

    /** データの型の保持 */
    private Map<String, Integer> _type = new DataMap.UnSynchronizeDataMap();
}

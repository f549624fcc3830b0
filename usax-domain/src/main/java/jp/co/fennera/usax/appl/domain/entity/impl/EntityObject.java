package jp.co.fennera.usax.appl.domain.entity.impl;

import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;

/**
 * エンティティ情報のテーブル実装です。<br>
 *
 * <dl>
 * <dt><b>【特徴】</b></dt>
 * <dd>
 * カラム名と型を外部から指定して動的にカラムを定義できるエンティティクラスです。<br>
 * カラム定義を実装しなくても利用できます。<br>
 * </dd>
 * </dl>
 *
 */
public class EntityObject extends AbstractEntityBase {


    /**
     * コンストラクタです。<br>
     *
     * @param pmJDBC データベース接続情報
     * @param pmOwner ドメインオーナーまたはスキーマ
     * @param pmTable ドメイン名またはテーブル名
     * @param pmTypes カラム名と型の定義
     */
    public EntityObject(JDBCObjectIF pmJDBC, String pmOwner, String pmTable, Map<String, Integer> pmTypes) {
        super(pmJDBC, pmOwner, pmTable);

        // The keys of the map become the original column list, and the map values are the column
        // types. pmTypes must not be null.
        this._origin.addAll(pmTypes.keySet());
        this._type.putAll(pmTypes);
    }

    /**
     * コンストラクタです。<br>
     *
     * @param pmJDBC データベース接続情報
     * @param pmOwner ドメインオーナーまたはスキーマ
     * @param pmTable ドメイン名またはテーブル名
     */
    public EntityObject(JDBCObjectIF pmJDBC, String pmOwner, String pmTable) {
        super(pmJDBC, pmOwner, pmTable);
    }

    /**
     * コンストラクタです。<br>
     * スキーマは接続情報のものを使用します。
     *
     * @param pmJDBC データベース接続情報
     * @param pmTable ドメイン名またはテーブル名
     */
    public EntityObject(JDBCObjectIF pmJDBC, String pmTable) {
        // A null owner makes the base constructor use the schema of the connection.
        this(pmJDBC, null, pmTable);
    }

}

package jp.co.fennera.usax.appl.domain.database.sql;

import jp.co.fennera.usax.appl.domain.database.DataBaseException;

/**
 * <p>外部SQL定義ファイルに定義されたSQL(テンプレート)を提供します。</p>
 */
public interface SQLIF {

	/** 設定項目 SQL定義ファイルのディレクトリ */
	String SETTINGS_SQL = "settings.directory.sql";

	/** タグ Query */
	String TAG_QUERY = "query";

	/** 属性 ID */
	String QUERY_ID = "id";

	/**
	 * <p>指定IDのSQLを取得します。</p>
	 * @param pmID SQLのID(例:template.select)
	 * @return SQL
	 * @throws DataBaseException 指定IDのSQLが存在しない場合
	 */
	String getQuery(String pmID) throws DataBaseException;
}

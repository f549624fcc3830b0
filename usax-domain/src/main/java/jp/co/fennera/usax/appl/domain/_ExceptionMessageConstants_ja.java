package jp.co.fennera.usax.appl.domain;

/**
 * メッセージ定数(日本語版)。
 * 
 * <p>業務ロジック運用工程で、発生する例外用のメッセージ定義となります。
 * 
 * <pre>
 * 　括弧「{~}」で囲った部分は、メッセージ出力の際にパラメータで値を置き換えます。
 * </pre>
 *
 */
public final class _ExceptionMessageConstants_ja
{
	//====================================================================================
	// 定数一覧
	//====================================================================================
	// ============・
	// TRAX系
	// ============・
	/** 0000 トランザクション管理クラスの設定がありません */
	public static final String TRAN0000 = "トランザクション管理クラスの設定がありません";

	/** 0001 トランザクション管理クラスの生成に失敗 */
	public static final String TRAN0001 = "トランザクション管理クラスの生成に失敗";

	/** 9000 トランザクション管理設定の読込みに失敗 */
	public static final String TRAN9000 = "トランザクション管理設定の読込みに失敗";

	/** 9999 トランザクションの管理に失敗 */
	public static final String TRAN9999 = "トランザクションの管理に失敗";

	// ============・
	// DB系(設定領域)
	// ============・
	/** 0000 指定のDB管理IDが存在しません */
	public static final String DB0000 = "指定のDB管理IDが存在しません";

	/** 0101 DB接続設定のmodeが正しくない(DATASOURCE|DRIVER) */
	public static final String DB0101 = "DB接続設定のmodeが正しくない(DATASOURCE|DRIVER)";

	/** 1000 DataSauceモードの場合はcontextを設定してください */
	public static final String DB1000 = "DataSauceモードの場合はcontextを設定してください";

	/** 2000 Driverモードの場合はdriverを設定してください */
	public static final String DB2000 = "Driverモードの場合はdriverを設定してください";

	/** 3000 未対応のデータ型です */
	public static final String DB3000 = "未対応のデータ型です";

	/** 3001 数値型に変換できません */
	public static final String DB3001 = "数値型に変換できません";

	/** 3002 日時型に変換できません */
	public static final String DB3002 = "日時型に変換できません";

	/** 3099 データの取得に失敗 */
	public static final String DB3099 = "データの取得に失敗";

	/** 3100 レコードがありません */
	public static final String DB3100 = "レコードがありません";

	/** 3101 行NOの取得に失敗 */
	public static final String DB3101 = "行NOの取得に失敗";

	/** 3102 カーソルの移動に失敗 */
	public static final String DB3102 = "カーソルの移動に失敗";

	/** 3103 カーソルを進めてください */
	public static final String DB3103 = "カーソルを進めてください";

	/** 3900 java.sql.ResultSetのクローズ処理に失敗 */
	public static final String DB3900 = "java.sql.ResultSetのクローズ処理に失敗";

	/** 3997 引数の構成情報が正しくありません */
	public static final String DB3997 = "引数の構成情報が正しくありません";

	/** 3998 メタ情報の取得に失敗 */
	public static final String DB3998 = "メタ情報の取得に失敗";

	/** 3999 結果セットの初期化に失敗 */
	public static final String DB3999 = "結果セットの初期化に失敗";

	/** 9000 @SELECTコマンドの実行に失敗(@SELECT:{ClassName}) */
	public static final String DB9000 = "@SELECTコマンドの実行に失敗(@SELECT:{ClassName})";

	/** 9001 @UPDATEコマンドの実行に失敗(@UPDATE:{処理件数}) */
	public static final String DB9001 = "@UPDATEコマンドの実行に失敗(@UPDATE:{処理件数})";

	/** 9100 検索系SQLの実行に失敗 */
	public static final String DB9100 = "検索系SQLの実行に失敗";

	/** 9101 データの検索に失敗しました */
	public static final String DB9101 = "データの検索に失敗しました";

	/** 9200 更新系SQLの実行に失敗 */
	public static final String DB9200 = "更新系SQLの実行に失敗";

	/** 9201 データの登録に失敗しました */
	public static final String DB9201 = "データの登録に失敗しました";

	/** 9202 データの更新に失敗しました */
	public static final String DB9202 = "データの更新に失敗しました";

	/** 9203 データの削除に失敗しました */
	public static final String DB9203 = "データの削除に失敗しました";

	/** 9900 データベースへの接続は閉じています */
	public static final String DB9900 = "データベースへの接続は閉じています";

	/** 9901 既にResultSet/Statementが解放されています */
	public static final String DB9901 = "既にResultSet/Statementが解放されています";

	/** 9991 データベースのロールバックに失敗 */
	public static final String DB9991 = "データベースのロールバックに失敗";

	/** 9992 データベースのコミットに失敗 */
	public static final String DB9992 = "データベースのコミットに失敗";
	/** 9998 InitialContextの取得に失敗 */
	public static final String DB9998 = "InitialContextの取得に失敗";

	/** 9999 データベースの接続に失敗 */
	public static final String DB9999 = "データベースの接続に失敗";

	// ============・
	// ENTITY系
	// ============・
	/** 0000 対応しないEntityクラス */
	public static final String ENTITY0000 = "対応しないEntityクラス";

	/** 0001 Entityが初期化されていません */
	public static final String ENTITY0001 = "Entityが初期化されていません";

	/** 2001 標準のViewクラスはinsert/update/delete処理をサポートしません(必要な場合はOverrideして実装してください) */
	public static final String ENTITY2001 = "標準のViewクラスはinsert/update/delete処理をサポートしません(必要な場合はOverrideして実装してください)";

	/** 2002 集約指定に*(DISTINCT)を使用した場合は他の項目の指定は行わないでください */
	public static final String ENTITY2002 = "集約指定に*(DISTINCT)を使用した場合は他の項目の指定は行わないでください";

	/** 2003 外部テーブル参照(join)は先に等結合(link)したテーブルと結合してください */
	public static final String ENTITY2003 = "外部テーブル参照(join)は先に等結合(link)したテーブルと結合してください";

	/** 3001 件数の取得に失敗しました */
	public static final String ENTITY3001 = "件数の取得に失敗しました";

	/** 3200 SUM関数に変更できないSQL */
	public static final String ENTITY3200 = "SUM関数に変更できないSQL";

	/** 3299 集計の取得に失敗しました */
	public static final String ENTITY3299 = "集計の取得に失敗しました";

	/** 3300 MIN関数に変更できないSQL */
	public static final String ENTITY3300 = "MIN関数に変更できないSQL";

	/** 3399 最小値の取得に失敗しました */
	public static final String ENTITY3399 = "最小値の取得に失敗しました";

	/** 3400 MAX関数に変更できないSQL */
	public static final String ENTITY3400 = "MAX関数に変更できないSQL";

	/** 3499 最大値の取得に失敗しました */
	public static final String ENTITY3499 = "最大値の取得に失敗しました";

	/** 3999 データの永続化に失敗しました */
	public static final String ENTITY3999 = "データの永続化に失敗しました";

	/** 4000 Entityへのデータ移送に失敗 */
	public static final String ENTITY4000 = "Entityへのデータ移送に失敗";

	/** 9000 エンティティの複製に失敗しました */
	public static final String ENTITY9000 = "エンティティの複製に失敗しました";

	// ============・
	// BLOB系
	// ============・
	/** 0000 Blobの一時保存に失敗しました */
	public static final String BLOB0000 = "Blobの一時保存に失敗しました";

	/** 0001 Blobが正しく初期化がされていません */
	public static final String BLOB0001 = "Blobが正しく初期化がされていません";

	/** 1001 BlobからStringへの変換に失敗しました */
	public static final String BLOB1001 = "BlobからStringへの変換に失敗しました";

	/** 9000 Blobデータの更新中に更新対象件数が変更されました(排他制御エラー) */
	public static final String BLOB9000 = "Blobデータの更新中に更新対象件数が変更されました(排他制御エラー)";

	/** 9001 Blobの書込みに失敗しました(空のBlobを作成した後に流込む方式を推奨) */
	public static final String BLOB9001 = "Blobの書込みに失敗しました(空のBlobを作成した後に流込む方式を推奨)";

	// ============・
	// CLOB系
	// ============・
	/** 0000 Clobの一時保存に失敗しました */
	public static final String CLOB0000 = "Clobの一時保存に失敗しました";

	/** 0001 Clobが正しく初期化がされていません */
	public static final String CLOB0001 = "Clobが正しく初期化がされていません";

	/** 1001 ClobからStringへの変換に失敗しました */
	public static final String CLOB1001 = "ClobからStringへの変換に失敗しました";

	/** 9000 Clobデータの更新中に更新対象件数が変更されました(排他制御エラー) */
	public static final String CLOB9000 = "Clobデータの更新中に更新対象件数が変更されました(排他制御エラー)";

	/** 9001 Clobの書込みに失敗しました(空のClobを作成した後に流込む方式を推奨) */
	public static final String CLOB9001 = "Clobの書込みに失敗しました(空のClobを作成した後に流込む方式を推奨)";

	// ============・
	// SQL系
	// ============・
	/** 1000 指定IDのSQLは存在しません */
	public static final String SQL1000 = "指定IDのSQLは存在しません";

	/** 3000 このSQLテンプレートはSQL部品の置換え用シンボルが指定されていません */
	public static final String SQL3000 = "このSQLテンプレートはSQL部品の置換え用シンボルが指定されていません";

	/** 9998 SQL定義ファイル構成が正しくありません */
	public static final String SQL9998 = "SQL定義ファイル構成が正しくありません";

	/** 9999 外部SQL定義ファイルの読込みに失敗 */
	public static final String SQL9999 = "外部SQL定義ファイルの読込みに失敗";

	// ============・
	// COMMON系
	// ============・
	/** 9999 Close処理時に例外発生 */
	public static final String COM9999 = "Close処理時に例外発生";

	//====================================================================================
	// 終端
	//====================================================================================

	private _ExceptionMessageConstants_ja()
	{
		// インスタンス化不可
	}
}

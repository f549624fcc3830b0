/*
 * Turns entity state into SQL text by filling the @{USAX.*} tags of a template, taken either from
 * the SQLFactory "default" set (template.select, template.insert, template.update,
 * template.delete) or from the query strings a view entity carries. The public create*SQL methods
 * pick a nested parser by the entity's runtime type, and each parser relies on some of the shared
 * setTableString, setWhereString, setGroupString and setOrderString helpers. createInsertParameter
 * and createParameter yield the bind values matching the "?" markers those parsers emit: columns
 * in getColumnNames order, skipping formula, null and constant-function values, with filter values
 * appended last by createParameter. conversionFormulaString is a separate pass that rewrites
 * {name} brace expressions into escaped identifiers while shielding quoted literals and @{USAX.
 * tags.
 */
package jp.co.fennera.usax.appl.domain.entity.util;

import java.util.ArrayList;
import java.util.List;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.sql.SQLFactory;
import jp.co.fennera.usax.appl.domain.database.sql.SQLIF;
import jp.co.fennera.usax.appl.domain.entity.ActiveEntitiesView;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntitiesView;
import jp.co.fennera.usax.appl.domain.entity.impl.AbstractEntityBase;

/**
 * EntityParserはEntity編集のSQLパーサーである<br>
 * EntityParserは以下の特殊タグで記述された領域を編集する<br>
 * <br>
 * <pre>
 * {@literal @}{USAX.FIELD}     : SELECTやINSERTがセットされるべき項目のフィールドリスト
 * {@literal @}{USAX.VALUE}     : INSERTがセットされるべき値のリスト
 * {@literal @}{USAX.TABLE}     : マッピングされたテーブル名
 * {@literal @}{USAX.WHERE}     : フィルター定義変数
 * {@literal @}{USAX.WHERE_ADD} : フィルター定義変数
 * {@literal @}{USAX.GROUP}     : グループ化定義変数
 * {@literal @}{USAX.GROUP_ADD} : グループ化定義変数
 * {@literal @}{USAX.SET}       : 更新項目のSET定義変数
 * {@literal @}{USAX.SET_ADD}   : 更新項目のSET定義変数
 * {@literal @}{USAX.ORDER}     : ソート定義変数 
 * {@literal @}{USAX.ORDER_ADD} : ソート定義変数
 * </pre><br>
 * これらのフォーマットを元に、SQLを作成するのがこのクラスの役目である<br>
 */
public class EntityParser {

	/**
	 * 関数形式文字列の{@literal {<名称>}}形式をJDBCObjectIFで<br>
	 * エスケープされた名称に置き換える<br>
	 * {@literal {@table:<テーブル名>}}形式の場合は、テーブル名に<br>
	 * スキーマ名が含まれていなければ接続のスキーマ名を付加する<br>
	 * シングルクォートで囲まれた文字列リテラルおよび{@literal @}{USAX.形式は置き換えない<br>
	 * @param pmJDBC JDBCドライバオブジェクト
	 * @param pmText パース対象の文字列
	 * @return 変換された文字列
	 */
	public static String conversionFormulaString(JDBCObjectIF pmJDBC, String pmText){
		// With no connection there is no schema to prefix and no escaping, so brace expressions
		// are only unwrapped: "{@table:T}" becomes T and "{COL}" becomes COL.
		String tableSchema = null;
		if(pmJDBC == null){
			tableSchema = null;
		}else{
			tableSchema = pmJDBC.getSchema();
		}
		// Holds each protected quoted literal; the literal at index i is swapped out for the
		// marker @[USAX:i] and put back from here at the end. pmText must not be null, as indexOf
		// is called on it straight away.
		List<String> args = new ArrayList<String>();
		String tmp = pmText;

		/*
		 * シングルクォートで囲まれた文字列リテラルを退避する
		 */
		while(true){
			// Each pass protects the first pair of single quotes. String.replace swaps every copy
			// of that literal at once, so "a='x' OR b='x'" becomes "a=@[USAX:0] OR b=@[USAX:0]"
			// with args holding just 'x'. The marker holds no quote, so the next search moves on
			// to the next literal, and an unpaired quote ends the loop and stays in the text.
			int startc = tmp.indexOf("'");
			if(startc == -1){
				break;
			}
			int endc = tmp.indexOf("'", startc + 1);
			if(endc == -1){
				break;
			}
			final String find = tmp.substring( startc, endc + 1);
			tmp = tmp.replace(find, "@[USAX:" + args.size() + "]");
			args.add(find);
			if(-1 < startc && -1 < endc){
				continue;
			}else{
				break;
			}
		}

		/*
		 * 以下のプロセスで@{USAX.形式が置き換えられないよう
		 * 書式を@[USAX.に変更してプロセスを回避する
		 */
		tmp = tmp.replace("@{USAX.", "@[USAX.");
		
		// Each pass takes the first '{' and the first '}' after it. The @{USAX. tags were turned
		// into @[USAX. just above, so they hold no '{' and are skipped here; a later step turns
		// them back. Every copy of the same brace text is converted by one replace.
		while(true){
			int startc = tmp.indexOf("{");
			if(startc == -1){
				break;
			}
			int endc = tmp.indexOf("}", startc + 1);
			if(endc == -1){
				break;
			}
			String find = tmp.substring(startc, endc + 1);
			String name = tmp.substring(startc + 1, endc);
			// Worked case: with schema APP, "{@table:ORDERS}" becomes escapeKey("APP") + "." +
			// escapeKey("ORDERS"); "{@table:X.ORDERS}" keeps its written schema and is escaped as
			// the single string "X.ORDERS"; with an empty schema only ORDERS is escaped.
			if(name.startsWith("@table:")){
				/*
				 * 実体テーブル名を表すSQL式の場合は
				 * A.B形式であればそのままエスケープし
				 * B形式の場合はスキーマ名が選択されていれば
				 * そのスキーマ名を付加したテーブル名に
				 * 選択されていない場合は単にそのテーブル名に置き換える
				 */
				name = name.split("@table:")[1];
				if(pmJDBC != null){
					if(name.contains(".")){
						/*
						 * すでに記述されているスキーマ名を使用とする
						 */
						name = pmJDBC.escapeKey(name);
					}else{
						/*
						 * スキーマ名が選択されているのであれば
						 * それを利用する
						 */
						if(tableSchema == null || tableSchema.length() == 0){
							name = pmJDBC.escapeKey(name);
						}else{
							name = pmJDBC.escapeKey(tableSchema) + "." + pmJDBC.escapeKey(name);
						}
					}
				}
			}else{
				// Any other brace text, such as "{COL}", is escaped as a whole by the connection.
				if(pmJDBC != null){
					name = pmJDBC.escapeKey(name);
				}
			}

			/*
			 * 括弧式を変換後の名称に置き換える
			 */
			tmp = tmp.replace(find, name);
			if(-1 < startc && -1 < endc){
				continue;
			}else{
				break;
			}
		}

		/*
		 * 書式を戻す
		 */
		tmp = tmp.replace("@[USAX.", "@{USAX.");
		
		/*
		 * 退避した文字列リテラルを戻す
		 */
		for(int ii = 0; ii < args.size(); ii++){
			// Literals go back only after the brace pass, so a brace inside quotes, as in '{x}',
			// comes out untouched.
			tmp = tmp.replace("@[USAX:" + ii + "]", args.get(ii));
		}
		
		// The connection's conversionText runs last, over the finished text with literals and tags
		// already restored.
		if(pmJDBC != null){
			tmp = pmJDBC.conversionText(tmp);
		}

		return tmp;
	}
	
	/**
	 * INSERT書式を作成する上で使用される変数バインド値生成パーサー<br>
	 * SQLのINSERTに必要となるバインド変数を生成して、その値をセット<br>
	 * したListを返す<br>
	 * ただしNULL値が設定された項目、およびFORMULA書式項目に対しては<br>
	 * パラメータの生成は行わない<br>
	 * また定数関数によるBIND値の注入が必要ない項目でも<br>
	 * パラメータの生成は行わない<br>
	 * @param pmEntity 元エンティティクラス
	 * @return NULL値およびFORMULA書式以外の変数バインド値
	 * @throws DomainException ドメイン例外
	 */
	public static List<Object> createInsertParameter(EntityObjectIF pmEntity) throws DomainException{
		// Walks the columns in getColumnNames order, the same order InsertParser and UpdateParser
		// use, and adds a value exactly where those builders write "?". Example: columns A
		// (formula), B = null, C = " current_date", D = 5 give the list [5], while the INSERT
		// values read as A's expression, NULL, the converted CURRENT_DATE, then ?.
		List<Object> parm = new ArrayList<Object>();
		
		/*
		 * エンティティがnullの場合は空のパラメータを返す
		 */
		if(pmEntity == null){
			// A null entity yields an empty, modifiable list rather than an error.
			return parm;
		}
		
		/*
		 * Insert文の変数バインドを生成
		 */
		final List< String > fields = pmEntity.getColumnNames();
		for(String field : fields){
			if(pmEntity.isFormula(field) == true){
				/*
				 * 関数形式の項目
				 */
				continue;
			}
			final Object data = pmEntity.getObject(field);
			if(data == null){
				/*
				 * データがNULL(SQL式なのでそのまま変数バインドしない)
				 */
				continue;
			}
			if(data instanceof String){
				// isFunction trims and upper-cases, so padded or lower-case constants such as "
				// current_timestamp " stay in the SQL text and are not bound.
				if(isFunction((String)data) == true){
					/*
					 * 定数関数形式による値の場合はそのまま
					 * 変数バインドしない
					 */
					continue;
				}
			}
			parm.add(data);
		}
		
		return parm;
	}
	
	
	/**
	 * アクティビティエンティティの状態から特定のSQL用の変数バインドを生成する<br>
	 * 本メソッドが生成する変数バインドリストは、SQLの種類にかかわらず<br>
	 * プリペアステートメントを生成した上で実行する際に必要とする<br>
	 * バインディングを生成する<br>
	 * つまり、アクティビティエンティティに登録されている項目のうち、<br>
	 * FORMULA形式項目およびNULL値が登録された項目を除き、かつ<br>
	 * 定数値ステートメントとして表現された定数項目を除いた以外について<br>
	 * パラメータに含め、かつフィルター定義の項目の変数バインド値を付加し<br>
	 * コレクション結果を返す<br> 
	 * @param pmEntity 元エンティティクラス
	 * @return 変数バインドリスト
	 * @throws DomainException ドメイン例外
	 */
	public static List<Object> createParameter(EntityObjectIF pmEntity) throws DomainException{
		// The filter's bind values come after the column values, so the statement must put the
		// column markers ahead of the filter markers, as SET ... WHERE does. A null entity or a
		// null filter adds nothing.
		List<Object> parm = createInsertParameter(pmEntity);
		if(pmEntity != null){
			final FilterIF filter = pmEntity.getFilter();
			if(filter != null){				
				parm.addAll( filter.getParameter() );
			}
		}
		
		return parm;
	}
	
	/**
	 * アクティビティエンティティに設定された条件から<br>
	 * SELECT文を生成する<br>
	 * ここで生成されたSELECT文はエンティティ識別子に<br> 
	 * <pre>
	 * AbstractEntityBase    => TABLE項目を持つエンティティ
	 * AbstractEntitiesView => SQL項目を持つエンティティ
	 * </pre>
	 * を利用する<br> 
	 * @param pmEntity 元Entityオブジェクト
	 * @return SELECT文
	 * @throws DomainException ドメイン例外
	 */
	public static String createSelectSQL(EntityObjectIF pmEntity) throws DomainException{
		// View entities are tested first, then base entities; any other type, and also a null
		// entity, falls to the last branch, where null fails with a NullPointerException while the
		// message is built.
		if(pmEntity instanceof AbstractEntitiesView){
			return SelectParser.createSelectSQL((AbstractEntitiesView)pmEntity );
		}else if(pmEntity instanceof AbstractEntityBase){
			return SelectParser.createSelectSQL((AbstractEntityBase)pmEntity );
		}else{
			// UnsupportedClassVersionError is an Error, not a DomainException or other Exception,
			// so catch blocks for those do not stop it.
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	
	
	/**
	 * アクティビティエンティティに設定された条件から<br>
	 * INSERT文を生成する<br>
	 * ただしここで生成されたINSERT文はデフォルトのSQLテンプレートを利用する<br>
	 * @param pmEntity 元Entityオブジェクト
	 * @return INSERT文
	 * @throws DomainException ドメイン例外
	 */
	public static String createInsertSQL(EntityObjectIF pmEntity) throws DomainException{
		// Only base entities get an INSERT; a view entity lands in the error branch.
		if(pmEntity instanceof AbstractEntityBase){
			return InsertParser.createInsertSQL((AbstractEntityBase)pmEntity );
		}else{
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	
	/**
	 * アクティビティエンティティに設定された条件から<br>
	 * UPDATE文を生成する<br>
	 * AbstractEntityBaseの場合はデフォルトのSQLテンプレートを利用する<br> 
	 * @param pmEntity 更新オブジェクト
	 * @return UPDATE文
	 * @throws DomainException ドメイン例外
	 */
	public static String createUpdateSQL(EntityObjectIF pmEntity) throws DomainException{
		// View entities are handed on as ActiveEntitiesView, whose own update query serves as the
		// template, while base entities use the default template.update.
		if(pmEntity instanceof AbstractEntitiesView){
			return UpdateParser.createUpdateSQL((ActiveEntitiesView)pmEntity );
		}else if(pmEntity instanceof AbstractEntityBase){
			return UpdateParser.createUpdateSQL((AbstractEntityBase)pmEntity );
		}else{
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	
	
	/**
	 * アクティビティエンティティに設定された条件から<br>
	 * DELETE文を生成する<br>
	 * AbstractEntityBaseの場合はデフォルトのSQLテンプレートを利用する<br>
	 * @param pmEntity 更新オブジェクト
	 * @return DELETE文
	 * @throws DomainException ドメイン例外
	 */
	public static String createDeleteSQL(EntityObjectIF pmEntity) throws DomainException{
		// Same split as the UPDATE case: views supply their own delete query, base entities use
		// template.delete.
		if(pmEntity instanceof AbstractEntitiesView){
			return DeleteParser.createDeleteSQL((ActiveEntitiesView)pmEntity );
		}else if(pmEntity instanceof AbstractEntityBase){
			return DeleteParser.createDeleteSQL((AbstractEntityBase)pmEntity );
		}else{
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	
	/**
	 * アクティビティエンティティに設定された条件の合計を計算するSQLを生成する<br>
	 * SUM(項目名)形式を実行したSQLを生成する<br>
	 * @param pmEntity 元エンティティ
	 * @param pmField 登録項目名
	 * @return 実行SQL文
	 * @throws DomainException ドメイン例外
	 */
	public static String createSummarySQL(EntityObjectIF pmEntity, String pmField) throws DomainException{
		// For views the aggregate is wrapped around the entity's whole filtered SELECT as a
		// subquery; for base entities it goes straight into the default SELECT template over the
		// table.
		if(pmEntity instanceof AbstractEntitiesView){
			return SelectParser.createSummarySQL((AbstractEntitiesView)pmEntity, pmField );
		}else if(pmEntity instanceof AbstractEntityBase){
			return SelectParser.createSummarySQL((AbstractEntityBase)pmEntity, pmField );
		}else{
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	

	/**
	 * アクティビティエンティティに設定された条件の最大値を計算するSQLを生成する<br>
	 * MAX(項目名)形式を実行したSQLを生成する<br>
	 * @param pmEntity 元エンティティ
	 * @param pmField 登録項目名
	 * @return 実行SQL文
	 * @throws DomainException ドメイン例外
	 */
	public static String createMaximumSQL(EntityObjectIF pmEntity, String pmField) throws DomainException{
		// Same dispatch as createSummarySQL, building MAX in place of SUM.
		if(pmEntity instanceof AbstractEntitiesView){
			return SelectParser.createMaximumSQL((AbstractEntitiesView)pmEntity, pmField );
		}else if(pmEntity instanceof AbstractEntityBase){
			return SelectParser.createMaximumSQL((AbstractEntityBase)pmEntity, pmField );
		}else{
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	
	

	/**
	 * アクティビティエンティティに設定された条件の最小値を計算するSQLを生成する<br>
	 * MIN(項目名)形式を実行したSQLを生成する<br>
	 * @param pmEntity 元エンティティ
	 * @param pmField 登録項目名
	 * @return 実行SQL文
	 * @throws DomainException ドメイン例外
	 */
	public static String createMinimumSQL(EntityObjectIF pmEntity, String pmField) throws DomainException{
		// Same dispatch again, building MIN.
		if(pmEntity instanceof AbstractEntitiesView){
			return SelectParser.createMinimumSQL((AbstractEntitiesView)pmEntity, pmField );
		}else if(pmEntity instanceof AbstractEntityBase){
			return SelectParser.createMinimumSQL((AbstractEntityBase)pmEntity, pmField );
		}else{
			throw new UnsupportedClassVersionError("対応しないEntityクラス - " + pmEntity.getClass().getName() );
		}
	}
	
	
	/**
	 * 指定された文字列が定数関数形式の文字列かを判定する<br>
	 * ここで有効とされる定数関数形式文字列は下記文字列のみである<br>
	 * <pre>
	 * CURRENT_DATE        ... 現在日付
	 * CURRENT DATE        ... 現在日付
	 * CURRENT_TIME        ... 現在時刻
	 * CURRENT TIME        ... 現在時刻
	 * CURRENT_TIMESTAMP   ... 現在タイムスタンプ
	 * CURRENT TIMESTAMP   ... 現在タイムスタンプ
	 * </pre>
	 * @param pmText 判定文字列
	 * @return true:定数関数文字列である／false:定数関数文字列ではない
	 */
	public static boolean isFunction(String pmText){
		// Null stays null and fails every equals test, giving false; otherwise trimming and
		// upper-casing let "current date" and " CURRENT_DATE " both match. Only the six listed
		// spellings count.
		final String str = (pmText == null)? null:pmText.trim().toUpperCase();
		if(
			"CURRENT_TIMESTAMP".equals( str ) ||
			"CURRENT TIMESTAMP".equals( str ) ||
			"CURRENT_DATE".equals( str ) ||
			"CURRENT DATE".equals( str ) ||
			"CURRENT_TIME".equals( str ) ||
			"CURRENT TIME".equals( str ) 
		){
			return true;
		}
		
		return false;
	}
	
	/**
	 * 指定されたSQL文に対してフィルター定義による条件文を<br>
	 * 置き換える<br>
	 * @param pmTemp SQLテンプレート
	 * @param pmPart 条件文
	 * @return 置き換え後のSQL文
	 */
	private static String setWhereString(String pmTemp, String pmPart){
		String tmp = pmTemp;
		// A null or empty condition strips both tags, so the statement gets no extra condition.
		if(pmPart == null || pmPart.length() == 0){
			tmp = tmp.replace("@{USAX.WHERE_ADD}", "");
			tmp = tmp.replace("@{USAX.WHERE}", "");
			return tmp;
		}
		
		// A non-empty condition needs a place to go: with neither tag present the template is
		// rejected instead of the condition being dropped.
		if(tmp.contains("@{USAX.WHERE_ADD}") == false && tmp.contains("@{USAX.WHERE}") == false){
			throw new UnsupportedOperationException("このSQLテンプレートはSQL部品の置換え用シンボルが指定されていません - @{USAX.WHERE} | @{USAX.WHERE_ADD}");
		}
		// WHERE_ADD suits templates that already have a WHERE clause: "... WHERE X = 1
		// @{USAX.WHERE_ADD}" with "A = ?" becomes "... WHERE X = 1 AND A = ?". If both tags are
		// present, both get the condition.
		tmp = tmp.replace("@{USAX.WHERE_ADD}", "AND " + pmPart);
		tmp = tmp.replace("@{USAX.WHERE}", "WHERE " + pmPart);
		
		return tmp;
	}
	
	/**
	 * 指定されたSQL文に対してグループ定義による条件文を<br>
	 * 置き換える<br>
	 * グループ定義が"*"の場合はSELECT DISTINCTに変換する<br>
	 * @param pmTemp SQLテンプレート
	 * @param pmPart グループ定義
	 * @return 置き換え後のSQL文
	 */
	private static String setGroupString(String pmTemp, String pmPart){
		// The template is trimmed first so the "SELECT " prefix test below is not thrown off by
		// leading blanks or line breaks.
		String tmp = pmTemp.trim();
		if(pmPart == null || pmPart.length() == 0){
			tmp = tmp.replace("@{USAX.GROUP_ADD}", "");
			tmp = tmp.replace("@{USAX.GROUP}", "");
			return tmp;
		}
		
		// A group definition of "*" removes duplicates instead of grouping. No tag check is made
		// here, and the prefix is rewritten only when the upper-cased text starts with "SELECT "
		// and holds no " DISTINCT ": "select a from t" becomes "SELECT DISTINCT a from t", while a
		// WITH query is left as it is.
		if("*".equals(pmPart)){
			tmp = tmp.replace("@{USAX.GROUP_ADD}", "");
			tmp = tmp.replace("@{USAX.GROUP}", "");
			final String str = tmp.toUpperCase();
			if(str.startsWith("SELECT ") && str.contains(" DISTINCT ") == false){
				tmp = "SELECT DISTINCT " + tmp.substring("SELECT ".length());
			}			
			return tmp;
		}

		if(tmp.contains("@{USAX.GROUP_ADD}") == false && tmp.contains("@{USAX.GROUP}") == false){
			throw new UnsupportedOperationException("このSQLテンプレートはSQL部品の置換え用シンボルが指定されていません - @{USAX.GROUP} | @{USAX.GROUP_ADD}");
		}
		// GROUP_ADD extends a GROUP BY list already in the template with ", part"; GROUP starts a
		// new clause with " GROUP BY part".
		tmp = tmp.replace("@{USAX.GROUP_ADD}", ", " + pmPart);
		tmp = tmp.replace("@{USAX.GROUP}", " GROUP BY " + pmPart);
		
		return tmp;
	}

	/**
	 * 指定されたSQL文に対してソート定義による条件文を<br>
	 * 置き換える<br>
	 * @param pmTemp SQLテンプレート
	 * @param pmPart ソート定義
	 * @return 置き換え後のSQL文
	 */
	private static String setOrderString(String pmTemp, String pmPart){
		String tmp = pmTemp;
		// Same rules as setWhereString for an empty part and for missing tags, with ORDER_ADD
		// extending an existing ORDER BY list and ORDER adding " ORDER BY part".
		if(pmPart == null || pmPart.length() == 0){
			tmp = tmp.replace("@{USAX.ORDER_ADD}", "");
			tmp = tmp.replace("@{USAX.ORDER}", "");
			return tmp;
		}
		
		if(tmp.contains("@{USAX.ORDER_ADD}") == false && tmp.contains("@{USAX.ORDER}") == false){
			throw new UnsupportedOperationException("このSQLテンプレートはSQL部品の置換え用シンボルが指定されていません - @{USAX.ORDER} | @{USAX.ORDER_ADD}");
		}
		tmp = tmp.replace("@{USAX.ORDER_ADD}", ", " + pmPart);
		tmp = tmp.replace("@{USAX.ORDER}", " ORDER BY " + pmPart);
		
		return tmp;
	}

	/**
	 * 指定されたSQL文に対してテーブル名による式を<br>
	 * 置き換える<br>
	 * ただし指定されたスキーマ名はエスケープ処理しない<br>
	 * @param pmTemp SQLテンプレート
	 * @param pmSchema スキーマ名
	 * @param pmEntity テーブル名
	 * @return 置き換え後のSQL文
	 */
	private static String setTableString(String pmTemp, String pmSchema, String pmEntity){
		// The names are joined as given; callers escape them beforehand. Schema S and table T give
		// "S.T", a null or empty schema gives just T, and the aggregate builders pass a whole
		// "(subquery) AS SUM_CORE" in place of a table name.
		String name = ((pmSchema == null || pmSchema.length() == 0) ?  
				pmEntity :
				pmSchema + "." + pmEntity );
		
		String tmp = pmTemp;
		// Unlike the WHERE, GROUP and ORDER helpers, the TABLE tag is required in every call,
		// since a table name is always supplied.
		if(tmp.contains("@{USAX.TABLE}") == false){
			throw new UnsupportedOperationException("このSQLテンプレートはSQL部品の置換え用シンボルが指定されていません - @{USAX.TABLE}");
		}
		tmp = tmp.replace("@{USAX.TABLE}", name);
		return tmp;
	}
	
	
	/**
	 * エンティティから<br>
	 * SELECT文および集計用のSELECT文を生成する<br> 
	 */
	private static class SelectParser{
		/**
		 * Only the WHERE, GROUP and ORDER tags are filled here; table and field list must already
		 * be written in the view's own query. When the entity has no filter, one is built from
		 * every column: formula columns as a raw "escaped = expression" condition, the others
		 * through filter.add with their current value.
		 */
		private static String createSelectSQL(AbstractEntitiesView pmEntity) throws DomainException{
			final JDBCObjectIF dbc = pmEntity.getConnection();
			String tmp = pmEntity.getQuery();
			if(tmp == null || tmp.length() == 0){
				throw new IllegalArgumentException("Template is necessary");
			}
			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field) + " = " + pmEntity.getString(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			return createSelectSQL(filter, tmp);
		}
		
		/**
		 * AbstractEntityBaseクラスの派生クラスから<br>
		 * SELECT文の生成をする<br>
		 * <pre>
		 * 項目名が"実項目名:別名"形式の場合は<br>
		 * SQL生成時に"実項目名 AS 別名"という書式で生成される<br>
		 * フィルター項目がない場合は全項目(*)を対象とする<br>
		 * </pre>
		 * @param pmEntity AbstractEntityBaseクラスの派生クラス
		 * @return SELECT文
		 * @throws DomainException ドメイン例外
		 */
		private static String createSelectSQL(AbstractEntityBase pmEntity) throws DomainException{
			// Fills the default select template in this order: table, field list, then the
			// filter-driven clauses. The domain name is required and the schema optional; both are
			// escaped before setTableString joins them.
			final SQLIF temp = SQLFactory.get( "default" );
			final JDBCObjectIF dbc = pmEntity.getConnection();
			final String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			String tmp = temp.getQuery("template.select");
			if(tmp == null || tmp.length() == 0){
				throw new IllegalStateException("template is not found - template.select");
			}
			
			if(domain == null || domain.length() == 0){
				throw new IllegalStateException("Domain name is necessary");
			}
			if(schema == null || schema.length() == 0){
				tmp = setTableString(tmp, null, dbc.escapeKey(domain));
			}else{
				tmp = setTableString(tmp, dbc.escapeKey(schema), dbc.escapeKey(domain));
			}
			
			/*
			 * フィールドの構築を行う
			 */
			if(pmEntity.getFilterNames().size() != 0){
				// A column list is written only when the entity has filter names; with none, the
				// field tag becomes "*".
				final List<String> fields = pmEntity.getColumnNames();
				final StringBuilder list = new StringBuilder();
				for(String field : fields){
					if(list.length() > 0){
						list.append(",");
					}
					
					// A formula column is selected as its expression under its own escaped name,
					// with no alias parsing.
					if(pmEntity.isFormula(field) == true){
						list.append( pmEntity.getString(field) );
						list.append(" AS ");
						list.append(dbc.escapeKey(field));
						
						continue;
					}
					
					/*
					 * "実項目名:別名"形式の項目は別名を付ける
					 */
					final String[] items = field.split(":");
					// A "real:alias" name split on the colon gives two parts: "CUST_ID:ID" yields
					// escapeKey("CUST_ID") AS escapeKey("ID"). A name with no colon, or with more
					// than one, is selected by its first part alone, so "A:B:C" yields just A
					// escaped.
					if(items.length == 2){
						list.append( dbc.escapeKey(items[0]) );
						list.append(" AS ");
						list.append( dbc.escapeKey(items[1]) );
					}else{
						list.append( dbc.escapeKey(items[0]) );
					}
				}
				tmp = tmp.replace("@{USAX.FIELD}", list.toString());
			}else{
				tmp = tmp.replace("@{USAX.FIELD}", "*");
			}
			
			// Same fallback filter as the view path when the entity holds none.
			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field) + " = " + pmEntity.getString(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			return createSelectSQL(filter, tmp);
		}
		
		/**
		 * フィルター定義の情報によってテンプレートから<br>
		 * SELECT文を生成する<br>
		 * @param pmFilter 検索フィルター情報オブジェクト
		 * @param pmQuery SQLテンプレート
		 * @return 実行SQL文
		 */
		private static String createSelectSQL( FilterIF pmFilter, String pmQuery){
			// WHERE, GROUP and ORDER are filled in that fixed order. A null filter empties all
			// three tags; a non-null filter must return a group and an order object, as both are
			// dereferenced. The result is trimmed and framed by the platform line separator.
			String tmp = pmQuery;
			
			/*
			 * フィルター条件を設定する
			 */
			tmp = setWhereString(tmp, (pmFilter == null)? null:pmFilter.toWhereString() );
			tmp = setGroupString(tmp, (pmFilter == null)? null:pmFilter.getGroup().toGroupString() );
			tmp = setOrderString(tmp, (pmFilter == null)? null:pmFilter.getOrder().toOrderString() );
			tmp = System.getProperty("line.separator") + tmp.trim() + System.getProperty("line.separator");
			
			return tmp;
		}
		
		/**
		 * 現在の条件からSUM(項目名) AS 項目名 形式の<br>
		 * SELECT文を生成する<br>
		 * ただしSELECT文またはSELECTを含むWITH句以外の形式は<br>
		 * 認めない<br>
		 * @param pmEntity 元エンティティ
		 * @param pmFieldName 集計項目
		 * @return 実行SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createSummarySQL(AbstractEntitiesView pmEntity, String pmFieldName) throws DomainException{
			// core is the view's complete, filtered SELECT, used below as a subquery. Line breaks
			// are flattened to spaces before the checks, so a query starting with SELECT and a
			// newline still passes; a WITH query passes only if " SELECT " also appears in it.
			String core = createSelectSQL(pmEntity).trim();
			JDBCObjectIF dbc = pmEntity.getConnection();
			SQLIF temp = SQLFactory.get( "default" );
			
			String sql = core.toUpperCase().replace("\r"," ").replace("\n", " ").trim();
			if(sql.startsWith("SELECT ") == false){
				if(sql.startsWith("WITH ") == false){
					throw new UnsupportedOperationException("SUM関数に変更できないSQL - " + core);
				}
				if(sql.contains(" SELECT ") == false){
					throw new UnsupportedOperationException("SUM関数に変更できないSQL - " + core);
				}
			}
			
			// The default select template then wraps core: the table tag becomes "(core) AS
			// SUM_CORE" and the field tag becomes SUM of the escaped field aliased by the
			// unescaped name, for example SUM(escapeKey("AMOUNT")) AS AMOUNT.
			sql = temp.getQuery("template.select");
			sql = setTableString(sql, null, "(" + core + ") AS SUM_CORE");
			sql = sql.replace("@{USAX.FIELD}", "SUM(" + dbc.escapeKey(pmFieldName) + ") AS " + pmFieldName);
			// The filter is already in the subquery, so the outer WHERE, GROUP and ORDER tags are
			// emptied.
			sql = createSelectSQL(null, sql);
			
			return sql;
		}
		
		/**
		 * フィルター情報を元にSUM(項目名) AS 項目名 形式の<br>
		 * SELECT文を生成する<br>
		 * @param pmEntity 元エンティティ
		 * @param pmFieldName 集計項目名
		 * @return 実行SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createSummarySQL(AbstractEntityBase pmEntity, String pmFieldName) throws DomainException{
			// Checks run in order: template, domain name, then field name, so an earlier failure
			// is reported first. SUM replaces the field list of a plain SELECT over the table, and
			// the entity's filter, or one built from its columns, supplies the conditions.
			final SQLIF temp = SQLFactory.get( "default" );
			final JDBCObjectIF dbc = pmEntity.getConnection();
			final String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			
			String sql = temp.getQuery("template.select");
			if(sql == null || sql.length() == 0){
				throw new IllegalStateException("template is not found - template.select");
			}
			
			if(domain == null || domain.length() == 0){
				throw new IllegalStateException("Domain name is necessary");
			}
			if(pmFieldName == null || pmFieldName.length() == 0){
				throw new IllegalArgumentException("This parameter is necessary - " + pmFieldName);
			}
				
			/*
			 * テーブルの構築を行う
			 */
			if(schema == null || schema.length() == 0){
				sql = setTableString(sql, null, dbc.escapeKey(domain));
			}else{
				sql = setTableString(sql, dbc.escapeKey(schema), dbc.escapeKey(domain));
			}
			sql = sql.replace("@{USAX.FIELD}", "SUM(" + dbc.escapeKey(pmFieldName) + ") AS " + pmFieldName);

			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field) + " = " + pmEntity.getString(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			
			sql = createSelectSQL(filter, sql);
			// createSelectSQL has already framed the text with line separators; trimming first
			// keeps exactly one separator at each end.
			sql = System.getProperty("line.separator") + sql.trim() + System.getProperty("line.separator");
			return sql;
		}

		/**
		 * 現在の条件からMAX(項目名) AS 項目名 形式の<br>
		 * SELECT文を生成する<br>
		 * ただしSELECT文またはSELECTを含むWITH句以外の形式は<br>
		 * 認めない<br>
		 * @param pmEntity 元エンティティ
		 * @param pmFieldName 集計項目
		 * @return 実行SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createMaximumSQL(AbstractEntitiesView pmEntity, String pmFieldName) throws DomainException{
			// Same flow as the view SUM case, with MAX and the MAX_CORE subquery alias; the error
			// text names MAX.
			String core = createSelectSQL(pmEntity).trim();
			JDBCObjectIF dbc = pmEntity.getConnection();
			SQLIF temp = SQLFactory.get( "default" );
			
			String sql = core.toUpperCase().replace("\r"," ").replace("\n", " ").trim();
			if(sql.startsWith("SELECT ") == false){
				if(sql.startsWith("WITH ") == false){
					throw new UnsupportedOperationException("MAX関数に変更できないSQL - " + core);
				}
				if(sql.contains(" SELECT ") == false){
					throw new UnsupportedOperationException("MAX関数に変更できないSQL - " + core);
				}
			}
			
			sql = temp.getQuery("template.select");
			sql = setTableString(sql, null, "(" + core + ") AS MAX_CORE");
			sql = sql.replace("@{USAX.FIELD}", "MAX(" + dbc.escapeKey(pmFieldName) + ") AS " + pmFieldName);
			// The filter is already in the subquery, so the outer WHERE, GROUP and ORDER tags are
			// emptied.
			sql = createSelectSQL(null, sql);
			
			return sql;
		}

		
		/**
		 * フィルター情報を元にMAX(項目名) AS 項目名 形式の<br>
		 * SELECT文を生成する<br>
		 * @param pmEntity 元エンティティ
		 * @param pmFieldName 集計項目名
		 * @return 実行SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createMaximumSQL(AbstractEntityBase pmEntity, String pmFieldName) throws DomainException{
			// Mirrors the base SUM builder, writing MAX of the escaped field aliased by the raw
			// field name.
			final SQLIF temp = SQLFactory.get( "default" );
			final JDBCObjectIF dbc = pmEntity.getConnection();
			final String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			
			String sql = temp.getQuery("template.select");
			if(sql == null || sql.length() == 0){
				throw new IllegalStateException("template is not found - template.select");
			}
			
			if(domain == null || domain.length() == 0){
				throw new IllegalStateException("Domain name is necessary");
			}
			if(pmFieldName == null || pmFieldName.length() == 0){
				throw new IllegalArgumentException("This parameter is necessary - " + pmFieldName);
			}
				
			/*
			 * テーブルの構築を行う
			 */
			if(schema == null || schema.length() == 0){
				sql = setTableString(sql, null, dbc.escapeKey(domain));
			}else{
				sql = setTableString(sql, dbc.escapeKey(schema), dbc.escapeKey(domain));
			}
			sql = sql.replace("@{USAX.FIELD}", "MAX(" + dbc.escapeKey(pmFieldName) + ") AS " + pmFieldName);

			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field) + " = " + pmEntity.getString(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			
			sql = createSelectSQL(filter, sql);
			sql = System.getProperty("line.separator") + sql.trim() + System.getProperty("line.separator");
			return sql;
		}

		/**
		 * 現在の条件からMIN(項目名) AS 項目名 形式の<br>
		 * SELECT文を生成する<br>
		 * ただしSELECT文またはSELECTを含むWITH句以外の形式は<br>
		 * 認めない<br>
		 * @param pmEntity 元エンティティ
		 * @param pmFieldName 集計項目
		 * @return 実行SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createMinimumSQL(AbstractEntitiesView pmEntity, String pmFieldName) throws DomainException{
			// Same flow as the view SUM case, with MIN and the MIN_CORE subquery alias.
			String core = createSelectSQL(pmEntity).trim();
			JDBCObjectIF dbc = pmEntity.getConnection();
			SQLIF temp = SQLFactory.get( "default" );
			
			String sql = core.toUpperCase().replace("\r"," ").replace("\n", " ").trim();
			if(sql.startsWith("SELECT ") == false){
				if(sql.startsWith("WITH ") == false){
					throw new UnsupportedOperationException("MIN関数に変更できないSQL - " + core);
				}
				if(sql.contains(" SELECT ") == false){
					throw new UnsupportedOperationException("MIN関数に変更できないSQL - " + core);
				}
			}
			
			sql = temp.getQuery("template.select");
			sql = setTableString(sql, null, "(" + core + ") AS MIN_CORE");
			sql = sql.replace("@{USAX.FIELD}", "MIN(" + dbc.escapeKey(pmFieldName) + ") AS " + pmFieldName);
			// The filter is already in the subquery, so the outer WHERE, GROUP and ORDER tags are
			// emptied.
			sql = createSelectSQL(null, sql);
			
			return sql;
		}

		
		/**
		 * フィルター情報を元にMIN(項目名) AS 項目名 形式の<br>
		 * SELECT文を生成する<br>
		 * @param pmEntity 元エンティティ
		 * @param pmFieldName 集計項目名
		 * @return 実行SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createMinimumSQL(AbstractEntityBase pmEntity, String pmFieldName) throws DomainException{
			// Mirrors the base SUM builder, writing MIN of the escaped field.
			final SQLIF temp = SQLFactory.get( "default" );
			final JDBCObjectIF dbc = pmEntity.getConnection();
			final String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			
			String sql = temp.getQuery("template.select");
			if(sql == null || sql.length() == 0){
				throw new IllegalStateException("template is not found - template.select");
			}
			
			if(domain == null || domain.length() == 0){
				throw new IllegalStateException("Domain name is necessary");
			}
			if(pmFieldName == null || pmFieldName.length() == 0){
				throw new IllegalArgumentException("This parameter is necessary - " + pmFieldName);
			}
				
			/*
			 * テーブルの構築を行う
			 */
			if(schema == null || schema.length() == 0){
				sql = setTableString(sql, null, dbc.escapeKey(domain));
			}else{
				sql = setTableString(sql, dbc.escapeKey(schema), dbc.escapeKey(domain));
			}
			sql = sql.replace("@{USAX.FIELD}", "MIN(" + dbc.escapeKey(pmFieldName) + ") AS " + pmFieldName);

			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field) + " = " + pmEntity.getString(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			
			sql = createSelectSQL(filter, sql);
			sql = System.getProperty("line.separator") + sql.trim() + System.getProperty("line.separator");
			return sql;
		}
	}
	
	/**
	 * AbstractEntityBaseクラスのエンティティから<br>
	 * INSERT文を生成する<br> 
	 */
	private static class InsertParser{
		/**
		 * AbstractEntityBaseクラスの派生クラスから<br>
		 * INSERT文の生成をする<br>
		 * FORMULA書式項目は式をそのまま、NULL値はNULL、<br>
		 * 定数関数文字列は変換した関数を、それ以外は変数バインド(?)を値とする<br>
		 * @param pmEntity テーブル生成用Domainクラス
		 * @return INSERT文
		 * @throws DomainException ドメイン例外
		 */
		private static String createInsertSQL(AbstractEntityBase pmEntity) throws DomainException{
			// Builds the column and value lists in step for the default insert template; no filter
			// is involved. domain is overwritten with its escaped form, which is also the text
			// shown in the no-columns error.
			final SQLIF temp = SQLFactory.get( "default" );
			final JDBCObjectIF dbc = pmEntity.getConnection();
			String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			
			String tmp = temp.getQuery("template.insert");
			if(tmp == null || tmp.length() == 0){
				throw new IllegalStateException("template is not found - template.insert");
			}
			if(domain == null || domain.length() == 0){
				throw new IllegalArgumentException("Domain name is necessary");
			}
			if(schema == null || schema.length() == 0){
				domain = dbc.escapeKey(domain);
				tmp = setTableString(tmp, null, domain);
			}else{
				final String escapedSchema = dbc.escapeKey(schema);
				domain = dbc.escapeKey(domain);
				tmp = setTableString(tmp, escapedSchema, domain);
			}
			
			/*
			 * フィールドの構築を行う
			 */
			final List<String> fields = pmEntity.getColumnNames();
			final StringBuilder item = new StringBuilder();
			final StringBuilder data = new StringBuilder();
			
			/*
			 * ドメインに設定された項目数
			 */
			int len = fields.size();
			// An entity with no columns cannot form an INSERT and is refused.
			if(len == 0){
				throw new IllegalStateException("no data - " + domain);
			}
			
			// Both lists get a comma before every entry after the first, and each branch below
			// appends to both, so the n-th name lines up with the n-th value.
			for(int ii = 0; ii < len; ii++){
				if(ii > 0){
					item.append(",");
					data.append(",");
				}
				String field = fields.get(ii);
				
				// Formula columns insert their expression text as the value and take no bind
				// marker, matching createInsertParameter.
				if(pmEntity.isFormula(field) == true){
					/*
					 * 関数形式の項目
					 */
					item.append( dbc.escapeKey(field) );
					data.append( pmEntity.getString(field) );

				}else{
					final Object column = pmEntity.getObject(field);
					
					if(column == null){
						/*
						 * NULLデータ
						 */
						item.append( dbc.escapeKey(field) );
						// NULL is written as a literal, so no bind value is needed for it.
						data.append( "NULL" );

					}else if(column instanceof String){
						item.append( dbc.escapeKey(field) );
						// The value is trimmed and upper-cased before the test, so " current_date"
						// is written as conversionText("CURRENT_DATE"); any other string becomes
						// "?" and is bound later with its original, untrimmed text.
						final String str = ((String)column).trim().toUpperCase();
						if(isFunction(str)){
							data.append( dbc.conversionText(str) );

						}else{
							data.append("?");
						}

					}else{
						item.append( dbc.escapeKey(field) );
						data.append("?");
					}
				}
			}
			// String.replace accepts the StringBuilders as CharSequence values.
			tmp = tmp.replace("@{USAX.FIELD}", item);
			tmp = tmp.replace("@{USAX.VALUE}", data);
			tmp = System.getProperty("line.separator") + tmp.trim() + System.getProperty("line.separator");
			return tmp;
		}
	}
	
	/**
	 * AbstractEntityクラスの派生クラスから<br>
	 * UPDATE文を生成する<br> 
	 */
	private static class UpdateParser{
		/**
		 * AbstractEntitiesViewクラスの派生クラスから<br>
		 * UPDATE文を生成する<br>
		 * 更新項目はjdbc.escapeKeyでエスケープされる<br>
		 * UPDATE #DOMAIN# SET #ENTITY# WHERE #FILTER#<br>
		 * @param pmEntity 要素例にドメインに設定されたActiveEntitiesViewクラス
		 * @return 組み立てられたUPDATE文
		 * @throws DomainException ドメイン例外
		 */
		private static String createUpdateSQL(ActiveEntitiesView pmEntity) throws DomainException{
			// The view's update query is the template; its table must already be written, since
			// only SET and WHERE tags are filled. A view with no columns is refused.
			final JDBCObjectIF dbc = pmEntity.getConnection();
			String tmp = pmEntity.getUpdateQuery();
			if(tmp == null || tmp.length() == 0){
				throw new IllegalArgumentException("Template is necessary");
			}
			final List<String> fields = pmEntity.getColumnNames();
			final StringBuilder list = new StringBuilder();
			int len = fields.size();
			if(len == 0){
				throw new IllegalStateException("entity is empty");
			}
			// Each column becomes one "name = value" pair: formula columns take their expression,
			// nulls take NULL, constant functions take the converted name and everything else
			// takes "?", in step with createParameter.
			for(String field : fields){
				if(list.length() != 0){
					list.append(",");
				}
				
				if(pmEntity.isFormula(field) == true){
					list.append(dbc.escapeKey(field)).append(" = ").append(pmEntity.getString(field));
					continue;
				}
				
				final Object data = pmEntity.getObject(field);
				if(data == null){
					list.append(dbc.escapeKey(field)).append(" = NULL");
				}else if(data instanceof String){
					final String str = ((String)data).trim().toUpperCase();
					if(isFunction(str)){
						list.append(dbc.escapeKey(field)).append(" = ").append( dbc.conversionText(str) );
					}else{
						list.append(dbc.escapeKey(field)).append(" = ").append("?");
					}
				}else{
					list.append(dbc.escapeKey(field)).append(" = ").append("?");
				}
			}
			// SET_ADD appends to a SET clause the template already has, hence the leading comma;
			// SET opens the clause.
			tmp = tmp.replace("@{USAX.SET_ADD}", "," + list);
			tmp = tmp.replace("@{USAX.SET}", " SET " + list);
			
			// With no filter the conditions come from every column; formula columns here join the
			// escaped name and the getObject value with "=", where the SELECT path uses getString.
			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field) + "=" + pmEntity.getObject(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			// A filter whose condition text is empty removes the WHERE tags, leaving the UPDATE
			// without a condition.
			tmp = setWhereString(tmp, filter.toWhereString());
			tmp = System.getProperty("line.separator") + tmp.trim() + System.getProperty("line.separator");
			return tmp;
		}

		/**
		 * テンプレートを指定するUPDATE文生成メソッド<br>
		 * SET句はエンティティの全項目から生成し<br>
		 * WHERE文はエンティティのフィルター定義を使用する<br>
		 * この場合UPDATE文のドメイン名の取得は必ず成功しなければ<br>
		 * ならない<br>
		 * @param pmEntity 更新オブジェクト
		 * @param pmTemp SQLテンプレート
		 * @return SQL文
		 * @throws DomainException ドメイン例外
		 */
		private static String createUpdateSQL(AbstractEntityBase pmEntity, String pmTemp) throws DomainException{
			// Unlike the view path, the table comes from the entity's schema and domain, and no
			// fallback filter is built: a null filter leaves the statement without WHERE. A null
			// or empty template is reported as template.update not found, whatever its source.
			final JDBCObjectIF dbc = pmEntity.getConnection();
			final String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			String tmp = pmTemp;
			if(tmp == null || tmp.length() == 0){
				throw new IllegalStateException("template is not found - template.update");
			}
			if(domain == null || domain.length() == 0){
				throw new IllegalArgumentException("Domain name is necessary");
			}
			if(schema == null || schema.length() == 0){
				tmp = setTableString(tmp, null, dbc.escapeKey(domain));
			}else{
				tmp = setTableString(tmp, dbc.escapeKey(schema), dbc.escapeKey(domain));
			}
			
			/*
			 * UPDATE項目を取得する
			 */
			final List<String> fields = pmEntity.getColumnNames();
			final StringBuilder list = new StringBuilder();
			int len = fields.size();
			if(len == 0){
				throw new IllegalStateException("entity is empty");
			}
			// SET covers every column, including null ones, which are written as "= NULL" instead
			// of being skipped.
			for(int ii = 0; ii < len; ii++){
				if(ii > 0){
					list.append(",");
				}
				
				String field = fields.get(ii);
				if(pmEntity.isFormula(field) == true){
					list.append(dbc.escapeKey(field)).append(" = ").append(pmEntity.getString(field));
					continue;
				}
				
				final Object data = pmEntity.getObject(field);
				if(data == null){
					list.append(dbc.escapeKey(field)).append(" = NULL");
				}else if(data instanceof String){
					final String str = ((String)data).trim().toUpperCase();
					if(isFunction(str)){
						list.append(dbc.escapeKey(field)).append(" = ").append( dbc.conversionText(str) );
					}else{
						list.append(dbc.escapeKey(field)).append(" = ").append("?");
					}
				}else{
					list.append(dbc.escapeKey(field)).append(" = ").append("?");
				}
			}
			tmp = tmp.replace("@{USAX.SET_ADD}", "," + list);
			tmp = tmp.replace("@{USAX.SET}", " SET " + list);

			/*
			 * WHERE文を取得する
			 */
			FilterIF filter = pmEntity.getFilter();
			if(filter == null){
				tmp = setWhereString(tmp, null);
			}else{
				tmp = setWhereString(tmp, filter.toWhereString());
			}

			/*
			 * 前後に改行を付加する
			 */
			tmp = System.getProperty("line.separator") + tmp.trim() + System.getProperty("line.separator");
			return tmp;
		}
		
		/**
		 * AbstractEntityBaseクラスの派生クラスから<br>
		 * UPDATE文を生成する<br>
		 * スキーマ／ドメインからUPDATEするテーブル名を構築するので<br>
		 * SQLテンプレートはデフォルトのテンプレートを利用する<br>
		 * スキーマ／ドメイン名のどちらもが単に文字列としてエスケープされ<br>
		 * テーブルを構築する<br>
		 * UPDATE [SCHEMA].[DOMAIN] SET ... WHERE ...<br>
		 * フィルター設定がない場合WHERE句は生成されない<br>
		 * @param pmEntity 更新オブジェクト
		 * @return UPDATE文
		 * @throws DomainException ドメイン例外
		 */
		private static String createUpdateSQL(AbstractEntityBase pmEntity) throws DomainException{
			// A missing template.update entry reaches the overload as null and fails its template
			// check with IllegalStateException.
			final SQLIF temp = SQLFactory.get( "default" );
			return createUpdateSQL(pmEntity, temp.getQuery("template.update") );
		}
	}
	
	/**
	 * AbstractEntityクラスから<br>
	 * DELETE文を生成する<br> 
	 */
	private static class DeleteParser{
		
		/**
		 * AbstractEntitiesViewクラスの派生クラスの情報から<br>
		 * DELETE文を生成する<br>
		 * @param pmEntity 要素例にドメインに設定されたActiveEntitiesViewクラス
		 * @return 組み立てられたDELETE文
		 * @throws DomainException ドメイン例外
		 */
		private static String createDeleteSQL(ActiveEntitiesView pmEntity) throws DomainException{
			// The view's own delete query is the template; only the WHERE tags are filled, so the
			// table and any other clauses must already be in it.
			final JDBCObjectIF dbc = pmEntity.getConnection();
			String tmp = pmEntity.getDeleteQuery();
			if(tmp == null || tmp.length() == 0){
				throw new IllegalStateException("Template is necessary");
			}
			FilterIF filter = pmEntity.getFilter();
			// With no filter conditions set, the condition is built from every column in the same
			// way as in the SELECT path. An entity with no columns gives an empty condition, and the
			// tags are then removed.
			if(filter.toWhereString().length() == 0){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						filter.addDirect( dbc.escapeKey(field)+ "=" + pmEntity.getObject(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			// The condition text, possibly rebuilt above, fills the WHERE tags; if it is still
			// empty the tags are removed.
			tmp = setWhereString( tmp , filter.toWhereString() );
			tmp = System.getProperty("line.separator") + tmp.trim() + System.getProperty("line.separator");
			return tmp;
		}
		
		
		/**
		 * 指定条件に該当する削除対象データを抽出するSELECT文と同じ条件で作成する<br>
		 * @param pmEntity エンティティクラス
		 * @return DELETE文
		 * @throws DomainException ドメイン例外
		 */
		private static String createDeleteSQL(AbstractEntityBase pmEntity) throws DomainException{
			// Fills the default delete template: table from the escaped schema and domain, then
			// the WHERE from the entity's filter or, when that yields no condition, from its
			// columns.
			final SQLIF temp = SQLFactory.get( "default" );
			final JDBCObjectIF dbc = pmEntity.getConnection();
			final String domain = pmEntity.getDomainName();
			final String schema = pmEntity.getSchemaName();
			
			String tmp = temp.getQuery("template.delete");
			if(tmp == null || tmp.length() == 0){
				throw new IllegalStateException("template is not found - template.delete");
			}
				
			/*
			 * テーブルの構築を行う
			 */
			if(domain == null || domain.length() == 0){
				throw new IllegalStateException("Domain name is necessary");
			}
			if(schema == null || schema.length() == 0){
				tmp = setTableString(tmp, null, dbc.escapeKey(domain));
			}else{
				tmp = setTableString(tmp, dbc.escapeKey(schema), dbc.escapeKey(domain));
			}

			FilterIF filter = pmEntity.getFilter();
			// getFilter never returns null, so a filter without conditions is the case that takes
			// the column values as the filter. Without it, the DELETE would match every row.
			if(filter.toWhereString().length() == 0){
				final List<String> fields = pmEntity.getColumnNames();
				filter = pmEntity.createNewFilter();
				for(String field : fields){
					if(pmEntity.isFormula(field) == true){
						// Formula columns join the escaped name and the getObject value with "=",
						// as in the view delete path.
						filter.addDirect( dbc.escapeKey(field)+ "=" + pmEntity.getObject(field) );
					}else{
						filter.add( field , pmEntity.getObject(field) );
					}
				}
			}
			tmp = setWhereString( tmp , filter.toWhereString() );
			tmp = System.getProperty("line.separator") + tmp.trim() + System.getProperty("line.separator");
			return tmp;

		}
	}
}

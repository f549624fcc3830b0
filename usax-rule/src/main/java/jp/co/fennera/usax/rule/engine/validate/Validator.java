/*
 * Normalizes a DataBean's values and then checks them, both driven by the bean's attribute
 * resource. execute runs conversion first, which rewrites string values through the converter
 * classes named by each property's conversion rule. It then runs validate, which runs the
 * validator classes named by the validate rule and adds errors to the bean. Both walks recurse
 * into updated nested SubBeans and ListBean rows. Converters and validators are built by
 * reflection once per class name, kept in the cache of the single private instance, and used under
 * a lock on that instance.
 */
package jp.co.fennera.usax.rule.engine.validate;

import java.util.Date;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.MessageUtil;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * <p><b>入力値の妥当性を整えるクラス</b><br>
 * <br>
 */
/*/
 * < 概要 >
 * 入力されたDataBeanを基に、整形する処理（数値文字を半角にするなど）をしたり、入力された
 * 値が正しいかを自動的にチェックしたりする。
 * 整形とチェックの両方を自動処理するが、万が一自動処理が使えないときは、外部でチェックの
 * 自動処理を抑制する事もできる。
 */
public class Validator
{
	/**
	 * 妥当性チェックを行う
	 * @param pmBean 妥当性確認対象のDataBean群
	 * @return true:整合性あり / false:無し
	 * @throws RuleException ルール例外
	 */
	public static boolean execute( DataBeanIF pmBean ) throws RuleException
	{
		// A null bean, or one not updated, returns true with no conversion, no checks and no error
		// messages.
		DebuggerIF log = DebuggerFactory.get();

		// 引数チェック
		if( pmBean == null )	return( true );
		// 更新されていない場合はスキップ
		if( !pmBean.isUpdated() ) {
			log.debug( "Validate", "skip" );
			return( true );
		}
		// Conversion must come before validation, because validators read the text the converters
		// left in the bean.
		log.debug( "入力値の妥当性を検証" );

		// 整形処理
		my.conversion( pmBean );
		// 妥当性の確認処理
		return( my.validate( pmBean ) );
	}

	/**
	 * 最速実証の項目名に従って入力データの整形処理を行う（半角大文字など）
	 * （必ず妥当性チェックとセットで実行）
	 *
	 * @param pmBean DataBean
	 * @throws RuleException ルール例外
	 */
	private static void conversion( DataBeanIF pmBean ) throws RuleException
	{
		AttributeResourceIF attr = pmBean.getAttributeResource();
		String[] keys = pmBean.getKeys();
		for( String key : keys ) {
			Object val = null;
			try {
				// A value that cannot be read as its typed object is taken as its raw string so it
				// can still be converted; null values are skipped.
				val = pmBean.getObject( key );
				if( val == null )	continue;
			}
			// 値の取得時に変換不可の場合は文字列として取得
			catch( Exception ex ) {
				 val = pmBean.getString( key );
			}
			// 値が文字列の場合は整形の対象
			if( val instanceof String ) {
			}
			// 値が文字列以外（自動で文字列になる件）
			else if( val instanceof Boolean || val instanceof Number || val instanceof Date ) {
				// Booleans, numbers and dates are converted in their string form.
				val = pmBean.getString( key );
			}
			// １件のSubBeanの場合（ネスト情報）
			else if( val instanceof DataBeanIF.SubBeanIF ) {
				// Nested beans are recursed into only when updated, and their key never goes
				// through the attribute rules.
				if( ((DataBeanIF.SubBeanIF)val).isUpdated() ) {
					conversion( (DataBeanIF.SubBeanIF)val );	// 再起処理
				}
				continue;
			}
			// 複数件のListBeanの場合（ネスト情報）
			else if( val instanceof ListBeanIF ) {
				List<? extends ListBeanIF.SubListBeanIF> beans = ((ListBeanIF)val).getUpdatedBeanList().getList();
				for( ListBeanIF.SubListBeanIF bean : beans ) {
					if( bean.isUpdated() ) {
						conversion( bean );	// 再起処理
					}
				}
				continue;
			}

			// 指定されていない場合も処理をとばす
			if( !attr.hasAttribute( key ) )							continue;
			// 文字列以外の情報は整形しない
			if ( !(val instanceof String) )							continue;

			// Each key of the conversion map except "id" selects one converter, applied in the
			// map's iteration order.
			AttributeResourceIF.AttributeIF conf = attr.getAttribute( key );
			Map<String, Object> temp = conf.getConversion();
			if( temp == null )		continue;

			for( String check : temp.keySet() ) {
				if( "id".equals( check ) )	continue;	// idスキップ

				// Each rule key maps to an attribute named "usax.rule.convert.<key>" whose name is
				// the converter class; each converter gets the text left in the bean by the
				// previous converter.
				String name = attr.getAttribute( "usax.rule.convert." + check ).getName();
				// The lock covers both getConverter, which replaces the shared converter's rule,
				// and execute, so no other locked caller can swap the rule or bean between the two
				// calls.
				synchronized( my ) {
					my.getConverter( temp, name ).execute( pmBean, key, (String)val );
				}
				val = pmBean.getString( key );
			}
		}
	}

	/**
	 * 最速実証の情報に従って妥当性確認処理を行う<br>
	 * （必ず文字列整形とセットで実行）
	 *
	 * @param pmBean DataBean
	 * @return true:整合性あり / false:無し
	 * @throws RuleException ルール例外
	 */
	private static boolean validate( DataBeanIF pmBean ) throws RuleException
	{
		// ret is only ever cleared, so one failing property or row makes the result false, while
		// the remaining keys are still checked.
		boolean ret = true;
		AttributeResourceIF attr = pmBean.getAttributeResource();
		String[] keys = pmBean.getKeys();
		for( String key : keys ) {
			// 指定されていない場合も処理をとばす
			AttributeResourceIF.AttributeIF conf = null;
			if ( attr.hasAttribute( key ) ) {
				conf = attr.getAttribute( key );
				// バリデートフラグの場合もスキップ
				String flg = conf.getConf( "validateFlag" );
				// A validateFlag that is present but not "true" (for example "false" or "no")
				// skips every check on that key, including its nested beans; with no flag,
				// checking stays on.
				if( flg != null && !Boolean.valueOf( flg.toLowerCase() ) )	continue;
			}

			Object val = null;
			try {
				val = pmBean.getObject( key );
				if( val == null )	continue;
			}
			// 値の取得時に変換不可の場合はデータ型に応じたエラーを登録
			catch( Exception ex ) {
				// 属性の指定があるときのみ
				if( conf != null ) {

					// An unreadable value gets one error code chosen by the declared datatype
					// family, with the raw string as the parameter; other datatypes and keys
					// without attributes add no error.
					String type = conf.getConf( "datatype" );
					// 数値の場合
					if( "java.math.BigDecimal".equals( type ) ||
						"java.lang.Integer".equals( type )
					) {
						MessageUtil.addError( pmBean, "VE00001", key, new String[]{ pmBean.getString( key ) } );
						ret = false;
					}
					// 日付の場合
					else if( "java.sql.Timestamp".equals( type ) || "java.sql.Date".equals( type ) || "java.sql.Time".equals( type ) ) {
						MessageUtil.addError( pmBean, "VE00002", key, new String[]{ pmBean.getString( key ) } );
						ret = false;
					}
					// ブーリアンの場合
					else if( "java.lang.Boolean".equals( type ) ) {
						MessageUtil.addError( pmBean, "VE00003", key, new String[]{ pmBean.getString( key ) } );
						ret = false;
					}
				}
				continue;
			}

			// 値が文字列の場合は検証の対象
			if( val instanceof String ) {
			}
			// 値が文字列以外（自動で文字列になる件）
			else if( val instanceof Boolean || val instanceof Number || val instanceof Date ) {
				val = pmBean.getString( key );
			}
			// １件のSubBeanの場合（ネスト情報）
			else if( val instanceof DataBeanIF.SubBeanIF ) {
				if( ((DataBeanIF.SubBeanIF)val).isUpdated() ) {
					if( !validate( (DataBeanIF.SubBeanIF)val ) ) {	// 再起処理
						ret = false;
					}
				}
				continue;
			}
			// 複数件のListBeanの場合（ネスト情報）
			else if( val instanceof ListBeanIF ) {
				List<? extends ListBeanIF.SubListBeanIF> beans = ((ListBeanIF)val).getUpdatedBeanList().getList();
				for( ListBeanIF.SubListBeanIF bean : beans ) {
					if( bean.isUpdated() ) {
						// NGがあっても残りの検証は続ける
						if( !validate( bean ) ) {	// 再起処理
							ret = false;
						}
					}
				}
				continue;
			}

			// Keys without attributes are dropped only here, so their nested beans above are still
			// validated.
			if( conf == null )		continue;

			Map<String, Object> temp = conf.getValidate();
			if( temp == null )		continue;

			for( String check : temp.keySet() ) {
				if( "id".equals( check ) )	continue;	// idスキップ

				// A null class name skips this check, while a named check on a non-string value
				// throws RuleException.
				String name = attr.getAttribute( "usax.rule.validate." + check ).getName();
				// クラス名が無い場合は処理しない
				if( name != null ) {
					// チェック時は文字列のみ対応する
					if( val instanceof String ) {
						boolean ok;
						// As in conversion, setRule on the shared validator and its execute happen
						// under one lock.
						synchronized( my ) {
							ok = my.getValidater( temp, name ).execute( pmBean, key, (String)val );
						}
						if( !ok ) {
							// NGがあっても残りの検証は続ける
							ret = false;
						}
					}
					// 文字列以外は自動バリデート不可
					else { throw new RuleException( "[実装の問題]対象のデータ型に自動バリデートは行えません - "+ key +"@"+ val.getClass().getName() ); }
				}
			}
		}
		return( ret );
	}

	// 他クラスから生成を禁止
	private Validator() {}
	// 自身のインスタンス
	private final static Validator my = new Validator();

	// 生成したコンバータ・バリデータのキャッシュ（クラス名がキー）
	private final DataMap<String, Object> _cache = (DataMap)new DataMap.SynchronizeDataMap();

	/**
	 * コンバーターのキャッシュを行う
	 *
	 * @param pmRule 処理ルール情報
	 * @param pmName 実装コンバータのクラス名
	 * @return 実装コンバータクラス
	 * @throws RuleException ルール例外
	 */
	private ConverterIF getConverter( Map<String, Object> pmRule, String pmName )
	throws RuleException
	{
		// One instance is created per class name through its public no-argument constructor and
		// reused afterwards. Every call overwrites that instance's rule with the one passed in.
		// Any failure, such as a missing class or one that is not a ConverterIF, becomes a
		// RuleException.
		try {
			if( !_cache.containsKey( pmName ) ) {
				ConverterIF obje = (ConverterIF)Class.forName( pmName ).getConstructor().newInstance();
				_cache.put( pmName, obje );
			}
			ConverterIF ret = (ConverterIF)_cache.get( pmName );
			ret.setRule( pmRule );
		} catch( Exception ex ) {
			throw new RuleException( ex, "[実装の問題]指定の文字変換クラスが生成できない(Attributeの設定またはCLASSPATHを確認) - "+ pmName );
		}
		return( (ConverterIF)_cache.get( pmName ) );
	}

	/**
	 * バリデータのキャッシュを行う
	 *
	 * @param pmRule 処理ルール情報
	 * @param pmName 実装バリデータのクラス名
	 * @return 実装バリデータクラス
	 * @throws RuleException ルール例外
	 */
	private ValidatorIF getValidater( Map<String, Object> pmRule, String pmName )
	throws RuleException
	{
		// The cache is shared with getConverter, so a name already cached as a converter fails the
		// ValidatorIF cast and is reported as a RuleException.
		try {
			if( !_cache.containsKey( pmName ) ) {
				ValidatorIF obje = (ValidatorIF)Class.forName( pmName ).getConstructor().newInstance();
				_cache.put( pmName, obje );
			}
			ValidatorIF ret = (ValidatorIF)_cache.get( pmName );
			ret.setRule( pmRule );
			return( ret );
		} catch( Exception ex ) {
			throw new RuleException( ex, "[実装の問題]指定の文字検証クラスが生成できない(Attributeの設定またはCLASSPATHを確認) - "+ pmName );
		}
	}

}

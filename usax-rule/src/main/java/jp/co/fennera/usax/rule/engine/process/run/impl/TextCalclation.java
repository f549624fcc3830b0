/*
 * Evaluates an arithmetic formula from the rule and stores the result under the rule's id in the
 * response. calc first expands commands through CommandUtil and replaces row() with the bean's row
 * index in its list. It then rewrites each {key}.{key} reference chain by walking sub-beans and
 * sub-lists from the bean and inserting the last field's value, and hands the resulting text to
 * CalcSet. Any exception inside calc makes it return the text as rewritten so far instead of a
 * number.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.math.BigDecimal;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.rule.util.calc.impl.CalcSet;

/**
 * ルールエンジン計算命令
 */
public class TextCalclation extends AbstractCommonService {

	public static final String	FORMULA	= "formula";
	public static final String	ID		= "id";

	public TextCalclation( Map<String,Object> pmRule ) {
		super( pmRule );
	}

	@Override
	public boolean execute() throws RuleException {
		@SuppressWarnings("unchecked")
		Map<String,Object>	ress	= super.getResponse();
		String	code;
		String	text;
		code	= (String )_rule.get( ID );
		text	= (String )_rule.get( FORMULA );
		if( code == null || (code = code.trim()).length() == 0 ) {
			throw new IllegalArgumentException( "[実装の問題]計算式の設定が正しくない - <calc>のidは必須です" );
		}
		if( text == null || (text = text.trim()).length() == 0 ) {
			throw new IllegalArgumentException( "[実装の問題]計算式の設定が正しくない - <calc>のformulaは必須です" );
		}
		if( ress != null ) {
			ress.put( code, calc( text ) );
		}
		return true;
	}
	
	/**
	 * 計算式を実行する
	 * 
	 * 計算途中に例外が発生した場合、その時点の計算式を返す
	 * 
	 * @param	pmText		計算式
	 * @return	計算結果
	 * @throws	jp.co.fennera.usax.rule.RuleException
	 * 					処理中に例外が発生した場合
	 */
	public String calc( String pmText ) throws RuleException {
		@SuppressWarnings("unchecked")
		Map<String,Object>	parm	= super.getParameter();
		@SuppressWarnings("unchecked")
		Map<String,Object>	ress	= super.getResponse();
		DataBeanIF			bean	= super.getBean();
		
		String	text	= pmText;
		try {
			text	= CommandUtil.conversionCommandText( parm, ress, bean, text );
			// A result that still starts with "{@" returns the caller's original formula
			// unchanged.
			if( text.startsWith( "{@" ) ) {
				return pmText;
			}
			// All three spellings are replaced by the row index, so with index 3 "row()+1" becomes
			// "3+1". A bean whose index is -1, or one that is not a SubListBeanIF, throws, and the
			// catch below turns that into returning the text.
			if( text.contains( "row()" ) || text.contains( "Row()" ) || text.contains( "ROW()" ) ) {
				if( bean instanceof ListBeanIF.SubListBeanIF ) {
					int	row	= ((ListBeanIF.SubListBeanIF )bean).getRowIndex();
					if( row == -1 ) {
						throw new IllegalArgumentException( "[実装の問題]対象のBeanはリストに格納されていません" );
					}
					text	= text.replace( "row()", String.valueOf( row ) );
					text	= text.replace( "Row()", String.valueOf( row ) );
					text	= text.replace( "ROW()", String.valueOf( row ) );
				} else {
					throw new IllegalArgumentException( "[実装の問題]対象のBeanはSubListIFではありません - "+bean.getClass().getName() );
				}
			}
			
			int	top;
			int end;
			int	from	= 0;
			String	key;
			StringBuilder	cmd	= new StringBuilder();
			StringBuilder	val	= new StringBuilder();
			DataBeanIF			beanI;
			Object				ref	= bean;
			
			//	{key}.{key}... 形式の参照をデータの値に置き換える
			while( (top = text.indexOf( "{", from )) != -1 ) {
				// An unmatched "{" stops substitution and leaves the rest of the text to CalcSet.
				if( (end = text.indexOf( "}", top )) == -1 ) {
					break;
				}
				key	= text.substring( top + 1, end );
				if( cmd.length() > 0 ) {
					cmd.append( "." );
				}
				cmd.append( "{" ).append( key ).append( "}" );
				
				// True when ".{" follows directly, meaning the key is an intermediate step. A
				// sub-bean or sub-list becomes the next ref, any other key yields its string, and
				// a list step parses the key as an index.
				if( text.indexOf( ".{", end ) == end + 1 ) {
					if( ref instanceof DataBeanIF ) {
						beanI	= (DataBeanIF )ref;
						if( beanI.isBean( key ) ) {
							ref	= beanI.getSubBean( key );
						} else
						if( beanI.isList( key ) ) {
							ref	= beanI.getSubList( key );
						} else {
							ref	= beanI.getString( key );
						}
					} else
					if( ref instanceof ListBeanIF ) {
						try {
							ref	= ((ListBeanIF )ref).get( Integer.parseInt( key ) );
						} catch( Exception e ) {
							throw new IllegalArgumentException( "[実装の問題]データの参照設定が正しくありません - "+text );
						}
					} else
					if( ref != null ) {
						throw new IllegalArgumentException( "[実装の問題]データの参照設定が正しくありません - "+text );
					}
					from	= end + 1;
					continue;
				} else {
					if( ref instanceof DataBeanIF ) {
						if( ((DataBeanIF )ref).hasKey( key ) ) {
							if( ((DataBeanIF )ref).isBean( key ) || ((DataBeanIF )ref).isList( key ) ) {
								throw new IllegalArgumentException( "[実装の問題]データの参照設定が正しくありません - "+text );
							}
							// The field's number, read with its format; an empty field stays empty.
							BigDecimal	num	= ((DataBeanIF )ref).getDecimal( key );
							val	= new StringBuilder( num == null ? ((DataBeanIF )ref).getString( key ) : num.toPlainString() );
						} else {
							// A key the bean lacks counts as 0.
							val	= new StringBuilder( "0" );
						}
					} else
					if( ref instanceof ListBeanIF ) {
						// A list as the last step joins each row's decimal with commas, so the
						// values 1, missing, 3 give "1,,3".
						DataBeanIF	bf;
						for( int i=0;i<((ListBeanIF )ref).getSize();i++ ) {
							bf	= ((ListBeanIF )ref).get( i );
							if( i != 0 ) {
								val.append( "," );
							}
							BigDecimal	num	= ( bf == null ) ? null : bf.getDecimal( key );
							if( num != null ) {
								val.append( num.toPlainString() );
							}
						}
					} else
					if( ref != null ) {
						throw new IllegalArgumentException( "[実装の問題]データの参照設定が正しくありません - "+text );
					}
					
					// Only the reference just read is replaced: it ends at this key.
					text= text.substring( 0, end + 1 - cmd.length() ) + val + text.substring( end + 1 );
					
					ref		= bean;
					from	= 0;
					cmd	= new StringBuilder();
					val	= new StringBuilder();
				}
			}

			DebuggerIF	log	= DebuggerFactory.get();
			if( _debug ) {
				log.debug( text );
			}

			BigDecimal	ret	= new CalcSet( text ).calc();
			if( _debug ) {
				log.debug( "解", ret );
			}
			return ret.toString();
		} catch( Exception e ) {
			// A failure at any step, including inside CalcSet, returns the partly rewritten text
			// rather than throwing.
			return text;
		}
	}
	
	public void setDebug( boolean pmFlag ) {
		_debug	= pmFlag;
	}

	/**
	 * Starts true, so the substituted text and the result are logged unless setDebug(false) is
	 * called.
	 */
	private boolean _debug	= true;
	
}

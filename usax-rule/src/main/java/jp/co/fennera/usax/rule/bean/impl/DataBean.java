/*
 * Holds a bean's named item values as text in the inherited _data map. Typed setters format
 * numbers, dates and booleans into strings, and typed getters parse them back, using each item's
 * "dataformat", "datatype" and "datainit" attribute settings and the current UserInfo locale when
 * one is present. setObject is the central write path and getString and getObject the read paths.
 * All three accept dotted-style multi-segment keys, parsed by KeyUtil, that walk nested beans and
 * lists. A list segment is a row index or one of DELETED, UPDATED, USAX_SIZE, USAX_SORT, USAX_PAGE
 * or USAX_ROWS. A leading "#" redirects the call to the parent when this bean is a SubBeanIF.
 * SubBean is the nested variant, bound to its parent through data_init.
 */
package jp.co.fennera.usax.rule.bean.impl;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.configuration.MessageResourceIF;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.MessageIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.impl.extra.SelectionList;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.util.KeyUtil;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.common.Values;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;
import jp.co.fennera.usax.util.text.format.number.NumberFactory;
import jp.co.fennera.usax.util.text.format.number.NumberIF;

/**
 *
 * <DL>
 * <DT>概要:</DT>
 * <DD>Beanデータ</DD>
 * </DL>
 */
@USAXAnnotations.UnSupportedAttribute
public class DataBean extends AbstractDataBean {

	private static final long serialVersionUID           = 2016L;

	/**
	 * Booleanとして値を取得する。<br>
	 */
	@Override
	public final Boolean getBoolean( String pmName ) throws RuleException {
		// getString maps an absent or empty item to its "datainit" default or to null, so only the
		// null case reaches the FALSE shortcut; a stored "0" is still passed to the converter.
		String data = getString( pmName );
		if ( data == null ) return Boolean.FALSE;
		return (Boolean) SimpleDataConverter.conversion( Boolean.class.getName(), data );
	}
	
	/**
	 * 指定の項目にboolean値の値を設定する。<br>
	 *
	 * @param pmName 値を設定する項目名
	 * @param pmData 設定する値
	 */
	@Override
	public final void setBoolean( String pmName, Boolean pmData ) throws RuleException {
		// Booleans are kept as "1" or "0". Null is written as "0" rather than removing the item,
		// so a cleared flag still reads back through the converter instead of through the datainit
		// default.
		if ( pmData == null ) {
			setObject( pmName, "0" );
		} else if ( pmData.booleanValue() ) {
			setObject( pmName, "1" );
		} else {
			setObject( pmName, "0" );
		}
	}

	/**
	 * 指定の項目からBigDecimal値を取得する。
	 * @param pmKey 値を取得する項目名 ( 型が合わない場合、返り値は保証されません。 )
	 * @return 項目に設定されている数値 ( 取得できない場合は、null )
	 */
	@Override
	public final BigDecimal getDecimal( String pmKey ) throws RuleException {
		// Reading through getString means an empty string or a missing item arrives here as null,
		// or as the attribute's datainit text if one is configured.
		String data = getString( pmKey );
		if ( data == null ) return null;
		
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			// The format may be null when the attribute defines no dataformat; it is passed to the
			// three-argument conversion as is rather than falling back to the two-argument form.
			String format = (String) resource.getConf( "dataformat" );
			return ( BigDecimal ) SimpleDataConverter.conversion( BigDecimal.class.getName(), format, data );
		} else {
			return (BigDecimal) SimpleDataConverter.conversion( BigDecimal.class.getName(), data );
		}
	}

	/**
	 * 指定の項目に数値( BigDecimal )の値を設定。
	 * <p>
	 * 尚、設定値は属性の書式定義に従い変換されます。
	 *
	 * @param pmKey 値を設定する項目名
	 * @param pmData 設定する値
	 */
	@Override
	public final void setDecimal( String pmKey, BigDecimal pmData ) throws RuleException {
		// A null value clears the item, because setObject removes the key from _data on null.
		if ( pmData == null ) {
			setObject( pmKey, null );
			return;
		}

		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			// Without a dataformat the value falls through to BigDecimal.toString below, even when
			// the attribute exists.
			if(format != null){
				// The formatter follows the current user's language and country; with no UserInfo
				// the factory's default formatter is used. Any factory failure is rewrapped as a
				// RuleException.
				UserInfo user = UserInfo.getUserInfo();
				NumberIF number;
				try {
					if ( user == null ) {
						number = NumberFactory.get();
					} else {
						number = NumberFactory.get( user.getLanguage(), user.getCountry() );
					}
				} catch ( Exception ex ) {
					throw new RuleException( ex, "データ型の変換に失敗" );
				}
				// The formatted text goes back through setObject's String branch, so it is
				// trimmed, normalized and removed entirely if formatting yields only whitespace.
				setObject( pmKey , number.format( pmData , format ) );
				return;
			}
		}

		// BigDecimal.toString can produce exponent notation, so new BigDecimal("1E3") is stored as
		// "1E+3".
		setObject( pmKey, pmData.toString() );
	}

	/**
	 * BigDecimalの値を指定の項目の値に加算して設定する。<br>
	 *
	 * @param pmKey 項目名
	 * @param pmData 加算する値 ( 項目に値が無い場合は、この値がそのまま設定されます。 )
	 */
	@Override
	public final void addDecimal( String pmKey , BigDecimal pmData ) throws RuleException {
		// The current value is parsed with the item's format first. For example, stored "100" plus
		// 25 stores 125 through setDecimal. When the item is empty the addend is stored as is, so
		// a null addend clears it. A null addend leaves an existing value unchanged.
		BigDecimal d = getDecimal( pmKey );
		
		if ( d == null ) {
			setDecimal( pmKey , pmData );
		} else {
			if ( pmData != null ) {
				setDecimal( pmKey , d.add( pmData ) );
			}
		}
	}

	/** 
	 * 指定の項目から整数値( Integer )の値を取得する。 
	 *  
	 * @param  pmKey 値を取得する項目名 ( 型が合わない場合、返り値は保証されません。 ) 
	 * @return 項目に設定されている整数値 ( NULLまたは取得できない場合は NULL ) 
	 */
	@Override
	public final Integer getInteger( String pmKey ) throws RuleException {
		// Same read path as getDecimal, with the text parsed to Integer using the item's
		// dataformat when the attribute exists.
		String data = getString( pmKey );
		if ( data == null ) return null;
		
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			return ( Integer ) SimpleDataConverter.conversion( Integer.class.getName(), format, data );
		} else {
			return (Integer) SimpleDataConverter.conversion( Integer.class.getName(), data );
		}
	}

	/** 
	 * 指定の項目に数値( Integer )の値を設定。 
	 * <p> 
	 * 尚、設定値は属性の書式定義に従い変換されます。 
	 *  
	 * @param pmKey 値を設定する項目名 
	 * @param pmData 設定する値 
	 */  
	@Override
	public final void setInteger( String pmKey, Integer pmData ) throws RuleException {
		// Null clears the item through setObject, mirroring setDecimal.
		if ( pmData == null ) {
			setObject( pmKey, null );
			return;
		}
		
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			// A missing dataformat skips locale formatting and stores the plain toString form,
			// e.g. 42 becomes "42".
			if(format != null){
				UserInfo user = UserInfo.getUserInfo();
				NumberIF number;
				try {
					if ( user == null ) {
						number = NumberFactory.get();
					} else {
						number = NumberFactory.get( user.getLanguage(), user.getCountry() );
					}
				} catch ( Exception ex) {
					throw new RuleException( ex, "データ型の変換に失敗" );
				}
				// Formatted output is stored through setObject, so it is trimmed and line-break
				// normalized like any other string.
				setObject( pmKey , number.format( pmData , format ) );
				return;
			}
		}
		
		setObject( pmKey, pmData.toString() );
	}

	/** 
	 * Integerの値を指定の項目の値に加算して設定する。<br> 
	 *  
	 * @param pmKey 項目名 
	 * @param pmData 加算する値 ( 項目に値が無い場合は、この値がそのまま設定されます。 ) 
	 */  
	@Override
	public final void addInteger( String pmKey , Integer pmData ) throws RuleException {
		// An empty item takes the addend directly, and a null addend on an existing value changes
		// nothing.
		Integer d = getInteger( pmKey );
		
		if ( d == null ) {
			setInteger( pmKey , pmData );  
		} else {
			if ( pmData != null ) {  
				// The sum uses int arithmetic, so 2147483647 plus 1 wraps to -2147483648 before it
				// is stored.
				setInteger( pmKey , d.intValue() + pmData.intValue() );
			}
		}
	}

	/** 
	 * 日時型として指定の項目の値を取得する。<br> 
	 *  
	 * @param  pmKey 値を取得する項目名
	 * @return 項目に設定された日時値 ( NULLまたは取得できない場合は NULL )
	 */  
	@Override
	public final java.sql.Timestamp getDateTime( String pmKey ) throws RuleException {
		// Timestamps are parsed from the stored text with the attribute's dataformat, or with the
		// converter's default when no attribute is defined.
		String data = getString( pmKey );
		if ( data == null ) return null;
		
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			return (java.sql.Timestamp) SimpleDataConverter.conversion( java.sql.Timestamp.class.getName(), format, data );
		} else {
			return (java.sql.Timestamp) SimpleDataConverter.conversion( java.sql.Timestamp.class.getName(), data );
		}
	}

	/** 
	 * 指定の項目に日時値を設定。 
	 * <p> 
	 * 尚、設定値は属性の書式定義に従い変換されます。 
	 *  
	 * @param pmKey 値を設定する項目名 
	 * @param pmData 設定する値 
	 */  
	@Override
	public final void setDateTime( String pmKey , java.sql.Timestamp pmData ) throws RuleException {
		// Null clears the item instead of storing a formatted empty value.
		if ( pmData == null ) {
			setObject( pmKey, null );
			return;
		}
		
		// Unlike the numeric setters, the locale formatter is built before the attribute check
		// because the fallback formatDateTime below needs it as well.
		UserInfo user = UserInfo.getUserInfo();
		DateTimeIF dateTime;
		try {
			if ( user == null ) {
				dateTime = DateTimeFactory.get();
			} else {
				dateTime = DateTimeFactory.get( user.getLanguage(), user.getCountry() );
			}
		} catch ( Exception ex ) {
			throw new RuleException( ex, "データ型の変換に失敗" );
		}
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			if(format != null){
				// With a dataformat, the timestamp is rendered with that pattern in the user's
				// locale.
				setObject( pmKey , dateTime.format( pmData , format ) );
				return;
			}
		}
		// Without an attribute or dataformat, the formatter's own date-time form is used, so the
		// stored text depends on the user's locale.
		setObject( pmKey , dateTime.formatDateTime( pmData ) );
	}

	/** 
	 * 日付型として指定の項目の値を取得する。 
	 *  
	 * @param  pmKey 値を取得する項目名
	 * @return 項目に設定された日付値 ( NULLまたは取得できない場合は NULL )  
	 */  
	@Override
	public final java.sql.Date getDate( String pmKey ) throws RuleException {
		// Date reads follow the same route as getDateTime but convert to java.sql.Date.
		String data = getString( pmKey );
		if ( data == null ) return null;

		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			return (java.sql.Date) SimpleDataConverter.conversion( java.sql.Date.class.getName(), format, data );
		} else {
			return (java.sql.Date) SimpleDataConverter.conversion( java.sql.Date.class.getName(), data );
		}
	}
 
	
	/** 
	 * 指定の項目に日付値を設定。 
	 * <p> 
	 * 尚、設定値は属性の書式定義に従い変換されます。
	 * <p> 
	 *  
	 * @param pmKey 値を設定する項目名 
	 * @param pmData 設定する値 
	 */  
	@Override
	public final void setDate( String pmKey , java.sql.Date pmData ) throws RuleException {
		if ( pmData == null ) {
			setObject( pmKey, null );
			return;
		}
		
		// A formatter is needed on both branches, so it is obtained first; failures become
		// RuleException.
		UserInfo user = UserInfo.getUserInfo();
		DateTimeIF dateTime;
		try {
			if ( user == null ) {
				dateTime = DateTimeFactory.get();
			} else {
				dateTime = DateTimeFactory.get( user.getLanguage(), user.getCountry() );
			}
		} catch ( Exception ex ) {
			throw new RuleException( ex, "データ型の変換に失敗" );
		}
		
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			if(format != null){
				setObject( pmKey , dateTime.format( pmData , format ) );
				return;
			}
		}
		// The locale's default date form is used when no dataformat is configured.
		setObject( pmKey , dateTime.formatDate( pmData ) );
	}

	/** 
	 * 時刻型として指定の項目の値を取得する。 
	 *  
	 * @param  pmKey 値を取得する項目名
	 * @return 項目に設定された時刻値 ( NULLまたは取得できない場合は NULL ) 
	 */
	@Override
	public final java.sql.Time getTime( String pmKey ) throws RuleException {
		// Time reads follow the same route, converting to java.sql.Time.
		String data = getString( pmKey );
		if ( data == null ) return null;

		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			return (java.sql.Time) SimpleDataConverter.conversion( java.sql.Time.class.getName(), format, data );
		} else {
			return (java.sql.Time) SimpleDataConverter.conversion( java.sql.Time.class.getName(), data );	
		}

	}

	
	/** 
	 * 指定の項目に時刻値を設定。 
	 * <p> 
	 * 尚、設定値は属性の書式定義に従い変換されます。
	 * <p> 
	 * @param pmKey 値を設定する項目名 
	 * @param pmData 設定する値 
	 */  
	@Override
	public final void setTime( String pmKey , java.sql.Time pmData ) throws RuleException {
		if ( pmData == null ) {
			setObject( pmKey, null );
			return;
		}
		
		// As with setDate, the formatter is created before the attribute lookup because both
		// outcomes use it.
		UserInfo user = UserInfo.getUserInfo();
		DateTimeIF dateTime;
		try {
			if ( user == null ) {
				dateTime = DateTimeFactory.get();
			} else {
				dateTime = DateTimeFactory.get( user.getLanguage(), user.getCountry() );
			}
		} catch ( Exception ex ) {
			throw new RuleException( ex, "データ型の変換に失敗" );
		}
		
		AttributeResourceIF attr = super.getAttributeResource();
		if ( attr != null && attr.hasAttribute( pmKey ) == true ) {
			AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmKey );
			String format = (String) resource.getConf( "dataformat" );
			if(format != null){
				setObject( pmKey , dateTime.format( pmData , format ) );
				return;
			}
		}
		// The locale's default time form applies when no dataformat exists.
		setObject( pmKey , dateTime.formatTime( pmData ) );
	}

	/** 
	 * 指定の項目に文字列の値を取得する。 
	 *  
	 * @param  pmKey 値を取得する項目名 ( 型が合わない場合、返り値は保証されません。） 
	 * @return 項目に設定されている文字列 ( NULLまたは取得できない場合は NULL ) 
	 */  
	@Override
	public final String getString( String pmKey ) throws RuleException {
		// 親のデータを参照する場合 (主にSubBean内のRuleからParent参照)
		if ( pmKey.startsWith("#") ) {
			// A key starting with "#" reads from the parent bean, which only a SubBeanIF has.
			// Plain "#" returns the parent's String.valueOf text. "#NAME" drops one "#" and asks
			// the parent for NAME. Any other bean throws a RuleException.
			if ( this instanceof DataBeanIF.SubBeanIF ) {
				if ( "#".equals(pmKey) ) {
					return String.valueOf( ((DataBeanIF.SubBeanIF)this).getParentBean() );
				} else {
					return ((DataBeanIF.SubBeanIF)this).getParentBean().getString( pmKey.substring(1) );
				}
			} else {
				throw new RuleException("[実装の問題]SubBeanでないため親の参照が行えません - "+pmKey );
			}
		}
		
		Object ret = null;
		// A single segment reads _data directly with the whole key. Longer keys are walked one
		// segment at a time below.
		String[] keys = KeyUtil.parseKeys( pmKey );
		int len = keys.length;
		if ( len == 1 ) {
			ret = _data.get( pmKey );
		} else {
			DataBeanIF bean = null;
			int current = 0;
			// The first segment is read from _data and the middle segments through getObject. The
			// final segment goes through the nested bean's getString, so its empty-string,
			// datainit and list-joining rules apply.
			do {
				if ( current == 0 ) {
					ret = _data.get( keys[current++] );
				} else {
					if ( bean == null ) {
						throw new RuleException("[実装の問題]サブBeanが初期化されていません - "+pmKey );
					} else {
						if ( (current + 1 ) == len ) {
							ret = bean.getString( keys[current++] );
						} else {
							ret = bean.getObject( keys[current++] );					
						}
					}
				}
				
				// A missing step ends the walk early; the null result then falls to the datainit
				// lookup below.
				if ( ret == null ) break;
	
				if ( len > current ) {
					if ( ret instanceof DataBeanIF ) {
						bean = (DataBeanIF)ret;
					} else if ( ret instanceof ListBeanIF ) {
						// Special list words are compared case-insensitively by upper-casing the
						// segment in place in the keys array.
						keys[current] = keys[current].toUpperCase();
						ListBeanIF list = ((ListBeanIF)ret);
						if ( "DELETED".equals(keys[current]) ) {
							list = list.getDeletedBeanList();
							ret = list;
							// DELETED or UPDATED switches to that sub-list. If more segments
							// follow, execution falls through so the next segment is read as a row
							// index, e.g. segments [LIST, DELETED, 0, NAME].
							if ( ++current == len ) break;
						} else if ( "UPDATED".equals(keys[current]) ) {
							list = list.getUpdatedBeanList();
							ret = list;
							if ( ++current == len ) break;
						} else if ( "USAX_SIZE".equals(keys[current]) == true ) {
							// USAX_SIZE, USAX_SORT, USAX_PAGE and USAX_ROWS must be the last
							// segment; anything after them raises a RuleException.
							ret = list.getSize();
							if ( ++current == len ) break;
							throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
									 				 "(項目名およびBean構成を見直してください)"+" - "+pmKey );
						} else if ( "USAX_SORT".equals(keys[current]) ) {
							ret = list.getSort();
							if ( ++current == len ) break;
							throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
													 "(項目名およびBean構成を見直してください)"+" - "+pmKey );
						} else if ( "USAX_PAGE".equals(keys[current]) ) {
							// USAX_PAGE and USAX_ROWS need the list to be a PaginationBean.
							ret = ((PaginationBean)list).getPage();
							if ( ++current == len ) break;
							throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
													 "(項目名およびBean構成を見直してください)"+" - "+pmKey );
						} else if ( "USAX_ROWS".equals(keys[current]) ) {
							ret = ((PaginationBean)list).getRows();
							if ( ++current == len ) break;
							throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
													 "(項目名およびBean構成を見直してください)"+" - "+pmKey );
						}
						// The segment after a list must be a numeric row. For example, [LIST, 2,
						// NAME] selects row 2 and then reads NAME from that row bean.
						int row = 0;
						try {
							row = Integer.parseInt( keys[current++] );
						} catch ( NumberFormatException ex ) {
							throw new RuleException( ex, "[実装の問題]指定項目名においてListBeanIFの次項がIndexではない" +
														 "(項目名およびBean構成を見直してください)"+" - "+pmKey );
						}
						// A row at or beyond the list size is rejected, and the message includes
						// the current row count.
						if ( row >= list.getSize() ) throw new RuleException( "[実装の問題]指定の行データは存在しません - "+pmKey+"(現在行数:"+list.getSize()+")" );
						bean = list.get(row);
						ret = bean;
						// When the row index is the last segment, the row bean itself is the
						// result and is turned into text at the end.
						if ( current == len ) break;
					} else {
						// Only beans and lists can be walked into; a plain value with segments
						// still to go is an error.
						throw new RuleException( "[未対応]サポートしないデータ型 - "+pmKey+"("+ret.getClass().getName()+")" );
					}
				} else {
					break;
				}

			} while ( current < len );
		}
		
		// A SelectionList yields its selected string. Other lists log a compatibility warning and
		// are treated as choice lists.
		if ( ret instanceof ListBeanIF ) {
			if ( ret instanceof SelectionList ) {
				return((SelectionList)ret).getSelectedString();
			} else {
				DebuggerFactory.get().warning("(互換性モード)選択肢はSelectionListを使用してください(ListBeanをString型に変換したため選択肢データとして取扱います)", pmKey);
			}
			// The SELECTED value of every row is joined with commas. For example, rows holding
			// "A", nothing and "C" give "A,C", and no selections give null.
			StringBuilder buff = new StringBuilder();
			ListBeanIF list = (ListBeanIF)ret;
			for ( ListBeanIF.SubListBeanIF tmp:list.getList() ) { 
				Object dat = tmp.getString( "SELECTED" );
				if ( dat != null ) {
					if ( buff.length() != 0 ) buff.append(",");
					buff.append( dat );
				}
			}
			return buff.length() == 0 ? null : buff.toString();
		} else if ( ret instanceof String ) {
			// Non-empty strings are returned unchanged.
			if ( ((String)ret).length() != 0 ) return (String)ret;
			ret = null;
		} else if ( ret == null ) {
			// A missing value falls back to the "datainit" setting of the last key segment, looked
			// up in this bean's attribute resource, even for nested keys.
			AttributeResourceIF resource = super.getAttributeResource();
			if ( resource != null && resource.hasAttribute( keys[keys.length-1] )) {
				AttributeResourceIF.AttributeIF attr = resource.getAttribute( keys[keys.length-1] );
				return attr.getConf( "datainit" );
			}
			return null;
		}

		// Other objects, such as a row bean or the Integer from USAX_SIZE, are returned as their
		// String.valueOf form.
		return String.valueOf(ret);
	}

	/** 
	 * 指定の項目に文字列の値を設定。 
	 * <p> 
	 * 尚、設定値は属性の書式定義に従い変換されます。&lt;br&gt; 
	 *   
	 * @param pmKey 値を設定する項目名 
	 * @param pmData 設定する値 
	 */ 
	@Override
	public final void setString( String pmKey, String pmData ) throws RuleException {
		// The raw text is stored first and then read back through getObject, which converts it
		// according to the item's datatype.
		setObject( pmKey,pmData );

		try {
			Object tmp = getObject( pmKey );

			// A typed result is written again through the matching setter, so input such as "1000"
			// for a BigDecimal item is re-rendered in the configured dataformat. A String result
			// means no conversion applies.
			if ( tmp instanceof String ) return;
			
			if ( tmp instanceof java.math.BigDecimal ) {
				setDecimal( pmKey, (java.math.BigDecimal)tmp );
			} else if ( tmp instanceof Integer ) {
				setInteger( pmKey, (Integer)tmp );
			} else if ( tmp instanceof java.sql.Timestamp ){
				setDateTime( pmKey, (java.sql.Timestamp)tmp );
			} else if ( tmp instanceof java.sql.Date ) {
				setDate( pmKey, (java.sql.Date)tmp );
			} else if ( tmp instanceof java.sql.Time ) {
				setTime( pmKey, (java.sql.Time)tmp );
			} else if ( tmp instanceof java.lang.Boolean ){
				setBoolean( pmKey, (java.lang.Boolean)tmp );
			}					
		} catch (Exception wr ) {
			// A failed conversion only logs a warning and leaves the raw text stored.
			DebuggerFactory.get().warning("書式の変換ができませんでした",pmKey);
		}
	}

	/**
	 * 設定してある値をバイト列として取扱う
	 */
	@Override
	public final byte[] getByte( String pmName ) throws RuleException {
		// Both a raw byte array and a BValue are accepted; other stored types raise a
		// RuleException.
		Object temp = getObject( pmName );
		if ( temp == null ) return null;
		if ( temp instanceof byte[] ) {
			return (byte[])temp;
		} else if ( temp instanceof Values.BValue ) {
			try {
				return ((Values.BValue)temp).getBytes();
			} catch ( IOException ex ) {
				throw new RuleException( ex, "Blobからbyte[]への変換中にエラーが発生" );
			}
		} else {
			throw new RuleException( "[未対応]サポートしないデータ型 - "+pmName+"("+temp.getClass().getName()+")" );
		}
	}

	/**
	 * A byte array is stored as is through setObject's generic branch, and null clears the item.
	 * Any failure from setObject is rewrapped with a storage message.
	 */
	@Override
	public final void setByte( String pmName, byte[] pmData ) throws RuleException {
		if ( pmData == null ) {
			setObject( pmName, null );
		} else {
			try {
				setObject( pmName, pmData );
			} catch ( Exception ex ) {
				throw new RuleException( ex, "一時保存に失敗しました" );
			}
		}
	}

	/**
	 * Blobデータを取得する
	 */
	@Override
	public final Values.BValue getBlob( String pmName ) throws RuleException {
		// Only a BValue is accepted here; a raw byte array stored by setByte raises an
		// unsupported-type error.
		Object temp = getObject( pmName );
		if ( temp == null ) return null;
		if ( temp instanceof Values.BValue ) {
			return (Values.BValue)temp;
		} else {
			throw new RuleException( "[未対応]サポートしないデータ型 - "+pmName+"("+temp.getClass().getName()+")" );
		}
	}

	/**
	 * Blobデータの設定
	 */
	@Override
	public final void setBlob( String pmName, Values.BValue pmData ) throws RuleException {
		// The value goes straight to setObject, so a null clears the item.
		setObject( pmName , pmData );
	}

	/**
	 * ファイルオブジェクトをBlobとして設定
	 */
	@Override
	public final void setBlobFile( String pmName, File pmData ) throws RuleException {
		if ( pmData == null ) {
			setObject( pmName, null );
		} else {
			try {
				// The File is wrapped in a new BValue, and any exception from that wrapping or
				// storing becomes a RuleException. setObject also routes File values here.
				setBlob( pmName, new Values.BValue( pmData ) );
			} catch ( Exception ex ) {
				throw new RuleException( ex, "一時保存に失敗しました" );
			}
		}
	}

	/**
	 * Clob型のデータを取得する
	 */
	@Override
	public final Values.CValue getClob( String pmName ) throws RuleException {
		// Only CValue instances are returned; any other stored type is rejected.
		Object temp = getObject( pmName );
		if ( temp == null ) return null;
		if ( temp instanceof Values.CValue) {
			return (Values.CValue)temp;
		} else {
			throw new RuleException( "[未対応]サポートしないデータ型 - "+pmName+"("+temp.getClass().getName()+")" );
		}
	}

	/**
	 * Clob型のデータを設定
	 */
	@Override
	public final void setClob( String pmName, Values.CValue pmData ) throws RuleException {
		setObject( pmName, pmData );
	}

	/**
	 * Clob型のデータをbyte[]として設定
	 */
	@Override
	public final void setClob( String pmName, byte[] pmData ) throws RuleException {
		if ( pmData == null ) {
			setObject( pmName, null );
		} else {
			try {
				// The byte array is wrapped in a CValue before storing, with failures rewrapped as
				// RuleException.
				setObject( pmName, new Values.CValue( pmData ) );
			} catch ( Exception ex ) {
				throw new RuleException( ex, "一時保存に失敗しました" );
			}
		}
	}

	/**
	 * Clob型のデータをファイルオブジェクトとして設定
	 */
	@Override
	public final void setClobFile( String pmName, File pmData ) throws RuleException {
		if ( pmData == null ) {
			setObject( pmName, null );
		} else {
			try {
				// A File is wrapped in a CValue and stored through setClob.
				setClob( pmName, new Values.CValue( pmData ) );
			} catch ( Exception ex ) {
				throw new RuleException( ex, "一時保存に失敗しました" );
			}
		}
	}

	/**
	 * pmNameで指定された項目のサブデータを取得する。
	 *
	 * @param pmName 取得対象となる構造体の項目名
	 * @return 指定項目に設定されているデータ
	 */
	@Override
	public final DataBeanIF.SubBeanIF getSubBean( String pmName ) throws RuleException {
		// getObject resolves the name, including "#" and multi-segment paths, and the result must
		// be a SubBeanIF or null.
		Object ret = getObject( pmName );
		if ( ret == null ) return null;
		if ( DataBeanIF.SubBeanIF.class.isInstance(ret) ) return (DataBeanIF.SubBeanIF)ret;
		throw new RuleException( "[実装の問題]指定のデータはSubBeanIFではない - "+pmName+"("+ret.getClass().getName()+")" );
	}

	/**
	 * pmNameで指定された項目に構造体のデータを設定。<br>
	 */
	@Override
	public final void setSubBean( String pmName, DataBeanIF.SubBeanIF pmData ) throws RuleException {
		// setObject binds the sub bean to this bean through data_init before storing it.
		setObject( pmName, pmData );
	}


	/**
	 * pmNameで指定された項目のリストデータを取得する。
	 *
	 * @param pmName 取得対象となる構造体の項目名
	 * @return 指定項目に設定されているリストデータ
	 */
	@Override
	public final ListBeanIF getSubList( String pmName ) throws RuleException {
		// A non-null value that is not a ListBeanIF raises a RuleException naming the actual
		// class.
		Object ret = getObject( pmName );
		if ( ret == null ) return null;
		if ( ListBeanIF.class.isInstance(ret) ) return (ListBeanIF)ret;
		throw new RuleException( "[実装の問題]指定のデータはListIFではない - "+pmName+"("+ret.getClass().getName()+")" );
	}

	/**
	 * pmNameで指定された項目にリストデータを設定。<br>
	 */
	@Override
	public final void setSubList( String pmName, ListBeanIF pmData ) throws RuleException {
		// Stored through setObject, which calls data_init on the list with this bean before
		// keeping it.
		setObject( pmName, pmData );
	}

	/**
	 * 指定の項目からObjectの値を取得する。<br>
	 *
	 */
	@Override
	public final Object getObject( String pmName ) throws RuleException {
		
		// 親のデータを参照する場合 (主にSubBean内のRuleからParent参照)
		if ( pmName.startsWith("#") ) {
			// Unlike getString, a plain "#" returns the parent bean object itself rather than its
			// text.
			if ( this instanceof DataBeanIF.SubBeanIF ) {
				if ( "#".equals(pmName) ) {
					return ((DataBeanIF.SubBeanIF)this).getParentBean();
				} else {
					return ((DataBeanIF.SubBeanIF)this).getParentBean().getObject( pmName.substring(1) );
				}
			} else {
				throw new RuleException("[実装の問題]SubBeanでないため親の参照が行えません - "+pmName );
			}
		}
		
		// The same segment syntax as getString applies, but only getObject converts single-segment
		// values by datatype.
		String[] keys = KeyUtil.parseKeys( pmName );
		int len = keys.length;

		Object ret = null;
		if ( len == 1 ) {
			// A single segment returns the raw stored value. When the attribute declares a
			// "datatype", the value is non-null and it is not a sub bean or list, it is converted
			// to that type first.
			AttributeResourceIF attr = super.getAttributeResource();
			ret = _data.get( pmName );
			if ( attr != null && attr.hasAttribute( pmName ) == true ) {
				AttributeResourceIF.AttributeIF resource = attr.getAttribute( pmName );
				String type = (String)resource.getConf( "datatype" );
				if ( ret != null && type != null && 
					 (!(ret instanceof DataBeanIF.SubBeanIF)) && (!(ret instanceof ListBeanIF)) ) {
					// "java.lang.Object" returns the stored value untouched, and
					// "java.lang.String" insists that it already be a String.
					if ( Object.class.getName().equals(type) ) {
						return ret;
					} else if ( String.class.getName().equals(type) ) {
						if ( ret instanceof String ) return (String)ret; 
						throw new RuleException( "[実装の問題]指定のデータ型に対応しないデータが設定されています - "+ret.getClass().getName()+" -> java.lang.String" );
					} else if ( java.math.BigDecimal.class.getName().equals(type) ) {
						return getDecimal( pmName );
					} else if ( Integer.class.getName().equals(type) ) {
						return getInteger( pmName );
					} else if ( java.sql.Timestamp.class.getName().equals(type) ) {
						return getDateTime( pmName );
					} else if ( java.sql.Date.class.getName().equals(type) ) {
						return getDate( pmName );
					} else if ( java.sql.Time.class.getName().equals(type) ) {
						return getTime( pmName );
					} else if ( java.lang.Boolean.class.getName().equals(type) ) {
						return getBoolean( pmName );
					} else if ( java.math.BigInteger.class.getName().equals(type) ) {
						// BigInteger, Double, Float and Long are derived from getDecimal. For
						// example, a stored "12.7" with datatype java.lang.Long becomes 12 because
						// BigDecimal.longValue drops the fraction.
						java.math.BigDecimal temp = getDecimal( pmName );
						return temp == null ? null : temp.toBigInteger();
					} else if ( java.lang.Double.class.getName().equals(type) ) {
						java.math.BigDecimal temp = getDecimal( pmName );
						return temp == null ? null : temp.doubleValue();
					} else if ( java.lang.Float.class.getName().equals(type) ) {
						java.math.BigDecimal temp = getDecimal( pmName );
						return temp == null ? null : temp.floatValue();
					} else if ( java.lang.Long.class.getName().equals(type) ) {
						java.math.BigDecimal temp = getDecimal( pmName );
						return temp == null ? null : temp.longValue();
					} else if ( java.util.Date.class.getName().equals(type) ) {
						// java.util.Date is built from the parsed Timestamp's milliseconds, so it
						// carries the same instant.
						java.sql.Timestamp temp = getDateTime( pmName );
						return temp == null ? null : new java.util.Date( temp.getTime() );
					} else {
						// A datatype outside this list makes every non-null read of the item fail.
						throw new RuleException( "[実装の問題]指定のデータ型に対応しないデータが設定されています - ["+ret.getClass().getName()+"] -> ["+type+"]" );
					}
				}
			}
			// With no attribute or no datatype, the stored object is returned as is, which is
			// normally the formatted String.
			return ret;
		}

		DataBeanIF bean = null;
		int current = 0;
		// Every step here, including the last, goes through the nested bean's getObject, so the
		// nested item's datatype conversion applies. A missing step returns null with no datainit
		// fallback.
		do {
			if ( current == 0 ) {
				ret = _data.get( keys[current++] );
			} else {
				if ( bean == null ) {
					throw new RuleException("[実装の問題]サブBeanが初期化されていません - "+pmName );
				} else {
					ret = bean.getObject( keys[current++] );					
				}
			}
			if ( ret == null ) return ret;

			if ( len > current ) {
				if ( DataBeanIF.class.isInstance(ret) ) {
					bean = (DataBeanIF)ret;
				} else if ( ListBeanIF.class.isInstance(ret) ) {
					// The list words and row-index rules match getString; the walk returns as soon
					// as it reaches the final segment.
					keys[current] = keys[current].toUpperCase();
					ListBeanIF list = ((ListBeanIF)ret);
					if ( "DELETED".equals(keys[current]) ) {
						list = list.getDeletedBeanList();
						ret = list;
						if ( ++current == len ) return ret;
					} else if ( "UPDATED".equals(keys[current]) ) {
						list = list.getUpdatedBeanList();
						ret = list;
						if ( ++current == len ) return ret;
					} else if ( "USAX_SIZE".equals(keys[current]) ) {
						ret = list.getSize();
						if ( ++current == len ) return ret;
						throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
								 				 "(項目名およびBean構成を見直してください)"+" - "+pmName );
					} else if ( "USAX_SORT".equals(keys[current]) ) {
						ret = list.getSort();
						if ( ++current == len ) return ret;
						throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
												 "(項目名およびBean構成を見直してください)"+" - "+pmName );
					} else if ( "USAX_PAGE".equals(keys[current]) ) {
						ret = ((PaginationBean)list).getPage();
						if ( ++current == len ) return ret;
						throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
												 "(項目名およびBean構成を見直してください)"+" - "+pmName );
					} else if ( "USAX_ROWS".equals(keys[current]) ) {
						ret = ((PaginationBean)list).getRows();
						if ( ++current == len ) return ret;
						throw new RuleException( "[実装の問題]指定項目名とデータ校正が一致しません" +
												 "(項目名およびBean構成を見直してください)"+" - "+pmName );
					}
					int row = 0;
					try {
						row = Integer.parseInt( keys[current++] );
					} catch ( NumberFormatException ex ) {
						throw new RuleException( ex, "[実装の問題]指定項目名においてListBeanIFの次項がIndexではない" +
													 "(項目名およびBean構成を見直してください)"+" - "+pmName );
					}
					// Rows at or beyond the current size are rejected before list.get is called.
					if ( row >= list.getSize() ) throw new RuleException( "[実装の問題]指定の行データは存在しません - "+pmName+"(現在行数:"+list.getSize()+")" );
					bean = list.get(row);
					ret = bean;
					// A row index as the last segment returns the row bean.
					if ( current == len ) return ret; 
				} else {
					// Walking into a value that is neither a bean nor a list is rejected with its
					// class name.
					throw new RuleException( "[未対応]サポートしないデータ型 - "+pmName+"("+ret.getClass().getName()+")" );
				}
			} else {
				return ret;
			}
		} while ( current < len );

		return ret;
	}

	/**
	 * 指定の項目にObjectの値を設定する。<br>
	 *
	 * @param pmName 値を設定する項目名
	 * @param pmData 設定する値
	 */
	@Override
	public final void setObject( String pmName, Object pmData ) throws RuleException {
		// A null name is rejected before any lookup.
		if ( pmName == null ) throw new RuleException( "[実装の問題]項目名の指定は必須です" );
		// 親へのデータ参照 Parentの取得
		if ( pmName.startsWith("#") ) {
			// "#NAME" forwards the whole write to the parent with one "#" removed; a non-SubBean
			// cannot do this.
			if ( this instanceof DataBeanIF.SubBeanIF ) {
				((DataBeanIF.SubBeanIF)this).getParentBean().setObject( pmName.substring(1), pmData );
				return;
			} else {
				throw new RuleException("[実装の問題]SubBeanでないため親の参照が行えません - "+pmName );
			}
		}
		
		String[] keys = KeyUtil.parseKeys( pmName );
		// len here is the index of the last segment. The walk below stops at the container that
		// will receive keys[len].
		int len = keys.length-1;

		if ( len != 0 ) {
			DataBeanIF data = null;
			Object obje = null;
			int current = 0;
			// Each step fetches the next container. The first comes from _data and later ones from
			// the nested bean's getObject.
			while ( current < len ) {
				if ( current == 0 ) {
					obje = _data.get( keys[current++] );
				} else {
					obje = data.getObject( keys[current++] );
				}
				
				// A missing container only logs a warning and returns, so nothing is stored and no
				// error is raised.
				if ( obje == null ) {
					DebuggerFactory.get().warning("値の移送先が存在しないためこの値を移送できませんでした",pmName);
					return;
				}
				
				
				// Reaching the last segment means obje is now the container, either a bean or a
				// list.
				if ( current == len ) {
					// 最終行から値を変更 break
					break;
				} else if ( DataBeanIF.class.isInstance(obje) ) {
					data = (DataBeanIF)obje;
				} else if ( ListBeanIF.class.isInstance(obje) ) {
					ListBeanIF list = ((ListBeanIF)obje);
					int row = 0;
					try {
						// For segments [LIST, 0, NAME], len is 2. LIST is read, row 0 is checked
						// against the size and fetched, and the row bean becomes the container for
						// NAME.
						row = Integer.parseInt( keys[current] );
						if ( row >= list.getSize() ) {
							String eTxt = "[実装の問題]指定行のBeanは存在しません" +
							 			  " ※現在行数:"+list.getSize();
							String help = "(Bean構成を見直してください)";
							throw new RuleException( eTxt+help+" - "+pmName );
						}
						data = list.get( Integer.parseInt( keys[current++] ) );
						if ( current == len ) {
							// 最終行から値を変更
							obje = data;
							break;
						}
					} catch ( NumberFormatException ex ) {
						String eTxt = "[実装の問題]指定項目名においてListBeanIFの次項がIndexではない" ;
						String help = "(項目名およびBean構成を見直してください)";
						throw new RuleException( ex, eTxt+help+" - "+pmName );
					}
				} else {
					// Only beans and lists can be walked through on a write.
					throw new RuleException( "[実装の問題]展開できないデータ型です - "+pmName );
				}
			}

			// A bean container accepts only String or null, BValue, CValue, sub beans and lists.
			// Typed values such as BigDecimal must be written to nested paths as text.
			if ( DataBeanIF.class.isInstance(obje) ) {
				if ( pmData instanceof String || pmData == null ) {
					((DataBeanIF)obje).setString( keys[current], (String)pmData );
				} else if ( pmData instanceof Values.BValue ) {
					((DataBeanIF)obje).setObject( keys[current], pmData );
				} else if ( pmData instanceof Values.CValue ) {
					((DataBeanIF)obje).setObject( keys[current], pmData );
				} else if ( DataBeanIF.SubBeanIF.class.isInstance(pmData) ) {
					((DataBeanIF)obje).setSubBean( keys[current], (DataBeanIF.SubBeanIF)pmData );
				} else if ( ListBeanIF.class.isInstance(pmData) ) {
					((DataBeanIF)obje).setSubList( keys[current], (ListBeanIF)pmData );
				} else {
					throw new RuleException( "[未対応]サポートしないデータ型 - "+pmName+"("+pmData.getClass().getName()+")" );
				}
			} else if ( ListBeanIF.class.isInstance(obje) ) {
				String key = keys[current];
				ListBeanIF list = (ListBeanIF)obje;
				// USAX_PAGE expects a String holding a page number and changes the page only when
				// it differs. Any failure, including a non-PaginationBean list or non-numeric
				// text, becomes message VE00001 on this bean using the attribute's display name
				// instead of an exception.
				if ( "USAX_PAGE".equals(key) ) {
					try {
						if ( list instanceof PaginationBean ) {
							PaginationBean book = (PaginationBean)list;
							int page = Integer.parseInt( (String)pmData );
							if ( book.getPage() != page ) book.changePage( page );
						} else {
							String eTxt = "[実装の問題]ListBeanIFにおけるページ制御はPaginationBeanを使用してください";
							String help = "(ListBeanIFとしてPaginationBeanを使用する)";
							throw new RuleException( eTxt+help+" - "+pmName );
						}
					} catch ( Exception ex ) {
						AttributeResourceIF attr = super.getAttributeResource();
						MessageIF msg = super.getMessage();
						MessageResourceIF msgs = msg.getMessageResource();
						String name = key;
						if ( attr.hasAttribute("USAX_PAGE") ) name = attr.getAttribute("USAX_PAGE").getName();
						super.getMessage().addError( msgs.get("VE00001", new String[]{ name } ) );
					}
				} else if ( "USAX_ROWS".equals(key) ) {
					try {
						if ( list instanceof PaginationBean ) {
							PaginationBean book = (PaginationBean)list;
							int row = Integer.parseInt( (String)pmData );
							if ( book.getRows() != row ) book.changeRows( row );
						} else {
							String eTxt = "[実装の問題]ListBeanIFにおけるページ制御はPaginationBeanを使用してください";
							String help = "(ListBeanIFとしてPaginationBeanを使用する)";
							throw new RuleException( eTxt+help+" - "+pmName );
						}
					} catch ( Exception ex ) {
						AttributeResourceIF attr = super.getAttributeResource();
						MessageIF msg = super.getMessage();
						MessageResourceIF msgs = msg.getMessageResource();
						String name = key;
						if ( attr.hasAttribute("USAX_ROWS") ) name = attr.getAttribute("USAX_ROWS").getName();
						super.getMessage().addError( msgs.get("VE00001", new String[]{ name } ) );
					}
				} else if ( "USAX_SORT".equals(key) ) {
					try {
						// USAX_SORT passes the trimmed sort text to reSort and ignores null;
						// failures are reported as message VE0034.
						if ( pmData != null ) list.reSort( ((String)pmData).trim() );
					} catch ( Exception ex ) {
						AttributeResourceIF attr = super.getAttributeResource();
						MessageIF msg = super.getMessage();
						MessageResourceIF msgs = msg.getMessageResource();
						String name = key;
						if ( attr.hasAttribute("USAX_SORT") ) name = attr.getAttribute("USAX_SORT").getName();
						msg.addError( msgs.get("VE0034", new String[]{ name } ) );
					}
				} else {
					try {
						// Any other key is a row index, and the value must be a SubListBeanIF
						// placed at that index. Everything else raises a RuleException naming the
						// value's class.
						if ( ListBeanIF.SubListBeanIF.class.isInstance(pmData) ) {
							list.set( (ListBeanIF.SubListBeanIF)pmData, Integer.parseInt( key ) );
						} else {
							throw new IllegalArgumentException();
						}
					} catch ( Exception ex ) {
						String eTxt = "[実装の問題]指定のデータをリストに格納できません";
						String help = "(項目名ならびにデータを確認してください)";
						throw new RuleException("[実装の問題]指定のデータをリストに格納できません(項目名ならびにデータを確認してください)"+" - "+pmName+"/"+pmData.getClass().getName() );
					}
				}
			} else {
				// Only bean and list containers can receive a nested write.
				throw new RuleException("[実装の問題]展開移送できないデータ型です - "+pmName );
			}
		} else {
			// Null and NValue both remove the key from _data after compareValue is told the new
			// value is null.
			if ( pmData == null || pmData instanceof Values.NValue ) {
				compareValue( pmName, null );
				_data.remove( pmName );
			} else if ( pmData instanceof String ) {
				// Strings are trimmed, and whitespace-only text removes the item just like null.
				String tmp = ((String)pmData).trim();
				if ( tmp.length() == 0 ) {
					compareValue( pmName, null );
					_data.remove( pmName );
				} else {
					// ノーブレークスペースを半角スペースに修正
					tmp = tmp.replace('\u00a0',' ');
					// 改行コード補正
					tmp = tmp.replace("\r\n","\n");
					tmp = tmp.replace("\r","\n");
					compareValue( pmName, pmData );
					_data.put( pmName, tmp );
				}
			} else if ( pmData instanceof BigDecimal ) {
				// Typed values are sent to their setters, which format them and call setObject
				// again with a String. BigDecimal is tested before Number, and the java.sql date
				// types before java.util.Date, because each is a subclass of the later type.
				setDecimal( pmName, (BigDecimal)pmData );
			} else if ( pmData instanceof Integer ) {
				setInteger( pmName, (Integer)pmData );
			} else if ( pmData instanceof Boolean ) {
				setBoolean( pmName, (Boolean)pmData );
			} else if ( pmData instanceof java.sql.Timestamp ) {
				setDateTime( pmName, (java.sql.Timestamp)pmData );
			} else if ( pmData instanceof java.sql.Date ) {
				setDate( pmName, (java.sql.Date)pmData );
			} else if ( pmData instanceof java.sql.Time ) {
				setTime( pmName, (java.sql.Time)pmData );
			} else if ( pmData instanceof java.util.Date ) {
				setDateTime( pmName, new java.sql.Timestamp( ((java.util.Date)pmData).getTime() ) );		
			} else if ( pmData instanceof Number ) {
				// Other Number types go through their toString, so Double 0.1 becomes BigDecimal
				// 0.1 rather than its binary expansion.
				setDecimal( pmName, new BigDecimal( pmData.toString() ) );
			} else if ( pmData instanceof File ) {
				setBlobFile( pmName, (File)pmData );
			} else {
				// Lists and sub beans are bound to this bean through data_init before being
				// stored, so "#" lookups inside them reach this bean.
				if ( ListBeanIF.class.isInstance(pmData) ) {
					// ListBeanIFの値は、既にビーンとして展開されているものとして処理
					((ListBeanIF)pmData).data_init( this );
					((DataMap)_data).put( pmName, pmData );
				} else if ( DataBeanIF.SubBeanIF.class.isInstance(pmData) ) {
					((DataBeanIF.SubBeanIF)pmData).data_init( this );
					((DataMap)_data).put( pmName, pmData );
				} else {
					// Remaining objects, such as byte arrays, BValue and CValue, are stored
					// unconverted.
					compareValue( pmName, pmData );
					((DataMap)_data).put( pmName, pmData );
				}
			}
		}
	}


	/**
	 *
	 * <DL>
	 * <DT>概要:</DT>
	 * <DD>サブBeanデータ</DD>
	 * </DL>
	 */
	@USAXAnnotations.UnSupportedAttribute
	public static class SubBean extends AbstractSubBean {

		private static final long serialVersionUID       = -2016L;
		
		/**
		 * data_load does nothing, so a SubBean gets its values only through setters or its
		 * parent's writes.
		 */
		@Override
		public void data_load() throws RuleException {
			// Not Support
		}
		
		/**
		 * The given head bean is attached through data_init at construction time.
		 */
		public SubBean( DataBeanIF pmHead ) throws RuleException {
			data_init( pmHead );
		}

		/**
		 * The no-argument form passes a null head to data_init.
		 */
		public SubBean() throws RuleException {
			this(null);
		}
	}

}

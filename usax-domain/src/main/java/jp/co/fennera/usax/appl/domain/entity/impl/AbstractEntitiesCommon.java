/*
 * Holds one record of a database entity as a map of field values and runs queries against it
 * through a JDBC wrapper. Typed setters store values, or a typed null marker, in _data, and record
 * each field name in _origin. Typed getters read back through getObject and convert between
 * numeric, date-time, text and binary forms, using the current user's locale to parse text. find,
 * fill, count, exists, sum, min and max build SQL from this entity with EntityParser, bind the
 * filter's parameters and execute it on the shared connection. clone copies the field collections,
 * so a found set can keep its own snapshot while sharing the connection.
 */
package jp.co.fennera.usax.appl.domain.entity.impl;

import static java.sql.Types.BINARY;
import static java.sql.Types.BLOB;
import static java.sql.Types.CHAR;
import static java.sql.Types.CLOB;
import static java.sql.Types.DATE;
import static java.sql.Types.DECIMAL;
import static java.sql.Types.INTEGER;
import static java.sql.Types.TIME;
import static java.sql.Types.TIMESTAMP;

import java.io.File;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCResultIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.appl.domain.entity.util.EntityParser;
import jp.co.fennera.usax.context.UserInfo;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.common.DataMap.UnSynchronizeDataMap;
import jp.co.fennera.usax.util.common.Values.BValue;
import jp.co.fennera.usax.util.common.Values.CValue;
import jp.co.fennera.usax.util.common.Values.NValue;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeFactory;
import jp.co.fennera.usax.util.text.format.datetime.DateTimeIF;
import jp.co.fennera.usax.util.text.format.number.NumberFactory;
import jp.co.fennera.usax.util.text.format.number.NumberIF;

/**
 * Base for entities. Subclasses supply schema and domain names and the insert, update and delete
 * operations, and can use the protected find, create, delete and update helpers to run SQL on
 * _jdbc.
 */
public abstract class AbstractEntitiesCommon implements EntityObjectIF
{
	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getColumnNames()
	 */
	@Override
	public List<String> getColumnNames()
	/*******************************/
	{
		// With no selected names, the result is a copy of the names that were set, in the order
		// they were first set.
		if(_column.size() == 0) return new ArrayList<String>(_origin);
		// A "*" entry means all set fields plus any extra selected names. For example, _origin [a,
		// b] and _column [*, c] give [a, b, *, c]. The "*" itself is kept in the list.
		if(_column.contains("*"))
		{
			List<String> keys = new ArrayList<String>();
			if(_origin.size() > 0) keys.addAll(_origin);
			// Nothing has been set yet, so the selected names, "*" included, are returned
			// unchanged.
			if(keys.size() == 0)
			{
				keys.addAll(_column);
				return keys;
			}
			for(String tmp : _column)
			{
				if(!keys.contains(tmp)) keys.add(tmp);
			}
			return keys;
		}
		// Without "*", only the selected names are returned, even if other fields hold values.
		return new ArrayList<String>(_column);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getFilterNames()
	 */
	@Override
	public List<String> getFilterNames()
	/**********************************/
	{
		// Returns the live list, not a copy, so changes made by the caller change this entity's
		// selection directly.
		return _column;
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setFilterNames(java.util.List)
	 */
	@Override
	public void setFilterNames(List<String> pmKeys)
	/**********************************************/
	{
		// Replaces the selection. A null argument leaves the selection empty, because
		// addFilterNames ignores null.
		_column.clear();
		this.addFilterNames(pmKeys);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#addFilterNames(java.util.List)
	 */
	@Override
	public void addFilterNames(List<String> pmKeys)
	/**********************************************/
	{
		// Duplicates are not removed here. getColumnNames drops them only in the "*" case.
		if(pmKeys != null) _column.addAll(pmKeys);
	}

	/**
	 * コンストラクタ
	 * @param pmJDBC データベースオブジェクト
	 */
	protected AbstractEntitiesCommon(JDBCObjectIF pmJDBC) { _jdbc = pmJDBC; }

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getSchemaName()
	 */
	@Override
	public abstract String getSchemaName();

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getDomainName()
	 */
	@Override
	public abstract String getDomainName();

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getColumnType(java.lang.String)
	 */
	@Override
	public int getColumnType(String pmName)
	/**************************************/
	{
		// Reads the type recorded in _type for the name. The Integer result is unboxed to int.
		return _type.get(pmName);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#isFormula(java.lang.String)
	 */
	@Override
	public boolean isFormula(String pmField)
	/***************************************/
	{
		// Fields never set through setObject or setFormula are reported as not formulas.
		if(_formula.containsKey(pmField)) return _formula.get(pmField);
		return false;
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getDecimal(java.lang.String)
	 */
	@Override
	public BigDecimal getDecimal(String pmField) throws DomainException
	/*****************************************************************/
	{
		// Null and the NValue typed-null marker both read as SQL NULL, so the method returns null
		// for a missing field and for an explicit null.
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			if(temp instanceof BigDecimal) return (BigDecimal)(temp);
			// An Integer is widened exactly. For example, 5 becomes BigDecimal 5.
			if(temp instanceof Integer) return(new BigDecimal((Integer)temp));
			// Any other type is turned into text with getString and parsed with the number format
			// for the current user's country and language. The result therefore depends on that
			// user's locale.
			UserInfo user = UserInfo.getUserInfo();
			String l = user.getLanguage();
			String c = user.getCountry();
			try {
				NumberIF format = NumberFactory.get(c, l);
				return(format.parseDecimal(this.getString(pmField)));
			} catch( Exception ex ) {
				// A parse failure is wrapped first in an SQLException that names the field and
				// value, and then in a DomainException by the outer catch.
				throw(new SQLException("数値型に変換できません - " + pmField + "=" + temp, ex));
			} // end of try catch
		} catch (final Exception ex){
			throw(new DomainException(ex, "データの取得に失敗 - " + pmField));
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getInteger(java.lang.String)
	 */
	@Override
	public Integer getInteger(String pmField) throws DomainException
	/****************************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			// An Integer is returned without going through BigDecimal.
			if(temp instanceof Integer) return((Integer)temp);
			// intValueExact rejects any nonzero fraction and values outside int range. For
			// example, 12.00 gives 12, while 12.50 or 3000000000 throw ArithmeticException, which
			// ends up inside a DomainException.
			try { return(this.getDecimal(pmField).intValueExact()); }
			catch(ArithmeticException ex) { throw(new SQLException("数値型に変換できません - " + pmField + "=" + temp, ex)); }
		} catch (final Exception ex){
			throw(new DomainException(ex, "データの取得に失敗 - " + pmField));
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getDateTime(java.lang.String)
	 */
	@Override
	public Timestamp getDateTime(String pmField) throws DomainException
	/*****************************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			// The subclasses of java.util.Date are tested before java.util.Date itself. A
			// Timestamp is returned as the same object, so its nanoseconds are kept. Date and Time
			// are rebuilt from their epoch milliseconds.
			if(temp instanceof Timestamp ) return((Timestamp)temp);
			if(temp instanceof Date      ) return(new Timestamp(((Date)temp).getTime()));
			if(temp instanceof Time      ) return(new Timestamp(((Time)temp).getTime()));
			if(temp instanceof java.util.Date ) return(new Timestamp(((java.util.Date)temp).getTime()));
			// Values that are not dates, such as strings, are parsed with the date-time format for
			// the current user's locale.
			UserInfo user = UserInfo.getUserInfo();
			String l = user.getLanguage();
			String c = user.getCountry();
			try {
				DateTimeIF format = DateTimeFactory.get(c, l);
				return( new Timestamp(format.parseDateTime(this.getString(pmField)).getTime()) );
			} catch( Exception ex ) {
				throw(new SQLException("日時型に変換できません - " + pmField + "=" + temp, ex));
			} // end of try catch
		} catch (final Exception ex){
			throw(new DomainException(ex, "データの取得に失敗 - " + pmField));
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getDate(java.lang.String)
	 */
	@Override
	public Date getDate(String pmField) throws DomainException
	/*********************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		// For any non-Date value, getDateTime either returns a non-null Timestamp or throws,
		// because null was already handled. Its milliseconds become the Date.
		if(temp instanceof Date) return((Date)temp);
		return( new Date(this.getDateTime(pmField).getTime()));
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getString(java.lang.String)
	 */
	@Override
	public String getString(String pmField) throws DomainException
	/*****************************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			// Text is returned unchanged. BValue and CValue contents are decoded with the platform
			// default charset, as the one-argument String constructor does.
			if(temp instanceof String  ) return((String)temp);
			if(temp instanceof BValue  ) {
				try { return(new String(((BValue)(temp)).getBytes())); }
				catch( Exception ex ) {
					throw(new SQLException("BlobからStringへの変換に失敗しました", ex));
				} // end of try catch
			} // end of if
			if(temp instanceof CValue  ) {
				try { return(new String(((CValue)(temp)).getBytes())); }
				catch( Exception ex ) {
					throw(new SQLException("ClobからStringへの変換に失敗しました", ex));
				} // end of try catch
			} // end of if
			// Any other type, such as a number or a date, uses its toString form. That is also the
			// text that the locale-based parsers in getDecimal and getDateTime receive.
			return(String.valueOf(temp));
		} catch (final Exception ex){
			throw(new DomainException(ex, "データの取得に失敗 - " + pmField));
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getTime(java.lang.String)
	 */
	@Override
	public Time getTime(String pmField) throws DomainException
	/*****************************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		// Non-Time values are converted through getDateTime, so a full timestamp keeps only its
		// millisecond instant inside the Time.
		if(temp instanceof Time) return((Time)temp);
		return( new Time(this.getDateTime(pmField).getTime()));
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getBytes(java.lang.String)
	 */
	@Override
	public byte[] getBytes(String pmField) throws DomainException
	/**************************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			// A stored byte array is returned as the same array, so changing the result changes
			// the value held in this entity.
			if(temp instanceof      byte[]  ) return((byte[])temp);
			if(temp instanceof       RowId  ) return(((RowId)temp).getBytes());
			if(temp instanceof BValue       ) return(((BValue)temp).getBytes());
			if(temp instanceof CValue       ) return(((CValue)temp).getBytes());
			// Other values are turned into text and encoded with the platform default charset.
			return(this.getString(pmField).getBytes());
		} catch (final Exception ex){
			throw(new DomainException(ex, "データの取得に失敗 - " + pmField));
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getBlob(java.lang.String)
	 */
	@Override
	public BValue getBlob(String pmField) throws DomainException
	/***********************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			// Only BValue or raw bytes can be read as a Blob. Any other type raises
			// UnsupportedOperationException, which is wrapped in a DomainException.
			if( temp instanceof BValue ) return((BValue)temp);
			if( temp instanceof byte[] ) return( new BValue((byte[])temp) );
			throw(new UnsupportedOperationException("未対応のデータ型です - " + pmField + "@" + temp.getClass().getName()));
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "データの取得に失敗 - " + pmField) );
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getClob(java.lang.String)
	 */
	@Override
	public CValue getClob(String pmField) throws DomainException
	/***********************************************************/
	{
		Object temp = this.getObject(pmField);
		if(temp == null || temp instanceof NValue) return null;
		try {
			// Same rules as getBlob: a CValue is returned as is, raw bytes are wrapped in a new
			// CValue, and other types are rejected.
			if( temp instanceof CValue ) return((CValue)temp);
			if( temp instanceof byte[] ) return(new CValue((byte[])temp));
			throw(new UnsupportedOperationException("未対応のデータ型です - " + pmField + "@" + temp.getClass().getName()));
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "データの取得に失敗 - " + pmField) );
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getObject(java.lang.String)
	 */
	@Override
	public Object getObject(String pmField)
	/**************************************/
	{
		// An exact, case-sensitive key match wins. Otherwise the name is treated as an alias from
		// a "source:alias" entry in the column names.
		if(_data.containsKey(pmField)) return(_data.get(pmField));
		String name = pmField.toLowerCase();
		for(String temp : this.getColumnNames())
		{
			// For example, the entry "EMP_NO:No" with the request "no" gives addr [emp_no, no].
			// The lowercased alias key "no" is tried first, then the lowercased source "emp_no".
			final String addr[] = temp.toLowerCase().split(":");
			// Entries without a colon are skipped. With several colons, only the first two parts
			// are used.
			if(1 >= addr.length) continue;
			if(!name.equals(addr[1])) continue;
			if(_data.containsKey(addr[1])) return(_data.get(addr[1]));
			if(_data.containsKey(addr[0])) return(_data.get(addr[0]));
			// The first alias that matches ends the search, even if neither of its keys holds
			// data.
			return(null);
		} // end of for
		return null;
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setDecimal(java.lang.String, java.math.BigDecimal)
	 */
	@Override
	public void setDecimal(String pmField, BigDecimal pmValue)
	/***********************************************************/
	{
		// Each setter stores null as an NValue that carries the matching java.sql.Types code, here
		// DECIMAL. The field still counts as set, and the getters read it as null.
		if(pmValue == null) this.setObject(pmField, new NValue(DECIMAL)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setInteger(java.lang.String, java.lang.Integer)
	 */
	@Override
	public void setInteger(String pmField, Integer pmValue)
	/******************************************************/
	{
		if(pmValue == null) this.setObject(pmField, new NValue(INTEGER)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setDateTime(java.lang.String, java.sql.Timestamp)
	 */
	@Override
	public void setDateTime(String pmField, Timestamp pmValue)
	/*********************************************************/
	{
		if(pmValue == null) this.setObject(pmField, new NValue(TIMESTAMP)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setDate(java.lang.String, java.sql.Date)
	 */
	@Override
	public void setDate(String pmField, Date pmValue)
	/************************************************/
	{
		if(pmValue == null) this.setObject(pmField, new NValue(DATE)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setTime(java.lang.String, java.sql.Time)
	 */
	@Override
	public void setTime(String pmField, Time pmValue)
	/************************************************/
	{
		if(pmValue == null) this.setObject(pmField, new NValue(TIME)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setString(java.lang.String, java.lang.String)
	 */
	@Override
	public void setString(String pmField, String pmValue)
	/***************************************************/
	{
		if( pmValue == null ) this.setObject(pmField, new NValue(CHAR)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setBytes(java.lang.String, byte[])
	 */
	@Override
	public void setBytes(String pmField, byte[] pmValue)
	/**************************************************/
	{
		if( pmValue == null ) this.setObject(pmField, new NValue(BINARY)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setBlob(java.lang.String, jp.co.fennera.usax.util.common.Values.BValue)
	 */
	@Override
	public void setBlob(String pmField, BValue pmValue)
	/*************************************************/
	{
		if( pmValue == null ) this.setObject(pmField, new NValue(BLOB)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setBlob(java.lang.String, java.io.File)
	 */
	@Override
	public void setBlob(String pmField, File pmValue) throws DomainException
	/**********************************************************************/
	{
		try {
			// A File is loaded into a BValue through setBlob(String, BValue). Any failure is
			// reported as a DomainException that names the field.
			if( pmValue == null ) this.setObject(pmField, new NValue(BLOB)); else this.setBlob(pmField, new BValue(pmValue));
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "Blobの一時保存に失敗しました - " + pmField) );
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setBlob(java.lang.String, java.sql.Blob)
	 */
	@Override
	public void setBlob(String pmField, Blob pmValue) throws DomainException
	/***********************************************************************/
	{
		try {
			// A JDBC Blob is copied into a BValue here, so the stored value is a BValue and not
			// the driver's Blob object.
			if( pmValue == null ) this.setObject(pmField, new NValue(BLOB)); else this.setBlob(pmField, new BValue(pmValue));
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "Blobの一時保存に失敗しました - " + pmField) );
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setClob(java.lang.String, jp.co.fennera.usax.util.common.Values.CValue)
	 */
	@Override
	public void setClob(String pmField, CValue pmValue)
	/**************************************************/
	{
		if( pmValue == null ) this.setObject(pmField, new NValue(CLOB)); else this.setObject(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setClob(java.lang.String, java.io.File)
	 */
	@Override
	public void setClob(String pmField, File pmValue) throws DomainException
	/***********************************************************************/
	{
		try {
			// A File is loaded into a CValue. Errors are wrapped the same way as in the Blob case.
			if( pmValue == null ) this.setObject(pmField, new NValue(CLOB)); else this.setClob(pmField, new CValue(pmValue));
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "Clobの一時保存に失敗しました - " + pmField) );
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setClob(java.lang.String, java.sql.Clob)
	 */
	@Override
	public void setClob(String pmField, Clob pmValue) throws DomainException
	/***********************************************************************/
	{
		try {
			// A JDBC Clob is stored as a CValue, so getClob and getString can read it.
			if( pmValue == null ) this.setObject(pmField, new NValue(CLOB)); else this.setObject(pmField, new CValue(pmValue));
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "Clobの一時保存に失敗しました - " + pmField) );
		}
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setObject(java.lang.String, java.lang.Object)
	 */
	@Override
	public void setObject(String pmField, Object pmValue)
	/***************************************************/
	{
		// Each name is added to _origin once, at its first assignment, which fixes its position in
		// getColumnNames. Storing a plain value also clears any earlier formula flag for the
		// field.
		if(!_origin.contains(pmField)) _origin.add(pmField);
		_formula.put(pmField, false);
		_data.put(pmField, pmValue);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setFormula(java.lang.String, java.lang.String)
	 */
	@Override
	public void setFormula(String pmField, String pmValue)
	/****************************************************/
	{
		if(!_origin.contains(pmField)) _origin.add(pmField);
		// The formula text is converted by EntityParser for this connection before it is stored in
		// the same value map, and the field is then flagged as a formula.
		_data.put(pmField, EntityParser.conversionFormulaString(_jdbc, pmValue));
		_formula.put(pmField, true);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#createNewFilter()
	 */
	@Override
	public FilterIF createNewFilter()
	/**********************************/
	{
		// Replaces any existing filter, so its conditions are dropped. The new Filter is built on
		// this entity.
		_filter = new Filter(this); return(_filter);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getFilter()
	 */
	@Override
	public FilterIF getFilter()
	/**************************/
	{
		// Creates a filter the first time it is needed, so getFilter never returns null.
		if(_filter == null) return(this.createNewFilter());
		return(_filter);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setFilter(jp.co.fennera.usax.appl.domain.entity.FilterIF)
	 */
	@Override
	public void setFilter(FilterIF pmData)
	/*************************************/
	{
		_filter = pmData;
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#find()
	 */
	@Override
	public EntitySetIF find()  throws DomainException
	/************************************************/
	{
		// A missing or closed connection is reported here, before the try block, so this
		// DomainException is not wrapped again.
		if(_jdbc == null || _jdbc.isClosed()) throw( new DomainException("データベースへの接続は閉じています") );
		try {
			String sql       = EntityParser.createSelectSQL(this);
			// getFilter creates an empty filter if none exists, so a find with no conditions still
			// gets a parameter list.
			List<Object> val = this.getFilter().getParameter();
			// The result set gets a clone of this entity, made at search time, together with the
			// raw query result. The clone has its own field collections, while the connection is
			// shared.
			EntitySetIF ret  = new EntitySet(this.clone(), this.find(sql, val));
			return(ret);
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "データの検索に失敗しました") );
		} // end of try catch
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#fill()
	 */
	@Override
	public int fill() throws DomainException
	/***************************************/
	{
		int ret = 0;
		// The query runs before clear() wipes this entity, so the SQL reflects the current
		// selection and filter. try-with-resources closes the set when the block ends.
		try ( EntitySetIF set = this.find() ) {
			FilterIF bak = this.getFilter();
			// clear() also drops the filter and the selected names. Only the filter is put back.
			this.clear();
			this.setFilter(bak);
			if( set.next() ) {
				EntityObjectIF obj = set.get();
				List<String> keys  = obj.getColumnNames();
				// The first row's fields are copied in with setObject, so each one becomes a set,
				// non-formula field.
				for(String key : keys) this.setObject(key, obj.getObject(key));
				// Any remaining rows are only counted. The result is the total number of rows, and
				// 0 leaves this entity empty apart from its restored filter.
				ret = 1;
				while(set.next()) ret++;
			} // end of if
		} // end of try
		return(ret);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#count()
	 */
	@Override
	public int count() throws DomainException
	/****************************************/
	{
		int ret = 0;
		try {
			// Counts by walking every row of the result, so the cost grows with the number of
			// matching rows.
			try ( EntitySetIF set = this.find() ) {
				while(set.next()) ret++;
			} // end of try
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "件数の取得に失敗しました") );
		}// end of try catch
		return(ret);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#sum(java.lang.String)
	 */
	@Override
	public BigDecimal sum(String pmField) throws DomainException
	/************************************************************/
	{
		try {
			// Unlike find, the closed-connection case is thrown inside the try block, so it
			// reaches the caller wrapped in a DomainException.
			if(_jdbc == null || _jdbc.isClosed()) throw( new SQLException("データベースへの接続は閉じています") );
			String sql       = EntityParser.createSummarySQL(this, pmField);
			List<Object> val = this.getFilter().getParameter();
			try ( JDBCResultIF set = this.find(sql, val) ) {
				BigDecimal ret = null;
				// Only the first row is read, from the result column labelled with pmField. With
				// no row, the result is null.
				if( set.next() ) ret = set.getDecimal(pmField);
				return(ret);
			} // end of try
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "集計の取得に失敗しました") );
		} // end of try catch
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#min(java.lang.String)
	 */
	@Override
	public Object min(String pmField) throws DomainException
	/*******************************************************/
	{
		try {
			if(_jdbc == null || _jdbc.isClosed()) throw( new SQLException("データベースへの接続は閉じています") );
			String sql       = EntityParser.createMinimumSQL(this, pmField);
			List<Object> val = this.getFilter().getParameter();
			try ( JDBCResultIF set = this.find(sql, val) ) {
				Object ret = null;
				// Returns the value as the result set provides it, without conversion. With no
				// row, the result is null.
				if( set.next() ) ret = set.getObject(pmField);
				return(ret);
			} // end of try
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "最小値の取得に失敗しました") );
		} // end of try catch
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#max(java.lang.String)
	 */
	@Override
	public Object max(String pmField) throws DomainException
	/*******************************************************/
	{
		try {
			if(_jdbc == null || _jdbc.isClosed()) throw( new SQLException("データベースへの接続は閉じています") );
			String sql       = EntityParser.createMaximumSQL(this, pmField);
			List<Object> val = this.getFilter().getParameter();
			try ( JDBCResultIF set = this.find(sql, val) ) {
				Object ret = null;
				// Same pattern as min: the first row only, read as a raw object, and null when
				// there is no row.
				if( set.next() ) ret = set.getObject(pmField);
				return(ret);
			} // end of try
		} catch( final Exception ex ) {
			throw( new DomainException(ex, "最大値の取得に失敗しました") );
		} // end of try catch
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#exists()
	 */
	@Override
	public boolean exists() throws DomainException
	/*********************************************/
	{
		// True when the filtered query returns at least one row. The set is closed right after the
		// first next call.
		try ( EntitySetIF set = this.find() ) { return( set.next() ); }
	}

	/**
	 * レコードを挿入します
	 * @return 件数
	 * @throws DomainException データ処理に失敗しました
	 */
	@Override
	abstract public int insert() throws DomainException;

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#delete()
	 */
	@Override
	abstract public  int delete() throws DomainException;

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#update()
	 */
	@Override
	abstract public  int update() throws DomainException;

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#toPersistence()
	 */
	@Override
	public Map<String, Object> toPersistence() throws DomainException
	/*****************************************************************/
	{
		final Map<String, Object> ret = new UnSynchronizeDataMap<>();
		try {
			for(String key : this.getColumnNames())
			{
				// An aliased entry "source:alias" is stored under its alias, with the value found
				// through getObject. Other entries are stored under their own name. The alias
				// keeps its case here, while getObject compares in lower case.
				final String[] addr = key.split(":");
				// A "*" entry from getColumnNames is stored too, under the key "*", with whatever
				// getObject returns for that name.
				if(addr.length != 1) ret.put(addr[1], this.getObject(addr[1])); else ret.put(key, this.getObject(key));
			} // end of for
		} catch ( final Exception ex ) {
			throw(new DomainException(ex, "データの永続化に失敗しました"));
		} // end of try catch
		return(ret);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#getConnection()
	 */
	@Override
	public JDBCObjectIF getConnection()
	/*********************************/
	{
		return(_jdbc);
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#setConnection(jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF)
	 */
	@Override
	public void setConnection(JDBCObjectIF pmJDBC)
	/********************************************/
	{
		_jdbc = pmJDBC;
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#reconnection()
	 */
	@Override
	public void reconnection() throws DomainException
	/************************************************/
	{
		if(_jdbc == null) throw new DomainException("Entityが初期化されていません");
		// A connection that is still open is kept. A closed one is replaced by a connection from
		// DomainHandler for the same transaction and database IDs.
		if(_jdbc.isClosed()) {
			String trax = _jdbc.getTransactionID();
			String db   = _jdbc.getDataBaseID();
			_jdbc = DomainHandler.getConnection(trax, db);
		} // end of if
	}

	/* (非 Javadoc)
	 * @see jp.co.fennera.usax.appl.domain.entity.EntityObjectIF#clone()
	 */
	@Override
	public EntityObjectIF clone() throws CloneNotSupportedException
	/**************************************************************/
	{
		// super.clone copies only references. The lines that follow give the copy its own value
		// maps and name lists, so changes to one entity's fields do not reach the other through
		// those collections.
		AbstractEntitiesCommon copy = (AbstractEntitiesCommon)super.clone();
		copy._formula = _formula.copy();
		copy._data    = _data.copy();
		copy._origin  = new ArrayList<String>(_origin);
		// _type is not copied again, so the clone and the original share the same type map.
		copy._column  = new ArrayList<String>(_column);
		// The clone shares _jdbc, so the rows and counts of a found set use the open connection.
		copy._jdbc    = _jdbc;
		// A null filter stays null in the copy. getFilter will create a fresh one when it is
		// needed.
		if(_filter != null ) copy._filter = _filter.clone();
		return(copy);
	}

	/**
	 * 保持しているデータを破棄します
	 */
	public void clear()
	/******************/
	{
		// Resets everything except the connection, including the selected names and the filter.
		// The next getFilter call will create an empty filter.
		_formula.clear();
		_type.clear();
		_data.clear();
		_origin.clear();
		_column.clear();
		_filter  = null;
	}

	/**
	 * インスタンスの文字表現を返します
	 * @return 文字表現
	 */
	public String toString()
	/**********************/
	{
		// Shows only the field values, not the filter or the selection.
		return(_data.toString());
	}

	/**
	 * Entityからレコードを取得します
	 * @param pmText SQL
	 * @param pmData データ
	 * @return 取得データ
	 * @throws DomainException データ処理に失敗しました
	 */
	protected JDBCResultIF find(String pmText, List<Object> pmData) throws DomainException
	/************************************************************************************/
	{
		// Runs the SELECT on _jdbc, with debug separator lines around it. The connection is not
		// checked here, so callers must make sure it is open.
		final DebuggerIF log = DebuggerFactory.get();
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		JDBCResultIF ret = _jdbc.select(pmText, pmData);
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return(ret);
	}

	/**
	 * レコードを作成します
	 * @param pmText SQL
	 * @param pmData データ
	 * @return 実行結果
	 * @throws DomainException データ処理に失敗しました
	 */
	protected int create(String pmText, List<Object> pmData) throws DomainException
	/*****************************************************************************/
	{
		// Runs the SQL through the connection's update method and returns the count it reports.
		// delete and update below follow the same steps.
		final DebuggerIF log = DebuggerFactory.get();
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		int ret = _jdbc.update(pmText, pmData);
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return( ret );
	}

	/**
	 * レコードを削除します
	 * @param pmText SQL
	 * @param pmData データ
	 * @return 実行結果
	 * @throws DomainException データ処理に失敗しました
	 */
	protected int delete(String pmText, List<Object> pmData) throws DomainException
	/******************************************************************************/
	{
		final DebuggerIF log = DebuggerFactory.get();
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		int ret = _jdbc.update(pmText, pmData);
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return( ret );
	}

	/**
	 * レコードを更新します
	 * @param pmText SQL
	 * @param pmData データ
	 * @return 実行結果
	 * @throws DomainException データ処理に失敗しました
	 */
	protected int update(String pmText, List<Object> pmData) throws DomainException
	/******************************************************************************/
	{
		final DebuggerIF log = DebuggerFactory.get();
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		int ret = _jdbc.update(pmText, pmData);
		log.debug("++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++");
		return( ret );
	}

	/**
	 * Per-field formula flag. true means the value in _data is a converted formula string, not a
	 * plain value.
	 */
	protected DataMap<String, Boolean> _formula = new UnSynchronizeDataMap<>();
	/**
	 * Column type codes read by getColumnType. Among the shown methods, only clear changes this
	 * map.
	 */
	protected DataMap<String, Integer> _type    = new UnSynchronizeDataMap<>();
	/**
	 * Field values keyed by the names given to the setters. A typed null is held as an NValue.
	 */
	protected DataMap<String, Object>  _data    = new UnSynchronizeDataMap<>();
	/**
	 * Names of the fields that have been set, in order of first assignment.
	 */
	protected List<String> _origin = new ArrayList<String>();
	/**
	 * Selected names. They may include "*" and "source:alias" entries, and they shape
	 * getColumnNames, getObject and toPersistence.
	 */
	protected List<String> _column = new ArrayList<String>();
	/**
	 * Connection used by every query. It is shared with clones and replaced by reconnection.
	 */
	protected JDBCObjectIF _jdbc;
	/**
	 * Current filter, or null until getFilter or createNewFilter creates one.
	 */
	protected FilterIF _filter;
}

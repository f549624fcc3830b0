/*
 * Builds the WHERE, GROUP BY and ORDER BY parts of an SQL statement for an entity, and collects
 * positional parameter values alongside the condition text. Each condition method resolves a
 * column name, appends a condition to the pending where text joined by AND, and adds its values to
 * the parameter list in placeholder order. A plain name is escaped through the parent's connection
 * when there is one and is prefixed with the current table. nextEntry moves the pending
 * conditions, parameters and sub-filters into a new Filter kept as an entry, and entries are OR'ed
 * when rendered. Sub-filters from createSubFilter or add(FilterIF) are AND'ed. toWhereString and
 * getParameter walk this tree in the same order so text and values line up, and both turn pending
 * conditions into an entry when entries exist, which changes the state.
 */
package jp.co.fennera.usax.appl.domain.entity.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.database.jdbc.JDBCObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.appl.domain.entity.util.EntityParser;
import jp.co.fennera.usax.util.common.DataMap;
import jp.co.fennera.usax.util.common.Values;

/**
 * Implements the filter, group and order interfaces in one object, so getGroup and getOrder return
 * this same instance and all three views share _current and the child and entry lists.
 */
public class Filter
implements FilterIF,FilterIF.GroupIF,FilterIF.OrderIF
{
	/**
	 * {@inheritDoc}
	 */
	@Override
	public FilterIF createSubFilter()
	{
		// The sub-filter shares the parent entity but has an empty default, so clearFilter on it
		// drops its table prefix. It takes this filter's current table as it stands now.
		FilterIF ret = new Filter(_parent);
		ret.setCurrent(_current);
		// The sub-filter is registered as a child before it is filled, so conditions added to the
		// returned filter later still appear in this filter's text, AND'ed after this filter's own
		// conditions.
		_child.add(ret);
		
		return ret;
	}
	/**
	 * カレントを設定する
	 * 自動付加するカラムにテーブル名を付加する為のもの
	 *  
	 * @param pmName 現在のテーブル
	 */
	@Override
	public void setCurrent(String pmName)
	{
		// Only items added after this call use the new table; text already built keeps the old
		// prefix.
		_current = pmName;
	}
	/**
	 * カレントをクリアする
	 * 自動付加するカラムにテーブル名を付加する為のもの
	 */
	@Override
	public void clearCurrent()
	{
		// The builders treat null and empty alike as no prefix.
		_current = null;
	}
	/**
	 * 直指定
	 * 
	 * @param pmText SQL文(条件のみ
	 */
	@Override
	public void addDirect(String pmText)
	{
		// Every condition, including those built by the other methods, ends here, so successive
		// calls are AND'ed: "A = (?)" followed by "B = (?)" gives "A = (?) AND B = (?)".
		if(_where.length() > 0) _where.append(" AND ");
		// A leading "@" marks a formula, and the rest is converted by EntityParser with the
		// parent's connection. No parameters are added here, so callers must push values onto
		// _parms in the order of their placeholders.
		if(pmText.startsWith("@")){
			_where.append(EntityParser.conversionFormulaString(_parent.getConnection(),pmText.substring(1)));
		} else {
			_where.append(pmText);
		}
	}
	/**
	 * 演算子指定
	 * 
	 * @param pmName 項目名
	 * @param pmType 演算子
	 * @param pmExec 条件内容(?等を指定
	 * @param pmData パラメータの配列
	 */
	@Override
	public void addOperat(String pmName,String pmType,String pmExec,List<Object> pmData)
	{
		StringBuilder temp = new StringBuilder();
		// A null or empty name adds no column, leaving only the operator and the expression.
		if(pmName != null && pmName.length() > 0){
			if(pmName.startsWith("@")){
				JDBCObjectIF jdbc = _parent.getConnection();
				String name = EntityParser.conversionFormulaString(jdbc,pmName.substring(1));
				
				temp.append(name);
			} else {
				JDBCObjectIF jdbc = _parent.getConnection();
				// A qualified name keeps its own prefix: each dot-separated part is escaped on its
				// own and _current is ignored, so "X.A" never becomes "T.X.A".
				if(pmName.contains(".")){
					for(String tmp : pmName.split("\\.")){
						if(temp.length() != 0) temp.append(".");
						
						if(jdbc == null){
							temp.append(tmp);
						} else {
							temp.append(jdbc.escapeKey(tmp));	
						}
					}
				} else {
					String name;
					
					if(jdbc == null){
						name = pmName;
					} else {
						name = jdbc.escapeKey(pmName);
					}
					
					// For example, with _current "T", no connection and name "A", the column is
					// written "T.A".
					if(_current == null || _current.length() == 0){
						temp.append(name);
					} else {
						String base;
						
						if(jdbc == null){
							base = _current;
						} else {
							base = jdbc.escapeKey(_current);
						}
						temp.append(base).append(".").append(name);
					}
				}
			}
		}
		// Values are added before the text, in the order given, and must match the placeholders in
		// pmExec.
		if(pmData != null) _parms.addAll(pmData);
		
		temp.append(" ").append(pmType);
		// pmExec always passes through the formula conversion, with or without "@", and is wrapped
		// in brackets to give "column operator (expression)".
		temp.append(" (").append(EntityParser.conversionFormulaString(_parent.getConnection(),pmExec)).append(")");
		addDirect(temp.toString());
	}
	/**
	 * 演算子指定
	 * 
	 * @param pmName 項目名
	 * @param pmType 演算子
	 * @param pmExec 条件内容(?等を指定
	 * @param pmData パラメータの配列
	 */
	@Override
	public void addOperat(String pmName,String pmType,String pmExec,Object[] pmData)
	{
		ArrayList<Object> parm;
		
		// A null array stays null, so no parameters are added. Otherwise the elements are copied
		// in order, nulls included.
		if(pmData == null){
			parm = null;
		} else {
			parm = new ArrayList<Object>(pmData.length);
			Collections.addAll(parm,pmData);
		}
		addOperat(pmName,pmType,pmExec,parm);
	}
	/**
	 * 任意指定
	 * 
	 * @param pmName 項目名
	 * @param pmType 演算子
	 * @param pmData (パラメータ
	 */
	@Override
	public void addCustom(String pmName,String pmType,Object pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		
		// Unlike addOperat, this method requires a column.
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		} else {
			if(pmName.startsWith("@")){
				String name = EntityParser.conversionFormulaString(jdbc,pmName.substring(1));
				
				temp.append(name);
			} else if(pmName.contains(".")){
				for(String tmp : pmName.split("\\.")){
					if(temp.length() != 0) temp.append(".");
					
					if(jdbc == null){
						temp.append(tmp);
					} else {
						temp.append(jdbc.escapeKey(tmp));	
					}
				}
			} else {
				String name;
				
				if(jdbc == null){
					name = pmName;
				} else {
					name = jdbc.escapeKey(pmName);
				}
				
				if(_current == null || _current.length() == 0){
					temp.append(name);
				} else {
					String base;
					
					if(jdbc == null){
						base = _current;
					} else {
						base = jdbc.escapeKey(_current);
					}
					temp.append(base).append(".").append(name);
				}
			}
			// A null value or a Values.NValue binds nothing: "=" becomes IS NULL, "!=" and "<>"
			// become IS NOT NULL, and any other operator gets a literal, so ">=" gives "A
			// >=(NULL)".
			if(pmData == null || pmData instanceof Values.NValue){
				switch(pmType){
					case "=":
					case "!=":
					case "<>":
						if("=".equals(pmType)){
							temp.append(" IS NULL");
						} else {
							temp.append(" IS NOT NULL");
						}
						break;
					default:
						temp.append(" ").append(pmType).append("(NULL)");
						break;
				}
			} else {
				// A string is checked in trimmed, upper-case form. If EntityParser.isFunction
				// accepts it, that form (converted by the connection when present) is written
				// inline with no parameter. Otherwise the original untrimmed value is bound, so
				// "abc" gives "A = (?)" with parameter "abc".
				if(pmData instanceof String){
					String tmp = ((String)pmData).trim().toUpperCase();
					if(EntityParser.isFunction(tmp)){
						if(jdbc != null) tmp = jdbc.conversionText(tmp);
						
						temp.append(" ").append(pmType).append(" (").append(tmp).append(")");
					} else {
						temp.append(" ").append(pmType).append(" (?)");
						_parms.add(pmData);
					}
				} else {
					// Any other object is bound as is.
					temp.append(" ").append(pmType).append(" (?)");
					_parms.add(pmData);
				}
			}
			addDirect(temp.toString());
		}
	}
	/**
	 * 範囲外指定
	 * 
	 * @param pmName 項目一覧
	 * @param pmDat1 範囲開始
	 * @param pmDat2 範囲包括(終了
	 */
	@Override
	public void notRange(String pmName,Object pmDat1,Object pmDat2)
	{
		// Each bound is optional, and a null bound adds nothing. The two parts are OR'ed in a
		// sub-filter, so for example notRange("N",1,5) gives "((N < 1) OR (N > 5))".
		if(pmDat1 == null && pmDat2 == null) return;
		// The bounds go into a child sub-filter, so their OR stays bracketed and is AND'ed with
		// this filter's other conditions.
		FilterIF sub = createSubFilter();
		if(pmDat1 != null) sub.addDearth(pmName,pmDat1);
		// This moves the lower bound into the sub-filter's first entry, so the upper bound becomes
		// a second, OR'ed entry. With no lower bound the sub-filter is empty, this call does
		// nothing, and the upper bound stands alone.
		sub.nextEntry();
		if(pmDat2 != null) sub.addExcess(pmName,pmDat2);
	}
	/**
	 * 範囲指定
	 * 
	 * @param pmName 項目一覧
	 * @param pmDat1 範囲開始
	 * @param pmDat2 範囲包括(終了
	 */
	@Override
	public void addRange(String pmName,Object pmDat1,Object pmDat2)
	{
		// Both bounds are inclusive and are added as two AND'ed conditions. A null bound is
		// skipped, so addRange("N",1,null) gives only "N >= (?)".
		if(pmDat1 != null) addCustom(pmName,">=",pmDat1);
		if(pmDat2 != null) addCustom(pmName,"<=",pmDat2);
	}
	/**
	 * NOT LIKEでのみの複数選択(後方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notRLikes(String pmName,List<String> pmData)
	{
		// An empty list returns before the column is checked, so an empty name throws nothing
		// here.
		if(pmData == null || pmData.size() == 0) return;
		
		notRLikes(pmName,pmData.toArray());
	}
	/**
	 * NOT LIKEでのみの複数選択(後方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notRLikes(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		// Data is checked before the name, so empty data returns quietly even when the column is
		// empty; the other list builders below share this order.
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		// Column resolution matches addCustom: a formula for "@", per-part escaping for dotted
		// names, and otherwise the escaped name with the escaped current table in front.
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		// The values are AND'ed within one bracket, so no value may match. A null value gives "IS
		// NOT NULL" and no parameter. For example, {"a",null} gives "(N NOT LIKE ? AND N IS NOT
		// NULL)" with parameter "%a".
		for(int i = 0,len = pmData.length;i < len;i++){
			if(i > 0) temp.append(" AND ");
			
			if(pmData[i] == null){
				temp.append(name).append(" IS NOT NULL");
			} else {
				temp.append(name).append(" NOT LIKE ?");
				_parms.add("%" + pmData[i]);
			}
		}
		// The whole group is bracketed so that its inner joins stay together when addDirect AND's
		// it to earlier conditions.
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * NOT LIKEでのみの単一選択(後方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notRLike(String pmName,Object pmData)
	{
		// Null means the column must not be null; addCustom with "!=" writes IS NOT NULL.
		if(pmData == null){
			addCustom(pmName,"!=",null);
		} else if(pmData.getClass().isArray()){
			for(Object tmp : (Object[])pmData){
				notRLike(pmName,tmp);
			}
		} else {
			// The pattern is a String, so addCustom also checks it with EntityParser.isFunction
			// before binding it.
			addCustom(pmName,"NOT LIKE","%"+pmData);
		}
	}
	/**
	 * LIKEでのみの複数選択(後方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addRLikes(String pmName,List<String> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		addRLikes(pmName,pmData.toArray());
	}
	/**
	 * LIKEでのみの複数選択(後方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addRLikes(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		// Unlike the NOT form, values are OR'ed and a null means IS NULL. For example, {"a","b"}
		// gives "(N LIKE ? OR N LIKE ?)" with "%a" and "%b", which matches values ending in
		// either.
		for(int i = 0,len = pmData.length;i < len;i++){
			if(i > 0) temp.append(" OR ");
			
			if(pmData[i] == null){
				temp.append(name).append(" IS NULL");
			} else {
				temp.append(name).append(" LIKE ?");
				_parms.add("%" + pmData[i]);
			}
		}
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * LIKEでのみの単一選択(後方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addRLike(String pmName,Object pmData)
	{
		if(pmData == null){
			// Null requires the column to be null.
			addCustom(pmName,"=",null);
		} else if(pmData.getClass().isArray()){
			// Array elements become separate AND'ed conditions, so every pattern must match;
			// addRLikes gives an OR instead.
			for(Object tmp : (Object[])pmData){
				addRLike(pmName,tmp);
			}
		} else {
			addCustom(pmName,"LIKE","%"+pmData);
		}
	}
	/**
	 * NOT LIKEでのみの複数選択(前方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notLLikes(String pmName,List<String> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		notLLikes(pmName,pmData.toArray());
	}
	/**
	 * NOT LIKEでのみの複数選択(前方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notLLikes(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		// Prefix form, AND'ed: each value is bound as value + "%", so {"ab"} gives "(N NOT LIKE
		// ?)" with "ab%".
		for(int i = 0,len = pmData.length;i < len;i++){
			if(i > 0) temp.append(" AND ");
			
			if(pmData[i] == null){
				temp.append(name).append(" IS NOT NULL");
			} else {
				temp.append(name).append(" NOT LIKE ?");
				_parms.add(pmData[i] + "%");
			}
		}
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * NOT LIKEでのみの単一選択(前方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notLLike(String pmName,Object pmData)
	{
		if(pmData == null){
			addCustom(pmName,"!=",null);
		} else if(pmData.getClass().isArray()){
			for(Object tmp : (Object[])pmData){
				notLLike(pmName,tmp);
			}
		} else {
			// The value followed by "%" excludes values starting with it.
			addCustom(pmName,"NOT LIKE",pmData + "%");
		}
	}
	/**
	 * LIKEでのみの複数選択(前方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLLikes(String pmName,List<String> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		addLLikes(pmName,pmData.toArray());
	}
	/**
	 * LIKEでのみの複数選択(前方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLLikes(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		// Prefix matches are OR'ed. For example, {"ab",null} gives "(N LIKE ? OR N IS NULL)" with
		// the single parameter "ab%".
		for(int i = 0,len = pmData.length;i < len;i++){
			if(i > 0) temp.append(" OR ");
			
			if(pmData[i] == null){
				temp.append(name).append(" IS NULL");
			} else {
				temp.append(name).append(" LIKE ?");
				_parms.add(pmData[i] + "%");
			}
		}
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * LIKEでのみの単一選択(前方一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLLike(String pmName,Object pmData)
	{
		if(pmData == null){
			addCustom(pmName,"=",null);
		} else if(pmData.getClass().isArray()){
			for(Object tmp : (Object[])pmData){
				addLLike(pmName,tmp);
			}
		} else {
			// A prefix pattern; array input gives AND'ed conditions, as in addRLike.
			addCustom(pmName,"LIKE",pmData+"%");
		}
	}
	/**
	 * NOT LIKEでのみの複数選択(部分一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notLikes(String pmName,List<String> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		notLikes(pmName,pmData.toArray());
	}
	/**
	 * NOT LIKEでのみの複数選択(部分一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notLikes(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		// Substring form, AND'ed: each value is bound as "%" + value + "%", so the column may
		// contain none of them.
		for(int i = 0,len = pmData.length;i < len;i++){
			if(i > 0) temp.append(" AND ");
			
			if(pmData[i] == null){
				temp.append(name).append(" IS NOT NULL");
			} else {
				temp.append(name).append(" NOT LIKE ?");
				_parms.add("%" + pmData[i] + "%");
			}
		}
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * NOT LIKEでのみの単一選択(部分一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void notLike(String pmName,Object pmData)
	{
		if(pmData == null){
			addCustom(pmName,"!=",null);
		} else if(pmData.getClass().isArray()){
			for(Object tmp : (Object[])pmData){
				notLike(pmName,tmp);
			}
		} else {
			// The pattern wraps the value in "%" on both sides.
			addCustom(pmName,"NOT LIKE","%"+pmData+"%");
		}
	}
	/**
	 * LIKEでのみの複数選択(部分一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLikes(String pmName,List<String> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		addLikes(pmName,pmData.toArray());
	}
	/**
	 * LIKEでのみの複数選択(部分一致
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLikes(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		// Substring matches are OR'ed, so the column need contain only one of the values.
		for(int i = 0,len = pmData.length;i < len;i++){
			if(i > 0) temp.append(" OR ");
			
			if(pmData[i] == null){
				temp.append(name).append(" IS NULL");
			} else {
				temp.append(name).append(" LIKE ?");
				_parms.add("%" + pmData[i] + "%");
			}
		}
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * LIKEでの単一選択
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLike(String pmName,Object pmData)
	{
		if(pmData == null){
			addCustom(pmName,"=",null);
		} else if(pmData.getClass().isArray()){
			for(Object tmp : (Object[])pmData){
				addLike(pmName,tmp);
			}
		} else {
			// A substring pattern. As with the other single forms, null means IS NULL and array
			// elements are AND'ed.
			addCustom(pmName,"LIKE","%"+pmData+"%");
		}
	}
	/**
	 * 以上
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addLarge(String pmName,Object pmData)
	{
		// Inclusive lower bound through addCustom, so a null value gives ">=(NULL)" with no
		// parameter.
		addCustom(pmName,">=",pmData);
	}
	/**
	 * 以下
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addSmall(String pmName,Object pmData)
	{
		addCustom(pmName,"<=",pmData);
	}
	/**
	 * 超える
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addExcess(String pmName,Object pmData)
	{
		addCustom(pmName,">",pmData);
	}
	/**
	 * 未満
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 条件内容
	 */
	@Override
	public void addDearth(String pmName,Object pmData)
	{
		// Strict upper bound; notRange uses it for the lower side of its OR.
		addCustom(pmName,"<",pmData);
	}
	/**
	 * 除外
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 値データ
	 */
	@Override
	public void addOut(String pmName,List<Object> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		addOut(pmName,pmData.toArray());
	}
	/**
	 * 除外
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 値データ
	 */
	@Override
	public void addOut(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		// Empty data returns before the name check, so nothing is added and nothing is thrown.
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		int len = pmData.length;
		// With a formula name and exactly one value the sides swap: the value is bound on the left
		// and tested against the converted formula F, giving "(? NOT IN (F))".
		if(pmName.startsWith("@") && len == 1){
			temp.append("?").append(" NOT IN (").append(name).append(")");
			_parms.add(pmData[0]);
		} else {
			temp.append(name).append(" NOT IN (");
			
			for(int i = 0;i < len;i++){
				if(i > 0) temp.append(", ");
				
				// A null element is written as a literal NULL and binds nothing, so {1,null} gives
				// "(A NOT IN (?, NULL))" with the parameter list [1].
				if(pmData[i] == null){
					temp.append("NULL");
				} else {
					temp.append("?");
					_parms.add(pmData[i]);
				}
			}
			temp.append(")");
		}
		
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * 含む(IN句
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 値データ
	 */
	@Override
	public void addIn(String pmName,List<Object> pmData)
	{
		if(pmData == null || pmData.size() == 0) return;
		
		addIn(pmName,pmData.toArray());
	}
	/**
	 * 含む(IN句
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 値データ
	 */
	@Override
	public void addIn(String pmName,Object[] pmData)
	{
		StringBuilder temp = new StringBuilder();
		JDBCObjectIF jdbc = _parent.getConnection();
		StringBuilder name = new StringBuilder();
		
		if(pmData == null || pmData.length == 0) return;
		if(pmName == null || pmName.length() == 0){
			throw new IllegalArgumentException("column is empty");
		}
		
		if(pmName.startsWith("@")){
			name = new StringBuilder(EntityParser.conversionFormulaString(_parent.getConnection(),pmName.substring(1)));
		} else if(pmName.contains(".")){
			for(String tmp : pmName.split("\\.")){
				if(name.length() != 0) name.append(".");
				
				if(jdbc == null){
					name.append(tmp);
				} else {
					name.append(jdbc.escapeKey(tmp));	
				}
			}
		} else {
			if(jdbc == null){
				name = new StringBuilder(pmName);
			} else {
				name = new StringBuilder(jdbc.escapeKey(pmName));
			}
			
			if(_current != null && _current.length() != 0){
				String base;
				
				if(jdbc == null){
					base = _current;
				} else {
					base = jdbc.escapeKey(_current);
				}
				
				name.insert(0,base + ".");
			}
		}
		
		int len = pmData.length;
		// As in addOut, a formula with one value puts the bound value on the left, giving "(? IN
		// (F))".
		if(pmName.startsWith("@") && len == 1){
			temp.append("?").append(" IN (").append(name).append(")");
			_parms.add(pmData[0]);
		} else {
			temp.append(name).append(" IN (");
			
			for(int i = 0;i < len;i++){
				if(i > 0) temp.append(", ");
				
				// For example, {1,null,2} gives "(A IN (?, NULL, ?))" with the parameter list [1,
				// 2].
				if(pmData[i] == null){
					temp.append("NULL");
				} else {
					temp.append("?");
					_parms.add(pmData[i]);
				}
			}
			temp.append(")");
		}
		
		addDirect(temp.insert(0,"(").append(")").toString());
	}
	/**
	 * 等しくない
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 値データ(配列の場合は除外
	 */
	@Override
	public void not(String pmName,Object pmData)
	{
		// Null gives IS NOT NULL, and an array is passed whole to addOut as one NOT IN list.
		if(pmData == null){
			addCustom(pmName,"<>",null);
		} else if(pmData.getClass().isArray()){
			addOut(pmName,(Object[])pmData);
		} else {
			if(pmName == null || pmName.length() == 0){
				throw new IllegalArgumentException("column is empty");
			} else {
				addCustom(pmName,"<>",pmData);
			}
		}
	}
	/**
	 * 等しい
	 * 
	 * @param pmName 項目一覧
	 * @param pmData 値データ
	 */
	@Override
	public void add(String pmName,Object pmData)
	{
		if(pmData == null){
			addCustom(pmName,"=",null);
		} else if(pmData.getClass().isArray()){
			for(Object tmp : (Object[])pmData){
				add(pmName,tmp);
			}
		} else {
			if(pmName == null || pmName.length() == 0){
				throw new IllegalArgumentException("column is empty");
			} else {
				addCustom(pmName,"=",pmData);
			}
		}
	}
	/**
	 * FILTERオブジェクトのマージ
	 * 
	 * @param pmObje FILTERオブジェクト
	 */
	@Override
	public void add(FilterIF pmObje)
	{
		// The filter is kept by reference as a child. Its text is AND'ed after this filter's own
		// text, and its parameters come after this filter's entries' parameters.
		_child.add(pmObje);
	}
	/**
	 * 条件の全てを消去
	 * 
	 */
	@Override
	public void clearFilter()
	{
		// Group, order and the condition map survive. _current goes back to the constructor's
		// default, not to null.
		_where = new StringBuilder();
		_parms.clear();
		_entry.clear();
		_child.clear();
		_current = _default;
	}
	/**
	 * ENTRYに追加
	 */
	@Override
	public void nextEntry()
	{
		// This runs when there is pending text, any child or any existing entry, so calling it
		// again straight after a call appends an entry with no conditions.
		if(_where.length() > 0 || _entry.size() != 0 || _child.size() != 0){
			// The snapshot is a new Filter that receives the where text, children and parameters,
			// but not the group, order or current table.
			Filter obje = new Filter(_parent,_default);
			
			obje._where.append(_where.toString());
			obje._child.addAll(_child);
			obje._parms.addAll(_parms);
			
			// Pending state is cleared after the copy so that the next conditions start a new OR
			// alternative; existing entries are kept.
			_where = new StringBuilder();
			_parms.clear();
			_child.clear();
			_entry.add(obje);
		}
	}
	/**
	 * {@inheritDoc}
	 */
	@Override
	public Map<String, Object> getConditionMap()
	{
		// Returns the map itself, not a copy.
		return _condition;
	}
	/**
	 * パラメータの取得
	 * 
	 * @return パラメータ
	 */
	@Override
	public List<Object> getParameter()
	{
		// Collects this filter's own parameters first, then each entry's, then each child's, the
		// order in which toWhereString writes their placeholders. As there, pending conditions
		// beside entries first become the last entry.
		if(_entry.size() > 0 && _where.length() > 0) nextEntry();
		List<Object> data = new ArrayList<Object>(_parms);
		
		for(FilterIF part : _entry){
			List<Object> temp = part.getParameter();
			
			data.addAll(temp);
		}
		for(FilterIF part : _child){
			List<Object> temp = part.getParameter();
			
			data.addAll(temp);
		}
		
		return data;
	}
	/**
	 * 集約オブジェクト取得
	 * 
	 * @return GROUP情報
	 */
	@Override
	public GroupIF getGroup()
	{
		// Returns this filter, so group items share its current table, children and entries.
		return this;
	}
	/**
	 * 順序オブジェクト取得
	 * 
	 * @return ORDER情報
	 */
	@Override
	public OrderIF getOrder()
	{
		return this;
	}
	/**
	 * 実行可能文字列生成(WHERE以降
	 * 
	 * @return 実行可能文字列
	 */
	@Override
	public String toWhereString()
	{
		StringBuilder text = new StringBuilder();
		
		// Besides the where text, any pending children move into the new last entry, so they are
		// rendered inside that OR alternative rather than AND'ed at this level.
		if(_entry.size() > 0 && _where.length() > 0) nextEntry();
		
		// Own text and entries are exclusive here: entries render only when the where text is
		// empty, and the call above ensures that whenever entries exist.
		if(_where.length() > 0){
			text.append("(").append(_where.toString().trim()).append(")");
		} else {
			int entry = _entry.size();
			if(entry > 0){
				if(text.length() > 0) text.append(" AND ");
				text.append("(");
				// Entries are OR'ed inside one bracket. For example, add("A",1), nextEntry(),
				// add("B",2) gives "((A = (?)) OR (B = (?)))" with the parameter list [1, 2].
				for(int i = 0;i < entry;i++){
					String temp = _entry.get(i).toWhereString();
					if(temp.length() > 0){
						if(i > 0) text.append(" OR ");
						text.append(temp);
					}
				}
				text.append(")");
			}
		}
		
		int child = _child.size();
		if(child > 0){
			if(text.length() > 0) text.append(" AND ");
			text.append("(");
			// Children follow with AND: own text "A = (?)" plus a child holding "B > (?)" gives
			// "(A = (?)) AND ((B > (?)))".
			for(int i = 0;i < _child.size();i++){
				String temp = _child.get(i).toWhereString();
				if(temp.length() > 0){
					if(i > 0) text.append(" AND ");
					text.append(temp);
				}
			}
			text.append(")");
		}
		
		return text.toString().trim();
	}

	@Override
	public List<Map<String,String>> getGroupList()
	{
		// Returns the live list of maps keyed CURRENT and COLUMN.
		return _group;
	}

	@Override
	public void addGroup(String pmTable,String pmField)
	{
		Map<String,String> conf = new DataMap.UnSynchronizeDataMap();
		
		// An empty table falls back to _current at call time. With neither, no CURRENT key is
		// stored and the column is written unqualified.
		if(pmTable == null || pmTable.length() == 0){
			if(_current != null && _current.length() != 0) conf.put("CURRENT",_current);
		} else {
			conf.put("CURRENT",pmTable);
		}
		// The column is checked after the table, and a failure stores nothing.
		if(pmField == null || pmField.length() == 0){
			throw new IllegalArgumentException("column is empty");
		} else {
			conf.put("COLUMN",pmField);
			_group.add(conf);
		}
	}
	@Override
	public void addGroup(String pmField)
	{
		addGroup(null,pmField);
	}
	@Override
	public void clearGroup()
	{
		_group.clear();
	}
	
	@Override
	public String toGroupString()
	{
		StringBuilder text = new StringBuilder();
		
		if(_group.size() != 0){
			for(Map<String,String> conf : _group){
				String base = conf.get("CURRENT");
				String name = conf.get("COLUMN");
				
				if("*".equals(name)){
					// A "*" column is written bare and is allowed only when nothing has been
					// written before it.
					if(text.length() > 0) throw new UnsupportedOperationException("集約指定に*(DISTINCT)を使用した場合は他の項目の指定は行わないでください");
					text.append(name);
				} else {
					if(text.length() > 0) text.append(",");
					
					if(base != null){
						// This calls escapeKey with no null check, unlike the condition builders,
						// so a connection must exist whenever group items are present.
						text.append(_parent.getConnection().escapeKey(base));
						text.append(".");
					}
					text.append(_parent.getConnection().escapeKey(name));
				}
			}
		}
		// Children's groups come before the entries' groups, the reverse of the parameter order,
		// each joined with a comma.
		for(FilterIF part : _child){
			String temp = part.getGroup().toGroupString();
			if(temp.length() > 0){
				if(text.length() > 0) text.append(",");
				text.append(temp);
			}
		}
		for(FilterIF part : _entry){
			String temp = part.getGroup().toGroupString();
			if(temp.length() > 0){
				if(text.length() > 0) text.append(",");
				text.append(temp);
			}
		}
		return text.toString().trim();
	}

	@Override
	public List<Map<String,String>> getOrderList()
	{
		return _order;
	}

	@Override
	public void addDecOrder(String pmTable,String pmField)
	{
		Map<String,String> conf = new DataMap.UnSynchronizeDataMap();
		
		if(pmTable == null || pmTable.length() == 0){
			if(_current != null && _current.length() != 0) conf.put("CURRENT",_current);
		} else {
			conf.put("CURRENT",pmTable);
		}
		if(pmField == null || pmField.length() == 0){
			throw new IllegalArgumentException("column is empty");
		} else {
			conf.put("COLUMN",pmField);
			// SORT is written verbatim after the column by toOrderString.
			conf.put("SORT","desc");
			_order.add(conf);
		}
	}
	
	@Override
	public void addDecOrder(String pmName)
	{
		// Splits at the last dot, so "S.T.A" orders by column "A" of table "S.T". With no dot, the
		// current table applies.
		int index = pmName.lastIndexOf(".");
		
		if(index == -1){
			addDecOrder(null,pmName);
		} else {
			addDecOrder(pmName.substring(0,index),pmName.substring(index+1));
		}
	}

	@Override
	public void addAscOrder(String pmTable,String pmField)
	{
		Map<String,String> conf = new DataMap.UnSynchronizeDataMap();
		
		if(pmTable == null || pmTable.length() == 0){
			if(_current != null && _current.length() != 0) conf.put("CURRENT",_current);
		} else {
			conf.put("CURRENT",pmTable);
		}
		if(pmField == null || pmField.length() == 0){
			throw new IllegalArgumentException("column is empty");
		} else {
			conf.put("COLUMN",pmField);
			// Same handling as addDecOrder with an ascending sort.
			conf.put("SORT","asc");
			_order.add(conf);
		}
	}
	
	@Override
	public void addAscOrder(String pmName)
	{
		int index = pmName.lastIndexOf(".");
		
		if(index == -1){
			addAscOrder(null,pmName);
		} else {
			addAscOrder(pmName.substring(0,index),pmName.substring(index+1));
		}
	}
	
	@Override
	public void clearOrder()
	{
		_order.clear();
	}

	@Override
	public String toOrderString()
	{
		StringBuilder text = new StringBuilder();
		
		if(_order.size() != 0){
			for(Map<String,String> conf : _order){
				String base = conf.get("CURRENT");
				String name = conf.get("COLUMN");
				String type = conf.get("SORT");
				
				// Each item renders as the escaped table, a dot, the escaped column, a space and
				// its SORT text, and items are joined by commas with no spaces.
				if(text.length() > 0) text.append(",");
				
				if(base != null){
					text.append(_parent.getConnection().escapeKey(base));
					text.append(".");
				}
				text.append(_parent.getConnection().escapeKey(name));
				text.append(" ");
				text.append(type);
			}
		}
		// As with groups, children's orders come before the entries' orders.
		for(FilterIF part : _child){
			String temp = part.getOrder().toOrderString();
			if(temp.length() > 0){
				if(text.length() > 0) text.append(",");
				text.append(temp);
			}
		}
		for(FilterIF part : _entry){
			String temp = part.getOrder().toOrderString();
			if(temp.length() > 0){
				if(text.length() > 0) text.append(",");
				text.append(temp);
			}
		}
		return text.toString().trim();
	}

	@Override
	public FilterIF clone()
	throws CloneNotSupportedException
	{
		// super.clone copies every field by reference, including _parent, _default and _current.
		// The lines below give the clone its own where builder and a DataMapUtil.copy result for
		// each list and map, so the clone's text can grow without changing this filter.
		Filter ret = (Filter)super.clone();
		
		ret._group = DataMap.DataMapUtil.copy(_group);
		ret._order = DataMap.DataMapUtil.copy(_order);
		ret._where = new StringBuilder(_where);
		ret._entry = DataMap.DataMapUtil.copy(_entry);
		ret._child = DataMap.DataMapUtil.copy(_child);
		ret._condition = DataMap.DataMapUtil.copy(_condition);
		ret._parms = DataMap.DataMapUtil.copy(_parms);
		
		return ret;
	}
	/**
	 * pmBase is not applied yet: _current starts null, and only clearFilter sets it to pmBase.
	 */
	public Filter(EntityObjectIF pmObje,String pmBase)
	{
		_parent = pmObje;
		_default = pmBase;
		_current = null;
	}
	public Filter(EntityObjectIF pmObje)
	{
		// An empty default means clearFilter leaves no table prefix.
		this(pmObje,"");
	}
	/**
	 * Alternatives made by nextEntry, OR'ed together in toWhereString.
	 */
	private List<FilterIF> _entry = new ArrayList<FilterIF>();
	/**
	 * Sub-filters AND'ed after this filter's own conditions or entries.
	 */
	private List<FilterIF> _child = new ArrayList<FilterIF>();
	/**
	 * Values for the placeholders in _where, in the order the placeholders appear.
	 */
	private List<Object> _parms = new ArrayList<Object>();
	
	/**
	 * Returned by getConditionMap and copied by clone; no builder here writes to it.
	 */
	private Map<String,Object> _condition = new DataMap.UnSynchronizeDataMap();
	
	/**
	 * Maps with an optional CURRENT table and a COLUMN, rendered by toGroupString.
	 */
	private List<Map<String,String>> _group = new ArrayList<Map<String,String>>();
	/**
	 * Like _group, plus a SORT of "asc" or "desc".
	 */
	private List<Map<String,String>> _order = new ArrayList<Map<String,String>>();
	
	/**
	 * Pending conditions joined by AND; nextEntry moves this text into an entry and starts a new
	 * builder.
	 */
	private StringBuilder _where = new StringBuilder();
	/**
	 * Supplies the connection for escaping and formula conversion. The condition builders accept a
	 * null connection and then leave names unescaped.
	 */
	private final EntityObjectIF _parent;
	private final String _default;
	/**
	 * Table prefix for unqualified column names; null or empty means no prefix.
	 */
	private String _current;
}

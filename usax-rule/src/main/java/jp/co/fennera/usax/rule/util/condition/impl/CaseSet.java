/*
 * Combines conditions into one: every condition in the AND group must hold, and if the OR group is
 * not empty, at least one of its members must also hold. andCase and entryCase fill the two
 * groups, when evaluates them, and toString renders them as text.
 */
package jp.co.fennera.usax.rule.util.condition.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.util.condition.CaseIF;

/**
 * 条件セットクラス。<br>
 * AND結合の条件群とOR結合の条件群を保持し、まとめて評価します。
 */
public class CaseSet implements CaseIF {

	/**
	 * 当てはまるかどうかチェックします。<br>
	 */
	@Override
	public boolean when(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmData) throws RuleException {
		
		// With both groups empty the set imposes nothing and always matches.
		if( _case1.size() == 0 && _case2.size() == 0 )
			return true;

		//-------------------------------------------
		//GROUP_ONEすべて満たす状態で、
		//どれか一つでもGROUP_TWOを満たせばTRUE
		//GROUP_ONEが空の場合はGROUP_TWOのみ
		//GROUP_TWOが空の場合はGROUP_ONEのみ
		//-------------------------------------------
		boolean err = false;
		boolean flg = false;
		
		for( CaseIF tmp : _case1 ) {
			if( tmp.when( pmParm, pmRess, pmData ) ){
				if(!err) flg = true;
			}else{
				// The first failing AND condition ends the loop, so no later AND condition and no
				// OR condition is evaluated; for example, AND [true, false] returns false at once.
				flg = false;
				break;
			}
		}
		// An empty AND group leaves flg false, so this size check lets the OR group decide on its
		// own.
		if( flg || _case1.size() == 0 ){
			//GROUP_TWOがある場合はいずれかを満たす必要がある
			if( _case2.size() > 0 ) flg = false;
			for( CaseIF tmp : _case2 ) {
				if( tmp.when( pmParm, pmRess, pmData ) ){
					flg = true;
					break;
				}
			}
		}
		
		//最終結果を返す
		return flg;
	}
	
	/**
	 * 当てはまるかどうかチェックします。<br>
	 */
	@Override
	public boolean when(DataBeanIF pmData) throws RuleException {
		return when( null, null, pmData );
	}
	
	/**
	 * OR結合を指定します。<br>
	 * @param pmCase IFオブジェクト
	 */
	public void entryCase( CaseIF pmCase ){
		_case2.add( pmCase );
	}
	
	/**
	 * AND結合を指定します。<br>
	 * @param pmCase IFオブジェクト
	 */
	public void andCase( CaseIF pmCase ){
		_case1.add( pmCase );
	}
	
	/**
	 * 自分自身を表す文字列を展開して返します。<br>
	 */
	@Override
	public String toString() {

		StringBuilder buff = new StringBuilder();

		int size = _case1.size();
		
		if( size > 0 ){
			if( 1 < size ){ buff.append("("); }
			for( int i=0; i<_case1.size(); i++){
				CaseIF obje = _case1.get( i );
				if( i > 0 ){ buff.append(" AND "); }
				buff.append( obje.toString() );
			}
			if( 1 < size ){ buff.append(")"); }
		}
		
		size = _case2.size();

		// The two groups are appended with no separator between them, so A and B in the AND group
		// with C and D in the OR group print as (A AND B)(C OR D).
		if( _case2.size() > 0 ){
			if( 1 < size ){ buff.append("("); }
			for( int i=0; i<_case2.size(); i++){
				CaseIF obje = _case2.get( i );
				if( i > 0 ){ buff.append(" OR "); }
				buff.append( obje.toString() );
			}
			if( 1 < size ){ buff.append(")"); }
		}
		
		//結果
		return buff.toString();
	}
	
	//条件
	private final List<CaseIF> _case1 = new ArrayList<CaseIF>(); 
	private final List<CaseIF> _case2 = new ArrayList<CaseIF>();
}

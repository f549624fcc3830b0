/*
 * Checks whether data exists by running a fill-type SQL select built from its configuration and
 * testing the result map, then returns that outcome or its negation as the exists setting
 * requires. The constructor fixes the expected outcome once, and each when call runs a new select
 * through check.
 */
package jp.co.fennera.usax.rule.util.condition.impl;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.process.run.RunIF;
import jp.co.fennera.usax.rule.engine.process.run.impl.SQLSelect;
import jp.co.fennera.usax.rule.util.condition.CaseIF;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * データ存在チェック条件。<br>
 * <pre>
 *   exists : true|false (未設定または"1"の場合はtrue)
 *       id : ID
 *   entity : エンティティ名
 *           (★IDが未設定の場合エンティティをIDとして設定されます)
 * </pre>
 * その他の設定は取得処理へそのまま渡されます。
 */
public class CaseDataExists implements CaseIF {

	/**
	 * 当てはまるかどうかチェックします。<br>
	 */
	@Override
	public boolean when(Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmData) throws RuleException {
		// When _case is true the condition holds if data is found; when it is false the condition
		// holds only if nothing is found.
		if( _case ){
			return check(pmParm, pmRess, pmData);
		}else{
			return !(check( pmParm, pmRess, pmData));
		}
	}

	/**
	 * 当てはまるかどうかチェックします。<br>
	 */
	@Override
	public boolean when(DataBeanIF pmData) throws RuleException {
		// Both maps are null here, so check creates new maps and the select results are not kept
		// for the caller.
		return when( null, null, pmData );
	}
	
	/**
	 * 自分自身を表す文字列を展開して返します。<br>
	 */
	@Override
	public String toString() {
		return String.valueOf( _conf );
	}

	/**
	 * コンストラクタ
	 * @param pmConf 設定
	 * @throws RuleException 変換例外
	 */
	public CaseDataExists( Map<String, Object> pmConf ) throws RuleException{

		String exists = (String)pmConf.get("exists");
		
		try{
			if( exists == null || exists.length() == 0 || "1".equals(exists) ){ 
				_case = true;
			}else{
				// Boolean.valueOf gives true only for the text "true" in any letter case, so any
				// other text, such as "no", sets the condition to expect that no data exists.
				_case = Boolean.valueOf( exists.toLowerCase() );
			}
		}catch( Exception ex ){
			throw new RuleException( "[実装の問題]データ存在チェックのexistsはtrue|falseで指定してください　- " + exists );
		}
		
		_conf = pmConf;
	}
	
	/**
	 * データ存在チェック。<br>
	 * @param pmParm パラメータ
	 * @param pmRess 結果
	 * @param pmBean データ
	 * @return 結果
	 * @throws RuleException 実行例外
	 */
	private boolean check( Map<String, Object> pmParm, Map<String, Object> pmRess, DataBeanIF pmBean ) throws RuleException{

		Map<String, Object> conf = new DataMap.UnSynchronizeDataMap( _conf );
		
		//-------------------------------------------
		//取得
		//-------------------------------------------
		String id = (String)conf.get("id");
		// With no id configured, the entity name becomes the id passed to the select and the key
		// read back from the result map.
		if( id == null || id.length() == 0 ){
			id = (String)conf.get("entity");
		}
		
		conf.put( "type", "fill" );
		conf.put( "id", id );
		
		RunIF run = new SQLSelect( conf );
		Map<String, Object> parm = ( pmParm == null ) ? ( new DataMap.UnSynchronizeDataMap() ) : ( pmParm );
		Map<String, Object> ress = ( pmRess == null ) ? ( new DataMap.UnSynchronizeDataMap() ) : ( pmRess );

		//実行
		run.execute( parm, ress, pmBean );
		
		//結果判定
		if( ress.get( id ) != null )
			return true;
			
		return false;
	}
	
	//設定
	private Map<String, Object> _conf;
	//条件
	private boolean _case;
}

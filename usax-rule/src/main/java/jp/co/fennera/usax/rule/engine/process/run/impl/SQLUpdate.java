/*
 * Runs one rule-driven update: connect reads the rule map's formula, value, exclusion, join, link,
 * where and id entries. It registers outer joins, equi-joins and filter groups on the inherited
 * entity, maps the values to set, and then calls the entity's update. Each join, link, where group
 * and value entry is skipped unless RuleUtil.isAliveCommand accepts it against the current
 * parameters, response and bean. The update count is stored in the response. When an exclusion
 * setting is still set, a count of zero or less becomes error COM8000 and stops the engine with
 * RuleEngine.Break.
 */
package jp.co.fennera.usax.rule.engine.process.run.impl;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.entity.FilterIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.impl.RuleEngine;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.util.common.DataMap;

/**
 * ルールエンジンデータ更新命令
 */
public class SQLUpdate extends AbstractSQLView {
	
	public SQLUpdate( Map<String,Object> pmRule ) throws RuleException {
		super( pmRule );
	}
	
	/**
	 * Builds the statement in a fixed order (joins, links, filters, then values) before update
	 * runs, and returns true when neither an exception nor a Break occurs. At least one of formula
	 * or value must be present. Any exception raised inside the try reaches the caller wrapped in
	 * a RuleException, including the IllegalArgumentException checks thrown here.
	 */
	@Override
	@SuppressWarnings("unchecked")
	protected boolean connect() throws RuleException {
		Map<String,Object> parm	= super.getParameter();
		Map<String,Object> ress	= super.getResponse();
		DataBeanIF			bean	= super.getBean();
		String	exclusion;
		int	result;
		try {
			List<Map<String,Object>>	form;
			List<Map<String,Object>>	vals;
			try {
				form	= (List<Map<String,Object>> )_rule.get( "formula" );
			} catch( ClassCastException e ) {	
				throw new IllegalArgumentException( "[実装の問題]formulaの定義が正しくない - "+_rule, e );
			}
			try {
				vals	= (List<Map<String,Object>> )_rule.get( "value" );
			} catch( Exception e ) {	
				throw new IllegalArgumentException( "[実装の問題]valueの定義が正しくない - "+_rule, e );
			}
			if( form == null && vals == null ) {
				throw new IllegalArgumentException( "[実装の問題]updateの実行にはvalueまたはformulaタグは必須です" );
			}
			
			exclusion	= (String )_rule.get( "exclusion" );
			
			//	外部結合の設定
			List<Map<String,Object>>	join;
			String	jnSchema;
			String	jnEntity;
			String	jnType;
			String	jnBase;
			String	jnKeys;
			
			try {
				join	= (List<Map<String,Object>> )_rule.get( "join" );
			} catch( ClassCastException e ) {	
				throw new IllegalArgumentException( "[実装の問題]外部結合の設定が正しくない - "+_rule, e );
			}
			if( join != null ) {
				try {
					for( Map<String,Object>	temp:join ) {
						if( !RuleUtil.isAliveCommand( temp,  parm, ress, bean ) ) {
							continue;
						}
						jnSchema= (String )temp.get( "schema" );
						jnEntity= (String )temp.get( "entity" );
						jnBase	= (String )temp.get( "base" );
						jnKeys	= (String )temp.get( "keys" );
						jnType	= (String )temp.get( "type" );
						// An outer join must name its keys, and "a,b" is split into the two keys a
						// and b.
						if( jnKeys == null || jnKeys.trim().length() == 0 ) {
							throw new RuleException( "[実装の問題]外部結合の結合キー(keys)は必須です - "+join );
						}
						super.addJoinEntity( jnSchema, jnEntity, jnType, jnBase, jnKeys.split(",") );
					}
				} catch( Exception e ) {
					throw new IllegalArgumentException( "[実装の問題]join定義が正しくない - "+_rule, e );
				}
			}
			
			//	等結合の設定
			List<Map<String,Object>>	link;
			try {
				link	= (List<Map<String,Object>> )_rule.get( "link" );
			} catch( ClassCastException e ) {	
				throw new IllegalArgumentException( "[実装の問題]等結合の設定が正しくない - "+_rule, e );
			}
			
			if( link != null ) {
				String	lnSchema;
				String	lnEntity;
				String	lnKeys;
				String	lnBase;
				
				try {
					for( Map<String,Object>	temp:link ) {
						if( !RuleUtil.isAliveCommand( temp,  parm, ress, bean ) ) {
							continue;
						}
						lnSchema= (String )temp.get( "schema" );
						lnEntity= (String )temp.get( "entity" );
						lnKeys	= (String )temp.get( "keys" );
						lnBase	= (String )temp.get( "base" );
						// Unlike a join, a link may omit keys, in which case null is passed
						// instead of a split array.
						super.addLinkEntity( lnSchema, lnEntity, lnBase ,lnKeys == null ? null : lnKeys.split(",") );
					}
				} catch( Exception e ) {
					throw new IllegalArgumentException( "[実装の問題]link定義が正しくない - "+_rule, e );
				}
			}
			
			//	抽出条件の編集
			List<List<Map<String,Object>>>	whre;
			try {
				whre	= (List<List<Map<String,Object>>> )_rule.get( "where" );
			} catch( ClassCastException e ) {	
				throw new IllegalArgumentException( "[実装の問題]検索条件の定義が正しくない - "+_rule, e );
			}
			if( whre != null ) {
				FilterIF	filter	= super.getEntity().getFilter();
				int	size	= whre.size();
				
				try {
					for( List<Map<String,Object>>	venn:whre ) {
						if( !RuleUtil.isAliveCommand( venn,  parm, ress, bean ) ) {
							continue;
						}
						for( Map<String,Object>	temp:venn ) {
							// Entries that carry a condition key are never mapped as filters; only
							// the remaining accepted entries of the group are.
							if( temp.containsKey( "condition" ) ) {
								continue;
							}
							if( !RuleUtil.isAliveCommand( temp,  parm, ress, bean ) ) {
								continue;
							}
							super.mappingFilter( temp );
						}
						
						//	排他制御
						if( exclusion != null && (exclusion = exclusion.trim()).length() != 0 ) {
							for( String	treble:exclusion.split(",") ) {
								Map<String,Object>	conf	= new DataMap.UnSynchronizeDataMap();
								String[]	literal	= treble.trim().split(":");
								// "VER" alone gives map VER and key VER, "VER:rev" gives map VER
								// and key rev, and three or more colon parts are rejected.
								if( literal.length == 1 ) {
									literal	= new String[] {literal[0],literal[0]};
								} else
								if( 2 < literal.length ) {
									throw new RuleException( "[実装の問題]exclusionの指定が正しくありません - "+exclusion );
								}
								conf.put( "type", "eq" );
								conf.put( "map", literal[0].trim() );
								conf.put( "key", literal[1].trim() );
								conf.put( "def", "NULL" );
								super.mappingFilter( conf );
							}
						} else
						{
							exclusion	= null;
						}
						
						if( size > 0 ) {
							// nextEntry follows each accepted group, so the next group's filters,
							// including its own exclusion filters, are added after it.
							filter.nextEntry();
						}
					}
				} catch( Exception e ) {
					throw new IllegalArgumentException( "[実装の問題]where定義が正しくない - "+_rule, e );
				}
			}
			
			//	値のマッピング
			if( form != null ) {
				for( Map<String,Object>	temp:form ) {
					if( !RuleUtil.isAliveCommand( temp,  parm, ress, bean ) ) {
						continue;
					}
					// Formula entries must carry a map key, while value entries below are mapped
					// without that check.
					if( !temp.containsKey( "map" ) ) {
						throw new IllegalArgumentException( "[実装の問題]updateのformulaタグはmapの設定が必須です" );
					}
					super.mappingValue( temp );
				}
			}
			
			if( vals != null ) {
				for( Map<String,Object>	temp:vals ) {
					if( !RuleUtil.isAliveCommand( temp,  parm, ress, bean ) ) {
						continue;
					}
					super.mappingValue( temp );
				}
			}
			
			//	エンティティに対してSQLを実行／レスポンスに出力パラメーターを格納する
			//	レスポンスのキー名はidの設定に従う("id")
			String	entity	= super.getEntity().getDomainName();
			String	id		= (String )_rule.get( "id" );
			// With no id, the count is stored under the entity's domain name.
			if( id == null || id.length() == 0 ) {
				id	= entity;
			}
			
			// Every parameter entry is copied into the filter's condition map just before update
			// runs.
			super.getEntity().getFilter().getConditionMap().putAll( parm );
			ress.put( id, (result = super.getEntity().update()) );
		} catch( Exception e ) {
			throw new RuleException( e, "データの更新に失敗しました" );
		}
		//	排他条件付きで更新件数が0件の場合はエラーとして処理を中断する
		if( exclusion != null && result <= 0 ) {
			super.addError( "COM8000", null );
			throw new RuleEngine.Break();
		}
		return true;
	}
}

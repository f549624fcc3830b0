/*
 * Base for converters. Holds the rule map given by setRule, plus the bean and attribute resource
 * captured by the public execute, then hands the property code and text to the subclass hook.
 * Because these are instance fields, each call overwrites the state of the previous call.
 */
package jp.co.fennera.usax.rule.engine.validate.converter;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.validate.ConverterIF;

/**
 * <p><b>JavaBean最速実証IF コンバーター抽象クラス</b><br>
 * <br>
 */
public abstract class AbstractConverter implements ConverterIF
{
	// 設定情報
	protected AttributeResourceIF _resource;
	public final AttributeResourceIF getAttributeResource()
	{
		return( this._resource );
	}

	protected Map<String, Object> _rule;
	/**
	 * getConfList and getConf read the same rule entry with different unchecked casts, so a wrong
	 * shape fails only when the caller uses the result.
	 */
	public final List<Map<String, Object>> getConfList( String pmCode )
	{
		return( (List<Map<String, Object>>)this._rule.get( pmCode ) );
	}
	public final Map<String, String> getConf( String pmCode )
	{
		return( (Map<String, String>)this._rule.get( pmCode ) );
	}
	public final Map<String, Object> getRule()
	{
		return( this._rule );
	}
	@Override
	public final void setRule( Map<String, Object> pmRule )
	{
		this._rule = pmRule;
	}

	// 対象のBean
	protected DataBeanIF _bean;
	public final DataBeanIF getBean()
	{
		return( this._bean );
	}

	/**
	 * 変換処理を実行する
	 *
	 * @param pmBean 実装する主DataBean
	 * @param pmCode 対象プロパティのコード値
	 * @param pmText 文字列化した入力値
	 * @throws RuleException ルール例外
	 */
	@Override
	public final void execute( DataBeanIF pmBean, String pmCode, String pmText )
	throws RuleException
	{
		// The resource and bean must be stored before the hook runs, because subclasses read them
		// through getBean and getAttributeResource.
		this._resource = pmBean.getAttributeResource();
		this._bean = pmBean;
		execute( pmCode, pmText );
	}

	/**
	 * 変換処理を実行する
	 *
	 * @param pmCode 対象プロパティのコード値
	 * @param pmText 文字列化した入力値
	 * @throws RuleException ルール例外
	 */
	protected abstract void execute( String pmCode, String pmText )
	throws RuleException;

	// 他クラスから生成を禁止
	protected AbstractConverter() {}

	/**
	 * デバッガのインターフェイス
	 */
	protected final DebuggerIF log = DebuggerFactory.get();
}

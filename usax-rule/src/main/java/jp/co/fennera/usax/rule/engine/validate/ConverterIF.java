package jp.co.fennera.usax.rule.engine.validate;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * <p><b>JavaBean最速実証IF コンバーターインターフェイス</b><br>
 * 入力値を特定形に整形するConverterを作るとき、本インターフェイスを実装する。
 */
public interface ConverterIF
{
	/**
	 * ルールを設定する
	 * @param pmRule 整形仕様
	 */
	void setRule( Map<String, Object> pmRule );

	/**
	 * 整形処理を行う
	 *
	 * @param pmBean 対象のDataBean
	 * @param pmCode 対象プロパティのコード値
	 * @param pmText 文字列化した入力値
	 * @throws RuleException ルール例外
	 */
	public void execute( DataBeanIF pmBean, String pmCode, String pmText )
		throws RuleException;
}

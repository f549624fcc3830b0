package jp.co.fennera.usax.rule.engine.validate;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 * <p><b>JavaBean最速実証IF バリデータインターフェイス</b><br>
 * 入力値の検査を行うValidatorを作るとき、本インターフェイスを実装する。
 */
public interface ValidatorIF
{

	/**
	 * ルールを設定する
	 * @param pmRule 検証仕様
	 */
	void setRule( Map<String, Object> pmRule );

	/**
	 * 検証処理を行う
	 *
	 * @param pmBean 対象のDataBean
	 * @param pmCode 対象プロパティのコード値
	 * @param pmText 文字列化した入力値
	 * @return true:正常データ / false:異常データ
	 * @throws RuleException ルール例外
	 */
	boolean execute( DataBeanIF pmBean, String pmCode, String pmText )
		throws RuleException;
}

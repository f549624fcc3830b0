/*
 * Looks up message text by code in the inherited map and fills its numbered placeholders from an
 * array. When the code has no entry, the code string itself is used as the template.
 */
package jp.co.fennera.usax.configuration.impl;

import java.util.Map;

import jp.co.fennera.usax.configuration.MessageResourceIF;

/**
 * メッセージ多言語リソース情報
 */
public class MessageResource extends Resource implements MessageResourceIF {

	/**
	 * {@inheritDoc}
	 * 
	 * <pre>
	 * 後尾に置換文字列を指定することが可能。
	 * 置換文字は{index}で示すこと。
	 * ※indexは0から始まる。
	 * 置換文字列は(任意の文字{index})が複数あること。
	 * 
	 * 文字列の長さに依存は無し。
	 * リソースに該当コードが無い場合はコード自体を変換対象とする。
	 * 
	 * 例えば、"リソースの文言は{0}は{1}に変換される。"の形式で、
	 * 第2引数が(0:abcde, 1:12345)の場合「リソースの文言はabcdeは12345に変換される。」となる。
	 * </pre>
	 */
	@Override
	public String get(String pmCode, String[] pmPart) {
		String ret = super.get(pmCode);
		if(ret == null) {
			ret = pmCode;
		}
		return conversion(ret, pmPart);
	}
	
	/**
	 * {@inheritDoc}
	 * 
	 * <pre>
	 * 言語変換されたメッセージに対して{index}の文字列の変換を行う。
	 * robust指定なので文字列の長さをチェックしない。
	 * </pre>
	 */
	@Override
	public String conversion(String pmText, String[] pmPart) {
		String ret = pmText;
		// Each index i replaces every literal "{i}" in turn, so "{0} to {1}" with ("a", null)
		// becomes "a to ". A null text or array returns the text unchanged, and placeholders past
		// the array's end stay as written.
		if(ret != null && pmPart != null) {
			for(int i = 0; i < pmPart.length; i ++) {
				if(pmPart[i] == null) {
					// 置換対象文字列の除去措置
					ret = ret.replace("{" + i + "}", "");
				} else {
					ret = ret.replace("{" + i + "}", pmPart[i]);
				}
			}
		}
		return ret;
	}

	/** INNER構築 */
	public MessageResource(Map<String, String> pmConf) {
		super(pmConf);
	}
}

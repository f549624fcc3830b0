package jp.co.fennera.usax.debug.impl;

/**
 * デバッグ機能の擬似実装クラスです。
 *
 */
public class Dummy extends Debugger {



	/**
	 * 警告書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void warning(Object pmData,Object pmParm){
	}

	/**
	 * 処理情報書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void info(Object pmData,Object pmParm){
	}

	/**
	 * デバッグ情報書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void debug(Object pmData,Object pmParm){
	}
}

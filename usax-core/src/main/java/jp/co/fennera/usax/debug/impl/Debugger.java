package jp.co.fennera.usax.debug.impl;

/**
 * デバッグ機能の擬似実装クラスです。
 *
 */
public class Debugger extends AbstractDebugger{

	/**
	 * 例外書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void exception(Object pmData,Object pmParm){
		// A null stream means the level was turned off in configuration.
		if(_out1 != null){
			_out1.println(createLog(pmData, pmParm));
		}
	}

	/**
	 * 警告書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void warning(Object pmData,Object pmParm){
		if(_out2 != null){
			_out2.println(createLog(pmData, pmParm));
		}
	}

	/**
	 * 処理情報書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void info(Object pmData,Object pmParm){
		if(_out3 != null){
			_out3.println(createLog(pmData,pmParm));
		}
	}

	/**
	 * デバッグ情報書き込みです。
	 * @param pmData 情報
	 * @param pmParm 詳細情報
	 */
	@Override
	public void debug(Object pmData,Object pmParm){
		if(_out4 != null){
			_out4.println(createLog(pmData,pmParm));
		}
	}

}

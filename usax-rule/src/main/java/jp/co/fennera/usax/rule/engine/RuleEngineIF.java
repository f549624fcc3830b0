/*
 * Contract for an engine that runs one business rule against a bean. Parameter and response maps
 * carry data between commands, check and run return true when no error was flagged, and the error
 * and break flags control early stopping.
 */
package jp.co.fennera.usax.rule.engine;

import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;

/**
 *
 * 業務ルール実行IF
 * <p>
 * 業務ルールを記述したものを受け取って実行する<br>
 * ルールに記述されたコマンドを実行するためのルール実行環境を提供することが目的<br>
 * pmRule、pmBeanを引数として生成する<br>
 *  <br>
 *
 * ＜実装の注意＞<br>
 * ・ルールを実行するだけのIF
 * ・実行結果を返す
 *
 * </p>
 */
public interface RuleEngineIF {

	/**
	 * Phase keys: a command map takes part in a phase only when it contains the matching key.
	 */
	final String COMMAND_INITIALIZE = "initialize";
	final String COMMAND_FINALIZE   = "finalize";
	final String COMMAND_CHECK      = "check";
	final String COMMAND_RUN        = "run";
	final String COMMAND_MAPPING    = "mapping";

	/** 受け渡しパラメータ */
	Map<String, Object> getParameter();

	/** 受け渡しレスポンス */
	Map<String, Object> getResponse();

	/** BEAN */
	DataBeanIF getBean();

	/** エラー */
	boolean hasError();
	void setError(boolean pmFlag);

	/** ブレーク */
	void setBreak(boolean pmFlag);

	void clear();

	/** ルールチェック実行 */
	boolean check() throws RuleException;
	/** ルール実行 */
	boolean run() throws RuleException;
}

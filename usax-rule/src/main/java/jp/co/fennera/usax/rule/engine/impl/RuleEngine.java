/*
 * Default engine that runs a rule's command lists phase by phase. check runs the check phase. run
 * runs initialize and finalize on the engine's own bean, and run and mapping on the rule's current
 * target, which control resolves to one bean or to each element of a list. Each phase is a list of
 * groups; a group runs only if RuleUtil.isAliveCommand accepts it, and then each command map
 * holding the phase key goes to cmd, or to map when mapping. Errors and breaks travel through the
 * inherited flags and the Break exception.
 */
package jp.co.fennera.usax.rule.engine.impl;

import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.debug.DebuggerIF;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.RuleResourceIF;
import jp.co.fennera.usax.rule.engine.process.CommandIF;
import jp.co.fennera.usax.rule.engine.process.util.RuleUtil;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.rule.util.MessageUtil;
import jp.co.fennera.usax.util.common.DataMap;

public class RuleEngine
extends AbstractRuleEngine {

	/**
	 * 援用ルール
	 * <p>
	 * ルールに設定されたcheck処理を実行する。
	 * </p>
	 */
	public boolean check()
	throws RuleException {

		log.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		log.info(RuleEngine.class.getName() + "@check", _rule.getCode());
		log.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		// Flags left by an earlier call are reset; because error is cleared first, neither call
		// can throw Break.
		setError(false);
		setBreak(false);

		final List<List<Map<String, Object>>> cmd = _rule.getCheck();

		// A rule with no check commands passes.
		if (cmd == null || cmd.size() == 0) {
			// ルール設定なし
			return true;
		}

		control(cmd, COMMAND_CHECK);

		return !hasError();
	}

	/**
	 * 援用ルール
	 * <p>
	 * ルールに設定された初期化、実行、マッピング、後処理を順に実行する。
	 * </p>
	 */
	public boolean run()
	throws RuleException {

		log.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");
		log.info(RuleEngine.class.getName() + "@run", _rule.getCode());
		log.info("@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@@");

		setError(false);
		setBreak(false);

		List<List<Map<String, Object>>> cmd;

		cmd = _rule.getInitialize();
		if (cmd != null && cmd.size() != 0) {
			// 初期化処理
			log.info("==============================");
			log.info("initialize");
			// Initialize ignores the current attribute and always works on the engine's own bean,
			// with index -1.
			executeRule(cmd, getBean(), COMMAND_INITIALIZE);
			log.info("==============================");
			// An error here skips every later phase, including finalize.
			if (hasError()) return false;
		}

		cmd = _rule.getRun();
		if (cmd != null && cmd.size() != 0) {
			// 業務ルール適用
			log.info("==============================");
			log.info("run");
			control(cmd, COMMAND_RUN);
			log.info("==============================");
			// A failed run phase leaves the bean unmapped and skips finalize.
			if (hasError()) return false;
		}

		cmd = _rule.getMap();
		if (cmd != null && cmd.size() != 0) {
			// マッピング
			log.info("==============================");
			log.info("mapping");
			control(cmd, COMMAND_MAPPING);
			// Mapping has no error check of its own; finalize still runs, and the last return
			// decides the result.
			log.info("==============================");
		}

		cmd = _rule.getFinalize();
		if (cmd != null && cmd.size() != 0) {
			// 後処理
			log.info("==============================");
			log.info("finalize");
			executeRule(cmd, getBean(), COMMAND_FINALIZE);
			log.info("==============================");
			if (hasError()) return false;
		}

		return !hasError();
	}

	/** コンストラクタ */
	public RuleEngine(
		final RuleResourceIF.RuleIF	pmRule,
		final DataBeanIF	pmBean
	) throws RuleException {
		super(pmRule, pmBean);
	}

	// ------------------------------------------------------------------------
	// 援用ルール処理
	//

	/** デバッガー */
	private final DebuggerIF log = DebuggerFactory.get();

	/**
	 * current属性に指定された対象データ処理制御
	 * <p>
	 * current属性に指定された対象データの種類に応じた制御を行なう
	 * Bean -> 指定されたコマンドに対応する業務ルールを実行
	 * List -> Beanとして取得できたものに対して業務ルールを実行
	 *  その他 -> エラー
	 * </p>
	 */
	private void control(
		final List<List<Map<String, Object>>> pmRule,
		final String pmCmd
	) throws RuleException {

		// current names a path on the engine bean; null means the bean itself.
		final String base = _rule.getCurrent();

		Object temp;
		if (base == null) {
			// 指定なし
			temp = getBean();
		} else {
			// current属性指定あり
			temp = getBean().getObject(base);
		}

		// A DataBeanIF is handled as one bean with index -1, even if it is also a list, because
		// this test comes first.
		if (temp instanceof DataBeanIF) { /// BEAN指定の場合１件のみ
			final DataBeanIF bean = (DataBeanIF) temp;

			log.debug("Current", base==null ? "this" : base);

			if (COMMAND_MAPPING.equals(pmCmd)) {
				mappingRule(pmRule, bean, pmCmd);
			} else {
				executeRule(pmRule, bean, pmCmd);
			}
		} else if (temp instanceof ListBeanIF) { /// LIST指定の場合ループ
			final ListBeanIF list = (ListBeanIF) temp;
			final int size = list.getSize();

			log.debug("Current", base);
			log.debug(" L loop", size);

			DataBeanIF sub;
			// Each element gets its list index, so cmd keeps a separate response row per element;
			// a Break caught inside executeRule ends only that element's rules, and the loop moves
			// on to the next element.
			for (int i = 0; i < size; i++) {
				sub = list.get(i);
				if (sub == null) {
					log.info("$" + i, "Beanがnullのためskip");
				} else {
					log.info("$" + i);
					if (COMMAND_MAPPING.equals(pmCmd)) {
						mappingRule(pmRule, sub, pmCmd, i);
					} else {
						executeRule(pmRule, sub, pmCmd, i);
					}
				}
			}
		} else if (temp != null) { /// BEAN、LIST以外の指定の場合エラー
			// A target that is neither a bean nor a list is a configuration error, while a null
			// target runs nothing.
			throw new RuleException("[実装の問題]指定されたcurrentはBeanではありません - " + base);
		} else {
			log.debug("Current", base);
			log.debug(" L nothing");
		}
	}

	/**
	 * 業務ルール設定実行
	 * <p>
	 * ルールごとに適用条件を判定し、
	 * 条件が適合する場合に実際の業務ルールを実行する
	 * </p>
	 * @param pmRule   処理に応じたコマンドのルール
	 * @param pmBean   処理対象データ
	 * @param pmCmd    処理
	 * @param pmIdx    Bean配置index（１件の場合は-1）
	 * @throws RuleException
	 */
	private void executeRule(
		final List<List<Map<String, Object>>> pmRule,
		final DataBeanIF pmBean,
		final String pmCmd,
		final int pmIdx
	) throws RuleException {

		// An empty phase returns before the timer starts.
		if (pmRule == null || pmRule.size() == 0) return;

		final Map<String, Object> parm = getParameter();
		final Map<String, Object> ress = getResponse();
		final int size = (pmRule == null)? 0: pmRule.size();

		try {
			log.startTimer("PROCESS_TIME");
			List<Map<String, Object>> rule;
			// Example: for groups [[a, b], [c]] where isAliveCommand rejects the first group, only
			// c is considered, and only if its map holds the pmCmd key.
			lp: for (int i = 0; i < size; i++) {
				rule = pmRule.get(i);

				// 適用条件判定
				if (!RuleUtil.isAliveCommand(rule, parm, ress, pmBean)) {
					log.debug(" ... skip");
					continue lp;
				}

				// コマンドごとに施策対応
				for (final Map<String, Object> cmd: rule) {
					if (cmd.containsKey(pmCmd)) {
						cmd(cmd, pmBean, pmCmd, pmIdx);
					}
				}
			}
		} catch (final Break wr) {
			// Break is the stop signal thrown by setError or setBreak once both flags are set.
			// Catching it here ends the remaining groups of this phase for this bean, and the call
			// returns normally; the caller sees the failure through hasError, because the error
			// flag stays set.
			log.debug("- Processing Stopped(Break) -");
		} finally {
			// Runs on every exit, including a thrown RuleException.
			log.stopTimer("PROCESS_TIME");
		}
	}
	private void executeRule(
		final List<List<Map<String, Object>>> pmRule,
		final DataBeanIF pmBean,
		final String pmCmd
	) throws RuleException {

		executeRule(pmRule, pmBean, pmCmd, -1);
	}

	/**
	 * Applies the same group filtering as executeRule, but sends commands to map, and does not
	 * catch a Break here.
	 */
	private void mappingRule(
		final List<List<Map<String, Object>>> pmRule,
		final DataBeanIF pmBean,
		final String pmCmd,
		final int pmIdx
	) throws RuleException {

		final Map<String, Object> parm = getParameter();
		final Map<String, Object> ress = getResponse();
		final int size = (pmRule == null)? 0: pmRule.size();
		List<Map<String, Object>> rule;
		lp: for (int i = 0; i < size; i++) {
			rule = pmRule.get(i);

			// 適用条件判定
			if (!RuleUtil.isAliveCommand(rule, parm, ress, pmBean)) {
				log.debug(" ... skip");
				continue lp;
			}

			// コマンドごとに施策対応
			for (final Map<String, Object> cmd: rule) {
				if (cmd.containsKey(pmCmd)) {
					map(cmd, pmBean, pmCmd, pmIdx);
				}
			}
		}
	}
	private void mappingRule(
			final List<List<Map<String, Object>>> pmRule,
			final DataBeanIF pmBean,
			final String pmCmd
	) throws RuleException {

		mappingRule(pmRule, pmBean, pmCmd, -1);
	}

	/**
	 * ルールコマンド施策実行
	 * <p>
	 * 設定されたコマンドを実行クラスにマッピングして実行する
	 * 特殊コマンドとして「break」「error」はエンジンないで処理する
	 * pmRuleは以下のような構造を持つ
	 *  ・key
	 *   現在の処理パターンに応じたコマンド
	 *   COMMAND_INITIALIZE = "initialize";
	 *   COMMAND_FINALIZE   = "finalize";
	 *   COMMAND_CHECK      = "check";
	 *   COMMAND_RUN        = "run";
	 *   COMMAND_MAPPING    = "mapping";
	 *  ・val
	 *   実行するコマンド名（attribute属性で設定された処理実行の実体クラス名を参照する）
	 *  ・その他
	 *   上記で生成した処理クラスの実行時のルールオブジェクト
	 * </p>
	 * @param pmRule   処理に応じたコマンドのルール
	 * @param pmBean   処理対象BEAN
	 * @param pmCmd    処理種別を表すパターン文字列（initialize, check, run, finalize）
	 * @param pmIdx    Bean配置index LISTの場合に設定される（１件の場合は-1が設定される）
	 * @throws RuleException
	 */
	private void cmd(
		final Map<String, Object> pmRule,
		final DataBeanIF pmBean,
		final String pmCmd,
		final int pmIdx
	) throws RuleException {

		final Map<String, Object> parm = getParameter();
		final Map<String, Object> ress = getResponse();

		final String command;
		command = (String) pmRule.get(pmCmd);
		log.debug("# command", pmRule);

		// 特殊コマンド
		switch (command) {
		// break and error are handled inside the engine; each is gated again by the condition on
		// its own command map, on top of the group condition.
		case "break":
			// 評価条件判定
			if (!RuleUtil.isAliveCommand(pmRule, parm, ress, pmBean)) return;
			setBreak(pmRule, pmBean);
			return;
		case "error":
			// 評価条件判定
			if (!RuleUtil.isAliveCommand(pmRule, parm, ress, pmBean)) return;
			setError(pmRule, parm, ress, pmBean);
			return;
		default:
			// rule-command
		}

		// コマンドクラスの生成
		final String commandKey;
		if (COMMAND_CHECK.equals(pmCmd)) {
			// Only the check phase uses the check prefix; initialize, run and finalize all share
			// usax.rule.run, so a check-phase command named len resolves to the attribute
			// usax.rule.check.len.
			commandKey = "usax.rule.check." + command;
		} else {
			// default
			commandKey = "usax.rule.run." + command;
		}
		if (!_attr.hasAttribute(commandKey)) {
			// A command with no configured class is an error rather than being skipped.
			throw new RuleException("[設定の問題]処理クラスを設定してください - " + commandKey);
		}

		// Created outside the try, so creation failures are not wrapped with the rule text.
		final CommandIF cmd = RuleUtil.createCommand(
				pmRule,
				_attr.getAttribute(commandKey).getName());
		try {

			// -1 means a single bean; the command then reads and writes the shared response map
			// directly.
			if (pmIdx == -1) { /// 1 Bean
				// コマンド実行
				if (!cmd.execute(parm, ress, pmBean)) {
					// エラーの場合の処理ルール
					setError(true);
				}
			} else { /// n Bean
				// For a list element, results go to a per-row map stored in the response under the
				// index as a string. For example, index 2 uses key "2", which starts as
				// {@rowindex: "2"}; later commands for the same row reuse it.
				Map<String, Object> data = (Map<String, Object>) ress.get(String.valueOf(pmIdx));
				if (data == null) {
					data = new DataMap.UnSynchronizeDataMap();
					data.put("@rowindex", String.valueOf(pmIdx));
					ress.put(String.valueOf(pmIdx), data);
				}
				// コマンド実行
				if (!cmd.execute(parm, data, pmBean)) {
					// エラーの場合の処理ルール
					setError(true);
				}
			}

		} catch (final Break stop) {
			// ルール実行のブレーク(コマンドからのブレークはエラーとして扱う)
			_error = true;
			// A Break raised by a command, or by setError above, is recorded as an error and
			// passed up to executeRule, which stops the phase.
			throw stop;

		} catch (final Exception wrap) {
			// Any other exception is wrapped with the command map for context.
			throw new RuleException(wrap, "処理クラスの実行に失敗 - " + pmRule);
		}
	}

	/**
	 * ルールコマンドマッピング実行
	 * <p>
	 * 「data」コマンドのみ処理し、map属性（レスポンス値）またはval属性の値を
	 * key属性で指定されたBEANの項目に設定する
	 * pmRuleは以下のような構造を持つ
	 *  ・key
	 *   現在の処理パターンに応じたコマンド
	 *   COMMAND_MAPPING    = "mapping";
	 *  ・その他
	 *   key, map, val 属性
	 * </p>
	 * @param pmRule   処理に応じたコマンドのルール
	 * @param pmBean   処理対象BEAN
	 * @param pmCmd    処理種別を表すパターン文字列（mapping）
	 * @param pmIdx    Bean配置index LISTの場合に設定される（１件の場合は-1が設定される）
	 * @throws RuleException
	 */
	private void map(
		final Map<String, Object> pmRule,
		final DataBeanIF pmBean,
		final String pmCmd,
		final int pmIdx
	) throws RuleException {

		final Map<String, Object> parm = getParameter();
		final Map<String, Object> ress = getResponse();

		final String command = (String) pmRule.get(pmCmd);

		switch (command) {
		// Only data is supported in the mapping phase. It copies either a response value (map) or
		// a literal or command-text value (val) into the bean property named by key, and exactly
		// one of map and val must be given.
		case "data": // BEANの値に対する処理
			String key = (String) pmRule.get("key");
			final String val = (String) pmRule.get("val");
			final String map = (String) pmRule.get("map");
			if (key == null || key.length() == 0) {
				throw new IllegalStateException("[実装の問題]map定義のdataタグは、属性「key」が必須です - " + pmRule);
			}

			// The target bean is resolved from pmBean and key by CommandUtil, and a null result is
			// rejected.
			final DataBeanIF bean = CommandUtil.getBaseBean(pmBean, key);
			if (bean == null) {
				throw new IllegalStateException("[実装の問題]DataBeanの取得に失敗 - " + key);
			}

			Object get;
			if (map == null || map.length() == 0) {
				// mapが指定が無い場合はvalを取り出して設定する
				if (val == null || val.length() == 0) {
					throw new IllegalStateException("[実装の問題]map定義のdataタグは、属性:mapまたはvalが必須です - " + pmRule);
				}

				log.info(val + "->" + key);

				// Command text is evaluated against the parameters, the bean and the response map.
				// For a list element that map is this row's map, which is null if cmd never stored
				// one for that index.
				if (CommandUtil.isCommandText(val)) {
					Map<String, Object> data = null;
					if (pmIdx == -1) {
						data = ress;
					} else {
						data = (Map<String, Object>) ress.get(String.valueOf(pmIdx));
					}
					get = CommandUtil.getVal(parm, data, pmBean, val);
				} else {
					// Otherwise val is a literal, and "null" in any letter case sets null.
					get = "null".equals(val.toLowerCase()) ? null : val;
				}
			} else {
				// map指定
				if (val != null && val.length() != 0) {
					throw new IllegalStateException("[実装の問題]map定義のdataタグは、属性:mapまたはvalの一方を指定してください - " + pmRule);
				}

				log.info(map + "->" + key);

				// リスポンス値の取り出し
				if (pmIdx == -1) {
					get = CommandUtil.getVal(ress, map);
				} else {
					// List elements read row values by prefixing the index; for example, row 3
					// with map total reads "3$total".
					get = CommandUtil.getVal(ress, pmIdx + "$" + map);
				}
			}

			// データ設定
			RuleUtil.mapping(pmRule, bean, CommandUtil.getKey(key), get);

			break;
		default:
			// Any other mapping command is a definition error.
			throw new RuleException("[実装の問題]map定義に未対応のコマンド - " + command);
		}
	}

	/**
	 * エラー発生コマンド
	 * <p>エラーメッセージ（COM9999）を追加してエラーを設定する</p>
	 *
	 * @param pmRule   ルールに設定された施策
	 * @param pmParm   パラメータ（request処理結果）
	 * @param pmRess   ルール適用結果リスポンス
	 * @param pmBean   処理BEAN
	 * @throws RuleException
	 */
	private void setError(
		final Map<String, Object> pmRule,
		final Map<String, Object> pmParm,
		final Map<String, Object> pmRess,
		final DataBeanIF pmBean
	) throws RuleException {

		MessageUtil.addError(
				pmRule,
				pmParm,
				pmRess,
				pmBean,
				"COM9999",
				null,
				null
		);

		// After the COM9999 message is added, this may throw Break if break mode is on.
		setError(true);
	}

	/**
	 * ブレーク設定コマンド
	 * <p>mode属性（true|false）に従ってブレークを設定する</p>
	 *
	 * @param pmRule   ルールに設定された施策
	 * @param pmBean   処理BEAN
	 * @throws RuleException
	 */
	private void setBreak(
		final Map<String, Object> pmRule,
		final DataBeanIF pmBean
	) throws Break, RuleException {

		boolean mode;
		try {
			// Boolean.valueOf yields true only for "true", so any other text turns break off; a
			// missing mode fails in toLowerCase and is reported as a RuleException.
			mode = Boolean.valueOf(
				((String) pmRule.get("mode")).toLowerCase()
			);
		} catch (final Exception wrap) {
			throw new RuleException(wrap, "[実装の問題]<break>の属性(mode)はtrue|falseで設定してください - " + pmRule.get("mode"));
		}

		// Turning break on while an error is already set throws Break at once.
		setBreak(mode);

	}

	// ------------------------------------------------------------------------

	public static final class Break
	extends RuntimeException {
		private static final long serialVersionUID = 2020L;
	}
}

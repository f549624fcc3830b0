package jp.co.fennera.usax.rule.engine.process.run;

import jp.co.fennera.usax.rule.engine.process.CommandIF;

/**
 * 業務処理のインターフェース宣言
 */
public interface RunIF extends CommandIF {
}

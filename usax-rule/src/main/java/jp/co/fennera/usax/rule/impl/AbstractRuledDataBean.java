/*
 * Base for rule-driven data beans that hands validation and business-model creation to shared
 * components and manages transactions for the service names given by a Transaction annotation on
 * the concrete class. The constructor fixes that name list, and the no-argument begin, commit,
 * cancel and close walk it through the per-name methods, which forward to
 * DomainHandler.getMyInstance(name) and wrap failures in RuleException. The _condition flag
 * records begun versus closed: begin sets it, close clears it, and isClosed reports its negation.
 * Clones start in the closed state.
 */
package jp.co.fennera.usax.rule.impl;

import java.lang.annotation.Annotation;

import jp.co.fennera.usax.USAXAnnotations;
import jp.co.fennera.usax.appl.domain.DomainHandler;
import jp.co.fennera.usax.bmc.BMCFactory;
import jp.co.fennera.usax.bmc.BMCIF;
import jp.co.fennera.usax.bmc.impl.AbstractBusinessModelComponent;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.RuledDataBeanIF;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.engine.validate.Validator;

/**
 * ルールベースモデリング設計に準拠した業務Beanの基底クラスとなる抽象クラス。<br>
 * BMC設計に準拠し、拡張したデータオブジェクトを示す。<br>
 *
 */
@USAXAnnotations.UnSupportedAttribute
public abstract class AbstractRuledDataBean extends AbstractBusinessModelComponent implements RuledDataBeanIF {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = -2015L;

	/* ######################################################################
	 * パブリックメソッド定義（RuledDataBeanIF I/F 実装）
	 * ###################################################################### */

	/**
	 * 業務BMCの生成<br>
	 * @param pmCode ID<br>
	 * @return BMCインタフェース
	 */
	@Override
	public BMCIF getBusinessModelByID(final String pmCode) throws RuleException {
		return BMCFactory.create(this, pmCode);
	}

	/**
	 * 検証の実行<br>
	 * @return 検証結果<br>
	 *         true 項目に制約違反がないことを示す。<br>
	 * @throws RuleException 予期しない例外を受け取った際のラップ<br>
	 */
	@Override
	public boolean validate() throws RuleException {
		// Validation is handed to Validator.execute with this bean, and its result is returned
		// unchanged.
		return Validator.execute(this);
	}

	/* ######################################################################
	 * トランザクション処理
	 * ###################################################################### */

	/**
	 * トランザクション開始処理。<br>
	 * 失敗時も開始状態とする。<br>
	 * @param pmTrax サービス名<br>
	 * @throws RuleException トランザクション開始の失敗時<br>
	 */
	@Override
	public void begin(final String pmTrax) throws RuleException {
		try {
			DomainHandler.getMyInstance(pmTrax).begin();
		} catch (Exception ex) {
			throw new RuleException(ex, "トランザクションの開始に失敗 - " + pmTrax);
		} finally {
			// The flag is set in finally, so a failed begin still leaves the bean marked as begun,
			// and close is still needed to clear it.
			_condition = true;
		}
	}

	/**
	 * トランザクション開始処理。<br>
	 * 
	 * @throws RuleException トランザクション開始の失敗時<br>
	 */
	@Override
	public void begin() throws RuleException {
		// The flag is set before the loop, so a bean with no transaction names still counts as
		// begun; the first failing name stops the loop and leaves earlier names begun.
		_condition = true;
		if (_trax == null) return;
		for (String tmp : _trax) {
			begin(tmp);
		}
	}

	/**
	 * トランザクション終了処理。<br>
	 * 指定処理 pmTrax に対する、トランザクション処理を終了する。<br>
	 * @param pmTrax サービス名
	 * @throws RuleException トランザクション終了の失敗時<br>
	 */
	@Override
	public void close(final String pmTrax) throws RuleException {
		try {
			DomainHandler.getMyInstance(pmTrax).close();
		} catch (Exception ex) {
			throw new RuleException(ex, "トランザクションの終了に失敗 - " + pmTrax);
		}
	}

	/**
	 * トランザクション終了処理。<br>
	 * 本インスタンスが保持する全ての処理に対して<br>
	 * トランザクションを終了する。<br>
	 * 全処理の終了を試行し、最初に検出したエラーを報告する。<br>
	 * @throws RuleException トランザクション終了の失敗時<br>
	 */
	@Override
	public void close() throws RuleException {
		// Every name is tried even after a failure; only the first exception is kept as the cause,
		// and later ones are only logged.
		Exception err = null;
		try {
			if (_trax != null) {
				for (String tmp : _trax) {
					try {
						close(tmp);
					} catch (Exception ex) {
						DebuggerFactory.get().warning("切断時にエラーを検出", tmp);
						if (err == null)
							err = ex;
					}
				}
			}
			if (err != null)
				throw new RuleException(err, "トランザクションの終了処理中にエラーを検知しました");
		} finally {
			// Cleared in finally, so the bean reads as closed even when closing failed.
			_condition = false;
		}
	}

	/**
	 * トランザクション取消処理。<br>
	 * 指定処理 pmTrax に対する、トランザクション処理を取り消す。<br>
	 * @param pmTrax サービス名
	 * @throws RuleException トランザクション取消の失敗時<br>
	 */
	@Override
	public void cancel(final String pmTrax) throws RuleException {
		try {
			DomainHandler.getMyInstance(pmTrax).cancel();
		} catch (Exception ex) {
			throw new RuleException(ex, "トランザクションの取消しに失敗 - " + pmTrax);
		}
	}

	/**
	 * トランザクション取消処理。<br>
	 * 本インスタンスが保持する全ての処理に対して<br>
	 * トランザクションを取り消す。<br>
	 * 全処理に対して、意図的に取消を試行する。<br>
	 * @throws RuleException トランザクション取消の失敗時<br>
	 */
	@Override
	public void cancel() throws RuleException {
		if (_trax == null) return;
		// All names are tried; failures are logged and merged into one RuleException that carries
		// no cause.
		boolean err = false;
		for (String tmp : _trax) {
			try {
				cancel(tmp);
			} catch (Exception ex) {
				DebuggerFactory.get().exception("(!)トランザクションの取消に失敗 - " + tmp);
				err = true;
			}
		}
 		if (err) {
			throw new RuleException("トランザクションの取消し処理中にエラーを検知しました");
		}
	}

	/**
	 * トランザクション確定処理。<br>
	 * 指定処理 pmTrax に対する、トランザクション処理を確定する。<br>
	 * @param pmTrax サービス名
	 * @throws RuleException トランザクション確定の失敗時<br>
	 */
	@Override
	public void commit(final String pmTrax) throws RuleException {
		try {
			DomainHandler.getMyInstance(pmTrax).commit();
		} catch (Exception ex) {
			throw new RuleException(ex, "トランザクションの確定に失敗 - " + pmTrax);
		}
	}

	/**
	 * トランザクションコミット処理。<br>
	 * 本インスタンスが保持する全ての処理に対して<br>
	 * トランザクションを確定する。<br>
	 * @throws RuleException トランザクション確定の失敗時<br>
	 */
	@Override
	public void commit() throws RuleException {
		if (_trax == null) return;
		// Unlike close and cancel, the first failing commit stops the loop, so later names are not
		// attempted.
		for (String tmp : _trax) {
			commit(tmp);
		}
	}

	/**
	 * 終了状態の取得<br>
	 * @return 終了状態<br>
	 *         true  終了状態<br>
	 *         false 開始状態<br>
	 */
	@Override
	public boolean isClosed() {
		return !_condition;
	}

	/**
	 * 自インスタンスの複製<br>
	 * 複製されたインスタンスは終了状態となる。<br>
	 * @return 複製された自身のインスタンス<br>
	 * @throws CloneNotSupportedException クローン失敗時<br>
	 */
	@Override
	public DataBeanIF clone() throws CloneNotSupportedException {
		AbstractRuledDataBean ret = (AbstractRuledDataBean)super.clone();
		try {
			// The copy is forced into the closed state whatever this instance's state, so isClosed
			// on the copy returns true until begin is called on it.
			ret._condition = false;
		} catch (Exception ex) {
			throw new CloneNotSupportedException("[例外]複製に失敗しました");
		}
		return ret;
	}

	/* ######################################################################
	 * 保護メソッド定義
	 * ###################################################################### */

	/**
	 * 保護コンストラクタ<br>
	 * Transaction アノテーションからトランザクション設定を取得する。<br>
	 * アノテーションが無い場合は空の設定とする。<br>
	 */
	protected AbstractRuledDataBean() {
        Annotation[] annotations = this.getClass().getAnnotations();
        if (annotations != null) {
        	// The first Transaction annotation found supplies the names; without one, _trax
        	// becomes an empty array, so the loops in begin, commit, cancel and close do nothing.
        	for (Annotation tmp : annotations) {
        		if (tmp instanceof USAXAnnotations.Transaction) {
        			_trax = ((USAXAnnotations.Transaction)tmp).value();
        			return;
        		}
        	}
        }
    	_trax = new String[0];
	}

	/* ######################################################################
	 * フィールドメンバ
	 * ###################################################################### */

	/**
	 * 業務BMCの開始状態<br>
	 * true トランザクション開始状態を示す。<br>
	 * false 終了状態を示す。<br>
	 */
	boolean _condition = false;

	/**
	 * トランザクション設定
	 */
	final String[] _trax;
}

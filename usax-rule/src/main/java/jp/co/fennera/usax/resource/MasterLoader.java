/*
 * Holds master-table lists in a single shared instance. The class initializer runs the
 * "initialize" rule once. getMasterList runs the rule named by a code when no list is stored yet,
 * then returns a clone. clear drops a stored list so that the next request loads it again.
 */
package jp.co.fennera.usax.resource;

import static jp.co.fennera.usax.rule._ExceptionMessageConstants_ja.MASTER_CLONE_ERROR;
import static jp.co.fennera.usax.rule._ExceptionMessageConstants_ja.MASTER_LOADING_ERROR;

import jp.co.fennera.usax.bmc.impl.AbstractBusinessModelComponent;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.ListBeanIF;

/**
 * このクラスはマスタ・デーブルから取得したデータを保持するクラスです(SingletonPattern)。<p>
 * マスタ・デーブル情報の読み込みはこのクラスのロード時に行われます。<br>
 * データベースへの変更情報を起動中に反映させる場合は「clear」メソッドを使用してください。<br>
 * 
 */
public class MasterLoader extends AbstractBusinessModelComponent {
	private static final long serialVersionUID = -2015L;


	/**
	 * このオブジェクトのインスタンスを返します。
	 */
	public static MasterLoader getInstance() {
		return _my;
	}

	/**
	 * Must stay above the static block, because static initializers run in source order and run()
	 * needs _my to be set.
	 */
	private final static MasterLoader _my = new MasterLoader();

	static {
		try {
			_my.run();
		} catch (final Exception ex) {
			// A load failure is only logged; the instance still exists, and later getMasterList
			// calls load lists on demand.
			DebuggerFactory.get().exception(MASTER_LOADING_ERROR, ex);
		}
	}

	/**
	 * マスターデーブルの読み込みを行います。<p>
	 * 一度読み込まれたデータはこのクラスが保持します。
	 * 
	 */
	@Override
	public boolean run() throws RuleException {
		synchronized (this) {
			return super.getRuleEngine("initialize").run();
		}
	}

	/**
	 * マスターデーブルから取得したデータを返します。<br>
	 * ただし、保持するデータが無いとデータベースから対象のデータを読み込み、このクラスが保持します。<br>
	 * このクラスが保持するデータは参照のため、必ずcloneオブジェクトが返されます。<br>
	 * 
	 */
	public ListBeanIF getMasterList(final String pmCode) throws RuleException {
		// The first read happens outside the lock. On a miss, the rule for pmCode is run under the
		// lock and the list is read again.
		ListBeanIF ret = super.getSubList(pmCode);
		synchronized (this) {
			if (ret == null) {
				synchronized (this) {
					super.getRuleEngine(pmCode).run();
				}
				ret = super.getSubList(pmCode);
			}
		}
		try {
			// Callers get a clone, so changing the result does not touch the held list; a code
			// whose rule stores no list yields null.
			return (ret == null) ? null : (ret.clone());
		} catch (final Exception ex) {
			throw new RuleException(ex, MASTER_CLONE_ERROR);
		}
	}

	/**
	 * マスターデーブルから取得したデータをクリアします。<br>
	 * 次回、getMasterListをコールした際にはマスターデーブルに登録されたデータが再び読み込まれます。
	 */
	public void clear(final String pmCode) throws RuleException {
		// Storing null makes the next getMasterList call miss and run the rule for pmCode again.
		super.setSubList(pmCode, null);
	}

	/**
	 * Private, so _my is the only instance.
	 */
	private MasterLoader() {
		super();
	}
}

/*
 * Static helpers for the rule engine. They convert values by a type name, decide from "when" or
 * "condition" settings whether a command runs, build commands by class name, read a command's
 * return value as an error flag, and copy a result into a data bean under a key. The public
 * mapping method picks a private overload by the data's runtime type. The EntityObjectIF overload
 * goes back through that dispatcher after persistence, and the List overload wraps into a
 * PaginationBean for the ListBeanIF path. Sub bean classes come from the rule's "event" entry or
 * else from the "usax.common.subbean" attribute's name.
 */
package jp.co.fennera.usax.rule.engine.process.util;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.appl.domain.DomainException;
import jp.co.fennera.usax.appl.domain.entity.EntityObjectIF;
import jp.co.fennera.usax.appl.domain.entity.EntitySetIF;
import jp.co.fennera.usax.debug.DebuggerFactory;
import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.impl.extra.PaginationBean;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceFactory;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.process.CommandIF;
import jp.co.fennera.usax.rule.util.condition.Conditioner;
import jp.co.fennera.usax.util.text.format.SimpleDataConverter;

/**
 * 業務ルール処理補助ユーティリティ
 */
public class RuleUtil {

	/**
	 * 指定された値の型変換を行います。
	 * @param pmData 元データ
	 * @param pmType 変換先の型データ
	 * @param pmText 変換のためのパラメータ
	 * @return 変換済みデータ
	 */
	public static Object conversion(final Object pmData, final String pmType, final String pmText) {
		// The "NULL" check ignores case, so "null" or "Null" also become real null before any
		// conversion.
		Object tmp = pmData;
		if (tmp instanceof String && "NULL".equals(((String)tmp).toUpperCase()))
			tmp = null;
		// With no type, the data is returned as is, so a "NULL" string still comes back as null.
		if (pmType == null || pmType.length() == 0)
			// 型指定なし
			return tmp;
		// Each array element is converted on its own. Array.get boxes primitives, so an int[] of
		// length 2 yields an Object[] of two converted values.
		if (tmp != null && tmp.getClass().isArray()) {
			// 配列
			int len = Array.getLength(tmp);
			// The result is always Object[], whatever the component type of the source array.
			Object[] ary = new Object[len];
			for (int i = 0; i < len; i++) {
				Array.set(ary, i, SimpleDataConverter.conversion(pmType, pmText, Array.get(tmp, i)));
				// A null result from conversion is replaced by createNValue for the same type. The
				// single-value branch at 54 does the same.
				if (Array.get(ary, i) == null)
					Array.set(ary, i, SimpleDataConverter.createNValue(pmType));
			}
			return ary;
		} else {
			tmp = SimpleDataConverter.conversion(pmType, pmText, tmp);
			if (tmp == null)
				tmp = SimpleDataConverter.createNValue(pmType);
			return tmp;
		}
	}

	/**
	 * コマンドの有効性を確認します。
	 * @param pmRule ルール設定
	 * @param pmParm コマンド起動用のパラメータ
	 * @param pmRess リソース
	 * @param pmBean データBEAN
	 * @return true:コマンドは有効 / false:コマンドは無効
	 * @throws RuleException 業務ルール例外
	 */
	public static boolean isAliveCommand(final List<Map<String, Object>> pmRule, final Map<String, Object> pmParm, final Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException {
		// Only entries that carry a "condition" key are counted. Entries without it are skipped
		// and never make the command dead.
		int i = 0;
		// Example: with three entries, two with conditions that both fail, the result is false.
		// With an empty list or none with "condition", it is true.
		for (Map<String, Object> conf : pmRule) {
			if (conf.containsKey("condition")) {
				if (isAliveCommand(conf, pmParm, pmRess, pmBean))
					// 無効のものしかない場合のみ無効となるため、
					// 有効なものが見つかったら直ちに有効とする
					return true;
				i++;
			}
		}
		// 条件指定のものが一つもない場合は有効
		if (i == 0)
			return true;
		return false;
	}

	/**
	 * コマンドの有効性を確認します。
	 * @param pmRule ルール設定
	 * @param pmParm コマンド起動用のパラメータ
	 * @param pmRess リソース
	 * @param pmBean データBEAN
	 * @return true:コマンドは有効 / false:コマンドは無効
	 * @throws RuleException 業務ルール例外
	 */
	public static boolean isAliveCommand(final Map<String, Object> pmRule, final Map<String, Object> pmParm, final Map<String, Object> pmRess, DataBeanIF pmBean) throws RuleException {
		Object c = null;
		// When both "when" and "condition" are present, "when" wins, so <condition when="..."> is
		// judged by its text.
		if (pmRule.containsKey("when")) {
			c = pmRule.get("when");
		} else if (pmRule.containsKey("condition")) {
			c = pmRule.get("condition");
		}
		// A String is parsed as condition text, and a List is passed as structured conditions.
		// Anything else, including a missing key or a null "when" value, counts as alive. A null
		// "when" hides any "condition".
		if (c instanceof String) {
			return new Conditioner((String)c, true).when(pmParm, pmRess, pmBean);
		} else if (c instanceof List) {
			@SuppressWarnings("unchecked")
			List<Map<String, Object>> condition = (List<Map<String, Object>>)c;
			return new Conditioner(condition).when(pmParm, pmRess, pmBean);
		} else {
			return true;
		}
	}

	/**
	 * コマンドの生成を行います。
	 * @param pmRule ルール設定
	 * @param pmName コマンド名称
	 * @return コマンドインスタンス
	 * @throws RuleException コマンド生成に失敗
	 */
	public static CommandIF createCommand(final Map<String, Object> pmRule, final String pmName)
			throws RuleException {

		try {
			// The class must be a CommandIF with a public constructor taking one Map. The rule map
			// is passed to that constructor.
			CommandIF cmd = (CommandIF)
				Class.forName(pmName).getConstructor(Map.class).newInstance(pmRule);
			return cmd;
		} catch (InvocationTargetException ex) {
			// The exception thrown inside the constructor is unwrapped, so the RuleException
			// carries the command's own failure rather than the reflection wrapper.
			throw new RuleException(ex.getTargetException(), "処理クラスの生成に失敗 - " + pmRule);
		} catch (Exception ex) {
			// Other failures are reported the same way: unknown class, no Map constructor, or a
			// class that is not a CommandIF.
			throw new RuleException(ex, "処理クラスの生成に失敗 - " + pmRule);
		}
	}

	/**
	 * 戻り値をチェックしエラーを判定します。<br/>
	 * 想定している戻り値と異なる場合は例外をスローします。
	 * @param pmRet 戻り値
	 * @return 真偽値<br/>
	 * 	<li>true:エラーが発生</li>
	 * 	<li>false:エラーが未発生</li>
	 */
	public static boolean isError(Object pmRet) {
		// Null is tested here, before the final branch calls getClass, so a missing return value
		// counts as success.
		if (pmRet instanceof Void || pmRet == null) {
			// 戻り値なし
			return false;
		} else if (pmRet instanceof Boolean) {
			// 真偽値型の場合は、戻り値をそのまま利用する
			return !(Boolean)pmRet;
		} else if (pmRet instanceof Integer) {
			// 整数値型の場合はエラーコードがセットされているとみなす
			if (((Integer)pmRet).intValue() != 0)
				return true;
			else
				return false;
		} else if (pmRet instanceof String) {
			// 文字列の場合は、空文字以外がセットされている場合エラーとみなす
			if (((String)pmRet).trim().length() != 0)
				return true;
			else
				return false;
		} else {
			// 上記以外は実装業務を見直す必要がある
			throw new UnsupportedOperationException("[実装の問題]未対応の型の戻り値です - " + pmRet.getClass().getName());
		}
	}

	/**
	 * Beanへのデータマッピングを行います。<br/>
	 * こちらの処理では、以下のようなルールでDataBeanへのマッピングを行います。<br/>
	 * <li>EntitySetIFオブジェクト：<br/>
	 * 一覧情報(PaginationBean)として、pmBeanに対して指定されたキーで取り込みます。<br/>
	 * persistentに"native"が指定された場合は、EntitySetのまま取り込みます。<br/>
	 * </li>
	 * <li>ListBeanIFオブジェクト：<br/>
	 * 一覧情報として取り込みます。persistent・rowsの指定が有った場合は例外発生となります。<br/>
	 * </li>
	 * <li>Listオブジェクト：<br/>
	 * PaginationBeanに変換し、ListBeanIFと同様に取り込みます。<br/>
	 * </li>
	 * <li>EntityObjectIFオブジェクト：永続化データに変換して取り込みます。</li>
	 * <li>DataBeanIFオブジェクト：こちらは、SubBeanIFとして取り込みます。<br/>
	 * キーがワイルドカード(*)の場合は、全項目をpmBeanに取り込みます。</li>
	 * <li>Mapオブジェクト(Map&lt;String, ?&gt;)：DataBeanIFに準じて取り込みます。</li>
	 * <li>その他の場合：指定されたキーで値を取り込みます。</li>
	 * @param pmRule ルール設定
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @param pmDat 取り込み対象データ
	 * @throws RuleException 業務ルール例外
	 */
	@SuppressWarnings("unchecked")
	public static void mapping(final Map<String, Object> pmRule, DataBeanIF pmBean, final String pmKey, Object pmDat) throws RuleException {
		// The order of these checks decides which overload handles an object that implements more
		// than one of these types. For example, a ListBeanIF that is also a List goes to the
		// ListBeanIF overload.
		if (pmDat instanceof EntitySetIF) {
			mapping(pmRule, (EntitySetIF)pmDat, pmBean, pmKey);
		} else if (pmDat instanceof ListBeanIF) {
			mapping(pmRule, (ListBeanIF)pmDat, pmBean, pmKey);
		} else if (pmDat instanceof List) {
			mapping(pmRule, (List<ListBeanIF.SubListBeanIF>)pmDat, pmBean, pmKey);
		} else if (pmDat instanceof EntityObjectIF) {
			mapping(pmRule, (EntityObjectIF)pmDat, pmBean, pmKey);
		} else if (pmDat instanceof DataBeanIF) {
			mapping(pmRule, (DataBeanIF)pmDat, pmBean, pmKey);
		} else if (pmDat instanceof Map) {
			mapping(pmRule, (Map<String, Object>)pmDat, pmBean, pmKey);
		} else {
			// ワイルドカードは指定できないので、事前にチェックを掛ける
			if (pmKey.equals("*")) {
				// A wildcard with null data only logs a warning and stores nothing. With non-null
				// data it fails.
				if (pmDat != null)
					throw new RuleException("指定された値の移送に対してワイルドカード(*)は指定できません - " + pmDat.getClass().getName());
				DebuggerFactory.get().warning("指定された値の移送に対してワイルドカード(*)は指定できません", null);
			} else {
				// ListBeanIF・DataBeanIFの場合は経由箇所でチェックするが、それ以外は共通箇所にて行う
				// (同じキーに対する対応に関しては気にしない、最後に実行されたものをセットするのみ。)
				pmBean.setObject(pmKey, pmDat);
			}
		}
	}

	/**
	 * Beanへのデータマッピング（EntitySetIF用）を行います。
	 * @param pmRule ルール設定
	 * @param pmData 格納データ
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @throws RuleException 業務ルール例外
	 */
	private static void mapping(final Map<String, Object> pmRule, EntitySetIF pmData, DataBeanIF pmBean, final String pmKey) throws RuleException {
		// ワイルドカードは指定できない
		if (pmKey.equals("*"))
			throw new RuleException("[実装の問題]この値に対してワイルドカード(*)の移送指定は使用できません - " + pmRule);

		// persistentの指定がない場合は永続化あり(1)として扱う
		int persistent = 1;
		// The persistent value is lower-cased, so "TRUE" and "true" match alike. An empty string,
		// "0" or "false" turns persistence off.
		if (pmRule.get("persistent") != null) {
			switch (((String)pmRule.get("persistent")).toLowerCase()) {
			case "":
			case "0":
			case "false":
				persistent = 0;
				break;
			case "1":
			case "true":
				persistent = 1;
				break;
			// "native" stores the entity set itself under the key. It skips the sub bean lookup,
			// reuse and the rows setting.
			case "native":
				// そのまま格納
				pmBean.setObject(pmKey, pmData);
				return;
			default:
				throw new RuleException("[実装の問題]persistent設定が正しくありません - " + pmRule);
			}
		}

		// subbeanの取得
		String event = (String)pmRule.get("event");
		// Without an explicit "event", the sub bean class name comes from the shared attribute
		// resource. If that attribute is absent, mapping fails.
		if (event == null) {
			AttributeResourceIF attr = AttributeResourceFactory.get();
			if (!attr.hasAttribute("usax.common.subbean"))
				throw new RuleException("[実装の問題]map定義に未対応のコマンド");
			event = attr.getAttribute("usax.common.subbean").getName();
		}
		// 既存のものがあるか？あれば再利用するか？
		ListBeanIF list = pmBean.getSubList(pmKey);
		// A PaginationBean already under the key is reloaded in place when its sub class equals
		// the event class. That path ignores rows and persistent.
		if (list != null && list instanceof PaginationBean) {
			PaginationBean old = (PaginationBean)list;
			try {
				// Class.forName failing here, or any error from reload, is reported as a failure
				// to reuse the PaginationBean.
				if (old.getSubClass().equals(Class.forName(event))) {
					// 問題なし、再利用する
					old.reload(pmData, 1);
					return;
				}
			} catch (Exception ex) {
				throw new RuleException(ex, "[実装の問題]PaginationBeanの再利用に失敗");
			}
		}
		// 生成する
		PaginationBean listBean;
		// The persistent value is passed on only when rows is also set. Without rows, the shorter
		// constructor is used.
		if (pmRule.get("rows") == null) {
			listBean = new PaginationBean(pmData, pmBean, event);
		} else {
			int rows;
			try {
				// Example: rows "20" gives 20. A non-numeric value such as "abc" becomes a
				// RuleException.
				rows = Integer.parseInt((String)pmRule.get("rows"));
			} catch (Exception ex) {
				throw new RuleException("[実装の問題]rows設定が正しくありません - " + pmRule);
			}
			listBean = new PaginationBean(pmData, pmBean, event, rows, persistent);
		}
		// A new sub list under the same key replaces whatever was stored there before.
		pmBean.setSubList(pmKey, listBean);
	}

	/**
	 * Beanへのデータマッピング（ListBeanIF用）を行います。
	 * @param pmRule ルール設定
	 * @param pmData 格納データ
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @throws RuleException 業務ルール例外
	 */
	private static void mapping(final Map<String, Object> pmRule, ListBeanIF pmData, DataBeanIF pmBean, final String pmKey) throws RuleException {
		// 明示指定時のみ利用できるオプション指定が有った場合は例外発生
		if (pmRule.containsKey("persistent") || pmRule.containsKey("rows"))
			throw new RuleException("[実装の問題]ListBeanの移送にpersistent設定ならびにrows設定は使用できません - " + pmRule);
		// ワイルドカードは指定できない
		if (pmKey.equals("*"))
			throw new RuleException("[実装の問題]この値に対してワイルドカード(*)の移送指定は使用できません - " + pmRule);
		// 空の場合はエラー
		if (pmKey == null || pmKey.length() == 0)
			throw new RuleException("[実装の問題]移送設定のkey設定は必須です - " + pmRule);
		// マッピングを行う
		String event = (String)pmRule.get("event");
		if (event == null) {
			AttributeResourceIF attr = AttributeResourceFactory.get();
			if (!attr.hasAttribute("usax.common.subbean"))
				throw new RuleException("[実装の問題]map定義に未対応のコマンド");
			event = attr.getAttribute("usax.common.subbean").getName();
		}
		try {
			// The incoming list bean is changed in place and stored by reference, not copied.
			pmData.setSubClass(Class.forName(event));
		} catch (Exception ex) {
			throw new RuleException("[実装の問題]指定のイベントクラスが取得できません - " + event);
		}
		pmBean.setSubList(pmKey, pmData);
	}

	/**
	 * Beanへのデータマッピング（List用）を行います。
	 * @param pmRule ルール設定
	 * @param pmData 格納データ
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @throws RuleException 業務ルール例外
	 */
	private static void mapping(final Map<String, Object> pmRule, List<ListBeanIF.SubListBeanIF> pmData, DataBeanIF pmBean, final String pmKey) throws RuleException {
		// Wrapping sends plain lists through the ListBeanIF checks, so persistent or rows on a
		// List mapping is rejected too.
		mapping(pmRule, new PaginationBean(pmData), pmBean, pmKey);
	}

	/**
	 * Beanへのデータマッピング（EntityObjectIF用）を行います。
	 * @param pmRule ルール設定
	 * @param pmData 格納データ
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @throws RuleException 業務ルール例外
	 */
	private static void mapping(final Map<String, Object> pmRule, EntityObjectIF pmData, DataBeanIF pmBean, final String pmKey) throws RuleException {
		try {
			// The persistence result goes back through the public dispatcher, so its own runtime
			// type picks the next overload.
			mapping(pmRule, pmData.toPersistence(), pmBean, pmKey);
		} catch (DomainException ex) {
			// The DomainException becomes a RuleException that carries only this message.
			throw new RuleException("Entityの永続化に失敗");
		}
	}

	/**
	 * Beanへのデータマッピング（DataBeanIF用）を行います。
	 * @param pmRule ルール設定
	 * @param pmData 格納データ
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @throws RuleException 業務ルール例外
	 */
	private static void mapping(final Map<String, Object> pmRule, DataBeanIF pmData, DataBeanIF pmBean, final String pmKey) throws RuleException {
		// 明示指定時のみ利用できるオプション指定が有った場合は例外発生
		if (pmRule.containsKey("persistent") || pmRule.containsKey("rows"))
			throw new RuleException("[実装の問題]DataBeanの移送にpersistent設定ならびにrows設定は使用できません - " + pmRule);
		// 空の場合はエラー
		if (pmKey == null || pmKey.length() == 0)
			throw new RuleException("[実装の問題]移送設定のkey設定は必須です - " + pmRule);
		// ワイルドカードの場合は、そのままputAllする
		if (pmKey.equals("*")) {
			// A wildcard copies every entry into the target bean itself. No sub bean is created,
			// and "event" is not read.
			pmBean.putAll(pmData.getAll());
		} else {
			// eventを取得し確認する
			String event = (String)pmRule.get("event");
			if (event == null) {
				AttributeResourceIF attr = AttributeResourceFactory.get();
				if (!attr.hasAttribute("usax.common.subbean"))
					throw new RuleException("[実装の問題]map定義に未対応のコマンド");
				event = attr.getAttribute("usax.common.subbean").getName();
			}
			// SubBeanIFの生成（pmDataが同じ型のもののときはインスタンスを再利用）
			DataBeanIF.SubBeanIF sub;
			try {
				@SuppressWarnings("unchecked")
				Class<DataBeanIF.SubBeanIF> type =
					(Class<DataBeanIF.SubBeanIF>)Class.forName(event);
				// Only an exact class match reuses the instance. The stored sub bean is then the
				// same object as the source, so later changes to one show in the other.
				if (type.equals(pmData.getClass())) {
					// 再利用（型が一緒というのは、基本的にはない話であるが）
					sub = (DataBeanIF.SubBeanIF)pmData;
				} else {
					// 新規生成して格納する
					sub = type.getConstructor().newInstance();
					sub.putAll(pmData.getAll());
				}
			} catch (Exception ex) {
				// An unknown class, a missing constructor or a failed fill all end here as one
				// RuleException.
				throw new RuleException("[実装の問題]サブBeanの生成に失敗しました - " + pmRule);
			}
			// BeanIFを格納する
			pmBean.setSubBean(pmKey, sub);
		}
	}

	/**
	 * Beanへのデータマッピング（Map用）を行います。
	 * @param pmRule ルール設定
	 * @param pmData 格納データ
	 * @param pmBean 連携先DATA BIEN情報
	 * @param pmKey 格納情報キー値
	 * @throws RuleException 業務ルール例外
	 */
	private static void mapping(final Map<String, Object> pmRule, Map<String, Object> pmData, DataBeanIF pmBean, final String pmKey) throws RuleException {
		// 明示指定時のみ利用できるオプション指定が有った場合は例外発生
		if (pmRule.containsKey("persistent") || pmRule.containsKey("rows"))
			throw new RuleException("[実装の問題]DataBeanの移送にpersistent設定ならびにrows設定は使用できません - " + pmRule);
		// 空の場合はエラー
		if (pmKey == null || pmKey.length() == 0)
			throw new RuleException("[実装の問題]移送設定のkey設定は必須です - " + pmRule);
		// ワイルドカードの場合は、そのままputAllする
		if (pmKey.equals("*")) {
			// A wildcard merges the map's entries straight into the target bean.
			pmBean.putAll(pmData);
		} else {
			// eventを取得し確認する
			String event = (String)pmRule.get("event");
			if (event == null) {
				AttributeResourceIF attr = AttributeResourceFactory.get();
				if (!attr.hasAttribute("usax.common.subbean"))
					throw new RuleException("[実装の問題]map定義に未対応のコマンド");
				event = attr.getAttribute("usax.common.subbean").getName();
			}
			// SubBeanIFの生成
			DataBeanIF.SubBeanIF sub;
			try {
				@SuppressWarnings("unchecked")
				Class<DataBeanIF.SubBeanIF> type =
					(Class<DataBeanIF.SubBeanIF>)Class.forName(event);
				// 新規生成して格納する
				sub = type.getConstructor().newInstance();
				// Unlike the DataBeanIF overload, a Map always gets a fresh sub bean filled with
				// its entries. There is no reuse.
				sub.putAll(pmData);
			} catch (Exception ex) {
				throw new RuleException("[実装の問題]サブBeanの生成に失敗しました - " + pmRule);
			}
			// BeanIFを格納する
			pmBean.setSubBean(pmKey, sub);
		}
	}

	/**
	 * The private constructor stops instantiation, so every helper here is called statically.
	 */
	private RuleUtil() {
	}

}

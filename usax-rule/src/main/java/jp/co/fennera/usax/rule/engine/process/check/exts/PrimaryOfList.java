/*
 * Checks that no two rows of a sub-list share the same combination of values for the
 * comma-separated fields in the rule's any entry. getPrimaryKey turns each row into a composite
 * key string, and every pair of rows is compared, skipping rows whose fields are all empty. For
 * each matching pair it adds an error on the later row and tags the key fields of both rows, and
 * it returns false once all pairs are checked. A missing target or any, or a failure resolving the
 * list, throws IllegalArgumentException.
 */
package jp.co.fennera.usax.rule.engine.process.check.exts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.co.fennera.usax.rule.RuleException;
import jp.co.fennera.usax.rule.bean.DataBeanIF;
import jp.co.fennera.usax.rule.bean.ListBeanIF;
import jp.co.fennera.usax.rule.bean.resource.AttributeResourceIF;
import jp.co.fennera.usax.rule.engine.process.check.CheckIF;
import jp.co.fennera.usax.rule.engine.process.check.impl.AbstractCheck;
import jp.co.fennera.usax.rule.util.CommandUtil;
import jp.co.fennera.usax.rule.util.MessageUtil;

/**
 * リスト（AL）に対して,指定した項目（any）の値が明細間で一意かをチェックします。
 *
 */
public class PrimaryOfList extends AbstractCheck {

	/**
	 * 対象のリスト名に対するキー文字
	 */
	static final String TARGET = "target";
	
	/**
	 * {@inheritDoc}
	 */
	protected boolean execute() throws RuleException {

		boolean flg = true;

		// 必要なキー値先行チェック
		String list = (String) _rule.get(TARGET);
		if (list == null || list.length() == 0) {
			throw new IllegalArgumentException(
					"[実装の問題]対象のリスト名は必須です - target is empty");
		}

		String name = (String) _rule.get(CheckIF.ANY);
		if (name == null || name.length() == 0) {
			throw new IllegalArgumentException(
					"[実装の問題]一意チェック対象の項目名は必須です - any is empty");
		}

		// 対象項目を配列に取得
		String[] keys = name.split(",");

		/*
		 * リストのサイズ取得
		 */
		ListBeanIF listBean;
		try {
			// Any exception from resolving the list or its base bean, including a RuleException,
			// is rethrown as IllegalArgumentException.
			listBean = CommandUtil.getCurrentList(super.getBean(), list);
			// A list that cannot be resolved has no rows, so the check passes.
			if (listBean == null) {
				// 処理終了（サイズ0のため）
				return true;
			}
			
			// こちらのリストのベースとなるBEANを取得
			DataBeanIF item = CommandUtil.getBaseBean(super.getBean(), list);
			// From here on, getBean returns the list's base bean, which is used below for the
			// attribute lookup.
			super.setBean(item);

		} catch (Exception ex) {
			throw new IllegalArgumentException("[実装の問題]指定されたリスト名はListBeanIFではない - " + list);
		}

		/*
		 * 比較用データ取得
		 */
		List<String> primary = new ArrayList<String>();
		int size = listBean.getSize();
		for (int i = 0; i < size; i++) {
			primary.add(this.getPrimaryKey(listBean.get(i), keys));
		}

		/*
		 * 各データの一意チェック
		 */
		for (int i = 0; i < size; i++) {
			String key1 = primary.get(i);
			if (key1 == null) {
				continue;
			}

			// Every pair is compared, so three rows with the same key give three errors: (1,2),
			// (1,3) and (2,3).
			for (int j = i + 1; j < size; j++) {
				String key2 = primary.get(j);
				if (key2 == null) {
					continue;
				}
				if (key1.equals(key2)) {
					// 2つのリストを違反
					flg = false;

					// エラーメッセージ表示用の値設定
					AttributeResourceIF attr = super.getBean().getAttributeResource();
					// When the list has an attribute, list is replaced by its display name for use
					// in the message.
					if (attr.hasAttribute(list)) {
						
						// 属性から表示名称を取得する
						list = attr.getAttribute(list).getName();
					}
					
					// 重複エラーの設定
					MessageUtil.addError(_rule, getParameter(), getResponse(),
							listBean.get(j), "COM1003", null,
							new String[] { list, String.valueOf(i + 1), String.valueOf(j + 1) });

					// エラータグの設定
					MessageUtil.addField(listBean.get(i), keys);
					MessageUtil.addField(listBean.get(j), keys);
				}

			}
		}

		return flg;

	}

	/**
	 * コンストラクタ
	 * @param pmRule ルールパラメータ
	 */
	public PrimaryOfList(Map<String, Object> pmRule) {
		super(pmRule);
	}

	/**
	 * 指定した項目に関してプライマリキーの作成を行います。
	 * @param pmBean 対象の明細
	 * @param pmKeys キーとなる項目
	 * @return プライマリキーの文字列（一意チェック用生成文字）
	 */
	private String getPrimaryKey(DataBeanIF pmBean, String[] pmKeys) throws RuleException {

		// Keys are trimmed, empty values become [NULL], and parts are joined with " AND ". For
		// example, keys "code, name" with code "A" and name "" give "[A] AND [NULL]".
		StringBuilder pkey = new StringBuilder();
		int count = 0;

		for (String temp : pmKeys) {
			if (pkey.length() > 0) {
				pkey.append(" AND ");
			}

			String data = pmBean.getString(temp.trim());
			if (data == null || data.length() == 0) {
				pkey.append("[NULL]");
			} else {
				pkey.append("[").append(data).append("]");
				count++;
			}
		}

		// A row whose key fields are all empty yields null and so is never reported as a
		// duplicate.
		if (count == 0) {
			// 全て未入力だった場合
			return null;
		}

		return pkey.toString();
	}

}
